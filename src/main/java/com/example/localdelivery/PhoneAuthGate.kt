/*
 * Gates its composable content behind phone-number sign-in with Firebase Auth. It shows a phone
 * form, then a six-digit code form, until a signed-in user with a phone number exists. On first
 * composition it checks the current user: one with a phone number passes straight through, one
 * without stays at the form, and with no user an anonymous session is started. sendSms and
 * verifySms both end in signIn, which links the phone to an anonymous user or signs in directly.
 * All progress lives in saveable state, so it survives activity recreation.
 */
package com.example.localdelivery

import android.app.Activity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.example.localdelivery.domain.CourierApplicationInput
import com.google.firebase.FirebaseException
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseAuthException
import com.google.firebase.auth.FirebaseAuthUserCollisionException
import com.google.firebase.auth.PhoneAuthCredential
import com.google.firebase.auth.PhoneAuthOptions
import com.google.firebase.auth.PhoneAuthProvider
import java.util.concurrent.TimeUnit

@Composable
fun PhoneAuthGate(content: @Composable () -> Unit) {
    val context = LocalContext.current
    // The cast yields null when the context is not an Activity, and sendSms then refuses to start
    // verification because the options need an activity.
    val activity = context as? Activity
    val auth = FirebaseAuth.getInstance()

    // Shows only a spinner until the first-launch check in LaunchedEffect settles.
    var initializing by rememberSaveable { mutableStateOf(true) }
    // The only switch that reveals content; it is set after a successful sign-in or link, or when
    // the current user already has a phone number.
    var verified by rememberSaveable { mutableStateOf(false) }
    var phoneNumber by rememberSaveable { mutableStateOf("") }
    var verificationCode by rememberSaveable { mutableStateOf("") }
    var verificationId by rememberSaveable { mutableStateOf<String?>(null) }
    var codeSent by rememberSaveable { mutableStateOf(false) }
    // Disables every input and button while a request is out, and every success or failure path
    // resets it. It is saved so a recreated activity can rerun the pending step.
    var isWorking by rememberSaveable { mutableStateOf(false) }
    var errorMessage by rememberSaveable { mutableStateOf("") }

    // Clears the busy flag and shows the exception's localized message, or a fixed fallback text
    // when there is none.
    fun finishError(throwable: Throwable?) {
        isWorking = false
        errorMessage = throwable?.localizedMessage ?: "حدث خطأ في تسجيل الدخول"
    }

    // Both automatic verification and manual code entry come here, so success and failure handling
    // sit in one place.
    fun signIn(credential: PhoneAuthCredential) {
        isWorking = true
        errorMessage = ""
        val currentUser = auth.currentUser
        // Linking attaches the phone to the existing anonymous user instead of replacing that
        // session with a new user.
        if (currentUser != null && currentUser.isAnonymous) {
            currentUser.linkWithCredential(credential)
                .addOnCompleteListener { task ->
                    if (task.isSuccessful) {
                        isWorking = false
                        verified = true
                        errorMessage = ""
                    } else {
                        val throwable = task.exception
                        // The phone already belongs to another account; this is detected either by
                        // the exception type or by the error code string.
                        val accountAlreadyUsed = throwable is FirebaseAuthUserCollisionException ||
                            (throwable is FirebaseAuthException &&
                                throwable.errorCode == "ERROR_CREDENTIAL_ALREADY_IN_USE")
                        if (accountAlreadyUsed) {
                            // Signing in with the same credential switches to that existing
                            // account, leaving the anonymous user behind.
                            auth.signInWithCredential(credential)
                                .addOnCompleteListener { signInTask ->
                                    if (signInTask.isSuccessful) {
                                        isWorking = false
                                        verified = true
                                        errorMessage = ""
                                    } else {
                                        finishError(signInTask.exception)
                                    }
                                }
                        } else {
                            finishError(throwable)
                        }
                    }
                }
            return
        }
        // With no current user, or a non-anonymous one without a phone, a direct sign-in is used
        // instead of linking.
        auth.signInWithCredential(credential)
            .addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    isWorking = false
                    verified = true
                    errorMessage = ""
                } else {
                    finishError(task.exception)
                }
            }
    }

    // Rebuilt on each recomposition, but every callback only writes remembered saveable state, so
    // whichever instance Firebase holds updates the same values.
    val callbacks = object : PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
        // Fires when the number is verified without the user typing a code, and goes straight to
        // signIn.
        override fun onVerificationCompleted(credential: PhoneAuthCredential) {
            signIn(credential)
        }

        override fun onVerificationFailed(exception: FirebaseException) {
            finishError(exception)
        }

        override fun onCodeSent(
            id: String,
            token: PhoneAuthProvider.ForceResendingToken
        ) {
            // The id is kept so verifySms can pair it with the typed code, and codeSent switches
            // the screen to the code form.
            verificationId = id
            codeSent = true
            isWorking = false
            errorMessage = ""
        }

        // After the auto-retrieval window ends, the id is stored again so manual entry still
        // works, and the spinner stops.
        override fun onCodeAutoRetrievalTimeOut(id: String) {
            verificationId = id
            isWorking = false
        }
    }

    fun sendSms() {
        // A number that matches no rule stops here with an error, and no request is sent.
        val normalizedPhone = normalizePhoneNumber(phoneNumber)
        if (normalizedPhone == null) {
            errorMessage = "أدخل رقم الهاتف بشكل صحيح"
            return
        }
        val currentActivity = activity
        if (currentActivity == null) {
            errorMessage = "تعذر فتح التحقق على هذا الجهاز"
            return
        }
        isWorking = true
        errorMessage = ""
        val options = PhoneAuthOptions.newBuilder(auth)
            .setPhoneNumber(normalizedPhone)
            .setTimeout(60L, TimeUnit.SECONDS)
            .setActivity(currentActivity)
            .setCallbacks(callbacks)
            .build()
        PhoneAuthProvider.verifyPhoneNumber(options)
    }

    fun verifySms() {
        val currentVerificationId = verificationId
        val code = verificationCode.trim()
        // A null or blank id means no code has been sent yet, for example after the change-number
        // button cleared it.
        if (currentVerificationId.isNullOrBlank()) {
            errorMessage = "أرسل رمز التحقق أولاً"
            return
        }
        // Input is already filtered to at most six digits, so this mainly rejects short codes,
        // such as five digits restored after a relaunch.
        if (code.length != 6) {
            errorMessage = "أدخل رمز التحقق المكوّن من 6 أرقام"
            return
        }
        val credential = PhoneAuthProvider.getCredential(currentVerificationId, code)
        signIn(credential)
    }

    LaunchedEffect(Unit) {
        // A user with a phone number has passed this gate before, so content is shown at once.
        if (auth.currentUser?.phoneNumber != null) {
            verified = true
            initializing = false
        } else if (auth.currentUser != null) {
            // A session without a phone number still has to go through phone verification.
            initializing = false
            // A step still working when the activity was recreated has lost its callbacks (they are
            // scoped to the old activity, or ended with the process), so it runs again here.
            if (isWorking) {
                isWorking = false
                if (codeSent) verifySms() else sendSms()
            }
        } else {
            // With no session, an anonymous user is created first so that a later phone credential
            // is linked to it in signIn. Initializing ends whether or not this succeeds.
            auth.signInAnonymously().addOnCompleteListener { task ->
                initializing = false
                if (!task.isSuccessful) {
                    errorMessage =
                        task.exception?.localizedMessage ?: "تعذر بدء تسجيل الدخول"
                }
            }
        }
    }

    // The early return skips the login screen entirely once verified.
    if (verified) {
        content()
        return
    }

    Surface(modifier = Modifier.fillMaxSize()) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(24.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Spacer(modifier = Modifier.height(10.dp))
            if (initializing) {
                CircularProgressIndicator()
            } else {
                Text(
                    text = if (codeSent) "أدخل رمز التحقق المرسل إلى هاتفك" else "سجّل الدخول برقم الهاتف"
                )
                Spacer(modifier = Modifier.height(24.dp))
                if (!codeSent) {
                    OutlinedTextField(
                        value = phoneNumber,
                        onValueChange = { phoneNumber = it },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !isWorking,
                        label = { Text("رقم الهاتف") },
                        placeholder = { Text("مثال: 09xxxxxxxx") },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                        singleLine = true
                    )
                    Spacer(modifier = Modifier.height(16.dp))
                    Button(
                        onClick = { sendSms() },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !isWorking
                    ) { Text("إرسال رمز التحقق") }
                } else {
                    OutlinedTextField(
                        value = verificationCode,
                        onValueChange = { value ->
                            verificationCode = CourierApplicationInput.normalizeDigits(value).filter { it.isDigit() }.take(6)
                        },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !isWorking,
                        label = { Text("الرمز المكوّن من 6 أرقام") },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        singleLine = true
                    )
                    Spacer(modifier = Modifier.height(16.dp))
                    Button(
                        onClick = { verifySms() },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !isWorking && verificationCode.length == 6
                    ) { Text("تأكيد وتسجيل الدخول") }
                    // Clearing codeSent and verificationId returns to the phone form, while the
                    // typed phone number is kept for editing.
                    TextButton(
                        onClick = {
                            verificationCode = ""
                            codeSent = false
                            verificationId = null
                            errorMessage = ""
                        },
                        enabled = !isWorking
                    ) { Text("تغيير رقم الهاتف") }
                }
                if (isWorking) {
                    Spacer(modifier = Modifier.height(16.dp))
                    CircularProgressIndicator()
                }
                // An empty message means no error; each new attempt clears it before starting.
                if (errorMessage.isNotBlank()) {
                    Spacer(modifier = Modifier.height(16.dp))
                    Text(
                        text = errorMessage,
                        color = MaterialTheme.colorScheme.error
                    )
                }
            }
        }
    }
}

/**
 * Turns user input into E.164 form, or null when no rule matches. Arabic-Indic digits become ASCII
 * and non-digits are stripped first, and the rules are tried in order. For example,
 * "+1 (555) 123-4567" gives "+15551234567", "00963912345678" gives "+963912345678", "0912345678"
 * gives "+963912345678" and "912345678" gives "+963912345678". Empty input always yields null.
 */
private fun normalizePhoneNumber(input: String): String? {
    // The trim matters for the leading-plus check; the digits are taken from the trimmed text.
    val trimmed = input.trim()
    val digits = CourierApplicationInput.normalizeDigits(trimmed).filter { it.isDigit() }
    return when {
        // A leading plus accepts any 8 to 15 digits as international. For example, "+44 20 7946
        // 0000" yields twelve digits and becomes "+442079460000".
        trimmed.startsWith("+") && digits.length in 8..15 -> "+$digits"
        // Drops the 00 prefix, so the 14 digits "00963912345678" become the 12 digits
        // "963912345678", then a plus is added.
        digits.startsWith("009639") && digits.length == 14 -> "+${digits.drop(2)}"
        digits.startsWith("9639") && digits.length == 12 -> "+$digits"
        // A ten-digit national number loses its leading 0 and gains the 963 prefix.
        digits.startsWith("09") && digits.length == 10 -> "+963${digits.drop(1)}"
        // Nine digits starting with 9 are the national number without its zero. Other numbers
        // without a plus, such as "15551234567", match no rule and give null.
        digits.startsWith("9") && digits.length == 9 -> "+963$digits"
        else -> null
    }
}
