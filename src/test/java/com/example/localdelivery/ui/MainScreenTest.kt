/*
 * Drives MainActivity through customer and courier jobs, while the other party acts through
 * callables (asCustomer, asCourier, drive) and results are read from the screen or from Firestore.
 * A single file-level controller holds the running activity. start destroys the previous activity,
 * forgets the application, signs in and builds a new one, so a test switches users by restarting;
 * stop tears everything down after each test. LocalSettingApplication makes
 * R.bool.use_local_repository read true, and LocalRepositoryScreenTest uses it to check that
 * publishing writes the order into a file on the device.
 */
package com.example.localdelivery.ui

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.CAMERA
import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.Activity
import android.content.Intent
import android.content.Intent.ACTION_VIEW as VIEW
import android.content.res.Resources
import android.graphics.Bitmap
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.provider.MediaStore.ACTION_IMAGE_CAPTURE
import android.provider.Settings
import androidx.compose.ui.semantics.SemanticsProperties
import com.example.localdelivery.ComposeNodes.click
import com.example.localdelivery.ComposeNodes.allNodes
import com.example.localdelivery.ComposeNodes.clickText
import com.example.localdelivery.ComposeNodes.texts
import com.example.localdelivery.ComposeNodes.typeInto
import com.example.localdelivery.ComposeNodes.waitForText
import com.example.localdelivery.ComposeNodes.waitUntil
import com.example.localdelivery.ComposeNodes
import com.example.localdelivery.FirebaseTest
import com.example.localdelivery.LocalDeliveryApplication
import com.example.localdelivery.MainActivity
import com.example.localdelivery.R
import com.example.localdelivery.backend.BackendTest
import com.example.localdelivery.backend.COURIER
import com.example.localdelivery.backend.CUSTOMER
import com.example.localdelivery.data.OrderChatRepository
import com.example.localdelivery.domain.AdvanceOrder
import com.example.localdelivery.domain.OrderKind
import com.example.localdelivery.domain.OrderStatus.AT_PICKUP
import com.example.localdelivery.domain.OrderStatus.DELIVERED
import com.example.localdelivery.domain.OrderStatus.IN_DELIVERY
import com.example.localdelivery.domain.OrderStatus.PICKED_UP
import com.example.localdelivery.domain.OrderStatus.TO_PICKUP
import com.example.localdelivery.domain.PublishOrder
import com.example.localdelivery.domain.RecordPurchase
import com.example.localdelivery.domain.ReportCash
import com.example.localdelivery.drive
import com.example.localdelivery.forgetApplication
import com.example.localdelivery.value
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import java.io.ByteArrayOutputStream
import java.io.File

/**
 * Shared by every test in this file; it holds the current controller so the next start or stop can
 * destroy it.
 */
private var run: ActivityController<MainActivity>? = null

/** Signs in [email] and starts the app (ending the one before), optionally from a notification intent. */
private fun FirebaseTest.start(email: String, intent: Intent? = null): MainActivity {
    // The old activity is destroyed before the application is forgotten and the next user signs
    // in.
    run?.destroy()
    forgetApplication()
    Settings.Secure.putString(context.contentResolver, Settings.Secure.ANDROID_ID, "hgo-device")
    signIn(email)
    // [intent], when given, becomes the activity's launch intent, as a notification tap would
    // supply.
    return Robolectric.buildActivity(MainActivity::class.java, intent).setup().also { run = it }.get()
}

/** Ends the app and lets Compose finish its work, so the next test's screen is not left waiting on it. */
private fun stop() {
    // Clears the controller so a later start has nothing left to destroy, then idles Compose
    // before uninstalling ComposeNodes.
    run?.destroy()
    run = null
    forgetApplication()
    ComposeNodes.idle()
    ComposeNodes.uninstall()
}

/** A purchase order typed into the new-order page, budget in Arabic digits, published. */
private fun publishPurchase() {
    clickText("شراء غرض")
    typeInto("وصف الطلب", "خبز وحليب")
    typeInto("سقف ثمن البضاعة", "٥٠٠٠")
    clickText("نشر الطلب")
    waitForText("الحالة: بانتظار العروض")
    // The budget typed as ٥٠٠٠ appears in the order's summary as 5000.
    assertTrue(texts().contains("شراء غرض · السقف 5000 ل.س"))
}

/** Each job of the main screen run as a user would; the other party acts through the callables. */
class MainScreenTest : BackendTest() {
    @Before fun install() = ComposeNodes.install()
    @After fun uninstall() = stop()

    @Test
    fun customerDraftsSavesRestartsAndPublishes() {
        signUp(CUSTOMER)
        start(CUSTOMER)
        clickText("＋ إنشاء طلب جديد")
        typeInto("وصف الطلب", "خب")
        typeInto("نقطة الاستلام", "فرن الحي")
        typeInto("منطقة التسليم", "المزة")
        typeInto("تفاصيل العنوان", "بناء 3")
        clickText("حفظ العنوان المُدخل")
        typeInto("اسم العنوان", "البيت")
        clickText("حفظ")
        // The typed address is changed after saving, so picking the saved "home" address below
        // must restore the area and details.
        typeInto("منطقة التسليم", "باب توما")
        typeInto("تفاصيل العنوان", "x")
        clickText("البيت · المزة")
        clickText("حفظ المسودة على الجهاز")
        waitForText("حُفظت المسودة على هذا الجهاز")
        // Restarting the app shows that the draft, with its restored address, came back from the
        // device.
        start(CUSTOMER)
        clickText("＋ إنشاء طلب جديد")
        waitForText("وصف الطلب خب")
        assertTrue(texts().containsAll(listOf("منطقة التسليم المزة", "تفاصيل العنوان (تظهر للمندوب بعد التعيين فقط) بناء 3")))
        clickText("نشر الطلب")
        // The saved description is too short to publish, so this notice appears instead.
        waitForText("أكمل الوصف أو العنوان بطول مناسب")
        publishPurchase()
        start(CUSTOMER)
        clickText("＋ إنشاء طلب جديد")
        waitForText("وصف الطلب")
        // After publishing, a restart opens an empty form.
        assertTrue(ComposeNodes.byText("بناء 3").isEmpty()) // the published draft is gone from the device
    }

    @Test
    fun courierOffersFromTheFeedAndCustomerAccepts() {
        courierAccount(COURIER)
        signUp(CUSTOMER)
        c = repo()
        // The customer publishes order p1 with a 5000 budget before the courier's app starts, so
        // it is already in the feed.
        asCustomer(PublishOrder("p1", OrderKind.PURCHASE, "خبز وحليب", "فرن الحي", "المزة", "بناء 3", 5000))
        start(COURIER)
        clickText("خبز وحليب")
        typeInto("أجرة التوصيل", "1000")
        typeInto("تقدير ثمن البضاعة", "4000")
        typeInto("الوقت المتوقع", "25")
        clickText("إرسال العرض")
        waitForText("أُرسل العرض؛ قبوله من المستفيد يعيّنك مباشرة")
        start(CUSTOMER)
        clickText("خبز وحليب")
        waitForText("الوقت المتوقع: 25 دقيقة")
        clickText("قبول وتعيين")
        clickText("تأكيد")
        waitForText("الحالة: تم تعيين المندوب")
    }

    @Test
    fun courierSharesLocationStepsRecordsTheReceiptAndReportsCash() {
        val id = open()
        accept(id)
        // Granted before: the notice permission asked at start would cancel the camera's request.
        shadowOf(context).grantPermissions(ACCESS_FINE_LOCATION, POST_NOTIFICATIONS)
        val gps = shadowOf(context.getSystemService(LocationManager::class.java))
        val activity = start(COURIER)
        clickText("خبز وحليب")
        // The first toggleable node is the location-sharing switch.
        click(allNodes().first { SemanticsProperties.ToggleableState in it.config })
        waitForText("مشاركة موقعك مع المستفيد مفعلة")
        gps.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = 33.5; longitude = 36.3 })
        val location = db.collection("courierLocations").document(id)
        // Waits until the simulated GPS fix reaches the order's courierLocations document.
        waitUntil { location.get().value().getDouble("latitude") == 33.5 }
        clickText("التالي: في الطريق للاستلام")
        clickText("التالي: عند نقطة الاستلام")
        typeInto("ثمن البضاعة الفعلي", "3500")
        typeInto("مرجع الإثبات", "فاتورة الفرن")
        clickText("فتح الكاميرا")
        val asked = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(CAMERA), asked.requestedPermissions.toList())
        shadowOf(context).grantPermissions(CAMERA)
        // Grants the camera and reports the result as 0, the granted value, so the app goes on to
        // launch the camera.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(0))
        // The receipts folder appears once the app has prepared the photo's output file.
        waitUntil { File(context.cacheDir, "receipts").exists() }
        // Drains started-for-result activities until it reaches the image-capture request.
        val shot = generateSequence { shadowOf(activity).nextStartedActivityForResult }.first { it.intent.action == ACTION_IMAGE_CAPTURE }
        val photo = ByteArrayOutputStream().also { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        // Writes an 8×8 JPEG where the app expects the receipt for this order, then returns
        // RESULT_OK as the camera would.
        File(context.cacheDir, "receipts/receipt-$id.jpg").writeBytes(photo.toByteArray())
        shadowOf(activity).receiveResult(shot.intent, Activity.RESULT_OK, Intent())
        clickText("🔍 تكبير صورة الفاتورة")
        waitUntil { allNodes().any { it.config.getOrElse(SemanticsProperties.ContentDescription) { emptyList() } == listOf("صورة الفاتورة مكبرة") } }
        clickText("إغلاق")
        clickText("حفظ ثمن الشراء")
        listOf("استلم الغرض", "في الطريق إليك", "سُلّم · ينتظر تأكيد المستفيد").forEach { clickText("التالي: $it") }
        clickText("إبلاغ عن النقد المستلم")
        // The reported cash is the recorded 3500 price plus the order's 1000 fee.
        waitForText("المُبلغ عنه 4500")
        clickText("رجوع إلى الطلبات")
        // Leaving the order removed every GPS listener the sharing switch had added.
        assertTrue(gps.locationUpdateListeners.isEmpty())
    }

    @Test
    fun customerFollowsConfirmsRatesReordersAndCancels() {
        val id = open()
        accept(id)
        // Each step reads the current version(id), so the courier's advances apply one after
        // another.
        listOf(TO_PICKUP, AT_PICKUP).forEach { asCourier(AdvanceOrder(it.name, id, version(id), it)) }
        asCourier(RecordPurchase("buy", id, version(id), 3500, "فاتورة الفرن"))
        listOf(PICKED_UP, IN_DELIVERY, DELIVERED).forEach { asCourier(AdvanceOrder(it.name, id, version(id), it)) }
        asCourier(ReportCash("cash", id, version(id), 4500))
        drive { k.updateCourierLocation(id, 33.51, 36.29) }
        val activity = start(CUSTOMER)
        clickText("خبز وحليب")
        clickText("📍 فتح موقع المندوب")
        waitForText("33.51000, 36.29000")
        clickText("فتح نقطة الاستلام على الخريطة")
        clickText("فتح موقع التسليم على الخريطة")
        // Started activities are read newest first, so the delivery map comes before the pickup
        // map.
        val maps = List(2) { shadowOf(activity).nextStartedActivity }
        assertEquals(listOf("$VIEW geo:0,0?q=المزة، بناء 3 طابق 2", "$VIEW geo:0,0?q=فرن الحي"), maps.map { "${it.action} ${Uri.decode(it.dataString)}" })
        // Each tap waits for the notice of the one before: the app drops taps made while it is busy.
        clickText("تأكيد استلام الطلب")
        waitForText("اكتمل الطلب؛")
        clickText("تأكيد دفع 4500 ل.س نقداً")
        waitForText("تأكد المبلغ؛")
        clickText("★4")
        waitForText("حُفظ التقييم")
        clickText("إعادة الطلب مع تعديل التفاصيل")
        waitForText("وصف الطلب خبز وحليب")
        publishPurchase()
        clickText("إلغاء الطلب بسبب مسجل")
        typeInto("سبب الإلغاء", "تغيرت الخطة")
        clickText("تأكيد الإلغاء")
        waitForText("ملغي · تغيرت الخطة")
        // The ★4 tap is stored as the order's customer rating.
        assertEquals(4, order(c, id).customerRating)
    }

    @Test
    fun customerAndCourierChatOnTheOrder() {
        val id = open()
        accept(id)
        signIn(COURIER)
        // Sent by the courier's account through the repository, with an empty callback.
        OrderChatRepository().send(id, "وصلت إلى الفرن") {}
        start(CUSTOMER)
        clickText("خبز وحليب")
        waitForText("الطرف الآخر: وصلت إلى الفرن")
        typeInto("رسالة إلى الطرف الآخر", "شكراً")
        clickText("إرسال الرسالة")
        waitForText("أنت: شكراً")
    }

    @Test
    fun notificationsListMarkReadAndOpenTheirOrder() {
        val id = open()
        // The extras make the app open this order's details at start, as a new-offer notification
        // would.
        val intent = Intent(context, MainActivity::class.java).putExtra("orderId", id).putExtra("notificationType", "new_offer")
        // Passes a copy, so the same intent can be delivered again below through newIntent.
        start(CUSTOMER, Intent(intent))
        waitForText("أجرة التوصيل: 1000 ل.س")
        clickText("رجوع إلى الطلبات")
        clickText("🔔 التنبيهات")
        clickText("تعليم الكل كمقروء")
        waitForText("تم تحديث قراءة التنبيهات")
        // After "mark all read", the single notification reads as read.
        assertEquals(listOf(true), (call("getHgoNotifications")!!["notifications"] as List<*>).map { (it as Map<*, *>)["read"] })
        clickText("وصل عرض أجرة جديد")
        waitForText("أجرة التوصيل: 1000 ل.س")
        clickText("رجوع إلى الطلبات")
        // Delivers the notification intent to the running activity, which again opens the order.
        run!!.newIntent(intent)
        waitForText("أجرة التوصيل: 1000 ل.س")
    }
}

/** Answers true for the use_local_repository setting. */
class LocalSettingApplication : LocalDeliveryApplication() {
    /**
     * Lazy, so the base context exists when the wrapping resources are first built.
     */
    private val local by lazy {
        val base = baseContext.resources
        object : Resources(base.assets, base.displayMetrics, base.configuration) {
            /**
             * Returns true for the local-repository flag and defers to the real value for every
             * other id.
             */
            override fun getBoolean(id: Int) = id == R.bool.use_local_repository || super.getBoolean(id)
        }
    }

    override fun getResources(): Resources = local
}

/**
 * Runs this test class with LocalSettingApplication instead of the app's own application class.
 */
@Config(application = LocalSettingApplication::class)
class LocalRepositoryScreenTest : FirebaseTest() {
    @Before fun install() = ComposeNodes.install()
    @After fun uninstall() = stop()

    @Test
    fun customerPublishesOnTheDevice() {
        signUp(CUSTOMER)
        start(CUSTOMER)
        clickText("＋ إنشاء طلب جديد")
        typeInto("نقطة الاستلام", "فرن الحي")
        typeInto("منطقة التسليم", "المزة")
        typeInto("تفاصيل العنوان", "بناء 3")
        publishPurchase()
        // The published description is found in the local JSON file in filesDir.
        assertTrue(File(context.filesDir, "local-demo-v1.json").readText().contains("خبز وحليب"))
    }
}
