package com.example.localdelivery.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.localdelivery.AppViewModel
import com.example.localdelivery.R
import com.example.localdelivery.domain.HgoPendingCommission

/**
 * The courier's debt to HGO and the commissions still to pay, each payable by a Sham Cash transfer.
 */
@Composable
internal fun CourierMoney(viewModel: AppViewModel) {
    LaunchedEffect(Unit) {
        viewModel.loadHgoCourierDebt()
        viewModel.loadHgoPendingCommissions()
    }
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("مستحقات HGO", style = MaterialTheme.typography.titleMedium)
            val debt = viewModel.hgoCourierDebt
            when {
                debt != null -> {
                    Text("الدين الحالي: ${debt.debt} ل.س", fontWeight = FontWeight.Bold)
                    Text("العمولات ${debt.totalCharges} · المسدد ${debt.totalSettled} · عدد العمولات ${debt.chargeCount}")
                }
                viewModel.hgoCourierDebtLoading -> Text("جارٍ قراءة المستحقات…")
            }
            viewModel.hgoPendingCommissions.forEach { PendingCommission(viewModel, it) }
        }
    }
}

// Commission and Sham Cash transfer statuses in the words the screens show.
internal fun moneyStatusArabic(status: String) = when (status) {
    "DUE" -> "مستحقة"
    "APPROVED" -> "معتمدة"
    "PENDING" -> "بانتظار رقم الحوالة"
    "SUBMITTED" -> "بانتظار مراجعة الإدارة"
    "VERIFIED" -> "تم التحقق"
    "REJECTED" -> "مرفوضة"
    else -> status
}

@Composable
private fun PendingCommission(viewModel: AppViewModel, commission: HgoPendingCommission) {
    val clipboard = LocalClipboardManager.current
    val account = stringResource(R.string.sham_cash_admin_account)
    var requestId by rememberSaveable(commission.orderId) { mutableStateOf<String?>(null) }
    var reference by rememberSaveable(commission.orderId) { mutableStateOf("") }
    Text("عمولة الطلب ${commission.orderId.take(8)}: ${commission.commission} ل.س · ${moneyStatusArabic(commission.status)}")
    val request = requestId
    if (request == null) {
        Button(
            onClick = { viewModel.createCourierShamCashRequest(commission.orderId) { requestId = it } },
            modifier = Modifier.fillMaxWidth(),
            enabled = !viewModel.busy,
            content = ComposableSingletonsDeliveryAppKt.shamCashLogoButton,
        )
    } else {
        Text("حوّل ${commission.commission} ل.س إلى حساب الإدارة في Sham Cash: $account")
        OutlinedButton(onClick = { clipboard.setText(AnnotatedString(account)) }, content = ComposableSingletonsDeliveryAppKt.copyShamCashAccountButton)
        OutlinedTextField(
            value = reference,
            onValueChange = { reference = it },
            modifier = Modifier.fillMaxWidth(),
            label = ComposableSingletonsDeliveryAppKt.transferNumberLabel,
            singleLine = true,
        )
        Button(
            onClick = { viewModel.submitCourierShamCashTransfer(request, reference) },
            enabled = !viewModel.busy,
            content = ComposableSingletonsDeliveryAppKt.sendTransferNumberButton,
        )
    }
}
