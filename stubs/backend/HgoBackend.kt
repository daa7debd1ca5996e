// Stand-in for the project's Cloud Functions (not served here): the callables run in-process; none is deployed yet.
package com.example.localdelivery.backend

import com.google.firebase.functions.FirebaseFunctionsException

object HgoBackend {
    /** Runs callable [name] for the signed-in [uid]; [data] and the reply are plain JSON values. */
    fun handle(name: String, uid: String, email: String?, data: Any?): Any? =
        throw FirebaseFunctionsException("$name is not deployed", FirebaseFunctionsException.Code.NOT_FOUND, null)
}
