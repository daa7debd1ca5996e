/*
 * Starts Firebase, installs the Play Integrity App Check provider on every package except the
 * emulator one, and asks for the notification permission on a fresh start. It then renders the app
 * behind an email sign-in gate and a role gate, with one view model per account uid. An order id
 * carried by the launching intent or a later one becomes notificationTarget, which DeliveryApp
 * receives and clears through onNotificationConsumed.
 */
package com.example.localdelivery

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.localdelivery.ui.DeliveryApp
import com.example.localdelivery.ui.DeliveryTheme
import com.google.firebase.FirebaseApp
import com.google.firebase.appcheck.FirebaseAppCheck
import com.google.firebase.appcheck.playintegrity.PlayIntegrityAppCheckProviderFactory
import com.google.firebase.auth.FirebaseAuth

class MainActivity : ComponentActivity() {
    /**
     * Compose state, so a value set from onNewIntent recomposes DeliveryApp while the activity
     * runs; null means no notification is waiting to be opened.
     */
    private var notificationTarget: HgoNotificationTarget? by mutableStateOf(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        FirebaseApp.initializeApp(this)
        // Play Integrity App Check is not installed for the emulator build.
        if (packageName != "com.example.localdelivery.emulator") {
            FirebaseAppCheck.getInstance().installAppCheckProviderFactory(
                PlayIntegrityAppCheckProviderFactory.getInstance(),
            )
        }
        // Push notices are posted only with this permission (Android 13 and later); asked once at start.
        if (savedInstanceState == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            // The savedInstanceState check keeps a recreated activity, such as after a rotation,
            // from asking again.
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 0)
        }
        // Read before setContent so the first composition already receives the target.
        readNotificationTarget(intent)
        enableEdgeToEdge()
        setContent {
            DeliveryTheme {
                EmailAuthGate {
                    UserRoleGate { profile ->
                        // One view model per account, so an account signed in after a logout loads its own data.
                        val viewModel: AppViewModel = viewModel(key = profile.uid)
                        // Signing out ends the account's view model, so its refresh and listeners never run as another account.
                        DisposableEffect(profile.uid) {
                            // Runs when the uid changes or the gate leaves composition; the check
                            // keeps the store while the same account is signed in, as when the
                            // activity is torn down for a rotation.
                            onDispose { if (FirebaseAuth.getInstance().currentUser?.uid != profile.uid) viewModelStore.clear() }
                        }
                        DeliveryApp(
                            viewModel = viewModel,
                            profile = profile,
                            notificationTarget = notificationTarget,
                            onNotificationConsumed = { notificationTarget = null },
                        )
                    }
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Without setIntent, getIntent would keep returning the intent the activity first started
        // with.
        setIntent(intent)
        readNotificationTarget(intent)
    }

    private fun readNotificationTarget(intent: Intent?) {
        // A missing or blank orderId leaves the current target untouched.
        val orderId = intent?.getStringExtra("orderId")?.trim().orEmpty()
        val notificationType = intent?.getStringExtra("notificationType")
            ?: intent?.getStringExtra("type")
        val type = notificationType?.trim().orEmpty()
        if (orderId.isNotBlank()) {
            notificationTarget = HgoNotificationTarget(
                orderId = orderId,
                type = type,
            )
            // Removed only after a target was taken, so reading this Intent object again gives no
            // second target.
            intent?.removeExtra("orderId")
            intent?.removeExtra("notificationType")
            intent?.removeExtra("type")
        }
    }
}
