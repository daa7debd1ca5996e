/*
 * Shows a rewards-promotion card whose data comes from a Firebase callable function, with
 * different text for couriers and customers. A DisposableEffect makes the call whenever the user,
 * the caller's refreshKey or the card's own reloadKey changes, and writes the reply into
 * remembered state. The body turns that map into numbers and picks one message. The card hides
 * itself only when a loaded status shows no active promotion, no courier credit and no available
 * rewards.
 */
package com.example.localdelivery.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.google.firebase.functions.FirebaseFunctions

@Composable
fun HgoRewardsCard(
    uid: String,
    refreshKey: Int,
    courier: Boolean
) {
    // State is keyed on uid, so switching users drops the old status, failure flag and reload
    // counter.
    var status by remember(uid) { mutableStateOf<Map<*, *>?>(null) }
    var loadFailed by remember(uid) { mutableStateOf(false) }
    var reloadKey by remember(uid) { mutableStateOf(0) }

    DisposableEffect(uid, refreshKey, reloadKey) {
        // Each effect run gets its own flag, and onDispose clears it, so a late reply from an
        // earlier call cannot overwrite newer state.
        var active = true
        loadFailed = false
        FirebaseFunctions
            .getInstance("us-central1")
            .getHttpsCallable("getHgoRewardsStatus")
            .call()
            .addOnSuccessListener {
                // A reply that is not a map becomes null, which leaves the card showing its
                // loading text.
                if (active) status = it.data as? Map<*, *>
            }
            .addOnFailureListener {
                if (active) {
                    status = null
                    loadFailed = true
                }
            }
        onDispose { active = false }
    }

    val active = status?.get("active") == true
    // Missing or non-numeric fields default to zero; for example, a courierCredit of 1500.0
    // becomes 1500.
    val courierCredit = (status?.get("courierCredit") as? Number)?.toLong() ?: 0L
    val progress = (status?.get("progress") as? Number)?.toInt() ?: 0
    val availableRewards = (status?.get("availableRewards") as? Number)?.toInt() ?: 0
    // A null status while no failure is flagged means the reply is still pending or unusable, so
    // the card stays visible.
    val shouldShow = loadFailed ||
        status == null ||
        active ||
        courierCredit > 0L ||
        availableRewards > 0

    if (!shouldShow) return

    Card(Modifier.fillMaxWidth()) {
        Column(
            Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Text(if (courier) "تعويضات عرض HGO" else "5 طلبات والسادس توصيله علينا")

            // The branch order matters: failure and loading are checked first, and couriers see
            // their credit even when the promotion is inactive.
            when {
                loadFailed ->
                    Text("تعذر تحديث رصيد العرض؛ أعد المحاولة.")

                status == null ->
                    Text("جارٍ قراءة رصيد العرض…")

                courier -> {
                    Text("رصيد تعويضك المتبقي: $courierCredit ل.س")
                    Text(
                        "يخصم من مستحقات HGO الحالية أو القادمة ويبقى محفوظاً " +
                            "بعد انتهاء العرض."
                    )
                }

                active -> {
                    Text("التقدم نحو المكافأة: $progress / 5")
                    if (availableRewards > 0) {
                        Text("استحققت توصيلاً مجانياً؛ لديك $availableRewards مكافأة متاحة.")
                    }
                    Text("يُحسب الطلب المكتمل بعد تأكيد المبلغ. الطلب المجاني لا يزيد العداد. ثمن البضاعة غير مشمول.")
                    Text("تُطبّق المكافأة عند قبول عرض مندوب يستخدم النسخة المحدّثة. العرض حتى نهاية 20 نوفمبر 2026 بتوقيت دمشق.")
                }

                else ->
                    Text("انتهت فترة استخدام مكافآت هذا العرض.")
            }

            // Raising reloadKey restarts the effect, which disposes the previous run so its reply
            // is ignored.
            TextButton(onClick = { reloadKey += 1 }) { Text("تحديث") }
        }
    }
}
