// Stand-in for the project's Cloud Functions (not served here): commission, Sham Cash and rewards callables, see README.
package com.example.localdelivery.backend

import com.example.localdelivery.domain.CashStatus
import com.example.localdelivery.domain.DemoState
import com.example.localdelivery.domain.OrderStatus
import com.example.localdelivery.domain.Queries
import com.example.localdelivery.domain.Settlement
import com.google.firebase.functions.FirebaseFunctionsException.Code
import java.util.UUID

/** The "5 completed orders, the 6th delivery free" offer ran until the end of 20 November 2026, Damascus time (UTC+3). */
private const val REWARDS_END = 1_795_208_400_000L

internal val moneyCallables: Map<String, Callable> = mapOf(
    "getHgoCourierDebt" to { c, _ ->
        c.profile()
        val state = loadState()
        val charged = courierOrders(state, c.uid).filter { Queries.commissionCollected(it) > 0 }
        val charges = charged.sumOf { Queries.commissionCollected(it) }
        val settled = charged.sumOf { Queries.settlementPaid(state, it.id) }
        mapOf("courierId" to c.uid, "currency" to "SYP", "totalCharges" to charges, "totalSettled" to settled,
            "debt" to charges - settled, "chargeCount" to charged.size)
    },
    "getHgoCourierPendingCommissions" to { c, _ ->
        c.profile()
        val state = loadState()
        mapOf("items" to courierOrders(state, c.uid).filter { Queries.settlementDue(state, it) > 0 }.map {
            val status = requests().document(requestId(it.id)).read()?.text("status")
                ?: if (collection("commissionApprovals").document(it.id).read() != null) "APPROVED" else "DUE"
            mapOf("orderId" to it.id, "deliveryFee" to it.agreement!!.deliveryFee, "commission" to Queries.settlementDue(state, it),
                "currency" to "SYP", "status" to status)
        })
    },
    "approveHgoCommission" to { c, data ->
        c.requireAdmin()
        val order = storedOrder(data.text("orderId"))
        val agreement = order.agreement ?: throw refuse(Code.FAILED_PRECONDITION, "لا يوجد اتفاق على هذا الطلب")
        if (data.long("verifiedDeliveryFee") != agreement.deliveryFee) throw refuse(Code.FAILED_PRECONDITION, "الأجرة لا تطابق الاتفاق")
        collection("commissionApprovals").document(order.id).set(mapOf(
            "orderId" to order.id, "courierId" to agreement.courierId, "deliveryFee" to agreement.deliveryFee,
            "commission" to agreement.commission, "approvedBy" to c.uid, "approvedAt" to System.currentTimeMillis(),
        ))
        mapOf("orderId" to order.id, "commission" to agreement.commission)
    },
    "createShamCashRequest" to ::createShamCashRequest,
    "submitShamCashTransfer" to { c, data ->
        c.profile()
        val request = requests().document(data.text("requestId"))
        val fields = request.read() ?: throw refuse(Code.NOT_FOUND, "طلب الحوالة غير موجود")
        if (fields.text("courierId") != c.uid) throw refuse(Code.PERMISSION_DENIED, "طلب الحوالة لا يخص هذا المندوب")
        val reference = data.text("transferReference").trim()
        if (reference.isBlank()) throw refuse(Code.INVALID_ARGUMENT, "أدخل رقم حوالة Sham Cash")
        if (fields.text("status") != "PENDING") throw refuse(Code.FAILED_PRECONDITION, "طلب الحوالة لا يقبل رقم حوالة الآن")
        request.set(fields + mapOf("transferReference" to reference, "payerNote" to data.text("payerNote").trim(),
            "status" to "SUBMITTED", "submittedAt" to System.currentTimeMillis()))
        emptyMap<String, Any>()
    },
    "getAdminShamCashTransfers" to { c, _ ->
        c.requireAdmin()
        val requests = requests().get().result.documents.sortedByDescending { it.getLong("submittedAt") ?: 0L }
        mapOf("items" to requests.map {
            val courierId = it.getString("courierId").orEmpty()
            mapOf("requestId" to it.id, "orderId" to it.getString("orderId"), "courierId" to courierId,
                "courierHgoId" to users().document(courierId).read()?.text("hgoId"), "amount" to it.getLong("amount"),
                "currency" to it.getString("currency"), "transferReference" to it.getString("transferReference"),
                "payerNote" to it.getString("payerNote"), "status" to it.getString("status"), "submittedAt" to it.getLong("submittedAt"))
        })
    },
    "reviewShamCashTransfer" to ::reviewShamCashTransfer,
    "getHgoRewardsStatus" to { c, _ ->
        c.profile()
        val state = loadState()
        val now = System.currentTimeMillis()
        val active = now < REWARDS_END
        val own = state.orders.filter { it.customerId == c.uid }
        val earned = own.count {
            it.status == OrderStatus.COMPLETED && it.payment?.status == CashStatus.CONFIRMED && it.reward == null && it.createdAt < REWARDS_END
        }
        val used = own.count { it.reward != null && it.reward!!.reservedAt < REWARDS_END }
        val rewarded = courierOrders(state, c.uid).filter { it.reward != null }
        val credit = rewarded.sumOf { it.reward!!.deliverySubsidy } - rewarded.sumOf { Queries.settlementPaid(state, it.id) }
        mapOf("active" to active, "progress" to earned % 5, "availableRewards" to if (active) (earned / 5 - used).coerceAtLeast(0) else 0,
            "courierCredit" to credit.coerceAtLeast(0))
    },
)

private fun courierOrders(state: DemoState, courierId: String) = state.orders.filter { it.agreement?.courierId == courierId }

/** Sham Cash requests: shamCashRequests/courier_<orderId>, one per order's commission. */
private fun requests() = collection("shamCashRequests")

private fun requestId(orderId: String) = "courier_$orderId"

private fun createShamCashRequest(c: Caller, data: Map<*, *>): Any? {
    c.profile()
    val state = loadState()
    val order = state.orders.firstOrNull { it.id == data.text("orderId") } ?: throw refuse(Code.NOT_FOUND, "الطلب غير موجود")
    if (order.agreement?.courierId != c.uid) throw refuse(Code.PERMISSION_DENIED, "الطلب ليس معيناً لهذا المندوب")
    val amount = Queries.settlementDue(state, order)
    if (amount <= 0) throw refuse(Code.FAILED_PRECONDITION, "لا توجد عمولة مستحقة على هذا الطلب")
    val request = requests().document(requestId(order.id))
    // A rejected (or settled) request may be made again; one waiting for review may not.
    if (request.read()?.text("status") == "SUBMITTED") throw refuse(Code.FAILED_PRECONDITION, "الحوالة بانتظار مراجعة الإدارة")
    request.set(mapOf(
        "orderId" to order.id, "courierId" to c.uid, "purpose" to data.text("purpose"), "amount" to amount, "currency" to "SYP",
        "status" to "PENDING", "transferReference" to "", "payerNote" to "", "createdAt" to System.currentTimeMillis(),
    ))
    return mapOf("requestId" to request.id, "amount" to amount, "currency" to "SYP")
}

/** VERIFY posts the domain Settlement (the debt drops); REJECT leaves the commission due. */
private fun reviewShamCashTransfer(c: Caller, data: Map<*, *>): Any? {
    c.requireAdmin()
    val request = requests().document(data.text("requestId"))
    val fields = request.read() ?: throw refuse(Code.NOT_FOUND, "طلب الحوالة غير موجود")
    val decision = data.text("decision")
    if (decision != "VERIFY" && decision != "REJECT") throw refuse(Code.INVALID_ARGUMENT, "قرار المراجعة غير صالح")
    if (fields.text("status") !in setOf("PENDING", "SUBMITTED")) throw refuse(Code.FAILED_PRECONDITION, "تمت مراجعة الحوالة مسبقاً")
    val now = System.currentTimeMillis()
    if (decision == "VERIFY") {
        val state = loadState()
        val settlement = Settlement(UUID.randomUUID().toString(), fields.text("orderId"), fields.text("courierId"),
            fields.long("amount"), fields.text("transferReference"), now, c.uid)
        saveState(state, state.copy(settlements = state.settlements + settlement), c.uid)
    }
    request.set(fields + mapOf("status" to if (decision == "VERIFY") "VERIFIED" else "REJECTED",
        "adminNote" to data.text("adminNote").trim(), "reviewedBy" to c.uid, "reviewedAt" to now))
    return emptyMap<String, Any>()
}
