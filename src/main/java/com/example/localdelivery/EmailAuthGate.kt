/*
 * Gates the wrapped content behind Firebase email-and-password authentication. Depending on state,
 * it shows a sign-in/sign-up form, an account-type choice, or the content itself. The composable
 * keeps every field and flag in saveable state and passes lambdas that write to that state into
 * the private helpers. Those helpers validate input, start Firebase Auth or Cloud Functions tasks,
 * and report back through the lambdas when each task completes. Sign-up creates a user or links a
 * credential to the current user, then requires an account-type choice recorded by a callable
 * function before the content appears.
 */
package com.example.localdelivery

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.example.localdelivery.domain.CourierApplicationInput
import com.google.firebase.auth.EmailAuthProvider
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseAuthException
import com.google.firebase.auth.FirebaseAuthUserCollisionException
import com.google.firebase.functions.FirebaseFunctions

/**
 * يعرض شاشة تسجيل الدخول أو إنشاء الحساب، ثم يعرض المحتوى بعد تسجيل الدخول بالبريد الإلكتروني.
 */
@Composable
fun EmailAuthGate(content: @Composable () -> Unit) {
    val auth = FirebaseAuth.getInstance()
    // Callable client bound to a fixed region; the account-type buttons invoke their function
    // through it.
    val functions = FirebaseFunctions.getInstance("us-central1")
    // Fields survive configuration changes through rememberSaveable. The account-type step reads
    // phone later, so it must still hold the sign-up value when that screen appears.
    var email by rememberSaveable { mutableStateOf("") }
    var phone by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    var confirmPassword by rememberSaveable { mutableStateOf("") }
    // Switches the form between sign-in and sign-up; the phone, confirm-password and terms widgets
    // exist only in sign-up mode.
    var isSignUp by rememberSaveable { mutableStateOf(false) }
    var termsAccepted by rememberSaveable { mutableStateOf(false) }
    // While loading is true, inputs and buttons are disabled. error holds the single message line
    // shown to the user, and an empty string means nothing is shown.
    var loading by rememberSaveable { mutableStateOf(false) }
    var error by rememberSaveable { mutableStateOf("") }
    // A current user without an email does not count as signed in, so such a user still sees the
    // form, and sign-up then links an email credential to that user.
    var isSignedIn by rememberSaveable { mutableStateOf(auth.currentUser?.email != null) }
    // Set when sign-up or linking succeeds and cleared only when the terms call succeeds; while
    // true, this screen takes priority over everything else.
    var needsAccountType by rememberSaveable { mutableStateOf(false) }

    // Keyed on the auth instance, so the listener is registered once and removed when the gate
    // leaves composition.
    DisposableEffect(auth) {
        val listener = FirebaseAuth.AuthStateListener { authState ->
            isSignedIn = authState.currentUser?.email != null
            // On sign-out, clear the spinner and message so the form reappears without leftovers
            // from the previous session.
            if (!isSignedIn) {
                loading = false
                error = ""
            }
        }
        auth.addAuthStateListener(listener)
        onDispose { auth.removeAuthStateListener(listener) }
    }

    // Checked before isSignedIn because creating or linking an account makes the listener set
    // isSignedIn to true. Without this order, the user would reach the content before choosing an
    // account type.
    if (needsAccountType) {
        Surface(modifier = Modifier.fillMaxSize()) {
            Column(
                modifier = Modifier.fillMaxSize().padding(24.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text("كيف تريد استخدام HGO؟", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall)
                Spacer(Modifier.height(12.dp))
                Text("اختر نوع الحساب الذي تريد إنشاءه")
                Spacer(Modifier.height(28.dp))
                // Both buttons differ only in the accountType string they send. On failure
                // isSignedIn is reset but needsAccountType stays true, so this screen remains with
                // the error and the user can try again.
                Button(
                    onClick = {
                        acceptTermsAndFinishAuthentication(
                            functions = functions,
                            setLoading = { loading = it },
                            setError = { error = it },
                            phone = { phone },
                            onSigned = {
                                needsAccountType = false
                                isSignedIn = true
                            },
                            onFailed = { isSignedIn = false },
                            accountType = "CUSTOMER"
                        )
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !loading
                ) { Text("حساب عميل — أريد طلب خدمة توصيل") }
                Spacer(Modifier.height(14.dp))
                Button(
                    onClick = {
                        acceptTermsAndFinishAuthentication(
                            functions = functions,
                            setLoading = { loading = it },
                            setError = { error = it },
                            phone = { phone },
                            onSigned = {
                                needsAccountType = false
                                isSignedIn = true
                            },
                            onFailed = { isSignedIn = false },
                            accountType = "COURIER"
                        )
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !loading
                ) { Text("حساب مندوب — أريد العمل والتوصيل طلبات") }
                Spacer(Modifier.height(16.dp))
                Text(
                    "حساب المندوب يحتاج إلى طلب انضمام وموافقة الإدارة قبل تفعيله.",
                    style = MaterialTheme.typography.bodySmall
                )
                if (loading) { Spacer(Modifier.height(16.dp)); CircularProgressIndicator() }
                if (error.isNotBlank()) { Spacer(Modifier.height(16.dp)); Text(error, color = MaterialTheme.colorScheme.error) }
            }
        }
        return
    }

    // Reached only when no account-type choice is pending; the early return keeps the form from
    // composing alongside the content.
    if (isSignedIn) {
        content()
        return
    }

    // Declared after the early returns, so this saved value exists only while the form is on
    // screen.
    var passwordVisible by rememberSaveable { mutableStateOf(false) }
    val colors = MaterialTheme.colorScheme

    Surface(
        modifier = Modifier.fillMaxSize(),
        color = colors.background
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 22.dp, vertical = 28.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Image(
                painter = painterResource(id = R.drawable.hgo_logo),
                contentDescription = "شعار HGO",
                modifier = Modifier
                    .width(170.dp)
                    .height(86.dp),
                contentScale = ContentScale.Fit
            )
            Text(
                text = "خطوة واضحة لكل مشوار",
                color = colors.primary,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.bodyMedium
            )
            Spacer(Modifier.height(30.dp))

            Text(
                text = if (isSignUp) "إنشاء حساب HGO" else "أهلًا بك في HGO",
                color = colors.onBackground,
                fontWeight = FontWeight.ExtraBold,
                style = MaterialTheme.typography.headlineMedium
            )
            Spacer(Modifier.height(8.dp))
            Text(
                text = if (isSignUp) "سجل بياناتك للانضمام إلى HGO" else "سجّل الدخول للمتابعة إلى حسابك",
                color = colors.onSurfaceVariant,
                textAlign = TextAlign.Center
            )

            Spacer(Modifier.height(22.dp))
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(24.dp),
                colors = CardDefaults.cardColors(containerColor = colors.surface),
                elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
            ) {
                Column(
                    modifier = Modifier.padding(18.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    OutlinedTextField(
                        value = email,
                        onValueChange = { email = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("البريد الإلكتروني") },
                        placeholder = { Text("name@example.com") },
                        singleLine = true,
                        enabled = !loading,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                        shape = RoundedCornerShape(14.dp)
                    )
                    if (isSignUp) {
                        // Input goes through CourierApplicationInput.normalizeDigits, then only
                        // digits and '+' are kept and the result is cut to 13 characters. That is
                        // the length of the longest accepted form, for example +963912345678: a
                        // plus sign, 963, then nine digits.
                        OutlinedTextField(
                            value = phone,
                            onValueChange = { phone = CourierApplicationInput.normalizeDigits(it).filter { character -> character.isDigit() || character == '+' }.take(13) },
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text("رقم الهاتف السوري (09XXXXXXXX)") },
                            placeholder = { Text("09XXXXXXXX") },
                            singleLine = true,
                            enabled = !loading,
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                            shape = RoundedCornerShape(14.dp)
                        )
                    }
                    OutlinedTextField(
                        value = password,
                        onValueChange = { password = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("كلمة المرور") },
                        singleLine = true,
                        enabled = !loading,
                        visualTransformation = if (passwordVisible) VisualTransformation.None else PasswordVisualTransformation(),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                        trailingIcon = {
                            TextButton(onClick = { passwordVisible = !passwordVisible }) {
                                Text(if (passwordVisible) "إخفاء" else "إظهار")
                            }
                        },
                        shape = RoundedCornerShape(14.dp)
                    )
                    if (isSignUp) {
                        OutlinedTextField(
                            value = confirmPassword,
                            onValueChange = { confirmPassword = it },
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text("تأكيد كلمة المرور") },
                            singleLine = true,
                            enabled = !loading,
                            visualTransformation = PasswordVisualTransformation(),
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                            shape = RoundedCornerShape(14.dp)
                        )
                        // Toggling the checkbox also clears the message, so a terms error
                        // disappears as soon as the box changes.
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Checkbox(
                                checked = termsAccepted,
                                onCheckedChange = {
                                    termsAccepted = it
                                    error = ""
                                },
                                enabled = !loading
                            )
                            Text("أوافق على شروط الخدمة وسياسة الخصوصية", Modifier.weight(1f), style = MaterialTheme.typography.bodySmall)
                        }
                    }

                    // One button submits both modes. It is disabled while loading and, in sign-up
                    // mode, until terms are ticked, so the terms check inside createOrLinkAccount
                    // acts as a second guard.
                    Button(
                        onClick = {
                            if (isSignUp) createOrLinkAccount(
                                auth = auth,
                                termsAccepted = { termsAccepted },
                                setError = { error = it },
                                email = email,
                                phone = { phone },
                                password = password,
                                confirmPassword = confirmPassword,
                                setLoading = { loading = it },
                                setNeedsAccountType = { needsAccountType = it },
                                setSignedIn = { isSignedIn = it }
                            ) else login(
                                auth = auth,
                                email = email,
                                password = password,
                                setLoading = { loading = it },
                                setSignedIn = { isSignedIn = it },
                                setError = { error = it }
                            )
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(54.dp),
                        enabled = !loading && (!isSignUp || termsAccepted),
                        shape = RoundedCornerShape(16.dp)
                    ) {
                        Text(if (isSignUp) "إنشاء الحساب" else "تسجيل الدخول", fontWeight = FontWeight.Bold)
                    }

                    // Reset is offered only in sign-in mode and uses whatever is currently typed
                    // in the email field.
                    if (!isSignUp) {
                        TextButton(
                            onClick = { resetPassword(auth, email, { error = it }, { loading = it }) },
                            modifier = Modifier.fillMaxWidth(),
                            enabled = !loading
                        ) { Text("نسيت كلمة المرور؟") }
                    }

                    // Switching modes clears the confirmation, the terms tick and the message but
                    // keeps email, phone and password. Every sign-up attempt therefore starts with
                    // terms unchecked.
                    TextButton(
                        onClick = {
                            isSignUp = !isSignUp
                            error = ""
                            confirmPassword = ""
                            termsAccepted = false
                        },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !loading
                    ) {
                        Text(if (isSignUp) "لديك حساب بالفعل — تسجيل الدخول" else "ليس لديك حساب؟ تسجيل حساب جديد")
                    }

                    if (loading) {
                        CircularProgressIndicator(modifier = Modifier.align(Alignment.CenterHorizontally))
                    }
                    // Besides failures, resetPassword's success notice also arrives through error
                    // and is drawn here in the error color.
                    if (error.isNotBlank()) {
                        Text(text = error, color = colors.error, style = MaterialTheme.typography.bodyMedium)
                    }
                }
            }
        }
    }
}

/**
 * Sends a Firebase password-reset email to the trimmed address, using the error slot both for
 * failures and for the confirmation notice.
 */
private fun resetPassword(
    auth: FirebaseAuth,
    email: String,
    setError: (String) -> Unit,
    setLoading: (Boolean) -> Unit
) {
    val cleanEmail = email.trim()
    // A blank or whitespace-only email stops here with a prompt, before any network call.
    if (cleanEmail.isBlank()) {
        setError("أدخل بريدك الإلكتروني أولًا")
        return
    }

    setLoading(true)
    setError("")
    // The listener runs on completion whether or not the send succeeded, so loading is cleared on
    // both paths.
    auth.sendPasswordResetEmail(cleanEmail).addOnCompleteListener { task ->
        setLoading(false)
        if (task.isSuccessful) {
            setError("تم إرسال رابط إعادة تعيين كلمة المرور إلى بريدك الإلكتروني")
        } else {
            showError(setLoading, setError, task.exception)
        }
    }
}

/**
 * Signs in with email and password after local checks. Success sets isSignedIn directly, and the
 * registered auth listener reports the same change as well.
 */
private fun login(
    auth: FirebaseAuth,
    email: String,
    password: String,
    setLoading: (Boolean) -> Unit,
    setSignedIn: (Boolean) -> Unit,
    setError: (String) -> Unit
) {
    val cleanEmail = email.trim()
    if (cleanEmail.isBlank()) {
        setError("أدخل البريد الإلكتروني")
        return
    }
    // Passwords shorter than 6 characters, such as a five-character one, are rejected locally
    // without calling Firebase.
    if (password.length < 6) {
        setError("كلمة المرور يجب أن تكون 6 أحرف على الأقل")
        return
    }

    setLoading(true)
    setError("")
    auth.signInWithEmailAndPassword(cleanEmail, password).addOnCompleteListener { task ->
        setLoading(false)
        // On failure, showError displays the Firebase exception's localized message.
        if (task.isSuccessful) setSignedIn(true) else showError(setLoading, setError, task.exception)
    }
}

/**
 * Records the chosen account type and the sign-up phone through a Firebase callable function. The
 * phone lambda is evaluated when the call starts, so it reads the current state value, then trims
 * it.
 */
private fun acceptTermsAndFinishAuthentication(
    functions: FirebaseFunctions,
    setLoading: (Boolean) -> Unit,
    setError: (String) -> Unit,
    phone: () -> String,
    onSigned: () -> Unit,
    onFailed: () -> Unit,
    accountType: String
) {
    setLoading(true); setError("")
    functions.getHttpsCallable("acceptHgoTerms").call(mapOf("phone" to phone().trim(), "accountType" to accountType))
        .addOnCompleteListener { task ->
            setLoading(false)
            // Success dismisses the account-type screen through onSigned. Failure keeps it and
            // reports that the account exists but the consent was not saved.
            if (task.isSuccessful) { onSigned(); setError("") }
            else { onFailed(); setError("تم إنشاء الحساب، لكن تعذر تسجيل الموافقة على شروط الخدمة. أعد المحاولة.") }
        }
}

/**
 * Validates sign-up input in a fixed order (terms, email, phone, password length, confirmation)
 * and stops at the first failure with its own message. It then either links an email credential to
 * the current user or creates a new user. A link that fails because the email is taken falls back
 * to signing in to that existing account, which skips the account-type step.
 */
private fun createOrLinkAccount(
    auth: FirebaseAuth,
    termsAccepted: () -> Boolean,
    setError: (String) -> Unit,
    email: String,
    phone: () -> String,
    password: String,
    confirmPassword: String,
    setLoading: (Boolean) -> Unit,
    setNeedsAccountType: (Boolean) -> Unit,
    setSignedIn: (Boolean) -> Unit
) {
    if (!termsAccepted()) {
        setError("يجب الموافقة على شروط الخدمة وسياسة الخصوصية للمتابعة")
        return
    }
    val cleanEmail = email.trim()
    if (cleanEmail.isBlank()) {
        setError("أدخل البريد الإلكتروني")
        return
    }
    val cleanPhone = phone().trim()
    // Two shapes pass. The local form is 09 plus eight digits, 10 characters such as 0912345678.
    // The international form is +9639 plus eight digits, 13 characters. Anything else, such as
    // 912345678 or 0812345678, is rejected.
    if (!Regex("^09[0-9]{8}$").matches(cleanPhone) && !Regex("^\\+9639[0-9]{8}$").matches(cleanPhone)) {
        setError("أدخل رقم هاتف سوري صحيح مثل 09XXXXXXXX")
        return
    }
    if (password.length < 6) {
        setError("كلمة المرور يجب أن تكون 6 أحرف على الأقل")
        return
    }
    // Compared after the length check, so a short password gets the length message even when the
    // two fields differ.
    if (password != confirmPassword) {
        setError("كلمتا المرور غير متطابقتين")
        return
    }

    setLoading(true)
    setError("")
    val credential = EmailAuthProvider.getCredential(cleanEmail, password)
    // A user may already be signed in without an email, for whom isSignedIn is false. In that case
    // the email credential is attached to that user instead of creating a second account.
    val currentUser = auth.currentUser
    if (currentUser != null) {
        // A successful link leads to the account-type screen. A collision, detected either by
        // exception type or by the error-code string, triggers sign-in to the existing account
        // with the same email and password.
        currentUser.linkWithCredential(credential).addOnCompleteListener { linkTask ->
            if (linkTask.isSuccessful) { setLoading(false); setNeedsAccountType(true) }
            // البريد مستخدم مسبقًا: تسجيل الدخول إلى الحساب الموجود بدلًا من الربط
            else if (linkTask.exception is FirebaseAuthUserCollisionException ||
                (linkTask.exception as? FirebaseAuthException)?.errorCode == "ERROR_EMAIL_ALREADY_IN_USE"
            ) auth.signInWithEmailAndPassword(cleanEmail, password).addOnCompleteListener { signInTask ->
                setLoading(false)
                if (signInTask.isSuccessful) { setSignedIn(true); setError("") } else showError(setLoading, setError, signInTask.exception)
            }
            else showError(setLoading, setError, linkTask.exception)
        }
    } else {
        // With no current user, a fresh account is created. Success also signs the user in, which
        // fires the auth listener, while needsAccountType keeps the choice screen in front.
        auth.createUserWithEmailAndPassword(cleanEmail, password).addOnCompleteListener { task ->
            setLoading(false)
            if (task.isSuccessful) { setLoading(false); setNeedsAccountType(true) } else showError(setLoading, setError, task.exception)
        }
    }
}

/**
 * Shared failure path: clears loading and shows the exception's localized message, or a generic
 * sign-in error when the exception or its message is null.
 */
private fun showError(setLoading: (Boolean) -> Unit, setError: (String) -> Unit, exception: Throwable?) {
    setLoading(false)
    setError(exception?.localizedMessage ?: "حدث خطأ في تسجيل الدخول")
}
