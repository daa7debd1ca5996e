/*
 * Gates the app behind a verified user profile: each run asks the ensureHgoId callable to prepare
 * the account, reads users/{uid} from Firestore, checks the enabled flag and role, and for
 * couriers registers a SHA-256 hash of the Android ID through registerCourierDevice before
 * exposing the profile. Every step writes into shared Compose state (loading, profile, error), and
 * the when block turns that state into a startup spinner, the wrapped content, a courier
 * onboarding screen, or an error screen with signup and admin-message forms. Incrementing
 * refreshCount reruns the whole chain, and retry, signup and the onboarding screen's refresh all
 * rely on that. CourierOnboardingGate separately fetches the user's partner applications and
 * either shows the review state or collects and validates a new courier application.
 */
package com.example.localdelivery

import android.provider.Settings
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.example.localdelivery.domain.COURIER_JOIN_TERMS_VERSION
import com.example.localdelivery.domain.CourierApplicationInput
import com.example.localdelivery.ui.CourierJoinTerms
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.functions.FirebaseFunctions
import com.google.firebase.functions.FirebaseFunctionsException
import java.security.MessageDigest
import java.util.Locale
import java.util.UUID

/**
 * Calls content only for an enabled user whose role is customer, courier or admin, and not for a
 * customer with a pending COURIER request; couriers reach content only after their device hash is
 * accepted.
 */
@Composable
fun UserRoleGate(
    content: @Composable (AppUserProfile) -> Unit
) {
    // The context is used only to reach the content resolver for the Android ID in the courier
    // branch.
    val context = LocalContext.current
    val auth = FirebaseAuth.getInstance()
    val db = FirebaseFirestore.getInstance()
    // Every callable in this file, including the ones CourierOnboardingGate calls, goes through
    // this one region-bound instance.
    val functions = FirebaseFunctions.getInstance("us-central1")

    // Starting at true means the first frame shows the startup screen rather than an empty error
    // screen before the effect has run.
    var loading by remember { mutableStateOf(true) }
    var profile by remember { mutableStateOf<AppUserProfile?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // refreshCount is a key of the LaunchedEffect below, so any increment restarts the full check
    // from ensureHgoId onward.
    var refreshCount by remember { mutableIntStateOf(0) }
    // phone and accountType use rememberSaveable so the signup form keeps them across
    // configuration changes; accountType holds the uppercase values sent to acceptHgoTerms, not
    // the lowercase role strings.
    var phone by rememberSaveable { mutableStateOf("") }
    var accountType by rememberSaveable { mutableStateOf("CUSTOMER") }
    var showReplyBox by rememberSaveable { mutableStateOf(false) }
    // The draft is pre-filled with a default request to the admins and is saveable, so a
    // half-written message survives rotation.
    var replyDraft by rememberSaveable {
        mutableStateOf("أريد تغيير الجهاز المرتبط بحساب المندوب.")
    }
    // sending and replyStatus use plain remember, so they reset on configuration change while the
    // draft itself is kept.
    var sending by remember { mutableStateOf(false) }
    var replyStatus by remember { mutableStateOf<String?>(null) }

    // auth.currentUser is read during composition and is not Compose state, so a new uid only
    // restarts the effect when the gate recomposes for some other reason.
    LaunchedEffect(refreshCount, auth.currentUser?.uid) {
        // All three values are reset first so no profile or error from an earlier run shows; while
        // loading is true the when block shows only the startup screen.
        loading = true
        profile = null
        error = null

        val user = auth.currentUser

        // With no signed-in user nothing remote is called; the error screen's retry reruns this
        // check, which only succeeds once a user exists.
        if (user == null) {
            loading = false
            error = "لا يوجد حساب مسجل الدخول."
            return@LaunchedEffect
        }

        // ensureHgoId must succeed before the profile document is read; its result is ignored, and
        // only its failure code is inspected.
        functions
            .getHttpsCallable("ensureHgoId")
            .call()
            .addOnSuccessListener {
                // Fields below are read with defaults, so a document missing any of them still
                // yields a profile rather than an exception.
                db
                    .collection("users")
                    .document(user.uid)
                    .get()
                    .addOnSuccessListener { doc ->
                        if (!doc.exists()) {
                            loading = false
                            error = "لم يتم العثور على ملف المستخدم."
                            return@addOnSuccessListener
                        }

                        // A missing enabled field counts as disabled; role is trimmed and
                        // lowercased with Locale.ROOT, so " Courier " becomes "courier", and a
                        // missing role becomes empty and fails the check at 106.
                        val enabled = doc.getBoolean("enabled") ?: false
                        val role = doc.getString("role")?.trim()?.lowercase(Locale.ROOT) ?: ""

                        if (!enabled) {
                            loading = false
                            error = "هذا الحساب غير مفعل."
                            return@addOnSuccessListener
                        }

                        // Only these three roles pass; any other value stops here with an error
                        // and no profile.
                        if (role !in setOf("customer", "courier", "admin")) {
                            loading = false
                            error = "نوع الحساب غير صالح."
                            return@addOnSuccessListener
                        }

                        // Runs only after the enabled and role checks pass, and before the courier
                        // device step, so it is called even when device registration later fails.
                        FcmTokenRepository.syncCurrentToken()

                        // email falls back to the Auth account's email when the document's is
                        // blank; missing warning stars become 0 and a missing warning timestamp
                        // becomes 0L epoch millis; requestedAccountType is uppercased, so "courier
                        // " becomes "COURIER", and is empty when absent.
                        val baseProfile = AppUserProfile(
                            uid = user.uid,
                            email = doc.getString("email").orEmpty().ifBlank {
                                user.email.orEmpty()
                            },
                            phone = doc.getString("phone").orEmpty(),
                            role = role,
                            enabled = enabled,
                            hgoId = doc.getString("hgoId").orEmpty(),
                            courierRatingWarningStars =
                                doc.getLong("lastRatingWarningStars")?.toInt() ?: 0,
                            courierRatingWarningAt =
                                doc.getTimestamp("lastRatingWarningAt")
                                    ?.toDate()
                                    ?.time
                                    ?: 0L,
                            requestedAccountType =
                                doc.getString("requestedAccountType")
                                    ?.trim()
                                    ?.uppercase(Locale.ROOT)
                                    .orEmpty()
                        )

                        // A customer who asked to become a courier gets a profile without device
                        // registration; the when block later sends this case to
                        // CourierOnboardingGate instead of content.
                        if (
                            role == "customer" &&
                            baseProfile.requestedAccountType == "COURIER"
                        ) {
                            profile = baseProfile
                            loading = false
                            return@addOnSuccessListener
                        }

                        // Customers and admins finish here; only couriers go on to the device
                        // binding below.
                        if (role != "courier") {
                            profile = baseProfile
                            loading = false
                            return@addOnSuccessListener
                        }

                        // Couriers are bound to one device through a hash of its Android ID.
                        val androidId =
                            Settings.Secure.getString(
                                context.contentResolver,
                                Settings.Secure.ANDROID_ID
                            )

                        // ANDROID_ID can come back null, so a null or blank value ends the run
                        // with a retryable error instead of hashing nothing.
                        if (androidId.isNullOrBlank()) {
                            loading = false
                            error = "تعذر التعرف على هذا الجهاز. أعد المحاولة."
                            return@addOnSuccessListener
                        }

                        // Only the hash is sent; sha256 yields 64 lowercase hex characters.
                        val deviceHash = androidId.sha256()

                        // The callable's failure message decides which device error is shown, and
                        // its success data may carry a suspension time.
                        functions
                            .getHttpsCallable("registerCourierDevice")
                            .call(mapOf("deviceHash" to deviceHash))
                            .addOnSuccessListener { result ->
                                val resultData = result.data as? Map<*, *>
                                // Reading the value as Number accepts any numeric type in the
                                // decoded response, so a Double 5.0 becomes 5L; an absent or
                                // non-numeric value becomes 0L.
                                val suspendedUntil =
                                    (resultData?.get("suspendedUntil") as? Number)?.toLong() ?: 0L
                                // copy keeps every field of baseProfile and adds only the
                                // suspension value.
                                profile = baseProfile.copy(courierSuspendedUntil = suspendedUntil)
                                loading = false
                            }
                            .addOnFailureListener { e ->
                                loading = false
                                // The mapped text for an account bound to another device is the
                                // phrase that the check at 324 looks for, so the admin-message
                                // button depends on it.
                                error = e.courierDeviceErrorMessage()
                            }
                    }
                    .addOnFailureListener { e ->
                        loading = false
                        // A failed Firestore read shows the exception text, or a generic message
                        // when it has none.
                        error = e.localizedMessage ?: "تعذر التحقق من الحساب."
                    }
            }
            .addOnFailureListener { e ->
                loading = false
                // Only NOT_FOUND from ensureHgoId maps to the not-found text and so opens the
                // signup form; every other failure shows the exception's own message.
                val functionsError = e as? FirebaseFunctionsException
                error = if (functionsError?.code == FirebaseFunctionsException.Code.NOT_FOUND) {
                    "لم يتم العثور على ملف المستخدم."
                } else {
                    e.localizedMessage ?: "تعذر تجهيز رقم HGO."
                }
            }
    }

    when {
        // loading wins over the other branches, so a stale profile or error is never drawn during
        // a run.
        loading -> {
            HgoStartupScreen()
        }

        profile != null -> {
            // profile is a delegated property, so Kotlin cannot smart-cast it; the branch
            // condition has just seen it non-null.
            val currentProfile = profile!!

            // Same condition as the effect's early return at 137, which is the only path that
            // builds a profile for this case.
            if (
                currentProfile.role == "customer" &&
                currentProfile.requestedAccountType == "COURIER"
            ) {
                // onRefresh bumps refreshCount, so the gate re-reads the users document, and the
                // onboarding screen goes away only once that document no longer shows a customer
                // with a COURIER request.
                CourierOnboardingGate(
                    profile = currentProfile,
                    functions = functions,
                    onRefresh = { refreshCount += 1 }
                )
            } else {
                content(currentProfile)
            }
        }

        else -> {
            // Reached whenever loading is false and no profile was set, which is every failure
            // path in the effect.
            Surface(
                modifier = Modifier.fillMaxSize(),
                color = MaterialTheme.colorScheme.background
            ) {
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(28.dp),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Image(
                        painter = painterResource(R.drawable.hgo_logo),
                        contentDescription = "HGO",
                        modifier = Modifier
                            .width(190.dp)
                            .height(90.dp),
                        contentScale = ContentScale.Fit
                    )

                    Spacer(modifier = Modifier.height(24.dp))

                    // Falls back to a generic text in case error is null here.
                    Text(
                        text = error ?: "تعذر التحقق من الحساب.",
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.bodyLarge
                    )

                    Spacer(modifier = Modifier.height(18.dp))

                    // The signup form appears only when error exactly equals the not-found text set
                    // above, for a missing users document or NOT_FOUND from ensureHgoId. Changing
                    // either string without the others hides the form.
                    if (error == "لم يتم العثور على ملف المستخدم.") {
                        Text(
                            text = "اختر نوع الحساب ووافق على شروط الخدمة وسياسة الخصوصية.",
                            textAlign = TextAlign.Center
                        )

                        Text("اختر نوع الحساب")

                        // Each button is disabled while its type is selected, so the pair behaves
                        // as a two-way toggle starting on CUSTOMER.
                        Button(
                            onClick = { accountType = "CUSTOMER" },
                            modifier = Modifier.fillMaxWidth(),
                            enabled = accountType != "CUSTOMER"
                        ) {
                            Text("حساب مستفيد")
                        }

                        Button(
                            onClick = { accountType = "COURIER" },
                            modifier = Modifier.fillMaxWidth(),
                            enabled = accountType != "COURIER"
                        ) {
                            Text("أريد العمل كمندوب")
                        }

                        Text(
                            text = if (accountType == "COURIER") {
                                "يتطلب تفعيل المندوب موافقة الإدارة."
                            } else {
                                "سيتم إنشاء حساب مستفيد."
                            }
                        )

                        OutlinedTextField(
                            value = phone,
                            onValueChange = { phone = it },
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text("رقم الهاتف") },
                            placeholder = { Text("أدخل رقم هاتفك") },
                            singleLine = true
                        )

                        // On success only refreshCount is bumped, so loading stays true until the
                        // rerun finishes; a failure replaces error with the call's message, which
                        // no longer matches the not-found text, so the form stays hidden until a
                        // retry brings that text back.
                        Button(
                            onClick = {
                                loading = true
                                functions
                                    .getHttpsCallable("acceptHgoTerms")
                                    .call(mapOf("phone" to CourierApplicationInput.normalizeDigits(phone), "accountType" to accountType))
                                    .addOnSuccessListener {
                                        refreshCount += 1
                                    }
                                    .addOnFailureListener { e ->
                                        loading = false
                                        error = e.localizedMessage
                                            ?: "تعذر إكمال ملف الحساب."
                                    }
                            },
                            enabled = phone.isNotBlank()
                        ) {
                            Text("قبول الشروط ومتابعة التسجيل")
                        }
                    }

                    // Retry is shown under every error and reruns the whole chain.
                    Button(
                        onClick = {
                            refreshCount += 1
                        }
                    ) {
                        Text("إعادة المحاولة")
                    }

                    // Matches the message from courierDeviceErrorMessage for an account bound to
                    // another device, so only that conflict offers a way to message the admins.
                    if (error?.contains("حساب المندوب مرتبط بجهاز آخر", ignoreCase = true) == true) {
                        Spacer(modifier = Modifier.height(10.dp))

                        // Toggling also clears the previous send result so an old status does not
                        // linger when the box reopens.
                        Button(
                            onClick = {
                                showReplyBox = !showReplyBox
                                replyStatus = null
                            }
                        ) {
                            Text("إرسال رسالة إلى إدارة HGO")
                        }

                        if (showReplyBox) {
                            Spacer(modifier = Modifier.height(12.dp))

                            // Input longer than 1000 characters is rejected as a whole, not
                            // truncated, so a paste that would pass the limit leaves the draft
                            // unchanged.
                            OutlinedTextField(
                                value = replyDraft,
                                onValueChange = { if (it.length <= 1000) replyDraft = it },
                                modifier = Modifier.fillMaxWidth(),
                                label = { Text("رسالتك إلى الإدارة") },
                                maxLines = 5,
                                minLines = 2
                            )

                            Spacer(modifier = Modifier.height(10.dp))

                            // sending disables the button for the duration of the call, so one tap
                            // sends the trimmed message once; an empty trimmed draft sends
                            // nothing.
                            Button(
                                onClick = {
                                    val message = replyDraft.trim()
                                    if (message.isEmpty()) return@Button
                                    sending = true
                                    replyStatus = null
                                    functions.getHttpsCallable("replyToAdminMessage")
                                        .call(mapOf("text" to message))
                                        .addOnSuccessListener {
                                            sending = false
                                            replyStatus = "تم إرسال رسالتك إلى الإدارة."
                                        }
                                        .addOnFailureListener { e ->
                                            sending = false
                                            replyStatus = e.localizedMessage ?: "تعذر إرسال الرسالة."
                                        }
                                },
                                enabled = !sending && replyDraft.trim().isNotEmpty()
                            ) {
                                Text(if (sending) "جارٍ الإرسال..." else "إرسال إلى الإدارة")
                            }

                            // Shows either the success text or the failure message from the last
                            // send.
                            replyStatus?.let { status ->
                                Spacer(modifier = Modifier.height(10.dp))
                                Text(text = status, textAlign = TextAlign.Center)
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Logo and spinner shown while UserRoleGate is loading.
 */
@Composable
private fun HgoStartupScreen() {
    Surface(
        modifier = Modifier.fillMaxSize(),
        color = MaterialTheme.colorScheme.background
    ) {
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Image(
                painter = painterResource(R.drawable.hgo_logo),
                contentDescription = "HGO",
                modifier = Modifier.width(190.dp).height(90.dp),
                contentScale = ContentScale.Fit
            )
            Spacer(modifier = Modifier.height(24.dp))
            CircularProgressIndicator()
        }
    }
}

/**
 * Shown to a customer whose requestedAccountType is COURIER; it reads the current courier
 * application, shows pending or approved states, or lets the user submit a new application, while
 * onRefresh hands control back to the parent check.
 */
@Composable
private fun CourierOnboardingGate(
    profile: AppUserProfile,
    functions: FirebaseFunctions,
    onRefresh: () -> Unit
) {
    // loading starts true so the spinner shows until the first applications fetch returns.
    var loading by remember { mutableStateOf(true) }
    var saving by remember { mutableStateOf(false) }
    var status by remember { mutableStateOf<String?>(null) }
    var applicationError by remember { mutableStateOf<String?>(null) }
    // age, identityConsent and nationalId are keyed on uid with plain remember, so they reset for
    // a different user and are lost on configuration change, unlike the saveable name, area and
    // vehicle.
    var age by remember(profile.uid) { mutableStateOf("") }
    var identityConsent by remember(profile.uid) { mutableStateOf(false) }
    var nationalId by remember(profile.uid) { mutableStateOf("") }
    var fullName by rememberSaveable { mutableStateOf("") }
    // Keyed on profile.phone, so the field resets to the profile's phone whenever that value
    // changes.
    var courierPhone by rememberSaveable(profile.phone) { mutableStateOf(profile.phone) }
    var area by rememberSaveable { mutableStateOf("") }
    var vehicle by rememberSaveable { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    // Bumping onboardingRefresh retries only the applications fetch, without rerunning the
    // parent's account check.
    var onboardingRefresh by remember { mutableIntStateOf(0) }

    LaunchedEffect(profile.uid, onboardingRefresh) {
        loading = true
        applicationError = null
        // Rows that are not maps are dropped and a missing or malformed applications list counts
        // as empty, which leads to the form.
        functions
            .getHttpsCallable("getHgoPartnerApplications")
            .call()
            .addOnSuccessListener { result ->
                val rows = ((result.data as? Map<*, *>)?.get("applications") as? List<*>)
                    ?.filterIsInstance<Map<*, *>>()
                    ?: emptyList()
                // The first row whose type uppercases to COURIER supplies the status, also
                // uppercased; rows with type "courier" and status "pending" give "PENDING", and no
                // such row gives null.
                status = rows.firstOrNull {
                    it["type"]?.toString()?.uppercase(Locale.ROOT) == "COURIER"
                }?.get("status")?.toString()?.uppercase(Locale.ROOT)
                loading = false
            }
            .addOnFailureListener { e ->
                loading = false
                applicationError = e.localizedMessage ?: "تعذر قراءة حالة طلب المندوب."
            }
    }

    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Column(
            modifier = Modifier.fillMaxSize().padding(28.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Image(
                painter = painterResource(R.drawable.hgo_logo),
                contentDescription = "HGO",
                modifier = Modifier.width(190.dp).height(90.dp),
                contentScale = ContentScale.Fit
            )
            Spacer(modifier = Modifier.height(18.dp))
            Text(
                text = "التسجيل كمندوب",
                style = MaterialTheme.typography.headlineSmall,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center
            )
            Spacer(modifier = Modifier.height(14.dp))

            // The order matters: a fetch error hides any older status, and every status other than
            // PENDING or APPROVED, including REJECTED and null, shows the application form.
            when {
                loading -> {
                    CircularProgressIndicator()
                    Spacer(modifier = Modifier.height(12.dp))
                    Text("جارٍ التحقق من حالة طلب الانضمام...")
                }
                applicationError != null -> {
                    Text(applicationError!!, textAlign = TextAlign.Center)
                    Spacer(modifier = Modifier.height(16.dp))
                    Button(onClick = { onboardingRefresh += 1 }) { Text("إعادة المحاولة") }
                }
                // This calls the parent's refresh, which sets the parent to loading and removes
                // this screen, so on return all remember state here starts over and the
                // applications are fetched again.
                status == "PENDING" -> {
                    Text("تم إرسال طلبك للعمل كمندوب وهو الآن قيد مراجعة الإدارة.", textAlign = TextAlign.Center)
                    Spacer(modifier = Modifier.height(10.dp))
                    Text("لن يتم تفعيل صلاحيات المندوب قبل موافقة الإدارة.", textAlign = TextAlign.Center, style = MaterialTheme.typography.bodyMedium)
                    Spacer(modifier = Modifier.height(18.dp))
                    Button(onClick = { onRefresh() }) { Text("تحديث الحالة") }
                }
                // Continuing reruns the parent check; this screen stays unless the users document
                // no longer shows a customer with a COURIER request.
                status == "APPROVED" -> {
                    Text("تمت الموافقة على طلب المندوب. اضغط للمتابعة وتحديث الحساب.", textAlign = TextAlign.Center)
                    Spacer(modifier = Modifier.height(18.dp))
                    Button(onClick = onRefresh) { Text("متابعة") }
                }
                else -> {
                    // A rejected application only changes the heading; the same form is offered
                    // for a new submission.
                    val rejected = status == "REJECTED"
                    if (rejected) {
                        Text(
                            "تم رفض الطلب السابق. يمكنك إرسال طلب جديد بعد مراجعة بياناتك.",
                            textAlign = TextAlign.Center
                        )
                        Spacer(modifier = Modifier.height(14.dp))
                    } else {
                        Text(
                            text = "أكمل بياناتك لإرسال طلب الانضمام إلى الإدارة.",
                            textAlign = TextAlign.Center
                        )
                        Spacer(modifier = Modifier.height(14.dp))
                    }

                    OutlinedTextField(
                        value = fullName,
                        onValueChange = { if (it.length <= 100) fullName = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("الاسم الثلاثي") },
                        singleLine = true
                    )
                    Spacer(modifier = Modifier.height(10.dp))
                    // Input is passed through normalizeDigits and capped at three characters, so
                    // "1234" keeps "123".
                    OutlinedTextField(
                        value = age,
                        onValueChange = {
                            age = CourierApplicationInput.normalizeDigits(it).take(3)
                        },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("العمر") },
                        supportingText = { Text("يشترط إتمام 18 عاماً") },
                        singleLine = true
                    )
                    // Capped at 11 characters after normalizeDigits; isNationalId checks it on
                    // submit.
                    OutlinedTextField(
                        value = nationalId,
                        onValueChange = {
                            nationalId = CourierApplicationInput.normalizeDigits(it)
                                .take(11)
                        },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("الرقم الوطني") },
                        supportingText = { Text("11 رقماً") },
                        singleLine = true
                    )
                    // Unlike the signup phone, this value is not digit-normalized; it is only
                    // trimmed on submit, with a 30-character input cap.
                    OutlinedTextField(
                        value = courierPhone,
                        onValueChange = { if (it.length <= 30) courierPhone = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("رقم الهاتف") },
                        singleLine = true
                    )
                    Spacer(modifier = Modifier.height(10.dp))
                    OutlinedTextField(
                        value = area,
                        onValueChange = { if (it.length <= 100) area = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("المنطقة") },
                        singleLine = true
                    )
                    Spacer(modifier = Modifier.height(10.dp))
                    OutlinedTextField(
                        value = vehicle,
                        onValueChange = { if (it.length <= 150) vehicle = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("وسيلة التنقل") },
                        singleLine = true
                    )
                    error?.let {
                        Spacer(modifier = Modifier.height(10.dp))
                        Text(it, color = MaterialTheme.colorScheme.error, textAlign = TextAlign.Center)
                    }
                    Spacer(modifier = Modifier.height(18.dp))
                    // identityConsent must be true before submission; the check at 578 enforces
                    // it.
                    CourierJoinTerms(
                        accepted = identityConsent,
                        onAccepted = { identityConsent = it }
                    )
                    // Validation runs in a fixed order and the first failing rule supplies the
                    // message, so an invalid age is reported before missing consent or fields.
                    Button(
                        onClick = {
                            val cleanName = fullName.trim()
                            val cleanPhone = courierPhone.trim()
                            val cleanArea = area.trim()
                            val cleanVehicle = vehicle.trim()
                            error = when {
                                !CourierApplicationInput.isAdult(age) ->
                                    "يشترط إتمام 18 عاماً للتقديم كمندوب؛ أدخل العمر بالأرقام."
                                !identityConsent ->
                                    "وافق على شروط الانضمام وسياسة الخصوصية للمتابعة."
                                // The trimmed name needs at least three whitespace-separated
                                // parts, so "Ali Hasan Omar" passes and "Ali Hasan" fails; the
                                // other fields only need to be non-blank.
                                cleanName.split(Regex("\\s+")).size < 3 ||
                                    !CourierApplicationInput.isNationalId(nationalId) ||
                                    cleanPhone.isBlank() ||
                                    cleanArea.isBlank() ||
                                    cleanVehicle.isBlank() ->
                                    "أكمل البيانات وأدخل رقماً وطنياً من 11 رقماً."
                                else -> null
                            }
                            if (error != null) return@Button

                            saving = true
                            val application = mapOf(
                                "id" to UUID.randomUUID().toString(),
                                "type" to "COURIER",
                                "applicantName" to cleanName,
                                "nationalId" to nationalId.trim(),
                                "identityConsent" to identityConsent,
                                "courierTermsVersion" to COURIER_JOIN_TERMS_VERSION,
                                "age" to CourierApplicationInput.age(age),
                                "phone" to cleanPhone,
                                "area" to cleanArea,
                                "storeName" to "",
                                "merchantCategory" to "",
                                "sampleProducts" to "",
                                "vehicle" to cleanVehicle
                            )
                            functions
                                .getHttpsCallable("submitHgoPartnerApplicationV2")
                                .call(application)
                                .addOnSuccessListener {
                                    saving = false
                                    // The state is set to PENDING locally without refetching, so
                                    // the pending view appears at once; each submission carries a
                                    // fresh random UUID as its id.
                                    status = "PENDING"
                                }
                                .addOnFailureListener { e ->
                                    saving = false
                                    // On failure the form stays filled and the message appears
                                    // above the terms.
                                    error =
                                        e.localizedMessage ?: "تعذر إرسال طلب الانضمام."
                                }
                        },
                        enabled = !saving
                    ) {
                        Text(if (saving) "جارٍ الإرسال..." else "إرسال طلب الانضمام")
                    }
                }
            }
        }
    }
}

/**
 * Hashes the UTF-8 bytes and prints each of the 32 bytes as two lowercase hex digits; Java's %x
 * formats a negative Byte as its unsigned value, so -1 gives "ff".
 */
private fun String.sha256(): String {
    val digest = MessageDigest.getInstance("SHA-256")
    val hash = digest.digest(toByteArray(Charsets.UTF_8))
    return hash.joinToString("") { byte ->
        "%02x".format(byte)
    }
}

/**
 * Maps a registerCourierDevice failure to fixed texts by substring match on its localized message;
 * the device-bound check runs first, so a message containing both phrases gets that text.
 */
private fun Throwable.courierDeviceErrorMessage(): String {
    val message = localizedMessage.orEmpty()

    return when {
        message.contains(
            "هذا الجهاز مرتبط بحساب مندوب آخر",
            ignoreCase = true
        ) -> {
            "هذا الجهاز مرتبط بحساب مندوب آخر."
        }

        message.contains(
            "حساب المندوب مرتبط بجهاز آخر",
            ignoreCase = true
        ) -> {
            "حساب المندوب مرتبط بجهاز آخر. تواصل مع الإدارة لتغيير الجهاز."
        }

        else -> {
            // A blank or missing message falls back to a generic device-verification error.
            message.ifBlank { null }
                ?: "تعذر التحقق من جهاز المندوب."
        }
    }
}
