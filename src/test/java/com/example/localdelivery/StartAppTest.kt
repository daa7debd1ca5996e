/*
 * Starts MainActivity under Robolectric on a fixed 360x640dp xhdpi screen with native graphics. It
 * checks what the app shows first for a signed-out user, a signed-in customer and a customer whose
 * runtime document is broken. The first test also draws the window to target/start-screen.png and
 * prints the visible texts, so the start screen can be seen without a device. Each test reads the
 * screen through ComposeNodes, which is installed before the activity is built.
 */
package com.example.localdelivery

import android.Manifest.permission.POST_NOTIFICATIONS
import android.graphics.Bitmap
import android.graphics.Canvas
import com.google.firebase.firestore.FirebaseFirestore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The README's start command runs [startsOnTheSignInForm]: it renders the first screen to
 * target/start-screen.png and prints the texts it shows.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartAppTest : FirebaseTest() {
    @Before fun install() = ComposeNodes.install()
    @After fun uninstall() = ComposeNodes.uninstall()

    private fun start() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    @Test
    fun startsOnTheSignInForm() {
        val activity = start()
        ComposeNodes.waitForText("تسجيل الدخول")
        // Native graphics mode makes draw produce real pixels, and the bitmap is sized to the
        // decor view as laid out on the configured screen.
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val png = File("target/start-screen.png")
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Rendered ${view.width}x${view.height} to ${png.absolutePath}; the screen shows:")
        ComposeNodes.texts().forEach(::println)
        assertTrue(ComposeNodes.byText("أهلًا بك في HGO").isNotEmpty())
        // Starting the app also asks for the notification permission, and only that one.
        assertEquals(POST_NOTIFICATIONS, shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
    }

    @Test
    fun signedInCustomerReachesTheOrderList() {
        signUp("customer@hgo.test")
        start()
        ComposeNodes.waitForText("＋ إنشاء طلب جديد")
        assertTrue(ComposeNodes.byText("ما عندك طلبات حاليًا").isNotEmpty())
    }

    @Test
    fun loadErrorShowsItsTextAndRetry() {
        signUp("customer@hgo.test")
        // A revision with no payload makes the load fail with its error text.
        val runtime = FirebaseFirestore.getInstance().collection("deliveryRuntime").document("pilot-v2")
        runtime.set(mapOf("revision" to 1L)).value()
        start()
        ComposeNodes.waitForText("بيانات runtime غير صالحة")
        // An empty JSON payload under a newer revision loads, so retry then reaches the order
        // list.
        runtime.set(mapOf("payload" to "{}", "revision" to 2L)).value()
        ComposeNodes.clickText("إعادة المحاولة")
        ComposeNodes.waitForText("＋ إنشاء طلب جديد")
        // A later sync error pauses the refresh: it offers the same retry.
        runtime.set(mapOf("revision" to 3L)).value()
        // clickText waits for the retry button to appear, so reaching it is the check.
        ComposeNodes.clickText("إعادة المحاولة")
    }
}
