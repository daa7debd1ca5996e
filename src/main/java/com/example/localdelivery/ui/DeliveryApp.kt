package com.example.localdelivery.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.example.localdelivery.AppUserProfile
import com.example.localdelivery.AppViewModel
import com.example.localdelivery.HgoNotificationTarget
import com.example.localdelivery.R
import com.example.localdelivery.domain.Actor
import com.example.localdelivery.domain.DemoState
import com.example.localdelivery.domain.LocalOrder
import com.example.localdelivery.domain.OrderStatus
import com.example.localdelivery.domain.Queries
import com.example.localdelivery.domain.Role
import com.example.localdelivery.domain.arabic
import com.google.firebase.auth.FirebaseAuth
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.launch

@Composable
fun DeliveryTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = lightColorScheme(primary = Color(0xFFE65100), secondary = Color(0xFF1B5E20)),
        content = content,
    )
}

@Composable
fun HgoLogo(width: Dp, height: Dp) {
    Image(
        painter = painterResource(R.drawable.hgo_logo),
        contentDescription = "HGO",
        modifier = Modifier.width(width).height(height),
        contentScale = ContentScale.Fit,
    )
}

/**
 * Opens the order page for [id].
 */
fun select(selectedId: MutableState<String?>, pageName: MutableState<String>, id: String) {
    selectedId.value = id
    pageName.value = "order"
}

/**
 * Back to the home page, with no order selected.
 */
fun home(pageName: MutableState<String>, selectedId: MutableState<String?>) {
    pageName.value = "home"
    selectedId.value = null
}

// An admin account acts on orders as OPERATIONS.
internal fun AppUserProfile.actor() = Actor(
    uid,
    when (role) {
        "courier" -> Role.COURIER
        "admin" -> Role.OPERATIONS
        else -> Role.CUSTOMER
    },
)

// Each command gets a fresh operation id, so a repeated tap is a new command.
internal fun operationId() = UUID.randomUUID().toString()

internal fun formatTime(millis: Long): String = SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.ROOT).format(Date(millis))

@Composable
fun DeliveryApp(
    viewModel: AppViewModel,
    profile: AppUserProfile,
    notificationTarget: HgoNotificationTarget?,
    onNotificationConsumed: () -> Unit,
) {
    val state by viewModel.state.collectAsState()
    val pageName = rememberSaveable { mutableStateOf("home") }
    val selectedId = rememberSaveable { mutableStateOf<String?>(null) }
    val snackbar = remember { SnackbarHostState() }
    val actor = profile.actor()
    var menuOpen by remember { mutableStateOf(false) }
    var dialog by rememberSaveable { mutableStateOf("") }

    LaunchedEffect(viewModel) {
        viewModel.notices.collect { deliveryAppShowSnackbar(snackbar, it) }
    }
    // A notification opens its order once the order is in the loaded state.
    LaunchedEffect(notificationTarget, state.orders) {
        val target = notificationTarget ?: return@LaunchedEffect
        if (state.orders.any { it.id == target.orderId }) {
            select(selectedId, pageName, target.orderId)
            onNotificationConsumed()
        }
    }

    Scaffold(
        snackbarHost = { SnackbarHost(snackbar) },
        topBar = {
            Row(
                modifier = Modifier.fillMaxWidth().statusBarsPadding().padding(horizontal = 12.dp, vertical = 8.dp),
                verticalAlignment = androidx.compose.ui.Alignment.CenterVertically,
            ) {
                HgoLogo(width = 96.dp, height = 40.dp)
                Spacer(Modifier.width(8.dp))
                Text(profile.hgoId, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodySmall)
                Box {
                    TextButton(onClick = { menuOpen = true }, content = ComposableSingletonsDeliveryAppKt.menuIcon)
                    DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                        DropdownMenuItem(text = ComposableSingletonsDeliveryAppKt.aboutUs, onClick = { menuOpen = false; dialog = "about" })
                        DropdownMenuItem(text = ComposableSingletonsDeliveryAppKt.privacyPolicy, onClick = { menuOpen = false; dialog = "privacy" })
                        DropdownMenuItem(text = ComposableSingletonsDeliveryAppKt.joinUs, onClick = { menuOpen = false; pageName.value = "join" })
                        DropdownMenuItem(text = ComposableSingletonsDeliveryAppKt.logout, onClick = { menuOpen = false; dialog = "logout" })
                    }
                }
            }
        },
    ) { padding ->
        Column(
            modifier = Modifier
                .padding(padding)
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            val loadError = viewModel.loadError
            when {
                loadError != null -> {
                    Text(loadError, color = MaterialTheme.colorScheme.error)
                    Button(onClick = viewModel::retryLoad, enabled = !viewModel.busy) { Text("إعادة المحاولة") }
                }
                !viewModel.ready -> CircularProgressIndicator()
                else -> {
                    viewModel.syncError?.let {
                        Text(it, color = MaterialTheme.colorScheme.error)
                        Button(onClick = viewModel::retryLoad, enabled = !viewModel.busy) { Text("إعادة المحاولة") }
                    }
                    val order = state.orders.firstOrNull { it.id == selectedId.value }
                    when {
                        pageName.value == "new" -> NewOrderPage(
                            viewModel = viewModel,
                            profile = profile,
                            onBack = DeliveryAppNewOrderBack(pageName, selectedId),
                            onPublished = DeliveryAppOpenPublishedOrder(selectedId, pageName),
                        )
                        pageName.value == "order" && order != null -> OrderPage(
                            viewModel = viewModel,
                            profile = profile,
                            state = state,
                            order = order,
                            onBack = DeliveryAppOrderBack(pageName, selectedId),
                            onReorder = { pageName.value = "new" },
                        )
                        pageName.value == "notifications" -> NotificationsPage(viewModel, profile, state, DeliveryAppOpenOrder(selectedId, pageName)) {
                            home(pageName, selectedId)
                        }
                        pageName.value == "messages" -> MessagesPage(viewModel) { home(pageName, selectedId) }
                        pageName.value == "join" -> JoinUsPage(viewModel) { home(pageName, selectedId) }
                        else -> HomePage(viewModel, profile, state, pageName, selectedId)
                    }
                }
            }
        }
    }

    when (dialog) {
        "about" -> AlertDialog(
            onDismissRequest = { dialog = "" },
            confirmButton = { TextButton(onClick = { dialog = "" }, content = ComposableSingletonsDeliveryAppKt.okButton) },
            title = ComposableSingletonsDeliveryAppKt.aboutUsTitle,
            text = ComposableSingletonsDeliveryAppKt.aboutContent,
        )
        "privacy" -> AlertDialog(
            onDismissRequest = { dialog = "" },
            confirmButton = { TextButton(onClick = { dialog = "" }, content = ComposableSingletonsDeliveryAppKt.privacyOkButton) },
            title = ComposableSingletonsDeliveryAppKt.privacyPolicyTitle,
            text = ComposableSingletonsDeliveryAppKt.privacyText,
        )
        "logout" -> AlertDialog(
            onDismissRequest = { dialog = "" },
            confirmButton = {
                TextButton(
                    onClick = {
                        dialog = ""
                        // The email gate listens to the auth state and shows the sign-in form.
                        FirebaseAuth.getInstance().signOut()
                    },
                    content = ComposableSingletonsDeliveryAppKt.logoutButton,
                )
            },
            dismissButton = { TextButton(onClick = { dialog = "" }, content = ComposableSingletonsDeliveryAppKt.cancelButton) },
            title = ComposableSingletonsDeliveryAppKt.logoutConfirm,
            text = ComposableSingletonsDeliveryAppKt.logoutQuestion,
        )
    }
}

@Composable
internal fun OrderRow(order: LocalOrder, onOpen: (String) -> Unit) {
    Card(modifier = Modifier.fillMaxWidth().clickable { onOpen(order.id) }) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(order.description, fontWeight = FontWeight.Bold)
            Text("${order.status.arabic()} · ${order.destinationArea}", style = MaterialTheme.typography.bodySmall)
        }
    }
}

@Composable
private fun HomePage(
    viewModel: AppViewModel,
    profile: AppUserProfile,
    state: DemoState,
    pageName: MutableState<String>,
    selectedId: MutableState<String?>,
) {
    val clipboard = LocalClipboardManager.current
    val scope = rememberCoroutineScope()
    val mine = state.inbox.filter { it.recipientId == profile.uid && !it.read }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        if (mine.isNotEmpty()) {
            Button(onClick = { pageName.value = "notifications" }, content = ComposableSingletonsDeliveryAppKt.notificationsButton)
        } else {
            OutlinedButton(onClick = { pageName.value = "notifications" }, content = ComposableSingletonsDeliveryAppKt.notificationsOutlinedButton)
        }
        // Admins write to users from the user search; the others talk to the admins here.
        if (profile.role != "admin") {
            if (mine.any { it.type == "admin_message" }) {
                Button(onClick = { pageName.value = "messages" }, content = ComposableSingletonsDeliveryAppKt.messagesButton)
            } else {
                OutlinedButton(onClick = { pageName.value = "messages" }, content = ComposableSingletonsDeliveryAppKt.messagesOutlinedButton)
            }
        }
    }
    if (profile.hgoId.isNotBlank()) {
        Row(verticalAlignment = androidx.compose.ui.Alignment.CenterVertically) {
            Text("رقم HGO: ${profile.hgoId}", modifier = Modifier.weight(1f))
            TextButton(
                onClick = {
                    clipboard.setText(AnnotatedString(profile.hgoId))
                    scope.launch { viewModel.messages.emit("نُسخ رقم HGO") }
                },
                content = ComposableSingletonsDeliveryAppKt.copyHgoNumberButton,
            )
        }
    }
    when (profile.role) {
        "courier" -> CourierHome(viewModel, profile, state, pageName, selectedId)
        "admin" -> AdminPanel(viewModel, state, DeliveryAppOpenOrder(selectedId, pageName))
        else -> {
            HgoRewardsCard(profile.uid, refreshKey = state.orders.count { it.status == OrderStatus.COMPLETED }, courier = false)
            Button(
                onClick = { pageName.value = "new" },
                modifier = Modifier.fillMaxWidth(),
                content = ComposableSingletonsDeliveryAppKt.newOrderButton,
            )
            val orders = state.orders.filter { it.customerId == profile.uid }.sortedByDescending { it.createdAt }
            if (orders.isEmpty()) {
                Card(modifier = Modifier.fillMaxWidth(), content = ComposableSingletonsDeliveryAppKt.noOrdersCard)
            }
            val open = DeliveryAppOpenCustomerOrder(selectedId, pageName)
            orders.forEach { OrderRow(it, open) }
        }
    }
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), content = ComposableSingletonsDeliveryAppKt.panelInfo)
    }
}

@Composable
private fun CourierHome(
    viewModel: AppViewModel,
    profile: AppUserProfile,
    state: DemoState,
    pageName: MutableState<String>,
    selectedId: MutableState<String?>,
) {
    val now = System.currentTimeMillis()
    if (profile.courierSuspendedUntil > now) {
        Text(
            "حساب المندوب موقوف مؤقتاً حتى ${formatTime(profile.courierSuspendedUntil)} بسبب التقييمات.",
            color = MaterialTheme.colorScheme.error,
        )
    }
    if (profile.courierRatingWarningStars > 0) {
        Text(
            "تنبيه: حصلت على تقييم ${profile.courierRatingWarningStars} من 5" +
                (if (profile.courierRatingWarningAt > 0) " بتاريخ ${formatTime(profile.courierRatingWarningAt)}" else "") +
                ". تكرار التقييم المنخفض يوقف الحساب مؤقتاً.",
            color = MaterialTheme.colorScheme.error,
        )
    }
    HgoRewardsCard(profile.uid, refreshKey = state.orders.count { it.status == OrderStatus.COMPLETED }, courier = true)
    CourierMoney(viewModel)
    val assigned = state.orders.filter { it.agreement?.courierId == profile.uid }.sortedByDescending { it.createdAt }
    if (assigned.isNotEmpty()) {
        Text("طلباتي", style = MaterialTheme.typography.titleMedium)
        val open = DeliveryAppOpenAssignedOrder(selectedId, pageName)
        assigned.forEach { OrderRow(it, open) }
    }
    Text("طلبات متاحة", style = MaterialTheme.typography.titleMedium)
    val feed = Queries.feed(state, profile.uid, now)
    if (feed.isEmpty()) Text("لا توجد طلبات متاحة لك الآن.")
    val openFeed = DeliveryAppOpenFeedOrder(selectedId, pageName)
    feed.forEach { summary ->
        Card(modifier = Modifier.fillMaxWidth().clickable { openFeed(summary.id) }) {
            Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(summary.description, fontWeight = FontWeight.Bold)
                Text("${summary.pickupLabel} ← ${summary.destinationArea}")
                if (summary.budget > 0) Text("سقف الشراء: ${summary.budget} ل.س")
                Text("ينتهي البحث: ${formatTime(summary.expiresAt)}", style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

@Composable
private fun NotificationsPage(
    viewModel: AppViewModel,
    profile: AppUserProfile,
    state: DemoState,
    onOpen: (String) -> Unit,
    onBack: () -> Unit,
) {
    Text("التنبيهات", style = MaterialTheme.typography.titleLarge)
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Button(onClick = { viewModel.markRead(profile.uid) }, enabled = !viewModel.busy, content = ComposableSingletonsDeliveryAppKt.markAllReadButton)
        OutlinedButton(onClick = onBack, content = ComposableSingletonsDeliveryAppKt.notificationsCloseButton)
    }
    val items = state.inbox.filter { it.recipientId == profile.uid }.sortedByDescending { it.time }
    if (items.isEmpty()) Text("لا توجد تنبيهات.")
    items.forEach { item ->
        val known = state.orders.any { it.id == item.orderId }
        Card(modifier = Modifier.fillMaxWidth().clickable(enabled = known) { onOpen(item.orderId) }) {
            Column(Modifier.padding(14.dp)) {
                Text(item.text, fontWeight = if (item.read) FontWeight.Normal else FontWeight.Bold)
                Text(formatTime(item.time), style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

@Composable
private fun MessagesPage(viewModel: AppViewModel, onBack: () -> Unit) {
    var reply by rememberSaveable { mutableStateOf("") }
    LaunchedEffect(Unit) { viewModel.loadAdminChat() }
    Text("الرسائل مع إدارة HGO", style = MaterialTheme.typography.titleLarge)
    if (viewModel.adminChatLoading) CircularProgressIndicator()
    if (viewModel.adminChatMessages.isEmpty() && !viewModel.adminChatLoading) Text("لا توجد رسائل بعد.")
    viewModel.adminChatMessages.forEach { AdminChatLine(it) }
    OutlinedTextField(
        value = reply,
        onValueChange = { if (it.length <= 1000) reply = it },
        modifier = Modifier.fillMaxWidth(),
        label = ComposableSingletonsDeliveryAppKt.replyAdminLabel,
    )
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Button(onClick = { viewModel.replyToAdmin(reply) { reply = "" } }, enabled = !viewModel.adminReplySending) { Text("إرسال") }
        OutlinedButton(onClick = onBack, content = ComposableSingletonsDeliveryAppKt.messagesBackButton)
    }
}

@Composable
internal fun AdminChatLine(message: AppViewModel.AdminChatMessage) {
    Column {
        Text(
            (if (message.senderRole == "admin") "الإدارة" else "المستخدم") + ": " + message.text,
            fontWeight = if (message.senderRole == "admin") FontWeight.Bold else FontWeight.Normal,
        )
        Text(formatTime(message.createdAt), style = MaterialTheme.typography.bodySmall)
    }
}
