/*
 * Two screens share this file: one edits and publishes a new order draft, the other shows a single
 * order and the actions the current user may take on it. The draft page never holds the draft
 * itself. Each edit copies viewModel.draft with one field changed and passes it back through
 * updateDraft, and publishing sends a PublishOrder through execute. The order page prints the
 * order details and then picks one block of actions by role and assignment. Every order command
 * carries a fresh operationId(), and most also carry the order's current version.
 */
package com.example.localdelivery.ui

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.example.localdelivery.AppUserProfile
import com.example.localdelivery.AppViewModel
import com.example.localdelivery.data.OrderChatMessage
import com.example.localdelivery.data.OrderChatRepository
import com.example.localdelivery.domain.AcceptOffer
import com.example.localdelivery.domain.CancelOrder
import com.example.localdelivery.domain.CashStatus
import com.example.localdelivery.domain.ConfirmCash
import com.example.localdelivery.domain.ConfirmDelivery
import com.example.localdelivery.domain.DemoState
import com.example.localdelivery.domain.LocalOrder
import com.example.localdelivery.domain.MoneyInput
import com.example.localdelivery.domain.Offer
import com.example.localdelivery.domain.OfferStatus
import com.example.localdelivery.domain.OrderDraft
import com.example.localdelivery.domain.OrderKind
import com.example.localdelivery.domain.OrderStatus
import com.example.localdelivery.domain.PublishOrder
import com.example.localdelivery.domain.RateOrder
import com.example.localdelivery.domain.Role
import com.example.localdelivery.domain.SubmitOffer
import com.example.localdelivery.domain.arabic

@Composable
internal fun NewOrderPage(
    viewModel: AppViewModel,
    profile: AppUserProfile,
    onBack: () -> Unit,
    onPublished: (String) -> Unit,
) {
    // Every change is built from this snapshot with copy. Edits only show once the view model
    // exposes the updated draft and the page recomposes.
    val draft = viewModel.draft
    Text("طلب جديد", style = MaterialTheme.typography.titleLarge)
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        FilterChip(
            selected = draft.kind == OrderKind.TRANSPORT,
            onClick = { viewModel.updateDraft(draft.copy(kind = OrderKind.TRANSPORT, budgetText = "")) },
            label = { Text("نقل غرض جاهز") },
        )
        FilterChip(
            selected = draft.kind == OrderKind.PURCHASE,
            onClick = { viewModel.updateDraft(draft.copy(kind = OrderKind.PURCHASE)) },
            label = { Text("شراء غرض") },
        )
    }
    OutlinedTextField(
        value = draft.description,
        onValueChange = { viewModel.updateDraft(draft.copy(description = it)) },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("وصف الطلب") },
    )
    OutlinedTextField(
        value = draft.pickupLabel,
        onValueChange = { viewModel.updateDraft(draft.copy(pickupLabel = it)) },
        modifier = Modifier.fillMaxWidth(),
        label = { Text(if (draft.kind == OrderKind.PURCHASE) "مكان الشراء" else "نقطة الاستلام") },
    )
    OutlinedTextField(
        value = draft.destinationArea,
        onValueChange = { viewModel.updateDraft(draft.copy(destinationArea = it)) },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("منطقة التسليم") },
    )
    OutlinedTextField(
        value = draft.destinationDetail,
        onValueChange = { viewModel.updateDraft(draft.copy(destinationDetail = it)) },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("تفاصيل العنوان (تظهر للمندوب بعد التعيين فقط)") },
    )
    // The budget field exists only for purchases; transport orders are published with a budget of
    // 0.
    if (draft.kind == OrderKind.PURCHASE) {
        OutlinedTextField(
            value = draft.budgetText,
            onValueChange = { viewModel.updateDraft(draft.copy(budgetText = it)) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("سقف ثمن البضاعة (ل.س)") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            singleLine = true,
        )
    }
    // Picking a saved destination overwrites both the area and the detail in one update, so the
    // two never come from different entries.
    SavedDestinations(profile.uid, draft.destinationArea, draft.destinationDetail) { area, detail ->
        viewModel.updateDraft(draft.copy(destinationArea = area, destinationDetail = detail))
    }
    // onPublished is passed to execute as its completion callback. This page does not navigate by
    // itself after publishing.
    Button(
        onClick = {
            // A purchase without a readable budget goes out as 0, which the rules refuse with their
            // own message.
            val budget = if (draft.kind == OrderKind.TRANSPORT) 0L else MoneyInput.parse(draft.budgetText) ?: 0L
            viewModel.execute(
                profile.actor(),
                PublishOrder(
                    operationId(),
                    draft.kind,
                    draft.description,
                    draft.pickupLabel,
                    draft.destinationArea,
                    draft.destinationDetail,
                    budget,
                ),
                onPublished,
            )
        },
        modifier = Modifier.fillMaxWidth(),
        enabled = !viewModel.busy,
    ) { Text("نشر الطلب", fontWeight = FontWeight.Bold) }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Saving and clearing the draft are disabled while a command is running, like the publish
        // button.
        OutlinedButton(onClick = viewModel::saveDraft, enabled = !viewModel.busy, content = ComposableSingletonsDeliveryAppKt.saveDraftButton)
        TextButton(onClick = viewModel::reset, enabled = !viewModel.busy) { Text("مسح المسودة") }
    }
    OutlinedButton(onClick = onBack, content = ComposableSingletonsDeliveryAppKt.backButton)
}

@Composable
internal fun OrderPage(
    viewModel: AppViewModel,
    profile: AppUserProfile,
    state: DemoState,
    order: LocalOrder,
    onBack: () -> Unit,
    onReorder: () -> Unit,
) {
    // The context is only needed to launch map intents and show the fallback toast.
    val context = LocalContext.current
    val actor = profile.actor()
    OutlinedButton(onClick = onBack, content = ComposableSingletonsDeliveryAppKt.backToOrders)
    Text(order.description, style = MaterialTheme.typography.titleLarge)
    Text("الحالة: ${order.status.arabic()}", fontWeight = FontWeight.Bold)
    // The budget line is shown for purchases only; a transport order shows just its kind.
    Text(if (order.kind == OrderKind.TRANSPORT) "نقل غرض جاهز" else "شراء غرض · السقف ${order.budget} ل.س")
    Text("الاستلام: ${order.pickupLabel}")
    Text("التسليم: ${order.destinationArea}")
    if (order.destinationDetail.isNotBlank()) Text("تفاصيل العنوان: ${order.destinationDetail}")
    // The agreement, purchase and payment lines each appear only once the order has that part.
    order.agreement?.let { Text("الأجرة المتفق عليها: ${it.deliveryFee} ل.س · خلال ${it.etaMinutes} دقيقة") }
    order.purchase?.let { Text("ثمن البضاعة: ${it.amount} ل.س · ${it.receiptNote}") }
    order.payment?.let { Text("النقد: المستحق ${it.expected} · المُبلغ عنه ${it.reported} · المؤكد ${it.confirmed}") }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedButton(onClick = { openMap(context, order.pickupLabel) }, content = ComposableSingletonsDeliveryAppKt.openPickupMapButton)
    }
    // Blank parts are skipped before joining, so an area with an empty detail searches for the
    // area alone, with no dangling separator.
    OutlinedButton(
        onClick = { openMap(context, listOf(order.destinationArea, order.destinationDetail).filter { it.isNotBlank() }.joinToString("، ")) },
        content = ComposableSingletonsDeliveryAppKt.openDeliveryMapButton,
    )
    HgoPaymentPanel(order)
    // The first matching branch wins. The customer role comes first, then operations, then the
    // courier whose id equals the agreement's courier id. Anyone else gets the offer form, and
    // only while the order is open. For example, a courier who is not the assigned one sees no
    // actions on an ASSIGNED order.
    when {
        actor.role == Role.CUSTOMER -> CustomerOrderActions(viewModel, profile, state, order, onReorder)
        actor.role == Role.OPERATIONS -> AdminOrderActions(viewModel, profile, order)
        order.agreement?.courierId == actor.id -> {
            CourierActions(viewModel, actor, order)
            HgoPayoutPreview(order.id)
        }
        order.status == OrderStatus.OPEN -> OfferForm(viewModel, profile, state, order)
    }
    // Chat needs an agreement, so it starts only after an offer has been accepted, and it is never
    // shown to operations.
    if (order.agreement != null && actor.role != Role.OPERATIONS) OrderChat(order.id, profile.uid)
    Text("سجل الطلب", style = MaterialTheme.typography.titleMedium)
    // The history is printed in the order the events are stored, one small line per event.
    order.events.forEach { Text("${formatTime(it.time)} · ${it.status.arabic()} · ${it.note}", style = MaterialTheme.typography.bodySmall) }
}

// Opens the place in whatever map app the device has; the label is searched as text.
private fun openMap(context: Context, place: String) {
    // A geo URI with 0,0 coordinates and a q parameter asks the map app to search the text.
    // Uri.encode makes spaces and Arabic text safe inside the query.
    try {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + Uri.encode(place))))
    } catch (error: ActivityNotFoundException) {
        // Without any app to handle the intent, startActivity throws and the user gets a short
        // toast instead of a crash.
        android.widget.Toast.makeText(context, "لا يوجد تطبيق خرائط على هذا الجهاز", android.widget.Toast.LENGTH_SHORT).show()
    }
}

@Composable
private fun CustomerOrderActions(
    viewModel: AppViewModel,
    profile: AppUserProfile,
    state: DemoState,
    order: LocalOrder,
    onReorder: () -> Unit,
) {
    val actor = profile.actor()
    // These states are keyed on order.id, so an open dialog or map toggle does not carry over when
    // a different order is shown in the same place.
    var accepting by remember(order.id) { mutableStateOf<Offer?>(null) }
    var cancelling by remember(order.id) { mutableStateOf(false) }
    var showMap by remember(order.id) { mutableStateOf(false) }
    if (order.status == OrderStatus.OPEN) {
        // Only ACTIVE offers for this order are listed. Each card's accept button only stores the
        // offer; nothing is sent until the dialog is confirmed.
        val offers = state.offers.filter { it.orderId == order.id && it.status == OfferStatus.ACTIVE }
        Text("العروض", style = MaterialTheme.typography.titleMedium)
        if (offers.isEmpty()) Text("بانتظار عروض المندوبين…")
        offers.forEach { offer ->
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text("أجرة التوصيل: ${offer.deliveryFee} ل.س", fontWeight = FontWeight.Bold)
                    if (order.kind == OrderKind.PURCHASE) Text("تقدير البضاعة: ${offer.estimatedGoods} ل.س")
                    Text("الوقت المتوقع: ${offer.etaMinutes} دقيقة")
                    Button(onClick = { accepting = offer }, content = ComposableSingletonsDeliveryAppKt.acceptAssignButton)
                }
            }
        }
        Button(onClick = { cancelling = true }, content = ComposableSingletonsDeliveryAppKt.cancelOrderRegisteredButton)
    }
    // The live courier location can be toggled only while an agreement exists and the status is
    // still active.
    if (order.agreement != null && order.status.active) {
        OutlinedButton(onClick = { showMap = !showMap }, content = ComposableSingletonsDeliveryAppKt.openCourierMapButton)
        if (showMap) CourierLiveLocationPanel(order.id)
    }
    if (order.status == OrderStatus.DELIVERED) {
        Button(onClick = { viewModel.execute(actor, ConfirmDelivery(operationId(), order.id, order.version)) }) {
            Text("تأكيد استلام الطلب")
        }
    }
    val payment = order.payment
    // The cash confirmation sends the amount the courier reported, so the customer confirms
    // exactly the number shown on the button.
    if (payment?.status == CashStatus.REPORTED) {
        Button(onClick = { viewModel.execute(actor, ConfirmCash(operationId(), order.id, order.version, payment.reported)) }) {
            Text("تأكيد دفع ${payment.reported} ل.س نقداً")
        }
    }
    // Rating is offered once per completed order; after customerRating is set, the row disappears.
    if (order.status == OrderStatus.COMPLETED && order.customerRating == null) {
        RatingRow { viewModel.execute(actor, RateOrder(operationId(), order.id, it)) }
    }
    // Reorder copies the finished order into a new draft, with the budget turned back into text
    // for purchases. onReorder then runs to navigate to the draft page.
    if (!order.status.active) {
        OutlinedButton(
            onClick = {
                viewModel.updateDraft(
                    OrderDraft(
                        kind = order.kind,
                        description = order.description,
                        pickupLabel = order.pickupLabel,
                        destinationArea = order.destinationArea,
                        destinationDetail = order.destinationDetail,
                        budgetText = if (order.kind == OrderKind.PURCHASE) order.budget.toString() else "",
                    ),
                )
                onReorder()
            },
            content = ComposableSingletonsDeliveryAppKt.reorderButton,
        )
    }
    // Confirming first sets accepting to null so the dialog closes. It then sends AcceptOffer with
    // the order version seen when the dialog was built.
    accepting?.let { offer ->
        AlertDialog(
            onDismissRequest = { accepting = null },
            title = ComposableSingletonsDeliveryAppKt.confirmAgreement,
            text = {
                Text(
                    "أجرة التوصيل ${offer.deliveryFee} ل.س، خلال ${offer.etaMinutes} دقيقة. " +
                        "تُدفع الأجرة وثمن البضاعة نقداً عند التسليم.",
                )
            },
            confirmButton = {
                Button(onClick = {
                    accepting = null
                    viewModel.execute(actor, AcceptOffer(operationId(), order.id, offer.id, order.version))
                }) { Text("تأكيد") }
            },
            dismissButton = { TextButton(onClick = { accepting = null }, content = ComposableSingletonsDeliveryAppKt.acceptOfferBackButton) },
        )
    }
    // The cancel dialog hands back the typed reason, which goes out with the order's current
    // version.
    if (cancelling) CancelDialog(onDismiss = { cancelling = false }) { reason ->
        viewModel.execute(actor, CancelOrder(operationId(), order.id, order.version, reason))
    }
}

@Composable
private fun AdminOrderActions(viewModel: AppViewModel, profile: AppUserProfile, order: LocalOrder) {
    var cancelling by remember(order.id) { mutableStateOf(false) }
    // Operations can cancel only orders that are open or assigned; later states show no cancel
    // button.
    if (order.status == OrderStatus.OPEN || order.status == OrderStatus.ASSIGNED) {
        Button(onClick = { cancelling = true }, content = ComposableSingletonsDeliveryAppKt.cancelOrderRegisteredButton)
    }
    val agreement = order.agreement
    // Commission tools appear only for completed orders with an agreement, since the commission
    // and fee come from that agreement.
    if (order.status == OrderStatus.COMPLETED && agreement != null) {
        Text("عمولة HGO على هذا الطلب: ${agreement.commission} ل.س")
        Button(onClick = { viewModel.verifyHgoCourierShamCash(order.id) }, enabled = !viewModel.busy, content = ComposableSingletonsDeliveryAppKt.approveShamCashButton)
        OutlinedButton(onClick = { viewModel.approveHgoCommission(order.id, agreement.deliveryFee) }, enabled = !viewModel.busy) {
            Text("اعتماد عمولة HGO على أجرة ${agreement.deliveryFee} ل.س")
        }
    }
    if (cancelling) CancelDialog(onDismiss = { cancelling = false }) { reason ->
        viewModel.execute(profile.actor(), CancelOrder(operationId(), order.id, order.version, reason))
    }
}

@Composable
private fun CancelDialog(onDismiss: () -> Unit, onConfirm: (String) -> Unit) {
    // The length check rejects an edit as a whole rather than trimming it. A 300-character paste
    // leaves the previous text unchanged instead of keeping its first 240 characters.
    var reason by rememberSaveable { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("إلغاء الطلب") },
        text = {
            OutlinedTextField(
                value = reason,
                onValueChange = { if (it.length <= 240) reason = it },
                label = ComposableSingletonsDeliveryAppKt.cancelReasonLabel,
            )
        },
        confirmButton = {
            Button(onClick = {
                onDismiss()
                onConfirm(reason)
            }, content = ComposableSingletonsDeliveryAppKt.confirmCancelButton)
        },
        dismissButton = { TextButton(onClick = onDismiss, content = ComposableSingletonsDeliveryAppKt.cancelDialogBackButton) },
    )
}

@Composable
internal fun RatingRow(onRate: (Int) -> Unit) {
    Text("قيّم الطرف الآخر", style = MaterialTheme.typography.titleMedium)
    Row {
        (1..5).forEach { stars -> TextButton(onClick = { onRate(stars) }) { Text("★$stars") } }
    }
}

@Composable
private fun OfferForm(viewModel: AppViewModel, profile: AppUserProfile, state: DemoState, order: LocalOrder) {
    // Keyed on order.id, so moving to another order starts a fresh form, with the minutes
    // pre-filled as 30.
    var fee by rememberSaveable(order.id) { mutableStateOf("") }
    var goods by rememberSaveable(order.id) { mutableStateOf("") }
    var minutes by rememberSaveable(order.id) { mutableStateOf("30") }
    // If this courier already has an active offer on the order, its fee and time are shown above
    // the form. Submitting again sends a new offer rather than editing the old one here.
    state.offers.firstOrNull { it.orderId == order.id && it.courierId == profile.uid && it.status == OfferStatus.ACTIVE }?.let {
        Text("عرضك الحالي: ${it.deliveryFee} ل.س خلال ${it.etaMinutes} دقيقة. العرض الجديد يحل محله.")
    }
    Text("قدّم عرضك", style = MaterialTheme.typography.titleMedium)
    OutlinedTextField(
        value = fee,
        onValueChange = { fee = it },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("أجرة التوصيل (ل.س)") },
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        singleLine = true,
    )
    if (order.kind == OrderKind.PURCHASE) {
        OutlinedTextField(
            value = goods,
            onValueChange = { goods = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("تقدير ثمن البضاعة (ل.س)") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            singleLine = true,
        )
    }
    OutlinedTextField(
        value = minutes,
        onValueChange = { minutes = it },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("الوقت المتوقع بالدقائق") },
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        singleLine = true,
    )
    // Unreadable text becomes 0, which is left for the command to refuse. Minutes above
    // Int.MAX_VALUE also become 0 instead of wrapping in toInt, so 99999999999 is sent as 0. The
    // goods estimate is always 0 for transport orders.
    Button(
        onClick = {
            viewModel.execute(
                profile.actor(),
                SubmitOffer(
                    operationId(),
                    order.id,
                    order.version,
                    MoneyInput.parse(fee) ?: 0L,
                    if (order.kind == OrderKind.PURCHASE) MoneyInput.parse(goods) ?: 0L else 0L,
                    MoneyInput.parse(minutes)?.takeIf { it <= Int.MAX_VALUE }?.toInt() ?: 0,
                ),
            )
        },
        enabled = !viewModel.busy,
    ) { Text("إرسال العرض") }
}

@Composable
private fun OrderChat(orderId: String, uid: String) {
    // One repository per composition instance; it is not recreated on recomposition.
    val repository = remember { OrderChatRepository() }
    var messages by remember(orderId) { mutableStateOf(emptyList<OrderChatMessage>()) }
    var problem by remember(orderId) { mutableStateOf("") }
    var text by rememberSaveable(orderId) { mutableStateOf("") }
    // The listener is keyed on orderId. It is removed when the chat leaves the screen or before a
    // new one is registered for another order.
    DisposableEffect(orderId) {
        val registration = repository.listen(orderId, { messages = it }, { problem = it })
        onDispose { registration.remove() }
    }
    Text("محادثة الطلب", style = MaterialTheme.typography.titleMedium)
    // Each message is labelled by comparing its sender with this user's uid, so only two parties
    // are ever distinguished.
    messages.forEach { Text((if (it.senderId == uid) "أنت" else "الطرف الآخر") + ": " + it.text) }
    OutlinedTextField(
        value = text,
        onValueChange = { text = it },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("رسالة إلى الطرف الآخر") },
    )
    // The input is cleared only after a successful send, so a failed message stays editable. A
    // failure without a message shows a fixed fallback text.
    Button(onClick = {
        repository.send(orderId, text) { result ->
            result.onSuccess { text = ""; problem = "" }.onFailure { problem = it.localizedMessage ?: "تعذر إرسال الرسالة" }
        }
    }) { Text("إرسال الرسالة") }
    // The problem line shows listener and send errors alike and is hidden while empty.
    if (problem.isNotBlank()) Text(problem, color = MaterialTheme.colorScheme.error)
}
