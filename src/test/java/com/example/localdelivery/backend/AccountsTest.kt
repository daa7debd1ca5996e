/*
 * Runs account setup and administration end to end against the backend callables and
 * CloudRepository, switching the signed-in user between steps with signUp and signIn from
 * BackendTest. Each test builds its own accounts, so the HGO number HGO-100001 comes from being
 * the first profile that accepts the terms. Refusals are caught by refusal as
 * FirebaseFunctionsException, and their code or exact message is what each step checks.
 */
package com.example.localdelivery.backend

import com.example.localdelivery.domain.ApplicationStatus
import com.example.localdelivery.domain.ApplicationType
import com.example.localdelivery.domain.PartnerApplication
import com.example.localdelivery.drive
import com.example.localdelivery.value
import com.google.firebase.functions.FirebaseFunctionsException.Code
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class AccountsTest : BackendTest() {
    @Test
    fun aProfileComesWithTheTermsAndACourierStartsAsACustomer() {
        // A bare auth user with no profile document, so ensureHgoId must refuse with NOT_FOUND
        // until the terms are accepted.
        auth.createUserWithEmailAndPassword("new@hgo.test", "secret1").value()
        assertEquals(Code.NOT_FOUND, refusal { call("ensureHgoId") }.code)
        // A number starting with 08 is refused, while the next call shows that surrounding spaces
        // and the +963 prefix pass, so the phone check runs on trimmed input.
        val wrongPhone = refusal { call("acceptHgoTerms", mapOf("phone" to "0812345678", "accountType" to "COURIER")) }
        assertEquals("أدخل رقم هاتف سوري صحيح مثل 09XXXXXXXX", wrongPhone.message)
        call("acceptHgoTerms", mapOf("phone" to " +963912345678 ", "accountType" to "COURIER"))
        assertEquals("HGO-100001", call("ensureHgoId")!!["hgoId"])
        val profile = user(auth.currentUser!!.uid)
        // Asking for COURIER only records the request, and the role stays customer until an admin
        // approves an application.
        assertEquals(listOf("customer", "COURIER", true), listOf(profile["role"], profile["requestedAccountType"], profile["enabled"]))
    }

    @Test
    fun theAdminReviewsCourierAndMerchantApplications() {
        val applicant = signUp(COURIER, "COURIER", "0933333333")
        val form = mapOf(
            "id" to "app-1", "type" to "COURIER", "applicantName" to "سامر علي حسن", "nationalId" to "0123456789",
            "identityConsent" to true, "courierTermsVersion" to "courier-join-v2", "age" to 22, "phone" to "0933333333",
            "area" to "المزة", "storeName" to "", "merchantCategory" to "", "sampleProducts" to "", "vehicle" to "دراجة",
        )
        // A 10-digit national ID is refused and the 11-digit one on the next line passes, which
        // matches CourierApplicationInput.isNationalId in OrderEngineTest.
        assertEquals("أدخل الرقم الوطني ووافق على حفظه للمراجعة", refusal { call("submitHgoPartnerApplicationV2", form) }.message)
        call("submitHgoPartnerApplicationV2", form + ("nationalId" to "01234567890"))
        assertEquals("PENDING", (call("getHgoPartnerApplications")!!["applications"] as List<*>).map { (it as Map<*, *>)["status"] }.single())

        signUp("m@hgo.test", phone = "0944444444")
        val m = repo()
        val shop = PartnerApplication("shop-1", ApplicationType.MERCHANT, "ريم", "0944444444", "الشعلان", storeName = "بقالة", submittedAt = 0)
        drive { m.submitPartnerApplication(shop) }
        // The same phone and type is refused even under a new id, and the state keeps only the
        // first application.
        assertEquals("يوجد طلب سابق بهذا الرقم لهذا النوع", refusal { drive { m.submitPartnerApplication(shop.copy(id = "shop-2")) } }.message)
        assertEquals(listOf("shop-1"), m.state.value.partnerApplications.map { it.id })

        signUp(ADMIN)
        val a = repo()
        // Approving the courier application promotes the applicant's role to courier, as the last
        // assertion checks.
        drive {
            a.reviewPartnerApplication("app-1", ApplicationStatus.APPROVED)
            a.reviewPartnerApplication("shop-1", ApplicationStatus.REJECTED)
        }
        val reviewed = a.state.value.partnerApplications.associate { it.id to it.status }
        assertEquals(mapOf("app-1" to ApplicationStatus.APPROVED, "shop-1" to ApplicationStatus.REJECTED), reviewed)
        assertEquals("courier", user(applicant)["role"])
    }

    @Test
    fun aCourierDeviceBindsOnceUntilTheAdminUnbindsIt() {
        // Binding works both ways: a courier holds one device hash, and a hash belongs to one
        // courier, so h2 for the first courier and h1 for the second are both refused.
        val first = courierAccount("k1@hgo.test")
        fun register(hash: String) = call("registerCourierDevice", mapOf("deviceHash" to hash))
        // The first registration succeeds and returns a suspendedUntil of 0.
        assertEquals(0L, (register("h1")!!["suspendedUntil"] as Number).toLong())
        assertTrue(refusal { register("h2") }.message!!.contains("حساب المندوب مرتبط بجهاز آخر"))
        courierAccount("k2@hgo.test")
        assertTrue(refusal { register("h1") }.message!!.contains("هذا الجهاز مرتبط بحساب مندوب آخر"))
        signUp(ADMIN)
        val a = repo()
        // After the admin unbinds the device, the first courier can register the new hash h2.
        drive { a.adminUnbindCourierDevice(first) }
        signIn("k1@hgo.test")
        register("h2")
    }

    @Test
    fun theAdminFindsAUserByHgoNumberAndTheyExchangeMessages() {
        val userId = signUp("u@hgo.test")
        val u = repo()
        signUp(ADMIN)
        val a = repo()
        // The lookup accepts lower case and surrounding spaces in the HGO number.
        assertEquals(userId, drive { a.adminFindUserByHgoId(" hgo-100001 ") }["uid"])
        assertEquals("لا يوجد مستخدم بهذا الرقم", refusal { drive { a.adminFindUserByHgoId("HGO-999999") } }.message)
        drive { a.adminSendUserMessage(userId, "مرحباً") }
        signIn("u@hgo.test")
        // refresh after the reply pulls the admin's message into the user's inbox as a single
        // admin_message item.
        drive {
            u.replyToAdminMessage("شكراً")
            u.refresh()
        }
        assertEquals("admin_message", u.state.value.inbox.single().type)
        signIn(ADMIN)
        // The chat reads oldest first, and each message carries its sender's role.
        val chat = drive { a.getAdminChatMessages(userId) }.map { "${it["senderRole"]}: ${it["text"]}" }
        assertEquals(listOf("admin: مرحباً", "user: شكراً"), chat)
    }

    @Test
    fun aNonAdminIsRefusedAnAdminCallable() {
        signUp("u@hgo.test")
        val refused = refusal { call("reviewHgoPartnerApplication", mapOf("id" to "x", "status" to "APPROVED")) }
        // The backend checks the caller's role before it reads the arguments, so a made-up id
        // still gets PERMISSION_DENIED.
        assertEquals(Code.PERMISSION_DENIED to "هذا الإجراء متاح للإدارة فقط", refused.code to refused.message)
    }
}
