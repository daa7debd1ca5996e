// Stand-in for the project's Cloud Functions (not served here): account and partner-application callables, see README.
package com.example.localdelivery.backend

import com.example.localdelivery.domain.ApplicationStatus
import com.example.localdelivery.domain.ApplicationType
import com.example.localdelivery.domain.COURIER_JOIN_TERMS_VERSION
import com.example.localdelivery.domain.CourierApplicationInput
import com.example.localdelivery.domain.PartnerApplication
import com.google.firebase.firestore.FieldValue
import com.google.firebase.functions.FirebaseFunctionsException.Code
import java.util.Locale
import java.util.UUID

/** Accounts with these emails get role admin when their profile is made. */
internal val adminEmails = setOf("admin@hgo.test")

private val syrianPhones = listOf(Regex("^09[0-9]{8}$"), Regex("^\\+9639[0-9]{8}$"))

internal val accountCallables: Map<String, Callable> = mapOf(
    "ensureHgoId" to { c, _ ->
        mapOf("hgoId" to ensureHgoId(c, c.user.read() ?: throw refuse(Code.NOT_FOUND, "ملف الحساب غير موجود")))
    },
    "acceptHgoTerms" to ::acceptHgoTerms,
    "registerCourierDevice" to ::registerCourierDevice,
    "adminUnbindCourierDevice" to { c, data ->
        c.requireAdmin()
        val courier = users().document(data.text("courierUid"))
        val profile = courier.read() ?: throw refuse(Code.NOT_FOUND, "المستخدم غير موجود")
        courier.set(profile + ("deviceHash" to ""))
        emptyMap<String, Any>()
    },
    "adminFindUserByHgoId" to { c, data ->
        c.requireAdmin()
        val user = users().whereEqualTo("hgoId", data.text("hgoId").trim().uppercase(Locale.ROOT)).get().result.documents
            .firstOrNull() ?: throw refuse(Code.NOT_FOUND, "لا يوجد مستخدم بهذا الرقم")
        mapOf(
            "uid" to user.id,
            "hgoId" to user.getString("hgoId"),
            "email" to user.getString("email"),
            "phone" to user.getString("phone"),
            "role" to user.getString("role"),
            "enabled" to user.getBoolean("enabled"),
        )
    },
    "submitHgoPartnerApplication" to { c, data -> submitApplication(c, data, ApplicationType.MERCHANT) },
    "submitHgoPartnerApplicationV2" to { c, data -> submitApplication(c, data, ApplicationType.COURIER) },
    "getHgoPartnerApplications" to ::partnerApplications,
    "reviewHgoPartnerApplication" to ::reviewApplication,
)

/** Gives the profile the next HGO number (HGO-100001, HGO-100002, ...) when it has none. */
private fun ensureHgoId(c: Caller, profile: Map<String, Any?>): String {
    profile.text("hgoId").takeIf { it.isNotBlank() }?.let { return it }
    val hgoId = "HGO-${100_000 + nextCount("hgoId")}"
    c.user.set(profile + ("hgoId" to hgoId))
    return hgoId
}

/** Makes or updates the profile; a courier starts as a customer until an admin approves his application. */
private fun acceptHgoTerms(c: Caller, data: Map<*, *>): Any? {
    val phone = data.text("phone").trim()
    if (syrianPhones.none { it.matches(phone) }) throw refuse(Code.INVALID_ARGUMENT, "أدخل رقم هاتف سوري صحيح مثل 09XXXXXXXX")
    val accountType = data.text("accountType")
    if (accountType != "CUSTOMER" && accountType != "COURIER") throw refuse(Code.INVALID_ARGUMENT, "نوع الحساب غير صالح")
    val old = c.user.read()
    if (old != null && old["enabled"] != true) throw refuse(Code.PERMISSION_DENIED, "هذا الحساب غير مفعل")
    val role = if (c.email.lowercase(Locale.ROOT) in adminEmails) "admin" else old?.text("role") ?: "customer"
    val profile = (old ?: mapOf(
        "lastRatingWarningStars" to 0L,
        "deviceHash" to "",
        "courierSuspendedUntil" to 0L,
        "createdAt" to FieldValue.serverTimestamp(),
    )) + mapOf(
        "email" to c.email,
        "phone" to phone,
        "role" to role,
        "enabled" to true,
        "requestedAccountType" to if (accountType == "COURIER") "COURIER" else "",
    )
    c.user.set(profile)
    ensureHgoId(c, c.user.read()!!)
    return emptyMap<String, Any>()
}

/** One device per courier and one courier per device; the first device binds. */
private fun registerCourierDevice(c: Caller, data: Map<*, *>): Any? {
    val profile = c.profile()
    if (profile.text("role") != "courier") throw refuse(Code.PERMISSION_DENIED, "هذا الإجراء متاح للمندوب فقط")
    val deviceHash = data.text("deviceHash").trim()
    if (deviceHash.isBlank()) throw refuse(Code.INVALID_ARGUMENT, "تعذر التعرف على هذا الجهاز")
    if (users().whereEqualTo("deviceHash", deviceHash).get().result.documents.any { it.id != c.uid }) {
        throw refuse(Code.FAILED_PRECONDITION, "هذا الجهاز مرتبط بحساب مندوب آخر")
    }
    val bound = profile.text("deviceHash")
    if (bound.isNotBlank() && bound != deviceHash) throw refuse(Code.FAILED_PRECONDITION, "حساب المندوب مرتبط بجهاز آخر")
    if (bound.isBlank()) c.user.set(profile + ("deviceHash" to deviceHash))
    return mapOf("suspendedUntil" to ((profile["courierSuspendedUntil"] as? Number)?.toLong() ?: 0L))
}

/** Applications live in the runtime state; partnerApplicants/{id} remembers who sent each one. */
private fun submitApplication(c: Caller, data: Map<*, *>, type: ApplicationType): Any? {
    c.profile()
    if (data.text("type") != type.name) throw refuse(Code.INVALID_ARGUMENT, "نوع طلب الانضمام غير صالح")
    val application = PartnerApplication(
        id = data.text("id").ifBlank { UUID.randomUUID().toString() },
        type = type,
        applicantName = data.text("applicantName").trim(),
        phone = data.text("phone").trim(),
        area = data.text("area").trim(),
        storeName = data.text("storeName").trim(),
        merchantCategory = data.text("merchantCategory").trim(),
        sampleProducts = data.text("sampleProducts").trim(),
        vehicle = data.text("vehicle").trim(),
        submittedAt = System.currentTimeMillis(),
        nationalId = data.text("nationalId").trim(),
        identityConsent = data["identityConsent"] == true,
        age = (data["age"] as? Number)?.toInt(),
        courierTermsVersion = data.text("courierTermsVersion"),
    )
    if (application.applicantName.isBlank() || application.phone.isBlank() || application.area.isBlank()) {
        throw refuse(Code.INVALID_ARGUMENT, "أكمل بيانات طلب الانضمام")
    }
    if (type == ApplicationType.COURIER && !(application.identityConsent &&
            CourierApplicationInput.isNationalId(application.nationalId) &&
            (application.age ?: 0) >= 18 &&
            application.courierTermsVersion == COURIER_JOIN_TERMS_VERSION)
    ) {
        throw refuse(Code.INVALID_ARGUMENT, "أدخل الرقم الوطني ووافق على حفظه للمراجعة")
    }
    val state = loadState()
    if (state.partnerApplications.any { it.type == type && it.phone == application.phone && it.status != ApplicationStatus.REJECTED }) {
        throw refuse(Code.FAILED_PRECONDITION, "يوجد طلب سابق بهذا الرقم لهذا النوع")
    }
    collection("partnerApplicants").document(application.id).set(mapOf("uid" to c.uid))
    saveState(state, state.copy(partnerApplications = state.partnerApplications + application), c.uid)
    return emptyMap<String, Any>()
}

/** Admins see every application, others their own; newest first. */
private fun partnerApplications(c: Caller, data: Map<*, *>): Any? {
    val own = if (c.role() == "admin") null else {
        collection("partnerApplicants").whereEqualTo("uid", c.uid).get().result.documents.map { it.id }.toSet()
    }
    val applications = loadState().partnerApplications.filter { own == null || it.id in own }.sortedByDescending { it.submittedAt }
    return mapOf("applications" to applications.map {
        mapOf(
            "id" to it.id,
            "type" to it.type.name,
            "applicantName" to it.applicantName,
            "phone" to it.phone,
            "area" to it.area,
            "storeName" to it.storeName,
            "merchantCategory" to it.merchantCategory,
            "sampleProducts" to it.sampleProducts,
            "vehicle" to it.vehicle,
            "submittedAt" to it.submittedAt,
            "status" to it.status.name,
            "nationalId" to it.nationalId,
            "age" to it.age,
        )
    })
}

/** An approved courier application makes its applicant a courier. */
private fun reviewApplication(c: Caller, data: Map<*, *>): Any? {
    c.requireAdmin()
    val status = data.enum<ApplicationStatus>("status")
    if (status == ApplicationStatus.PENDING) throw refuse(Code.INVALID_ARGUMENT, "حالة المراجعة غير صالحة")
    val state = loadState()
    val application = state.partnerApplications.firstOrNull { it.id == data.text("id") && it.status == ApplicationStatus.PENDING }
        ?: throw refuse(Code.FAILED_PRECONDITION, "الطلب غير موجود أو تمت مراجعته")
    saveState(state, state.copy(partnerApplications = state.partnerApplications.map {
        if (it.id == application.id) it.copy(status = status) else it
    }), c.uid)
    if (status == ApplicationStatus.APPROVED && application.type == ApplicationType.COURIER) {
        val applicant = users().document(collection("partnerApplicants").document(application.id).read()?.text("uid").orEmpty())
        applicant.read()?.takeIf { it.text("role") == "customer" }?.let { applicant.set(it + ("role" to "courier")) }
    }
    return emptyMap<String, Any>()
}
