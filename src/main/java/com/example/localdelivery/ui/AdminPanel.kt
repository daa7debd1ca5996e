package com.example.localdelivery.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.localdelivery.AppViewModel
import com.example.localdelivery.domain.ApplicationStatus
import com.example.localdelivery.domain.ApplicationType
import com.example.localdelivery.domain.DemoState

/**
 * The admin's home: partner applications, Sham Cash transfers, users by HGO number and all orders.
 */
@Composable
internal fun AdminPanel(viewModel: AppViewModel, state: DemoState, openOrder: (String) -> Unit) {
    Text("طلبات الانضمام", style = MaterialTheme.typography.titleMedium)
    val pending = state.partnerApplications.filter { it.status == ApplicationStatus.PENDING }
    if (pending.isEmpty()) Text("لا توجد طلبات بانتظار المراجعة.")
    pending.forEach { application ->
        Card(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                val courier = application.type == ApplicationType.COURIER
                Text("${if (courier) "مندوب" else "متجر"} · ${application.applicantName}", fontWeight = FontWeight.Bold)
                Text("${application.phone} · ${application.area}")
                if (courier) {
                    Text("العمر ${application.age ?: "-"} · الرقم الوطني ${application.nationalId} · ${application.vehicle}")
                } else {
                    Text("${application.storeName} · ${application.merchantCategory} · ${application.sampleProducts}")
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Button(
                        onClick = { viewModel.reviewPartnerApplication(application.id, ApplicationStatus.APPROVED) },
                        enabled = !viewModel.busy,
                        content = ComposableSingletonsDeliveryAppKt.approveButton,
                    )
                    OutlinedButton(
                        onClick = { viewModel.reviewPartnerApplication(application.id, ApplicationStatus.REJECTED) },
                        enabled = !viewModel.busy,
                        content = ComposableSingletonsDeliveryAppKt.rejectButton,
                    )
                }
            }
        }
    }

    LaunchedEffect(Unit) { viewModel.loadAdminShamCashTransfers() }
    Text("حوالات Sham Cash", style = MaterialTheme.typography.titleMedium)
    if (viewModel.adminShamCashLoading) CircularProgressIndicator()
    if (viewModel.adminShamCashTransfers.isEmpty()) Text("لا توجد حوالات.")
    viewModel.adminShamCashTransfers.forEach { transfer ->
        Card(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text("${transfer.courierHgoId} · ${transfer.amount} ل.س", fontWeight = FontWeight.Bold)
                Text("رقم الحوالة ${transfer.transferReference} · ${moneyStatusArabic(transfer.status)}")
                if (transfer.payerNote.isNotBlank()) Text(transfer.payerNote)
                if (transfer.status == "SUBMITTED") {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        Button(
                            onClick = { viewModel.reviewAdminShamCashTransfer(transfer.requestId, "VERIFY") },
                            enabled = !viewModel.busy,
                            content = ComposableSingletonsDeliveryAppKt.shamCashApproveButton,
                        )
                        OutlinedButton(
                            onClick = { viewModel.reviewAdminShamCashTransfer(transfer.requestId, "REJECT") },
                            enabled = !viewModel.busy,
                            content = ComposableSingletonsDeliveryAppKt.shamCashRejectButton,
                        )
                    }
                }
            }
        }
    }

    AdminUserSearch(viewModel)

    Text("كل الطلبات", style = MaterialTheme.typography.titleMedium)
    state.orders.sortedByDescending { it.createdAt }.forEach { OrderRow(it, openOrder) }
}

@Composable
private fun AdminUserSearch(viewModel: AppViewModel) {
    var number by rememberSaveable { mutableStateOf("") }
    var dialog by rememberSaveable { mutableStateOf("") }
    var message by rememberSaveable { mutableStateOf("") }
    Text("البحث عن مستخدم", style = MaterialTheme.typography.titleMedium)
    OutlinedTextField(
        value = number,
        onValueChange = { number = it },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("رقم HGO للمستخدم") },
        placeholder = { Text("100001") },
        singleLine = true,
    )
    Button(onClick = { viewModel.searchUserByHgoId(number) }, enabled = !viewModel.adminHgoSearchLoading) { Text("بحث") }
    val user = viewModel.adminHgoUser ?: return
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(user.hgoId, fontWeight = FontWeight.Bold)
            Text("${user.email} · ${user.phone}")
            val role = when (user.role) {
                "courier" -> "مندوب"
                "admin" -> "مدير"
                else -> "مستفيد"
            }
            Text("$role · ${if (user.enabled) "مفعل" else "غير مفعل"}")
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(onClick = { message = ""; dialog = "message" }) { Text("مراسلة") }
                OutlinedButton(onClick = { message = ""; dialog = "chat"; viewModel.loadAdminChat(user.uid) }) { Text("المحادثة") }
            }
            if (user.role == "courier") {
                OutlinedButton(onClick = { dialog = "unbind" }, enabled = !viewModel.adminDeviceUnbindLoading) { Text("فك ارتباط جهاز المندوب") }
            }
        }
    }
    when (dialog) {
        "message" -> AlertDialog(
            onDismissRequest = { dialog = "" },
            title = ComposableSingletonsDeliveryAppKt.messageUserLabel,
            text = {
                OutlinedTextField(value = message, onValueChange = { message = it }, label = ComposableSingletonsDeliveryAppKt.writeMessageLabel)
            },
            confirmButton = {
                Button(onClick = { viewModel.sendAdminMessage(user.uid, message) { dialog = "" } }, enabled = !viewModel.adminMessageSending) { Text("إرسال") }
            },
            dismissButton = { TextButton(onClick = { dialog = "" }, content = ComposableSingletonsDeliveryAppKt.messageUserCancelButton) },
        )
        "chat" -> AlertDialog(
            onDismissRequest = { dialog = "" },
            title = ComposableSingletonsDeliveryAppKt.userChatLabel,
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    if (viewModel.adminChatLoading) CircularProgressIndicator()
                    viewModel.adminChatMessages.forEach { AdminChatLine(it) }
                    OutlinedTextField(value = message, onValueChange = { message = it }, label = ComposableSingletonsDeliveryAppKt.userChatMessageLabel)
                }
            },
            confirmButton = {
                Button(
                    onClick = {
                        viewModel.sendAdminMessage(user.uid, message) {
                            message = ""
                            viewModel.loadAdminChat(user.uid)
                        }
                    },
                    enabled = !viewModel.adminMessageSending,
                ) { Text("إرسال") }
            },
            dismissButton = { TextButton(onClick = { dialog = "" }, content = ComposableSingletonsDeliveryAppKt.userChatCloseButton) },
        )
        "unbind" -> AlertDialog(
            onDismissRequest = { dialog = "" },
            title = ComposableSingletonsDeliveryAppKt.unlinkDeviceLabel,
            text = ComposableSingletonsDeliveryAppKt.unlinkDeviceQuestion,
            confirmButton = {
                Button(onClick = {
                    dialog = ""
                    viewModel.unbindCourierDevice(user.uid)
                }) { Text("تأكيد فك الارتباط") }
            },
            dismissButton = { TextButton(onClick = { dialog = "" }, content = ComposableSingletonsDeliveryAppKt.unlinkDeviceCancelButton) },
        )
    }
}
