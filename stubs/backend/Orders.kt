// Stand-in for the project's Cloud Functions (not served here): order callables running the project's OrderEngine, see README.
package com.example.localdelivery.backend

import com.example.localdelivery.domain.AcceptOffer
import com.example.localdelivery.domain.AdvanceOrder
import com.example.localdelivery.domain.CancelOrder
import com.example.localdelivery.domain.Command
import com.example.localdelivery.domain.ConfirmCash
import com.example.localdelivery.domain.ConfirmDelivery
import com.example.localdelivery.domain.DomainError
import com.example.localdelivery.domain.LocalOrder
import com.example.localdelivery.domain.OrderEngine
import com.example.localdelivery.domain.PublishOrder
import com.example.localdelivery.domain.RateOrder
import com.example.localdelivery.domain.RecordPurchase
import com.example.localdelivery.domain.ReportCash
import com.example.localdelivery.domain.SubmitOffer
import com.google.firebase.firestore.FieldValue
import com.google.firebase.functions.FirebaseFunctionsException.Code

private const val DAY_MS = 24L * 60L * 60L * 1000L

/** Each order callable builds its command from what CloudRepository.execute sends. */
private val commands: Map<String, (Map<*, *>) -> Command> = mapOf(
    "createHgoOrder" to {
        PublishOrder(it.text("operationId"), it.enum("kind"), it.text("description"), it.text("pickupLabel"),
            it.text("destinationArea"), it.text("destinationDetail"), it.long("budget"))
    },
    "submitCourierOffer" to {
        SubmitOffer(it.text("operationId"), it.text("orderId"), it.int("orderVersion"), it.long("deliveryFee"),
            it.long("estimatedGoods"), it.int("etaMinutes"))
    },
    "acceptHgoOffer" to { AcceptOffer(it.text("operationId"), it.text("orderId"), it.text("offerId"), it.int("orderVersion")) },
    "advanceHgoOrder" to { AdvanceOrder(it.text("operationId"), it.text("orderId"), it.int("orderVersion"), it.enum("next")) },
    "recordHgoPurchase" to {
        RecordPurchase(it.text("operationId"), it.text("orderId"), it.int("orderVersion"), it.long("amount"), it.text("receiptNote"))
    },
    "confirmHgoDelivery" to { ConfirmDelivery(it.text("operationId"), it.text("orderId"), it.int("orderVersion")) },
    "reportHgoCash" to { ReportCash(it.text("operationId"), it.text("orderId"), it.int("orderVersion"), it.long("amount")) },
    "confirmHgoCash" to { ConfirmCash(it.text("operationId"), it.text("orderId"), it.int("orderVersion"), it.long("amount")) },
    "cancelHgoOrder" to { CancelOrder(it.text("operationId"), it.text("orderId"), it.int("orderVersion"), it.text("reason")) },
    "rateHgoOrder" to { RateOrder(it.text("operationId"), it.text("orderId"), it.int("stars")) },
)

internal val orderCallables: Map<String, Callable> = commands.mapValues<String, (Map<*, *>) -> Command, Callable> { (_, build) ->
    { c, data -> runCommand(c, build(data), data) }
} + mapOf(
    "applyCourierRatingPolicy" to ::applyRatingPolicy,
    "previewHgoCourierPayout" to { c, data ->
        c.profile()
        val order = storedOrder(data.text("orderId"))
        val agreement = order.agreement ?: throw refuse(Code.FAILED_PRECONDITION, "لا يوجد اتفاق على هذا الطلب")
        if (agreement.courierId != c.uid && c.role() != "admin") throw refuse(Code.PERMISSION_DENIED, "الطلب ليس معيناً لهذا المندوب")
        mapOf(
            "totalAmount" to agreement.deliveryFee,
            "platformCommission" to agreement.commission,
            "courierAmount" to agreement.deliveryFee - agreement.commission,
        )
    },
    "updateCourierLocation" to { c, data ->
        c.profile()
        val order = storedOrder(data.text("orderId"))
        if (order.agreement?.courierId != c.uid) throw refuse(Code.PERMISSION_DENIED, "الطلب ليس معيناً لهذا المندوب")
        if (!order.status.active) throw refuse(Code.FAILED_PRECONDITION, "الطلب مغلق بالفعل")
        collection("courierLocations").document(order.id).set(mapOf(
            "latitude" to data.double("latitude"),
            "longitude" to data.double("longitude"),
            "courierId" to c.uid,
            "updatedAt" to FieldValue.serverTimestamp(),
        ))
        emptyMap<String, Any>()
    },
)

/** Runs [command] through OrderEngine as the caller on the stored state and writes back what changed. */
private fun runCommand(c: Caller, command: Command, data: Map<*, *>): Any? {
    val actor = c.actor()
    val now = System.currentTimeMillis()
    if (command is SubmitOffer && ((c.profile()["courierSuspendedUntil"] as? Number)?.toLong() ?: 0L) > now) {
        throw refuse(Code.FAILED_PRECONDITION, "حساب المندوب موقوف مؤقتاً")
    }
    val before = loadState()
    val outcome = try {
        OrderEngine.execute(before, actor, command, now)
    } catch (e: DomainError) {
        throw refuse(Code.FAILED_PRECONDITION, e.message.orEmpty())
    }
    var after = outcome.state
    if (command is SubmitOffer) {
        // The new offer keeps the rewards version of the app that sent it.
        val known = before.offers.map { it.id }.toSet()
        val rewardsVersion = (data["rewardsVersion"] as? Number)?.toInt() ?: 0
        after = after.copy(offers = after.offers.map { if (it.id in known) it else it.copy(rewardsVersion = rewardsVersion) })
    }
    saveState(before, after, c.uid)
    return mapOf("orderId" to outcome.orderId, "message" to outcome.message)
}

internal fun storedOrder(id: String): LocalOrder =
    loadState().orders.firstOrNull { it.id == id } ?: throw refuse(Code.NOT_FOUND, "الطلب غير موجود")

/** A customer's low rating (2 stars or less) warns the courier; every third one suspends him for a day. */
private fun applyRatingPolicy(c: Caller, data: Map<*, *>): Any? {
    c.profile()
    val orders = loadState().orders
    val order = orders.firstOrNull { it.id == data.text("orderId") } ?: throw refuse(Code.NOT_FOUND, "الطلب غير موجود")
    if (order.customerId != c.uid) throw refuse(Code.PERMISSION_DENIED, "الطلب لا يخص هذا المستفيد")
    val stars = order.customerRating ?: throw refuse(Code.FAILED_PRECONDITION, "قيّم الطلب أولاً")
    val courierId = order.agreement?.courierId ?: throw refuse(Code.FAILED_PRECONDITION, "لا يوجد اتفاق على هذا الطلب")
    if (stars > 2) return emptyMap<String, Any>()
    val courier = users().document(courierId)
    val profile = courier.read() ?: throw refuse(Code.NOT_FOUND, "المستخدم غير موجود")
    val lowRatings = orders.count { it.agreement?.courierId == courierId && (it.customerRating ?: 5) <= 2 }
    val warning = mapOf("lastRatingWarningStars" to stars.toLong(), "lastRatingWarningAt" to FieldValue.serverTimestamp())
    val suspension = if (lowRatings % 3 == 0) mapOf("courierSuspendedUntil" to System.currentTimeMillis() + DAY_MS) else emptyMap()
    courier.set(profile + warning + suspension)
    return emptyMap<String, Any>()
}
