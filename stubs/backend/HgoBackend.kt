// Stand-in for the project's Cloud Functions (not served here): the callables run in-process on the Firestore stand-in, see README.
package com.example.localdelivery.backend

import com.example.localdelivery.domain.Actor
import com.example.localdelivery.domain.DemoState
import com.example.localdelivery.domain.LocalOrder
import com.example.localdelivery.domain.OrderDraft
import com.example.localdelivery.domain.Role
import com.example.localdelivery.domain.StateCodec
import com.google.firebase.firestore.CollectionReference
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.functions.FirebaseFunctionsException
import com.google.firebase.functions.FirebaseFunctionsException.Code

internal typealias Callable = (Caller, Map<*, *>) -> Any?

object HgoBackend {
    /** A push service that reaches other devices is not rebuilt: these accept the call and send nothing. */
    private val notices: Map<String, Callable> = listOf("notifyNewOrder", "notifyOrderEvent", "notifyOrderStatus", "notifyChatMessage")
        .associateWith { { _, _ -> mapOf("sent" to 0) } }

    private val callables = accountCallables + orderCallables + moneyCallables + messageCallables + notices

    /** Runs callable [name] for the signed-in [uid]; [data] and the reply are plain JSON values. One call at a time. */
    @Synchronized
    fun handle(name: String, uid: String, email: String?, data: Any?): Any? {
        val callable = callables[name] ?: throw refuse(Code.NOT_FOUND, "العملية $name غير موجودة على الخادم")
        return callable(Caller(uid, email.orEmpty()), data as? Map<*, *> ?: emptyMap<String, Any?>())
    }
}

internal fun refuse(code: Code, message: String) = FirebaseFunctionsException(message, code)

internal fun collection(name: String): CollectionReference = FirebaseFirestore.getInstance().collection(name)

internal fun users(): CollectionReference = collection("users")

internal fun DocumentReference.read(): Map<String, Any?>? = get().result.data

internal fun Map<*, *>.text(key: String): String = (this[key] as? String).orEmpty()

internal fun Map<*, *>.long(key: String): Long =
    (this[key] as? Number)?.toLong() ?: throw refuse(Code.INVALID_ARGUMENT, "بيانات الطلب غير صالحة")

internal fun Map<*, *>.double(key: String): Double =
    (this[key] as? Number)?.toDouble() ?: throw refuse(Code.INVALID_ARGUMENT, "بيانات الطلب غير صالحة")

internal fun Map<*, *>.int(key: String): Int = long(key).toInt()

internal inline fun <reified E : Enum<E>> Map<*, *>.enum(key: String): E =
    enumValues<E>().firstOrNull { it.name == text(key) } ?: throw refuse(Code.INVALID_ARGUMENT, "بيانات الطلب غير صالحة")

/** The next number of counter [name] (1, 2, ...), kept in counters/{name}. */
internal fun nextCount(name: String): Long {
    val counter = collection("counters").document(name)
    val next = (counter.read()?.get("value") as? Number ?: 0L).toLong() + 1
    counter.set(mapOf("value" to next))
    return next
}

/** The signed-in user a callable runs for. */
internal class Caller(val uid: String, val email: String) {
    val user: DocumentReference get() = users().document(uid)

    /** The users document; refused when it is missing or the account is disabled. */
    fun profile(): Map<String, Any?> {
        val profile = user.read() ?: throw refuse(Code.NOT_FOUND, "ملف الحساب غير موجود")
        if (profile["enabled"] != true) throw refuse(Code.PERMISSION_DENIED, "هذا الحساب غير مفعل")
        return profile
    }

    fun role(): String = profile().text("role")

    fun requireAdmin() {
        if (role() != "admin") throw refuse(Code.PERMISSION_DENIED, "هذا الإجراء متاح للإدارة فقط")
    }

    /** Admins act on orders as OPERATIONS. */
    fun actor(): Actor = Actor(uid, when (role()) {
        "customer" -> Role.CUSTOMER
        "courier" -> Role.COURIER
        "admin" -> Role.OPERATIONS
        else -> throw refuse(Code.PERMISSION_DENIED, "نوع الحساب غير صالح")
    })
}

private fun runtime() = collection("deliveryRuntime").document("pilot-v2")

/** The whole DemoState: every order (with its destinationDetail from orderSecrets) and the shared runtime document. */
internal fun loadState(): DemoState {
    val shared = runtime().read()?.text("payload")?.let { StateCodec.decode(it) } ?: DemoState()
    val details = collection("orderSecrets").get().result.documents.associate { it.id to it.getString("destinationDetail").orEmpty() }
    val orders = collection("orders").get().result.documents.map {
        StateCodec.json.decodeFromString(LocalOrder.serializer(), it.getString("payload").orEmpty())
            .copy(destinationDetail = details[it.id].orEmpty())
    }
    return shared.copy(orders = orders.sortedBy { it.createdAt }, draft = OrderDraft())
}

/** Writes back every order that changed (orders + orderSecrets) and the runtime document when its part changed. */
internal fun saveState(before: DemoState, after: DemoState, uid: String) {
    val old = before.orders.associateBy { it.id }
    after.orders.filter { old[it.id] != it }.forEach { order ->
        val courierId = order.agreement?.courierId.orEmpty()
        collection("orders").document(order.id).set(mapOf(
            "payload" to StateCodec.json.encodeToString(LocalOrder.serializer(), order.copy(destinationDetail = "")),
            "customerId" to order.customerId,
            "courierId" to courierId,
            "kind" to order.kind.name,
            "status" to order.status.name,
            "createdAt" to order.createdAt,
            "searchExpiresAt" to order.searchExpiresAt,
            "version" to order.version,
            "updatedAt" to FieldValue.serverTimestamp(),
            "updatedBy" to uid,
        ))
        collection("orderSecrets").document(order.id).set(mapOf(
            "customerId" to order.customerId,
            "courierId" to courierId,
            "destinationDetail" to order.destinationDetail,
            "updatedAt" to FieldValue.serverTimestamp(),
            "updatedBy" to uid,
        ))
    }
    val shared = after.copy(orders = emptyList(), draft = OrderDraft())
    if (shared == before.copy(orders = emptyList(), draft = OrderDraft())) return
    val revision = (runtime().read()?.get("revision") as? Number ?: 0L).toLong() + 1
    runtime().set(mapOf(
        "payload" to StateCodec.encode(shared),
        "revision" to revision,
        "updatedAt" to FieldValue.serverTimestamp(),
        "updatedBy" to uid,
    ))
}
