package com.example.localdelivery.data

import com.example.localdelivery.domain.AcceptOffer
import com.example.localdelivery.domain.Actor
import com.example.localdelivery.domain.AdvanceOrder
import com.example.localdelivery.domain.CancelOrder
import com.example.localdelivery.domain.Command
import com.example.localdelivery.domain.ConfirmCash
import com.example.localdelivery.domain.ConfirmDelivery
import com.example.localdelivery.domain.DemoState
import com.example.localdelivery.domain.OrderDraft
import com.example.localdelivery.domain.Outcome
import com.example.localdelivery.domain.PublishOrder
import com.example.localdelivery.domain.RateOrder
import com.example.localdelivery.domain.RecordPurchase
import com.example.localdelivery.domain.ReportCash
import com.example.localdelivery.domain.Role
import com.example.localdelivery.domain.SubmitOffer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Delivery repository that sends each command to a server callable function by name, then rebuilds
 * its state from the server.
 */
class CloudRepository : DeliveryRepository {

    private val mutex = Mutex()
    /**
     * Holds the state as last refreshed by syncFromServer; every Outcome is built from this value
     * after the refresh.
     */
    private val mutable = MutableStateFlow(DemoState())

    /**
     * Never sent to the server on its own; it is only laid over the refreshed state in each
     * Outcome, and it is reset only after a publish succeeds.
     */
    private var localDraft = OrderDraft()

    // Runs one delivery command against the cloud functions under the lock, refreshes the state
    // from the server and returns the outcome.
    override suspend fun execute(actor: Actor, command: Command): Outcome = withContext(Dispatchers.Main.immediate) {
        // The lock is held across every network call, so commands run one at a time and a slow
        // call holds back the next one.
        mutex.withLock {
            // Both checks throw IllegalArgumentException before any server call, so a signed-out
            // device or a mismatched actor changes nothing remotely.
            require(getDeviceUid().isNotBlank()) { "يجب تسجيل الدخول أولاً" }
            require(actor.id == getDeviceUid()) { "هوية العملية لا تطابق الحساب المسجل" }

            if (command is PublishOrder) {
                val data = functions.getHttpsCallable("createHgoOrder").call(mapOf(
                    "operationId" to command.operationId,
                    "kind" to command.kind.name,
                    "description" to command.description,
                    "pickupLabel" to command.pickupLabel,
                    "destinationArea" to command.destinationArea,
                    "destinationDetail" to command.destinationDetail,
                    "budget" to command.budget
                )).awaitResult().data as? Map<*, *>
                // A reply without an orderId throws after the server has already acted, and the
                // state is not refreshed on that path.
                val orderId = data?.get("orderId") as? String ?: throw IllegalStateException("لم يُرجع الخادم رقم الطلب")
                val notice = data?.get("message") as? String ?: "نُشر الطلب وسيظهر للمندوبين المصرح لهم"
                // The draft is cleared only after an order id came back, so a failed publish keeps
                // what the user typed.
                localDraft = OrderDraft()
                // The refresh runs before the Outcome is built so the returned state includes the
                // new order.
                syncFromServer()
                // The draft held here replaces the one in the refreshed state, so the reset draft
                // is what callers see.
                Outcome(mutable.value.copy(localDraft = localDraft), orderId, notice)
            } else if (command is ReportCash) {
                val data = functions.getHttpsCallable("reportHgoCash").call(mapOf(
                    "operationId" to command.operationId,
                    "orderId" to command.orderId,
                    "orderVersion" to command.orderVersion,
                    "amount" to command.amount
                )).awaitResult().data as? Map<*, *>
                val orderId = data?.get("orderId") as? String ?: throw IllegalStateException("لم يُرجع الخادم رقم الطلب")
                val notice = data?.get("message") as? String ?: "سُجل إبلاغ المندوب عن النقد"
                syncFromServer()
                Outcome(mutable.value.copy(localDraft = localDraft), orderId, notice)
            } else if (command is ConfirmCash) {
                val data = functions.getHttpsCallable("confirmHgoCash").call(mapOf(
                    "operationId" to command.operationId,
                    "orderId" to command.orderId,
                    "orderVersion" to command.orderVersion,
                    "amount" to command.amount
                )).awaitResult().data as? Map<*, *>
                val orderId = data?.get("orderId") as? String ?: throw IllegalStateException("لم يُرجع الخادم رقم الطلب")
                val notice = data?.get("message") as? String ?: "تم تأكيد المبلغ النقدي"
                syncFromServer()
                Outcome(mutable.value.copy(localDraft = localDraft), orderId, notice)
            } else if (command is RateOrder) {
                val data = functions.getHttpsCallable("rateHgoOrder").call(mapOf(
                    "operationId" to command.operationId,
                    "orderId" to command.orderId,
                    "stars" to command.stars
                )).awaitResult().data as? Map<*, *>
                val orderId = data?.get("orderId") as? String ?: throw IllegalStateException("لم يُرجع الخادم رقم الطلب")
                val notice = data?.get("message") as? String ?: "حُفظ التقييم"
                syncFromServer()
                // Only a customer's rating is passed on to the courier rating policy.
                if (actor.role == Role.CUSTOMER) {
                    // This call runs after the refresh, so the Outcome state does not reflect it;
                    // if it throws, the rating is already saved but no Outcome is returned.
                    functions.getHttpsCallable("applyCourierRatingPolicy").call(mapOf(
                        "orderId" to command.orderId,
                        "stars" to command.stars
                    )).awaitResult()
                }
                Outcome(mutable.value.copy(localDraft = localDraft), orderId, notice)
            } else if (command is AdvanceOrder) {
                val data = functions.getHttpsCallable("advanceHgoOrder").call(mapOf(
                    "operationId" to command.operationId,
                    "orderId" to command.orderId,
                    "orderVersion" to command.orderVersion,
                    "next" to command.next.name
                )).awaitResult().data as? Map<*, *>
                val orderId = data?.get("orderId") as? String ?: throw IllegalStateException("لم يُرجع الخادم رقم الطلب")
                val notice = data?.get("message") as? String ?: "حُدثت الحالة"
                syncFromServer()
                Outcome(mutable.value.copy(localDraft = localDraft), orderId, notice)
            } else if (command is RecordPurchase) {
                val data = functions.getHttpsCallable("recordHgoPurchase").call(mapOf(
                    "operationId" to command.operationId,
                    "orderId" to command.orderId,
                    "orderVersion" to command.orderVersion,
                    "amount" to command.amount,
                    "receiptNote" to command.receiptNote
                )).awaitResult().data as? Map<*, *>
                val orderId = data?.get("orderId") as? String ?: throw IllegalStateException("لم يُرجع الخادم رقم الطلب")
                val notice = data?.get("message") as? String ?: "حُفظ ثمن الشراء"
                syncFromServer()
                Outcome(mutable.value.copy(localDraft = localDraft), orderId, notice)
            } else if (command is ConfirmDelivery) {
                val data = functions.getHttpsCallable("confirmHgoDelivery").call(mapOf(
                    "operationId" to command.operationId,
                    "orderId" to command.orderId,
                    "orderVersion" to command.orderVersion
                )).awaitResult().data as? Map<*, *>
                val orderId = data?.get("orderId") as? String ?: throw IllegalStateException("لم يُرجع الخادم رقم الطلب")
                val notice = data?.get("message") as? String ?: "تم تأكيد استلام الطلب"
                syncFromServer()
                Outcome(mutable.value.copy(localDraft = localDraft), orderId, notice)
            } else if (command is CancelOrder) {
                val data = functions.getHttpsCallable("cancelHgoOrder").call(mapOf(
                    "operationId" to command.operationId,
                    "orderId" to command.orderId,
                    "orderVersion" to command.orderVersion,
                    "reason" to command.reason
                )).awaitResult().data as? Map<*, *>
                val orderId = data?.get("orderId") as? String ?: throw IllegalStateException("لم يُرجع الخادم رقم الطلب")
                val notice = data?.get("message") as? String ?: "أُلغي الطلب قبل الحركة"
                syncFromServer()
                Outcome(mutable.value.copy(localDraft = localDraft), orderId, notice)
            } else if (command is AcceptOffer) {
                val data = functions.getHttpsCallable("acceptHgoOffer").call(mapOf(
                    "rewardsVersion" to 1,
                    "operationId" to command.operationId,
                    "orderId" to command.orderId,
                    "offerId" to command.offerId,
                    "orderVersion" to command.orderVersion
                )).awaitResult().data as? Map<*, *>
                val orderId = data?.get("orderId") as? String ?: throw IllegalStateException("لم يُرجع الخادم رقم الطلب")
                val notice = data?.get("message") as? String ?: "تم تعيين المندوب وتثبيت الاتفاق"
                syncFromServer()
                Outcome(mutable.value.copy(localDraft = localDraft), orderId, notice)
            } else if (command is SubmitOffer) {
                // The reply is ignored here: the order id comes from the command and the notice is
                // always this fixed text.
                functions.getHttpsCallable("submitCourierOffer").call(mapOf(
                    "rewardsVersion" to 1,
                    "operationId" to command.operationId,
                    "orderId" to command.orderId,
                    "orderVersion" to command.orderVersion,
                    "deliveryFee" to command.deliveryFee,
                    "estimatedGoods" to command.estimatedGoods,
                    "etaMinutes" to command.etaMinutes
                )).awaitResult()
                syncFromServer()
                Outcome(mutable.value.copy(localDraft = localDraft), command.orderId, "أُرسل العرض؛ قبوله من المستفيد يعيّنك مباشرة")
            } else throw IllegalArgumentException("هذه العملية غير مربوطة بالخادم")
        }
    }

}
