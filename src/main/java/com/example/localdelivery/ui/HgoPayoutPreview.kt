/*
 * Shows a card that asks a Firebase callable function to compute the payout split for one order
 * and displays the outcome. Pressing the button sets a loading flag and clears any earlier result,
 * then sends the order id to "previewHgoCourierPayout". The success and failure listeners clear
 * the flag and store the text to show. Compose recomposes from these two state values, which
 * switch the button label, the progress bar and the result text.
 */
package com.example.localdelivery.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.google.firebase.functions.FirebaseFunctions

@Composable
fun HgoPayoutPreview(orderId: String) {
    // Both state values are keyed on orderId, so a new order id starts again with no loading flag
    // and no result.
    var loading by remember(orderId) { mutableStateOf(false) }
    var resultText by remember(orderId) { mutableStateOf<String?>(null) }

    // One client for the "us-central1" region is kept across recompositions instead of being
    // looked up on every draw.
    val functions = remember { FirebaseFunctions.getInstance("us-central1") }

    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(18.dp)
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Text("حساب مستحقات المندوب", style = MaterialTheme.typography.titleMedium)

            Button(
                onClick = {
                    loading = true
                    resultText = null

                    functions
                        .getHttpsCallable("previewHgoCourierPayout")
                        .call(mapOf("orderId" to orderId))
                        .addOnSuccessListener { result ->
                            loading = false

                            // If the response is not a map, data is null, all three amounts are
                            // null, and the text shows "null" in their place.
                            val data = result.data as? Map<*, *>
                            val totalAmount = data?.get("totalAmount")
                            val platformCommission = data?.get("platformCommission")
                            val courierAmount = data?.get("courierAmount")

                            resultText = """
                                إجمالي المبلغ: ${totalAmount} ل.س جديدة
                                عمولة HGO: ${platformCommission} ل.س جديدة
                                مستحقات المندوب: ${courierAmount} ل.س جديدة
                                الحالة: مستحقات محسوبة
                            """.trimIndent()
                        }
                        .addOnFailureListener { error ->
                            loading = false
                            // Falls back to a fixed message when the exception gives no localized
                            // message.
                            resultText = "حدث خطأ: ${error.localizedMessage ?: "غير معروف"}"
                        }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !loading
            ) {
                Text(if (loading) "جارٍ الحساب..." else "حساب مستحقات المندوب")
            }

            if (loading) {
                LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
            }

            resultText?.let {
                Text(it)
            }
        }
    }
}
