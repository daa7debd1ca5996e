/*
 * Drives MainActivity under Robolectric through the main screen's menu, the admin panel, the
 * courier's money pages and the message pages, checking what each gesture leaves in Firestore or
 * the callables. Each test first seeds state through the BackendTest helpers (open, accept,
 * deliver, call, signUp, signIn). It then signs in the account whose screen is driven and only
 * then starts the activity, so the first load already sees the seeded data. ComposeNodes is
 * installed before every test and uninstalled after it. The private helpers wrap repeated
 * gestures: opening a menu item, tapping the last node with a text, reading the clipboard and
 * reading one document.
 */
package com.example.localdelivery.ui

import android.content.ClipboardManager
import android.provider.Settings
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.example.localdelivery.ComposeNodes
import com.example.localdelivery.ComposeNodes.byText
import com.example.localdelivery.ComposeNodes.clickText
import com.example.localdelivery.ComposeNodes.typeInto
import com.example.localdelivery.ComposeNodes.waitForText
import com.example.localdelivery.MainActivity
import com.example.localdelivery.R
import com.example.localdelivery.backend.ADMIN
import com.example.localdelivery.backend.BackendTest
import com.example.localdelivery.backend.COURIER
import com.example.localdelivery.backend.CUSTOMER
import com.example.localdelivery.domain.DeliveryReward
import com.example.localdelivery.domain.LocalOrder
import com.example.localdelivery.domain.StateCodec
import com.example.localdelivery.drive
import com.example.localdelivery.value
import com.google.firebase.Timestamp
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric

/** The main screen's menu, admin panel, money and messages, each driven as its user does. */
class AdminMoneyMenuTest : BackendTest() {
    @Before fun install() {
        ComposeNodes.install()
        // The fixed ANDROID_ID is written before any activity starts, so the app reads the same
        // device identity in every test.
        Settings.Secure.putString(context.contentResolver, Settings.Secure.ANDROID_ID, "device-1")
    }
    @After fun uninstall() = ComposeNodes.uninstall()

    /**
     * Builds the activity through create, start and resume and returns it; the controller is not
     * kept, so nothing here destroys the activity.
     */
    private fun start() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /** Waits for [text], letting earlier snackbars time out. */
    private fun notice(text: String) = ComposeNodes.waitUntil(30_000) {
        // Each failed check idles 12 before the next one, so an earlier snackbar can time out and
        // the awaited one can appear; waitUntil stops after the 30_000 limit passed to it.
        byText(text).isNotEmpty().also { if (!it) ComposeNodes.idle(12) }
    }

    /**
     * Opens the ☰ menu and picks [item]; the idle lets the menu finish closing before the next
     * lookup.
     */
    private fun menu(item: String) {
        clickText("☰"); clickText(item); ComposeNodes.idle(20) // the menu's closing animation
    }

    /**
     * When a label appears on several nodes, the last one in allNodes order is clicked; last
     * throws NoSuchElementException if none matches.
     */
    private fun tap(text: String) = ComposeNodes.click(ComposeNodes.allNodes().last { ComposeNodes.textOf(it) == text })

    /**
     * The !! fails the test if nothing was copied; only the first clip item's text is read.
     */
    private fun clip() = context.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text.toString()

    private fun doc(collection: String, id: String) = db.collection(collection).document(id).get().value()

    /** A completed, cash-confirmed order (fee 1000, commission 100) and a copy of it under [copy] changed by [change]. */
    private fun completed(copy: String, change: (LocalOrder) -> LocalOrder): String {
        // Runs the original order through open, accept and deliver, so the copy starts from a
        // finished order.
        val id = open()
        accept(id)
        deliver(id)
        // The copy gets id = copy so its payload id matches the document it is stored under;
        // [change] then alters only the copy.
        val payload = StateCodec.json.encodeToString(LocalOrder.serializer(), change(order(c, id).copy(id = copy)))
        db.collection("orders").document(copy).set(mapOf("payload" to payload)).value()
        // Returns the original order's id, not [copy].
        return id
    }

    @Test
    fun menuDialogsJoinUsAndLogout() {
        open() // the order of the customer who signs in after the logout
        signUp("a@hgo.test")
        start()
        waitForText("＋ إنشاء طلب جديد")
        menu("من نحن"); waitForText("تطبيق للتوصيل المحلي"); clickText("حسناً")
        menu("سياسة الخصوصية"); waitForText("يحترم HGO خصوصية"); clickText("حسناً")
        menu("كن معنا")
        clickText("إرسال طلب الانضمام"); notice("أكمل بيانات طلب الانضمام")
        // Clicks the second selectable option (index 1); the assertion below expects type COURIER,
        // so this is the courier choice.
        ComposeNodes.click(ComposeNodes.allNodes().filter { SemanticsProperties.Selected in it.config }[1])
        typeInto("الاسم الكامل", "سامر"); typeInto("رقم الهاتف", "0933333333"); typeInto("المنطقة", "المزة")
        // The age is typed in Arabic-Indic digits and later sent as the number 25. The 10-digit
        // national ID is refused on the next submit.
        typeInto("العمر", "٢٥"); typeInto("الرقم الوطني", "0101010101")
        clickText("إرسال طلب الانضمام"); notice("أدخل الرقم الوطني ووافق")
        // Retyped with 11 digits and with both agreements ticked, so the third submit succeeds.
        typeInto("الرقم الوطني", "01010101011"); clickText("I agree"); clickText("Accept")
        clickText("إرسال طلب الانضمام"); notice("تم إرسال طلب الانضمام بنجاح")
        // single() fails unless exactly one application was stored.
        val sent = (call("getHgoPartnerApplications")!!["applications"] as List<*>).single() as Map<*, *>
        assertEquals(listOf("COURIER", 25, "01010101011"), listOf(sent["type"], sent["age"], sent["nationalId"]))
        menu("تسجيل الخروج"); waitForText("هل تريد تسجيل الخروج"); clickText("تسجيل الخروج")
        typeInto("البريد الإلكتروني", CUSTOMER); typeInto("كلمة المرور", "secret1"); clickText("تسجيل الدخول")
        // The customer's own view model: his order, not the list loaded for the account before.
        ComposeNodes.waitUntil { byText("خبز وحليب").isNotEmpty() || byText("ما عندك طلبات حاليًا").isNotEmpty() }
        // Passes only if the wait ended on the order's text, not on the empty-list text.
        assertTrue(byText("ما عندك طلبات حاليًا").isEmpty())
        // Signed out past a 15 s refresh: no account's view model refreshed as nobody, so signing in again shows no error.
        menu("تسجيل الخروج"); waitForText("هل تريد تسجيل الخروج"); clickText("تسجيل الخروج")
        repeat(20) { ComposeNodes.idle(80) }
        typeInto("البريد الإلكتروني", CUSTOMER); typeInto("كلمة المرور", "secret1"); clickText("تسجيل الدخول")
        waitForText("خبز وحليب")
        // No "sign in first" error is shown after signing in again.
        assertTrue(byText("يجب تسجيل الدخول أولاً").isEmpty())
    }

    @Test
    fun adminReviewsApplicationsCancelsAnOrderAndHandlesAUser() {
        val id = open()
        accept(id)
        // Submitted before signIn(COURIER), so the store application is older than the courier's
        // one filed below.
        call("submitHgoPartnerApplication", mapOf("id" to "store", "type" to "MERCHANT", "applicantName" to "متجر الحي", "phone" to "0911111111", "area" to "المزة"))
        signIn(COURIER)
        // Binds the device hash that the admin unbinds at the end of this test.
        call("registerCourierDevice", mapOf("deviceHash" to "h1"))
        val applicant = signUp("p@hgo.test")
        call("submitHgoPartnerApplicationV2", mapOf("id" to "courier", "type" to "COURIER", "applicantName" to "سامر", "phone" to "0922222222",
            "area" to "المزة", "nationalId" to "01010101011", "identityConsent" to true, "age" to 25, "courierTermsVersion" to "courier-join-v2"))
        signUp(ADMIN)
        start()
        waitForText("متجر · متجر الحي") // newest first: the courier's application, then the store's
        // The first "approve" button belongs to the newest application, the courier's. That is why
        // the applicant's role becomes courier, and the store application is left for the reject
        // below.
        ComposeNodes.click(byText("اعتماد").first()); notice("تم اعتماد طلب الانضمام")
        clickText("رفض"); notice("تم رفض طلب الانضمام")
        waitForText("لا توجد طلبات بانتظار المراجعة.")
        assertEquals("courier", user(applicant)["role"])

        clickText("خبز وحليب"); clickText("إلغاء الطلب بسبب مسجل")
        typeInto("سبب الإلغاء", "طلب الزبون"); clickText("تأكيد الإلغاء"); waitForText("الحالة: ملغي")
        clickText("رجوع إلى الطلبات")

        // The search field takes the HGO number without its "HGO-" prefix; tap picks the last
        // "search" node, the button rather than the field's label.
        typeInto("رقم HGO للمستخدم", (user(courier)["hgoId"] as String).removePrefix("HGO-")); tap("بحث")
        waitForText("مندوب · مفعل"); clickText("مراسلة"); typeInto("اكتب رسالة", "مرحبا"); clickText("إرسال"); notice("تم إرسال الرسالة")
        clickText("المحادثة"); waitForText("الإدارة: مرحبا"); clickText("إغلاق")
        clickText("فك ارتباط جهاز المندوب"); clickText("تأكيد فك الارتباط"); notice("تم فك ارتباط جهاز المندوب بنجاح")
        // Unlinking clears the hash "h1" stored above to an empty string.
        assertEquals("", user(courier)["deviceHash"])
    }

    @Test
    fun adminReviewsShamCashTransfersAndApprovesACommission() {
        // Order id and copy "b" both carry a fee of 1000 and a commission of 100.
        val id = completed("b") { it.copy(description = "طلب ثان") }
        signIn(COURIER)
        // For each order the courier creates a Sham Cash request and submits a transfer reference
        // against the returned requestId.
        drive {
            listOf(id to "SC-1", "b" to "SC-2").forEach { (order, reference) ->
                k.submitHgoCourierShamCashTransfer(k.createHgoCourierShamCashRequest(order)["requestId"] as String, reference)
                Thread.sleep(5) // listed newest first: SC-2, then SC-1
            }
        }
        signUp(ADMIN)
        start()
        // Only SC-1 is rejected; SC-2 stays pending for the approval below.
        waitForText("رقم الحوالة SC-1 · بانتظار مراجعة الإدارة"); clickText("رفض"); notice("تم رفض الحوالة")
        waitForText("رقم الحوالة SC-1 · مرفوضة")
        clickText("طلب ثان"); waitForText("عمولة HGO على هذا الطلب: 100 ل.س")
        clickText("اعتماد عمولة HGO على أجرة 1000 ل.س"); notice("تم اعتماد عمولة HGO بنجاح")
        clickText("اعتماد حوالة Sham Cash"); notice("تم اعتماد حوالة Sham Cash وتسوية عمولة HGO")
        // The commission approval for order b records the 1000 fee it was approved on.
        assertEquals(1000L, doc("commissionApprovals", "b").getLong("deliveryFee"))
        // Approving the transfer for order b sets its request document to VERIFIED.
        assertEquals("VERIFIED", doc("shamCashRequests", "courier_b").getString("status"))
    }

    @Test
    fun courierPaysACommissionByShamCashAndSeesPayoutAndRewards() {
        // The copy has no payment and a 500 reward, so the page shows both the 100 commission debt
        // and the 500 reward balance.
        completed("b") { it.copy(description = "طلب مكافأة", payment = null, reward = DeliveryReward("six", "b", 500, it.createdAt)) }
        signIn(COURIER)
        start()
        waitForText("الدين الحالي: 100 ل.س"); waitForText("رصيد تعويضك المتبقي: 500 ل.س")
        clickText("📋 نسخ رقم HGO"); notice("نُسخ رقم HGO")
        // Copying the HGO number puts exactly the user's hgoId on the clipboard.
        assertEquals(user(courier)["hgoId"], clip())
        waitForText("· مستحقة")
        // The Sham Cash pay button is found by its content description rather than by a text node.
        ComposeNodes.click(ComposeNodes.allNodes().first { it.config.getOrNull(SemanticsProperties.ContentDescription)?.contains("Sham Cash") == true })
        notice("تم إنشاء طلب Sham Cash"); clickText("نسخ حساب Sham Cash للإدارة")
        assertEquals(context.getString(R.string.sham_cash_admin_account), clip())
        typeInto("رقم الحوالة", "SC-9"); clickText("إرسال رقم الحوالة"); notice("تم إرسال رقم الحوالة")
        waitForText("· بانتظار مراجعة الإدارة")
        clickText("خبز وحليب"); clickText("حساب مستحقات المندوب")
        // The payout splits the 1000 total into the 100 commission and 1000 − 100 = 900 for the
        // courier.
        waitForText("إجمالي المبلغ: 1000 ل.س جديدة\nعمولة HGO: 100 ل.س جديدة\nمستحقات المندوب: 900 ل.س جديدة")
    }

    @Test
    fun messagesPageShowsTheAdminChatAndRefusesABlankReply() {
        val customer = signUp(CUSTOMER)
        signUp(ADMIN)
        // The admin's message is sent before the customer signs in, so it is already in the chat
        // when the messages page loads.
        call("adminSendUserMessage", mapOf("recipientId" to customer, "text" to "مرحبا"))
        signIn(CUSTOMER)
        start()
        clickText("💬 الرسائل"); waitForText("الإدارة: مرحبا")
        // tap picks the last "send" node; an empty reply is refused with a notice instead of being
        // sent.
        tap("إرسال"); notice("اكتب الرد أولاً")
        typeInto("اكتب ردًا إلى الإدارة", "شكراً"); tap("إرسال"); notice("تم إرسال الرد")
        waitForText("المستخدم: شكراً")
    }

    @Test
    fun suspendedAndWarnedCourierSeesTheNotices() {
        val uid = courierAccount(COURIER)
        // Replaces the user document with the old fields merged with three new ones: a suspension
        // ending one hour (3_600_000 ms) from now and a 2-star rating warning.
        db.collection("users").document(uid).set(user(uid) + mapOf("courierSuspendedUntil" to System.currentTimeMillis() + 3_600_000,
            "lastRatingWarningStars" to 2L, "lastRatingWarningAt" to Timestamp.now())).value()
        start()
        waitForText("حساب المندوب موقوف مؤقتاً حتى"); waitForText("تنبيه: حصلت على تقييم 2 من 5 بتاريخ")
    }
}
