/*
 * Holds fixed Arabic text composables as lambdas created once with the object, so callers reuse
 * the same instance on every use.
 */
package com.example.localdelivery.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsSavedDestinations {
    val saveAddressTitle: @Composable () -> Unit = {
        Text(text = "حفظ عنوان")
    }
    val addressNameLabel: @Composable () -> Unit = {
        Text(text = "اسم العنوان، مثل البيت أو العمل")
    }
    /**
     * The RowScope receiver matches the content slot of Material3 buttons, unlike the receiverless
     * title and label lambdas.
     */
    val deleteButton: @Composable RowScope.() -> Unit = {
        Text(text = "حذف")
    }
    val saveCurrentAddressButton: @Composable RowScope.() -> Unit = {
        Text(text = "حفظ عنوان التسليم الحالي")
    }
    val saveButton: @Composable RowScope.() -> Unit = {
        Text(text = "حفظ")
    }
    val cancelButton: @Composable RowScope.() -> Unit = {
        Text(text = "إلغاء")
    }
}
