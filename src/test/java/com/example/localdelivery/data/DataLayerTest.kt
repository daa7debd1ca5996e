/*
 * Tests the data layer against Firebase under Robolectric: CloudRepository loading, the on-device
 * draft, error text mapping, order chat, receipt storage, push notifications and the view model's
 * input checks. Listener and storage callbacks run only when idle() drains the main looper, so
 * each test idles before it asserts on what a callback delivered.
 */
package com.example.localdelivery.data

import android.Manifest
import android.app.NotificationManager
import android.net.Uri
import android.os.Looper
import com.example.localdelivery.AppViewModel
import com.example.localdelivery.ComposeNodes
import com.example.localdelivery.FirebaseTest
import com.example.localdelivery.LocalDeliveryMessagingService
import com.example.localdelivery.domain.DemoSeed
import com.example.localdelivery.domain.DemoState
import com.example.localdelivery.domain.OrderDraft
import com.example.localdelivery.domain.OrderKind
import com.example.localdelivery.domain.Settlement
import com.example.localdelivery.domain.StateCodec
import com.example.localdelivery.drive
import com.example.localdelivery.value
import com.google.firebase.Timestamp
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.File

class DataLayerTest : FirebaseTest() {
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun loadReadsTheAccountArchiveAndRuntimeThenFollowsTheOrders() {
        // Returns the message load() fails with, or null on success, so each profile state below
        // is checked with one call.
        val refusal = { drive { runCatching { CloudRepository(context).load() }.exceptionOrNull()?.message } }
        assertEquals("سجل الدخول إلى الحساب أولاً", refusal())
        val uid = signUp("c@hgo.test")
        val db = FirebaseFirestore.getInstance()
        // The archive document supplies the orders and the runtime document supplies the
        // settlements, and the assertions below expect load() to combine both in one state.
        val archive = DemoSeed.create(1_000)
        db.collection("deliverySandboxes").document("pilot-v1").set(mapOf("payload" to StateCodec.encode(archive))).value()
        val settlement = Settlement("s1", "o1", "k1", 10, "SC-1", 1, "admin")
        val runtime = DemoState(settlements = listOf(settlement))
        db.collection("deliveryRuntime").document("pilot-v2").set(mapOf("payload" to StateCodec.encode(runtime), "revision" to 3L)).value()
        val repository = CloudRepository(context)
        drive { repository.load() }
        assertEquals(archive.orders, repository.state.value.orders)
        assertEquals(listOf(settlement), repository.state.value.settlements)
        // Another device publishes for this customer: the customer's listener brings it in without a refresh.
        val published = call("createHgoOrder", mapOf("operationId" to "p1", "kind" to "TRANSPORT", "description" to "نقل طرد",
            "pickupLabel" to "المكتب", "destinationArea" to "المزة", "destinationDetail" to "بناء 3", "budget" to 0))!!["orderId"]
        // Lets the customer's order listener deliver the order published by the callable.
        idle()
        // The new order is appended last, and the customer's own copy keeps its destination
        // detail.
        assertEquals(published to "بناء 3", repository.state.value.orders.last().let { it.id to it.destinationDetail })

        val user = db.collection("users").document(uid)
        val profile = user.get().value().data!!
        // Each write replaces the whole profile: first enabled false, then the original profile
        // with role viewer, and each makes load() refuse with its own message.
        user.set(profile + ("enabled" to false)).value()
        assertEquals("هذا الحساب غير مفعل", refusal())
        user.set(profile + ("role" to "viewer")).value()
        assertEquals("نوع الحساب غير صالح", refusal())
    }

    @Test
    fun draftStaysOnTheDeviceUntilReset() {
        val draft = OrderDraft(OrderKind.PURCHASE, "خبز وحليب", "الفرن", "المزة", "بناء 3", "1500")
        drive { CloudRepository(context).saveDraft(draft) }
        // A fresh instance reads the draft back, so the draft is stored on the device rather than
        // only in memory.
        val again = CloudRepository(context)
        assertEquals(draft, drive { again.loadDraft() })
        drive { again.reset() }
        assertEquals(OrderDraft(), drive { CloudRepository(context).loadDraft() })
        // reset clears both the stored draft and this instance's state.
        assertEquals(OrderDraft(), again.state.value.draft)
    }

    @Test
    fun cloudErrorNamesTheCause() {
        val denied = FirebaseFirestoreException("denied", FirebaseFirestoreException.Code.PERMISSION_DENIED)
        // The permission error is wrapped in another exception, yet the text still ends with the
        // uid, so cloudError looks at the cause.
        assertTrue(cloudError(RuntimeException(denied), "u1").endsWith("UID: u1"))
        val offline = FirebaseFirestoreException("offline", FirebaseFirestoreException.Code.UNAVAILABLE)
        assertEquals("تعذر الاتصال بـ Firebase. تحقق من الإنترنت ثم أعد المحاولة.", cloudError(offline, "u1"))
        // The test expects the cause's message here, not the outer x.
        assertEquals("قاعدة", cloudError(IllegalStateException("x", IllegalArgumentException("قاعدة")), "u1"))
    }

    @Test
    fun orderChatListensOldestFirstAndChecksWhatItSends() {
        val chat = OrderChatRepository()
        val results = mutableListOf<Result<Unit>>()
        // Sending while signed out fails through the callback rather than by throwing.
        chat.send("o1", "مرحبا") { results += it }
        assertEquals("يجب تسجيل الدخول أولاً", results.single().exceptionOrNull()?.message)

        val messages = FirebaseFirestore.getInstance().collection("orderChats").document("o1").collection("messages")
        messages.document("b").set(mapOf("senderId" to "x", "text" to "الثانية", "createdAt" to Timestamp(200, 0))).value()
        messages.document("a").set(mapOf("senderId" to "x", "text" to "الأولى", "createdAt" to Timestamp(100, 0))).value()
        // Message c has no text and is left out, while a and b arrive ordered by createdAt, not by
        // document id.
        messages.document("c").set(mapOf("senderId" to "x", "createdAt" to Timestamp(150, 0))).value()
        var seen = emptyList<OrderChatMessage>()
        val registration = chat.listen("o1", { seen = it }, { error(it) })
        idle()
        assertEquals(listOf("الأولى", "الثانية"), seen.map { it.text })

        auth.createUserWithEmailAndPassword("chat@hgo.test", "secret1").value()
        results.clear()
        chat.send("o1", "   ") { results += it }
        chat.send("o1", "x".repeat(1001)) { results += it }
        // Blank and over-long messages are refused in the callback.
        assertEquals(listOf("اكتب رسالة أولاً", "الرسالة طويلة جداً"), results.map { it.exceptionOrNull()?.message })
        chat.send("o1", "  وصلت  ") { results += it }
        idle()
        assertTrue(results.last().isSuccess)
        // The sent text is stored trimmed and stamped with the sender's uid, as the listener
        // shows.
        assertEquals("وصلت" to auth.currentUser!!.uid, seen.last().text to seen.last().senderId)
        registration.remove()
    }

    @Test
    fun receiptComesBackByteForByte() {
        // The bytes vary, so a truncated or reordered download fails assertArrayEquals.
        val bytes = ByteArray(3000) { (it % 251).toByte() }
        val file = File(context.cacheDir, "photo.jpg").apply { writeBytes(bytes) }
        val storage = ReceiptStorageRepository()
        var path: String? = null
        storage.uploadReceipt("o1", Uri.fromFile(file)) { path = it.getOrThrow() }
        idle()
        // The upload reports a storage path built from the order id.
        assertEquals("orderReceipts/o1/receipt.jpg", path)
        var downloaded: ByteArray? = null
        storage.downloadReceiptBytes(path!!) { downloaded = it.getOrThrow() }
        var url: Uri? = null
        storage.getDownloadUrl(path!!) { url = it.getOrThrow() }
        // The download and URL requests are both queued before one idle() runs their callbacks.
        idle()
        assertArrayEquals(bytes, downloaded)
        assertTrue(url.toString().endsWith("orderReceipts/o1/receipt.jpg"))
    }

    @Test
    fun pushMessageOpensItsOrderFromTheNotification() {
        shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val service = Robolectric.buildService(LocalDeliveryMessagingService::class.java).create().get()
        service.onMessageReceived(
            RemoteMessage.Builder("hgo@fcm").setData(mapOf("orderId" to "o7", "type" to "new_offer", "body" to "وصل عرض")).build(),
        )
        val notification = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications.single()
        // The notification's content intent carries the order id and the message type to
        // MainActivity.
        val intent = shadowOf(notification.contentIntent).savedIntent
        assertEquals("o7" to "new_offer", intent.getStringExtra("orderId") to intent.getStringExtra("notificationType"))
        assertEquals("com.example.localdelivery.MainActivity", intent.component?.className)
    }

    @Test
    fun viewModelChecksInputBeforeAnyCall() {
        val model = AppViewModel(context)
        val notices = mutableListOf<String>()
        // Collects on Dispatchers.Main.immediate, so notices emitted while the looper is idled are
        // gathered at once.
        val collector = CoroutineScope(Dispatchers.Main.immediate).launch { model.notices.collect { notices += it } }
        // Signed out: the first load fails with its own text (the draft is read on another thread first).
        ComposeNodes.waitUntil { model.loadError != null }
        assertEquals("سجل الدخول إلى الحساب أولاً", model.loadError)
        // Each invalid input must give a notice without reaching the backend, and idling after
        // each tap keeps the notices in tap order.
        listOf(
            { model.searchUserByHgoId("12-34") },
            { model.sendAdminMessage("u1", "   ") },
            { model.sendAdminMessage("u1", "x".repeat(1001)) },
            { model.replyToAdmin(" ") },
            { model.submitCourierShamCashTransfer("courier_o1", "  ") },
        ).forEach { tap -> tap(); idle() }
        assertEquals(
            listOf(
                "أدخل رقم المستخدم المكوّن من 6 أرقام، مثل 100001",
                "اكتب الرسالة أولاً",
                "الرسالة طويلة جداً",
                "اكتب الرد أولاً",
                "أدخل رقم حوالة Sham Cash",
            ),
            notices,
        )
        // Stops the collector so it does not outlive the test.
        collector.cancel()
    }
}
