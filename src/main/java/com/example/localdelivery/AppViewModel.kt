/*
 * Holds the screen state for the delivery app and turns user actions into repository calls,
 * reporting each result as a short text notice on a shared flow. Order data comes from the
 * repository's state flow, while loading flags, drafts, admin lists and errors live in Compose
 * state that the UI reads directly. Most actions run through a single-flight guard on busy, so
 * while one is in progress a second call is silently ignored. Admin, commission, chat and payment
 * features only run when the repository is a CloudRepository. Failures become notices or error
 * fields via errorText, and coroutine cancellation is always rethrown so the scope can stop.
 */
package com.example.localdelivery

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.localdelivery.data.CloudRepository
import com.example.localdelivery.data.DeliveryRepository
import com.example.localdelivery.data.RepositoryOwner
import com.example.localdelivery.data.cloudError
import com.example.localdelivery.domain.Actor
import com.example.localdelivery.domain.ApplicationStatus
import com.example.localdelivery.domain.Command
import com.example.localdelivery.domain.CourierApplicationInput
import com.example.localdelivery.domain.DemoState
import com.example.localdelivery.domain.HgoCourierDebt
import com.example.localdelivery.domain.HgoPendingCommission
import com.example.localdelivery.domain.OrderDraft
import com.example.localdelivery.domain.PartnerApplication
import com.example.localdelivery.domain.PublishOrder
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch

class AppViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Uses the repository from the Application when it implements RepositoryOwner and
     * createRepository returns non-null, otherwise a CloudRepository; every cloud-only method
     * below returns early in the first case.
     */
    private val repository: DeliveryRepository = run {
        val owner = application as? RepositoryOwner
        owner?.createRepository() ?: CloudRepository(application)
    }

    val state: StateFlow<DemoState> = repository.state

    /**
     * Becomes true only after a successful load; execute and the background refresh wait for it,
     * while task does not, which lets retryLoad run after a failed start.
     */
    var ready by mutableStateOf(false)
        private set
    /**
     * Shared lock for init loading, task, execute and reviewAdminShamCashTransfer, so at most one
     * of them runs at a time.
     */
    var busy by mutableStateOf(false)
        internal set
    var adminDeviceUnbindLoading by mutableStateOf(false)
        internal set
    var adminMessageSending by mutableStateOf(false)
        internal set
    var loadError by mutableStateOf<String?>(null)
        private set
    var syncError by mutableStateOf<String?>(null)
        internal set
    var draft by mutableStateOf(OrderDraft())
        private set
    var deviceUid by mutableStateOf("")
        private set
    var hgoCourierDebt by mutableStateOf<HgoCourierDebt?>(null)
        private set
    var hgoCourierDebtLoading by mutableStateOf(false)
        private set
    var hgoPendingCommissions by mutableStateOf<List<HgoPendingCommission>>(emptyList())
        private set
    var hgoPendingCommissionsLoading by mutableStateOf(false)
        private set
    var adminHgoUser by mutableStateOf<AdminHgoUser?>(null)
        internal set
    var adminHgoSearchLoading by mutableStateOf(false)
        internal set

    data class AdminChatMessage(
        val id: String,
        val senderId: String,
        val recipientId: String,
        val senderRole: String,
        val text: String,
        val createdAt: Long
    )

    var adminChatMessages by mutableStateOf<List<AdminChatMessage>>(emptyList())
        internal set

    var adminChatLoading by mutableStateOf(false)
        internal set

    var adminReplySending by mutableStateOf(false)
        internal set

    /**
     * Four extra buffer slots with DROP_OLDEST mean emit never suspends; a burst of more than four
     * unread notices loses the oldest, and with no collector a notice is simply lost.
     */
    internal val messages = MutableSharedFlow<String>(
        extraBufferCapacity = 4,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )
    val notices: SharedFlow<String> = messages.asSharedFlow()

    init {
        // Loads the first snapshot; a failure leaves ready false and puts the text in loadError
        // for the UI to show with a retry.
        viewModelScope.launch {
            busy = true
            try {
                load()
            } catch (cancelled: CancellationException) {
                // Rethrown so clearing the ViewModel cancels the coroutine instead of recording
                // cancellation as a load error.
                throw cancelled
            } catch (error: Exception) {
                loadError = errorText(error)
            } finally {
                busy = false
            }
        }
        (repository as? CloudRepository)?.let { cloud ->
            viewModelScope.launch {
                SyncErrorObserver(cloud, this@AppViewModel).observe()
            }
        }
        // Background refresh every 15 seconds while idle and without a sync error
        viewModelScope.launch {
            while (true) {
                // delay throws when viewModelScope is cancelled in onCleared, which is what ends
                // this loop.
                delay(15_000)
                if (ready && !busy && syncError == null) {
                    try {
                        repository.refresh()
                    } catch (cancelled: CancellationException) {
                        throw cancelled
                    } catch (error: Exception) {
                        // Setting syncError pauses this loop until something clears it; a
                        // successful load does.
                        syncError = errorText(error)
                    }
                }
            }
        }
    }

    internal fun errorText(error: Exception): String {
        // Refreshes deviceUid as a side effect, so the device id passed to cloudError is the
        // current one; non-cloud repositories give an empty id.
        deviceUid = (repository as? CloudRepository)?.deviceUid.orEmpty()
        return cloudError(error, deviceUid)
    }

    private suspend fun load() {
        // The repository must load before draft is copied from state and before ready is set,
        // otherwise the UI and the refresh loop would see an empty snapshot.
        repository.load()
        deviceUid = (repository as? CloudRepository)?.deviceUid.orEmpty()
        draft = state.value.draft
        loadError = null
        syncError = null
        ready = true
    }

    fun loadHgoCourierDebt() {
        val cloud = repository as? CloudRepository ?: return
        // The loading flag keeps repeated taps from starting parallel fetches; on failure the
        // previous debt value stays in place.
        if (hgoCourierDebtLoading) return
        hgoCourierDebtLoading = true
        viewModelScope.launch {
            try {
                hgoCourierDebt = cloud.getHgoCourierDebt()
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (error: Exception) {
                messages.emit(errorText(error))
            } finally {
                hgoCourierDebtLoading = false
            }
        }
    }

    fun loadHgoPendingCommissions() {
        val cloud = repository as? CloudRepository ?: return
        if (hgoPendingCommissionsLoading) return
        hgoPendingCommissionsLoading = true
        viewModelScope.launch {
            try {
                hgoPendingCommissions = cloud.getHgoCourierPendingCommissions()
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (error: Exception) {
                messages.emit(errorText(error))
            } finally {
                hgoPendingCommissionsLoading = false
            }
        }
    }

    fun searchUserByHgoId(number: String) {
        val cloud = repository as? CloudRepository ?: return
        if (adminHgoSearchLoading) return

        // Arabic-Indic digits become ASCII and non-digits are dropped after trimming, so "100-001",
        // " 100001 " and "١٠٠٠٠١" all become "100001" and then "HGO-100001". The result must be
        // exactly 6 digits.
        val cleanNumber = CourierApplicationInput.normalizeDigits(number).filter { it.isDigit() }
        if (cleanNumber.length != 6) {
            // emit is a suspend function, so even this validation notice goes through a coroutine.
            viewModelScope.launch { messages.emit("أدخل رقم المستخدم المكوّن من 6 أرقام، مثل 100001") }
            return
        }

        val hgoId = "HGO-$cleanNumber"

        // Clears the old result first so the UI does not show a stale user while the new search
        // runs.
        adminHgoUser = null
        adminHgoSearchLoading = true
        viewModelScope.launch {
            // adminHgoSearchLoading stays true until the launched search resets it; until then
            // further searches return early.
            searchUserByHgoIdAndSet(cloud, hgoId)
        }
    }

    fun unbindCourierDevice(courierUid: String, onSuccess: () -> Unit = {}) {
        val cloud = repository as? CloudRepository ?: return
        if (adminDeviceUnbindLoading) return
        adminDeviceUnbindLoading = true
        viewModelScope.launch {
            runCourierUnbind(cloud, courierUid, onSuccess)
        }
    }

    fun sendAdminMessage(recipientId: String, text: String, onSent: () -> Unit = {}) {
        val cloud = repository as? CloudRepository ?: return
        // Checks run in this order before the sending flag, so validation notices still appear
        // while a send is in progress. Length is counted after trimming, so exactly 1000
        // characters is accepted.
        val safeMessage = text.trim()
        if (recipientId.isBlank()) {
            viewModelScope.launch { messages.emit("معرف المستخدم غير صالح") }
            return
        }
        if (safeMessage.isBlank()) {
            viewModelScope.launch { messages.emit("اكتب الرسالة أولاً") }
            return
        }
        if (safeMessage.length > 1000) {
            viewModelScope.launch { messages.emit("الرسالة طويلة جداً") }
            return
        }
        // A second send while one is running is dropped without a notice.
        if (adminMessageSending) return
        adminMessageSending = true
        viewModelScope.launch {
            sendAdminMessageAndNotify(cloud, recipientId, safeMessage, onSent)
        }
    }

    fun loadAdminChat(userId: String = "") {
        val cloud = repository as? CloudRepository ?: return
        if (adminChatLoading) return
        adminChatLoading = true
        viewModelScope.launch {
            // adminChatLoading is set here; later calls return early until the loader resets it.
            // An empty userId is passed through unchanged.
            AdminChatLoader(cloud, userId, this@AppViewModel).load()
        }
    }

    fun replyToAdmin(text: String, onSent: () -> Unit = {}) {
        val cloud = repository as? CloudRepository ?: return
        val safeMessage = text.trim()
        if (safeMessage.isBlank()) {
            viewModelScope.launch { messages.emit("اكتب الرد أولاً") }
            return
        }
        if (safeMessage.length > 1000) {
            viewModelScope.launch { messages.emit("الرسالة طويلة جداً") }
            return
        }
        if (adminReplySending) return
        adminReplySending = true
        viewModelScope.launch {
            AdminReplySender(cloud, safeMessage, this@AppViewModel, onSent).send()
        }
    }


    /**
     * error() throws an IllegalStateException carrying the text, which task catches and turns into
     * a notice through errorText. onCreated receives the request id before the success notice is
     * emitted.
     */
    fun createCourierShamCashRequest(orderId: String, onCreated: (String) -> Unit) {
        task {
            val cloud = repository as? CloudRepository ?: error("الخدمة السحابية غير متاحة")
            val created = cloud.createHgoCourierShamCashRequest(orderId)
            // The response must carry requestId as a String; a missing or non-string value fails
            // the whole task.
            val requestId = created["requestId"] as? String ?: error("لم يتم استلام رقم طلب حوالة Sham Cash")
            onCreated(requestId)
            "تم إنشاء طلب Sham Cash. حوّل العمولة ثم أدخل رقم الحوالة."
        }
    }
    fun submitCourierShamCashTransfer(requestId: String, transferReference: String) {
        task {
            val cloud = repository as? CloudRepository ?: error("الخدمة السحابية غير متاحة")
            // Checked before any network call; the stored reference is trimmed, so "  12345 " is
            // sent as "12345".
            require(transferReference.isNotBlank()) { "أدخل رقم حوالة Sham Cash" }
            cloud.submitHgoCourierShamCashTransfer(requestId, transferReference.trim())
            // Both lists are fetched again one after the other after the submit; if either fetch
            // throws, the notice shows that error even though the transfer was already sent.
            hgoCourierDebt = cloud.getHgoCourierDebt()
            hgoPendingCommissions = cloud.getHgoCourierPendingCommissions()
            "تم إرسال رقم الحوالة. بانتظار مراجعة الإدارة."
        }
    }



    fun approveHgoCommission(orderId: String, verifiedDeliveryFee: Long) {
        task {
            val cloud = repository as? CloudRepository ?: error("الخدمة السحابية غير متاحة")
            cloud.approveHgoCommission(orderId, verifiedDeliveryFee)
            "تم اعتماد عمولة HGO بنجاح"
        }
    }



    var adminShamCashTransfers by mutableStateOf<List<AdminShamCashTransfer>>(emptyList())
        internal set

    var adminShamCashLoading by mutableStateOf(false)
        private set

    fun loadAdminShamCashTransfers() {
        val cloud = repository as? CloudRepository ?: return
        if (adminShamCashLoading) return
        adminShamCashLoading = true
        viewModelScope.launch {
            try {
                // Missing or wrongly typed fields fall back to empty text, 0 or the currency SYP.
                // Any Number is accepted and truncated by toLong, so an amount of 2500.7 becomes
                // 2500.
                adminShamCashTransfers = cloud.getAdminShamCashTransfers().map { item ->
                    AdminShamCashTransfer(
                        requestId = item["requestId"] as? String ?: "",
                        orderId = item["orderId"] as? String ?: "",
                        courierId = item["courierId"] as? String ?: "",
                        courierHgoId = item["courierHgoId"] as? String ?: "",
                        amount = (item["amount"] as? Number)?.toLong() ?: 0L,
                        currency = item["currency"] as? String ?: "SYP",
                        transferReference = item["transferReference"] as? String ?: "",
                        payerNote = item["payerNote"] as? String ?: "",
                        status = item["status"] as? String ?: "",
                        submittedAt = (item["submittedAt"] as? Number)?.toLong() ?: 0L
                    )
                }
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (error: Exception) {
                messages.emit(errorText(error))
            } finally {
                adminShamCashLoading = false
            }
        }
    }

    fun reviewAdminShamCashTransfer(requestId: String, decision: String, adminNote: String = "") {
        val cloud = repository as? CloudRepository ?: return
        // Shares busy with task and execute, so a review cannot start while any of those is
        // running, and the reverse.
        if (busy) return
        busy = true
        viewModelScope.launch {
            reviewShamCashTransferAndRefresh(cloud, requestId, decision, adminNote)
        }
    }

    fun verifyHgoCourierShamCash(orderId: String) {
        task {
            val cloud = repository as? CloudRepository ?: error("الخدمة السحابية غير متاحة")
            // The request id is built from the order id, so order A12 gives courier_A12, and is
            // reviewed with the fixed decision VERIFY.
            val requestId = "courier_${orderId}"
            cloud.reviewHgoShamCashTransfer(
                requestId,
                "VERIFY",
                "تم التحقق من وصول حوالة Sham Cash إلى حساب الإدارة"
            )
            "تم اعتماد حوالة Sham Cash وتسوية عمولة HGO"
        }
    }


    /**
     * Changes only the in-memory draft; nothing is persisted until saveDraft.
     */
    fun updateDraft(value: OrderDraft) {
        draft = value
    }

    fun saveDraft() {
        task {
            repository.saveDraft(draft)
            "حُفظت المسودة على هذا الجهاز"
        }
    }

    fun execute(actor: Actor, command: Command, success: (String) -> Unit = {}) {
        // Calls before the first successful load or during another busy action are ignored without
        // a notice.
        if (!ready || busy) return
        busy = true
        viewModelScope.launch {
            try {
                val outcome = repository.execute(actor, command)
                // Publishing changes the repository's draft, so the local copy is taken again from
                // state after the call.
                if (command is PublishOrder) draft = state.value.draft
                // success gets the order id before the notice is emitted; if success throws, the
                // error is reported as a notice and the outcome message is not emitted.
                success(outcome.orderId)
                messages.emit(outcome.message)
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (error: Exception) {
                messages.emit(errorText(error))
            } finally {
                busy = false
            }
        }
    }

    /**
     * Runs action under the busy guard and emits the text it returns as a notice; any exception is
     * reported through errorText, and busy is always cleared in finally.
     */
    private fun task(action: suspend () -> String) {
        if (busy) return
        busy = true
        viewModelScope.launch {
            try {
                messages.emit(action())
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (error: Exception) {
                messages.emit(errorText(error))
            } finally {
                busy = false
            }
        }
    }

    fun markRead(id: String) = task {
        repository.markRead(id)
        "تم تحديث قراءة التنبيهات"
    }

    fun submitPartnerApplication(application: PartnerApplication) = task {
        repository.submitPartnerApplication(application)
        "تم إرسال طلب الانضمام بنجاح"
    }

    fun reviewPartnerApplication(id: String, status: ApplicationStatus) = task {
        repository.reviewPartnerApplication(id, status)
        // Every status other than APPROVED gets the rejection notice.
        if (status == ApplicationStatus.APPROVED) "تم اعتماد طلب الانضمام" else "تم رفض طلب الانضمام"
    }

    fun updateCourierLocation(orderId: String, latitude: Double, longitude: Double) {
        // No busy guard here, so location updates neither wait for nor block other actions.
        val cloud = repository as? CloudRepository ?: return
        viewModelScope.launch {
            updateCourierLocationSafely(cloud, orderId, latitude, longitude)
        }
    }

    fun reset() = task {
        repository.reset()
        // Resynced because reset replaces the repository's draft.
        draft = state.value.draft
        "مُسحت المسودة المحلية؛ الطلبات المشتركة باقية"
    }

    fun retryLoad() {
        // On success load clears loadError and syncError and sets ready; on failure the error
        // becomes a notice and loadError keeps its old text.
        task {
            load()
            "تم تحميل البيانات من الخادم"
        }
    }

    override fun onCleared() {
        // Closes the repository before the base class finishes clearing.
        repository.close()
        super.onCleared()
    }
}
