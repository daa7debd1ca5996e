package com.example.localdelivery.data

import com.example.localdelivery.domain.ApplicationStatus
import com.example.localdelivery.domain.ApplicationType
import com.example.localdelivery.domain.CourierApplicationInput
import com.example.localdelivery.domain.PartnerApplication
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

// Submit and review operations for partner applications: they validate their input,
// call the backend functions, then refresh the cached application list under the mutex.
class CloudRepository : DeliveryRepository {
    private val mutex = Mutex()
    private var livePartnerApplications: List<PartnerApplication> = emptyList()
    
    override suspend fun submitPartnerApplication(application: PartnerApplication) {
        // All checks run before any network call, so invalid input never reaches the backend.
        if (application.status != ApplicationStatus.PENDING) throw IllegalArgumentException("حالة طلب الانضمام غير صالحة")
        // isBlank treats whitespace-only values as missing.
        if (application.applicantName.isBlank() || application.phone.isBlank() || application.area.isBlank()) throw IllegalArgumentException("أكمل بيانات طلب الانضمام")
        if (application.type == ApplicationType.COURIER) {
            val requiredConsentVersion = "courier-join-v2"
            // A courier needs consent, a valid national ID, age 18 or more and this exact terms
            // version. A null age counts as 0 and fails.
            val valid = application.identityConsent &&
                CourierApplicationInput.isNationalId(application.nationalId) &&
                (application.age ?: 0) >= 18 &&
                application.courierTermsVersion == requiredConsentVersion
            if (!valid) throw IllegalArgumentException("أدخل الرقم الوطني ووافق على حفظه للمراجعة")
        }
        withContext(Dispatchers.IO) {
            // Courier applications go to the V2 function and other types to the original one.
            val functionName = if (application.type == ApplicationType.COURIER) {
                "submitHgoPartnerApplicationV2"
            } else {
                "submitHgoPartnerApplication"
            }
            getFunctions()
                .getHttpsCallable(functionName)
                .call(mapOf(
                    "id" to application.id,
                    "type" to application.type.name,
                    "applicantName" to application.applicantName,
                    "nationalId" to application.nationalId,
                    "identityConsent" to application.identityConsent,
                    "age" to application.age,
                    "courierTermsVersion" to application.courierTermsVersion,
                    "phone" to application.phone,
                    "area" to application.area,
                    "storeName" to application.storeName,
                    "merchantCategory" to application.merchantCategory,
                    "sampleProducts" to application.sampleProducts,
                    "vehicle" to application.vehicle
                ))
                .awaitResult()
        }
        // This runs only after the backend call returns. An exception from the call skips the
        // refresh. The mutex keeps overlapping reload-and-apply steps from interleaving.
        withContext(Dispatchers.Main.immediate) {
            mutex.withLock {
                livePartnerApplications = loadPartnerApplications()
                applyCombined()
            }
        }
    }
    
    override suspend fun reviewPartnerApplication(id: String, status: ApplicationStatus) {
        // A review must move the application out of PENDING.
        if (status == ApplicationStatus.PENDING) throw IllegalArgumentException("حالة المراجعة غير صالحة")
        withContext(Dispatchers.IO) {
            getFunctions()
                .getHttpsCallable("reviewHgoPartnerApplication")
                .call(mapOf("id" to id, "status" to status.name))
                .awaitResult()
        }
        withContext(Dispatchers.Main.immediate) {
            mutex.withLock {
                livePartnerApplications = loadPartnerApplications()
                applyCombined()
            }
        }
    }
}
