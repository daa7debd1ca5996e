/*
 * Renders a card that tells the customer how an order is paid. It shows the order total, or a
 * placeholder message when the total is unknown, and an optional free-delivery notice driven by
 * the order's reward. Fixed sections for cash on delivery and upcoming electronic payment follow.
 * It reads only the passed order and holds no state of its own.
 */
package com.example.localdelivery.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.localdelivery.domain.LocalOrder
import java.text.NumberFormat
import java.util.Locale

@Composable
fun HgoPaymentPanel(order: LocalOrder) {
    // A null total falls back to the placeholder text instead of a number. Otherwise the integer
    // formatter rounds any fraction (12500.6 becomes 12501) and applies Arabic-locale grouping
    // before the currency suffix is appended.
    val amount = order.total?.let {
        NumberFormat.getIntegerInstance(Locale.forLanguageTag("ar")).format(it) + " ل.س جديدة"
    } ?: "يتحدد بعد تسجيل ثمن البضاعة"
    Card(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(20.dp)) {
        Column(
            modifier = Modifier.padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text("وسيلة الدفع", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
            Text("المبلغ: $amount", fontWeight = FontWeight.SemiBold)
            // The free-delivery note and the courier compensation line appear only when the order
            // has a reward. The compensation amount comes from its deliverySubsidy and is printed
            // as is, without the locale formatting applied to the total.
            order.reward?.let {
                Text(
                    "توصيل مجاني ضمن عرض HGO؛ ثمن البضاعة يبقى على المستفيد.",
                    color = MaterialTheme.colorScheme.primary
                )
                Text("تعويض المندوب محفوظ: ${it.deliverySubsidy} ل.س، ويسوّى من مستحقات HGO الحالية أو القادمة.")
            }
            // The dividers separate the amount section from the two payment-method sections, whose
            // text is static and does not depend on the order.
            HorizontalDivider()
            Text("💵 الدفع نقدًا عند التسليم", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
            Text("يتم حاليًا إتمام الطلبات باستخدام الدفع النقدي عند التسليم.", style = MaterialTheme.typography.bodyMedium)
            HorizontalDivider()
            Text("💳 الدفع الإلكتروني والمحافظ الرقمية", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
            Text(
                "قريبًا في HGO",
                color = MaterialTheme.colorScheme.primary,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleMedium
            )
            Text("نعمل على إضافة خيارات الدفع الإلكتروني والمحافظ الرقمية في إصدار قادم.", style = MaterialTheme.typography.bodyMedium)
        }
    }
}
