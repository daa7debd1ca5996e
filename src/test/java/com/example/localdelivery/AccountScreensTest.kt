/*
 * Drives the sign-in, phone verification and account-role screens through Robolectric. Each test
 * hosts one gate composable and finds, types into and clicks its nodes by their Arabic texts
 * through ComposeNodes. FirebaseTest gives every test a fresh FirebaseApp, so accounts, profiles
 * and callable results from one test never reach the next. install must run before any activity is
 * built so its Compose roots are recorded, and uninstall drains leftover frames afterwards. Setup
 * outside the screens goes through signUp, signIn and call. Assertions read back auth.currentUser,
 * Firestore documents or logged messages.
 */
package com.example.localdelivery

import android.os.Bundle
import android.os.Parcel
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import com.example.localdelivery.ComposeNodes.clickText
import com.example.localdelivery.ComposeNodes.typeInto
import com.example.localdelivery.ComposeNodes.waitForText
import com.example.localdelivery.ui.COURIER_PARTICIPATION_TERMS
import com.google.firebase.firestore.FirebaseFirestore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowLog

/** Hosts the phone gate in onCreate, as an app does, so a recreated activity shows it again. */
class PhoneGateActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { PhoneAuthGate { Text("CONTENT") } }
    }
}

/** The sign-in and account screens, each hosted alone in an activity and used as a user would. */
class AccountScreensTest : FirebaseTest() {
    /**
     * Must run before host builds an activity, because roots created earlier are never seen by the
     * node lookups.
     */
    @Before fun install() = ComposeNodes.install()
    @After fun uninstall() = ComposeNodes.uninstall()

    /**
     * Builds a bare ComponentActivity, sets the composable as its content and runs a few frames,
     * so the first screen is composed before the test looks for nodes.
     */
    private fun host(content: @Composable () -> Unit) =
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent(content = content).also { ComposeNodes.idle() }

    private fun emailGate() = host { EmailAuthGate { Text("CONTENT") } }

    /** The n-th text field whose label contains [label] ("كلمة المرور" is also in "تأكيد كلمة المرور"). */
    private fun type(label: String, text: String, n: Int = 0) = ComposeNodes.typeText(
        ComposeNodes.allNodes().filter { SemanticsActions.SetText in it.config && ComposeNodes.textOf(it).contains(label) }[n],
        text,
    )

    /**
     * Relies on the terms box being the first toggleable node on screen.
     */
    private fun tickTerms() = ComposeNodes.click(ComposeNodes.allNodes().first { SemanticsProperties.ToggleableState in it.config })

    /**
     * Writes the ANDROID_ID secure setting, so a test can present the same device or another one
     * to the role gate.
     */
    private fun onDevice(id: String) = Settings.Secure.putString(context.contentResolver, Settings.Secure.ANDROID_ID, id)

    /**
     * The content shows the loaded role, so a wait for "CONTENT courier" also checks which role
     * the gate passed on.
     */
    private fun roleGate() = host { UserRoleGate { Text("CONTENT ${it.role}") } }

    /** The admin approves the one partner application, then [email] signs in again. */
    private fun approve(email: String): String {
        signUp("admin@hgo.test")
        // single() fails unless exactly one application exists, so each caller must have submitted
        // just one.
        val id = (call("getHgoPartnerApplications")!!["applications"] as List<*>).map { it as Map<*, *> }.single()["id"]
        call("reviewHgoPartnerApplication", mapOf("id" to id, "status" to "APPROVED"))
        return signIn(email)
    }

    /**
     * On failure the message is the dump of every node, showing what the screen held instead.
     */
    private fun shows(text: String) = assertTrue(ComposeNodes.dump(), ComposeNodes.byText(text).isNotEmpty())

    @Test
    fun emailSignUpChecksInOrderThenAccountType() {
        emailGate()
        clickText("ليس لديك حساب؟ تسجيل حساب جديد")
        val create = { ComposeNodes.byText("إنشاء الحساب").single() }
        // Terms first: the button stays disabled until the box is ticked.
        assertTrue(SemanticsProperties.Disabled in create().config)
        tickTerms()
        // Each step fills one more field, and the next click shows the following error. This pins
        // the check order: email, Syrian phone, six-character password, then matching
        // confirmation.
        listOf<Pair<() -> Unit, String>>(
            {} to "أدخل البريد الإلكتروني",
            { typeInto("البريد الإلكتروني", "new@hgo.test") } to "أدخل رقم هاتف سوري صحيح",
            { typeInto("رقم الهاتف السوري", "+963912345678") } to "كلمة المرور يجب أن تكون 6 أحرف على الأقل",
            { type("كلمة المرور", "secret1") } to "كلمتا المرور غير متطابقتين",
        ).forEach { (step, error) ->
            step()
            ComposeNodes.click(create())
            shows(error)
        }
        // None of the failed attempts created an account.
        assertEquals(null, auth.currentUser)
        // Index 1 is the confirmation field, since its label also contains the password label.
        type("كلمة المرور", "secret1", 1)
        ComposeNodes.click(create())
        // Choosing the courier account type finishes sign-up, and the profile then records COURIER
        // as requestedAccountType.
        clickText("حساب مندوب")
        waitForText("CONTENT")
        val user = FirebaseFirestore.getInstance().collection("users").document(auth.currentUser!!.uid).get().value()
        assertEquals("COURIER", user.getString("requestedAccountType"))
    }

    @Test
    fun signInWrongPasswordAndForgotPassword() {
        auth.createUserWithEmailAndPassword("a@hgo.test", "secret1").value()
        auth.signOut()
        emailGate()
        // Asking for a reset with the email field empty only shows a prompt.
        clickText("نسيت كلمة المرور؟")
        shows("أدخل بريدك الإلكتروني أولًا")
        // The address is typed with surrounding spaces, and the reset still goes out with it in
        // the logged message.
        typeInto("البريد الإلكتروني", " a@hgo.test ")
        clickText("نسيت كلمة المرور؟")
        waitForText("تم إرسال رابط إعادة تعيين كلمة المرور")
        // single() also checks that exactly one reset was logged, so the first click, made with no
        // email, logged nothing.
        assertTrue(ShadowLog.getLogsForTag("PasswordResetStandIn").single().msg.contains("a@hgo.test"))
        type("كلمة المرور", "wrong12")
        clickText("تسجيل الدخول")
        waitForText("كلمة المرور غير صحيحة")
        type("كلمة المرور", "secret1")
        clickText("تسجيل الدخول")
        waitForText("CONTENT")
    }

    @Test
    fun signedInUserWithoutEmailLinksTheEmail() {
        // The test starts as an anonymous user. The uid assertions below show that sign-up links
        // the email to this same account rather than making a new one.
        val uid = auth.signInAnonymously().value().user!!.uid
        emailGate()
        clickText("ليس لديك حساب؟ تسجيل حساب جديد")
        tickTerms()
        typeInto("البريد الإلكتروني", "link@hgo.test")
        typeInto("رقم الهاتف السوري", "0912345678")
        type("كلمة المرور", "secret1")
        type("كلمة المرور", "secret1", 1)
        clickText("إنشاء الحساب")
        clickText("حساب عميل")
        waitForText("CONTENT")
        assertEquals(uid, auth.currentUser!!.uid)
        assertEquals("link@hgo.test", auth.currentUser!!.email)
    }

    @Test
    fun phoneGateVerifiesTheCodeOnTheAnonymousUser() {
        host { PhoneAuthGate { Text("CONTENT") } }
        // The gate signs in anonymously before showing the form, which the next two lines check.
        waitForText("سجّل الدخول برقم الهاتف")
        val anonymous = auth.currentUser!!
        assertTrue(anonymous.isAnonymous)
        // Five digits are rejected before any code is sent.
        typeInto("رقم الهاتف", "12345")
        clickText("إرسال رمز التحقق")
        shows("أدخل رقم الهاتف بشكل صحيح")
        typeInto("رقم الهاتف", "0912345678")
        clickText("إرسال رمز التحقق")
        waitForText("أدخل رمز التحقق المرسل إلى هاتفك")
        // The sent code is the last six characters of the one logged message.
        val code = ShadowLog.getLogsForTag("PhoneAuthStandIn").single().msg.takeLast(6)
        // Adds one to each digit modulo 10, so every digit differs from the real code: 123456
        // becomes 234567, and 9 becomes 0.
        typeInto("الرمز المكوّن من 6 أرقام", code.map { '0' + (it - '0' + 1) % 10 }.joinToString(""))
        clickText("تأكيد وتسجيل الدخول")
        waitForText("رمز التحقق غير صحيح")
        typeInto("الرمز المكوّن من 6 أرقام", code)
        clickText("تأكيد وتسجيل الدخول")
        waitForText("CONTENT")
        // Verifying links the phone to the anonymous account, and the local 09 number is stored in
        // the +963 form.
        assertEquals(anonymous.uid, auth.currentUser!!.uid)
        assertEquals("+963912345678", auth.currentUser!!.phoneNumber)
    }

    @Test
    fun phoneGateRestoredAfterTheProcessEndedStillSendsTheCode() {
        // Unlike host, PhoneGateActivity builds the gate in onCreate, so the recreated activity
        // composes it again from the saved state.
        val first = Robolectric.buildActivity(PhoneGateActivity::class.java).setup()
        typeInto("رقم الهاتف", "0912345678")
        // The process ends before the sent code's answer: the activity comes back from its parcelled state.
        ComposeNodes.byText("إرسال رمز التحقق").last().config[SemanticsActions.OnClick].action!!()
        // Writing the saved state into a Parcel and rewinding to position 0 makes it pass through
        // parcelling, as it would after the process ends. Without the rewind, readBundle would
        // start past the written data.
        val parcel = Parcel.obtain().apply { writeBundle(Bundle().also { first.saveInstanceState(it) }); setDataPosition(0) }
        first.pause().stop().destroy()
        Robolectric.buildActivity(PhoneGateActivity::class.java).setup(parcel.readBundle(javaClass.classLoader))
        waitForText("أدخل رمز التحقق المرسل إلى هاتفك")
        // The restored screen accepts the newest logged code.
        typeInto("الرمز المكوّن من 6 أرقام", ShadowLog.getLogsForTag("PhoneAuthStandIn").last().msg.takeLast(6))
        clickText("تأكيد وتسجيل الدخول")
        waitForText("CONTENT")
    }

    @Test
    fun accountWithoutProfileAcceptsTheTerms() {
        // Creating the account directly skips acceptHgoTerms, so there is no profile and the gate
        // asks for the phone and the terms.
        auth.createUserWithEmailAndPassword("p@hgo.test", "secret1").value()
        roleGate()
        waitForText("لم يتم العثور على ملف المستخدم.")
        typeInto("رقم الهاتف", "0912345678")
        clickText("قبول الشروط ومتابعة التسجيل")
        // Accepting without choosing a type gives the customer role.
        waitForText("CONTENT customer")
    }

    @Test
    fun disabledAccountAndUnknownRoleSeeTheirTexts() {
        val user = FirebaseFirestore.getInstance().collection("users").document(signUp("d@hgo.test"))
        val profile = user.get().value().data!!
        // Map plus replaces only the enabled key and keeps the rest of the profile.
        user.set(profile + ("enabled" to false)).value()
        roleGate()
        waitForText("هذا الحساب غير مفعل.")
        // Writes the original profile back with an unknown role, so enabled is true again and only
        // the role check can fail. Retry then reloads it.
        user.set(profile + ("role" to "driver")).value()
        clickText("إعادة المحاولة")
        waitForText("نوع الحساب غير صالح.")
    }

    @Test
    fun courierRequestGoesThroughOnboardingToApproval() {
        // Signing up as a courier makes the gate show the onboarding form instead of the content.
        signUp("c@hgo.test", "COURIER")
        roleGate()
        waitForText("أكمل بياناتك لإرسال طلب الانضمام إلى الإدارة.")
        val send = { error: String -> clickText("إرسال طلب الانضمام"); shows(error) }
        // The age is typed in Arabic-Indic digits: 17 is refused, and 25 passes on to the next
        // check.
        typeInto("العمر", "١٧")
        send("للتقديم كمندوب")
        typeInto("العمر", "٢٥")
        send("وافق على شروط الانضمام")
        // The terms box opens the full COURIER_PARTICIPATION_TERMS text, which must be accepted
        // before the application can be sent.
        clickText("I agree to the courier participation terms")
        waitForText(COURIER_PARTICIPATION_TERMS)
        clickText("Accept")
        // With the other fields still empty, the next error asks for complete data and an 11-digit
        // national id.
        send("أكمل البيانات وأدخل رقماً وطنياً من 11 رقماً.")
        typeInto("الاسم الثلاثي", "علي حسن أحمد")
        typeInto("الرقم الوطني", "12345678901")
        typeInto("المنطقة", "المزة")
        typeInto("وسيلة التنقل", "دراجة")
        clickText("إرسال طلب الانضمام")
        waitForText("قيد مراجعة الإدارة")
        // approve leaves the courier signed in again, and refreshing then loads the approved role.
        approve("c@hgo.test")
        // A device id is set before the first approved load.
        onDevice("device-a")
        clickText("تحديث الحالة")
        waitForText("CONTENT courier")
    }

    @Test
    fun courierAccountIsBoundToItsFirstDevice() {
        signUp("c@hgo.test", "COURIER")
        // Submits the application through the callable rather than the form, so approve finds
        // exactly this one.
        call("submitHgoPartnerApplicationV2", mapOf(
            "id" to "a1", "type" to "COURIER", "applicantName" to "علي حسن أحمد", "nationalId" to "12345678901",
            "identityConsent" to true, "courierTermsVersion" to "courier-join-v2", "age" to 25, "phone" to "0912345678",
            "area" to "المزة", "storeName" to "", "merchantCategory" to "", "sampleProducts" to "", "vehicle" to "دراجة",
        ))
        val uid = approve("c@hgo.test")
        onDevice("device-a")
        roleGate()
        // The first approved load from device-a succeeds, and the same account is then refused on
        // device-b.
        waitForText("CONTENT courier")
        onDevice("device-b")
        roleGate()
        waitForText("حساب المندوب مرتبط بجهاز آخر. تواصل مع الإدارة لتغيير الجهاز.")
        // Sending without typing anything delivers a prefilled text, which the admin reads below.
        clickText("إرسال رسالة إلى إدارة HGO")
        clickText("إرسال إلى الإدارة")
        waitForText("تم إرسال رسالتك إلى الإدارة.")
        // The admin account already exists from approve, so signing in works.
        signIn("admin@hgo.test")
        // The message is stored under the courier's uid.
        val messages = call("getAdminChatMessages", mapOf("userId" to uid))!!["messages"] as List<*>
        assertEquals("أريد تغيير الجهاز المرتبط بحساب المندوب.", (messages.single() as Map<*, *>)["text"])
    }
}
