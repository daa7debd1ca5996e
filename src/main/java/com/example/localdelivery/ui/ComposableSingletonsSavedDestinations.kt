package com.example.localdelivery.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Each lambda is one instance held by this object, so every caller gets the same value instead of
 * a new lambda.
 */
internal object `ComposableSingletons$SavedDestinationsKt` {
    val `lambda$1585908391`: @Composable () -> Unit = {
        Text(text = "حفظ عنوان")
    }
    val `lambda$-2095071496`: @Composable () -> Unit = {
        Text(text = "اسم العنوان، مثل البيت أو العمل")
    }
    /**
     * The RowScope receiver means these can only be passed where content runs inside a Row scope.
     */
    val `lambda$-1090503415`: @Composable RowScope.() -> Unit = {
        Text(text = "حذف")
    }
    val `lambda$446765701`: @Composable RowScope.() -> Unit = {
        Text(text = "حفظ عنوان التسليم الحالي")
    }
    val `lambda$820806112`: @Composable RowScope.() -> Unit = {
        Text(text = "حفظ")
    }
    val `lambda$-1543035550`: @Composable RowScope.() -> Unit = {
        Text(text = "إلغاء")
    }
}
