// Stand-in for Cloud Functions callables (not served here): runs the in-process HgoBackend as the signed-in user, see README.
package com.google.firebase.functions

import com.example.localdelivery.backend.HgoBackend
import com.example.localdelivery.backend.PerApp
import com.example.localdelivery.backend.answer
import com.google.android.gms.tasks.Task
import com.google.firebase.FirebaseApp
import com.google.firebase.auth.FirebaseAuth
import org.json.JSONArray
import org.json.JSONObject

/** The backend runs in this process, so every region reaches the same callables. */
class FirebaseFunctions private constructor(private val auth: FirebaseAuth) {
    fun getHttpsCallable(name: String): HttpsCallableReference = HttpsCallableReference(auth, name)

    companion object {
        private val instances = PerApp { FirebaseFunctions(FirebaseAuth.getInstance(it)) }

        @JvmStatic
        fun getInstance(region: String): FirebaseFunctions = instances.of(FirebaseApp.getInstance())
    }
}

class HttpsCallableResult internal constructor(val data: Any?)

class HttpsCallableReference internal constructor(private val auth: FirebaseAuth, private val name: String) {
    fun call(): Task<HttpsCallableResult> = call(null)

    fun call(data: Any?): Task<HttpsCallableResult> = answer {
        val user = auth.currentUser
            ?: throw FirebaseFunctionsException("يجب تسجيل الدخول أولاً", FirebaseFunctionsException.Code.UNAUTHENTICATED)
        val request = overTheWire(data)
        val reply = try {
            overTheWire(HgoBackend.handle(name, user.uid, user.email, request))
        } catch (e: FirebaseFunctionsException) {
            throw e
        } catch (e: Exception) {
            throw FirebaseFunctionsException(e.message ?: e.javaClass.name, FirebaseFunctionsException.Code.INTERNAL)
        }
        HttpsCallableResult(reply)
    }
}

class FirebaseFunctionsException(message: String, val code: Code) : com.google.firebase.FirebaseException(message) {
    /** The codes the app and the backend use. */
    enum class Code { INVALID_ARGUMENT, NOT_FOUND, PERMISSION_DENIED, FAILED_PRECONDITION, INTERNAL, UNAUTHENTICATED }
}

/** As over the real wire: maps, lists, strings, booleans, whole numbers as Int or Long, others as Double, null. */
private fun overTheWire(value: Any?): Any? = fromJson(JSONArray(JSONArray().put(toJson(value)).toString()).get(0))

private fun toJson(value: Any?): Any = when (value) {
    null -> JSONObject.NULL
    is Map<*, *> -> JSONObject().apply { value.forEach { (key, item) -> put(key.toString(), toJson(item)) } }
    is Iterable<*> -> JSONArray().apply { value.forEach { put(toJson(it)) } }
    is String, is Boolean, is Number -> value
    else -> throw IllegalArgumentException("Object cannot be encoded in JSON: ${value.javaClass.name}")
}

private fun fromJson(value: Any?): Any? = when (value) {
    JSONObject.NULL -> null
    is JSONObject -> value.keys().asSequence().associateWith { fromJson(value.get(it)) }
    is JSONArray -> (0 until value.length()).map { fromJson(value.get(it)) }
    else -> value
}
