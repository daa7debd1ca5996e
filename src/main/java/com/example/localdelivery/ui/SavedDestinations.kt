/*
 * Shows a per-account list of named delivery addresses and keeps it in SharedPreferences as a JSON
 * array under a key built from the user id. The list is read into Compose state once for each
 * userId. Every add and delete goes through the local persist, which rewrites the whole stored
 * array and then updates that state so the list redraws. Tapping an entry passes its area and
 * detail to onSelect. Saving copies the caller's current area and detail fields under a name typed
 * into a dialog.
 */
package com.example.localdelivery.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import org.json.JSONArray
import org.json.JSONObject

/**
 * Named delivery addresses ("عناويني المحفوظة") — the registered customer's
 * repeat-address book, stored **on this device only**, per account, up to 10 entries.
 *
 * Picking an entry only fills the caller's fields via [onSelect].
 *
 * Renders nothing when [userId] is blank.
 */
@Composable
fun SavedDestinations(
    userId: String,
    area: String,
    detail: String,
    onSelect: (area: String, detail: String) -> Unit,
) {
    val context = LocalContext.current
    // One preferences file is shared by all accounts, and entries are kept apart only by
    // storageKey.
    val prefs = remember(context, userId) {
        context.getSharedPreferences("hgo_saved_destinations_v1", Context.MODE_PRIVATE)
    }
    // For example, userId "u7" gives the key "destinations_u7".
    val storageKey = "destinations_$userId"
    // Any parse failure yields an empty list instead of an exception, such as malformed JSON or an
    // entry missing "name", "area" or "detail". take(10) keeps at most the first ten stored
    // entries.
    val destinations = remember(userId) {
        mutableStateOf(
            runCatching {
                val array = JSONArray(prefs.getString(storageKey, "[]") ?: "[]")
                (0 until array.length()).map { index ->
                    val entry = array.getJSONObject(index)
                    SavedDestination(
                        name = entry.getString("name"),
                        area = entry.getString("area"),
                        detail = entry.getString("detail"),
                    )
                }.take(10)
            }.getOrDefault(emptyList())
        )
    }
    // The dialog state is keyed on userId, so switching accounts resets it along with the list.
    val showDialog = remember(userId) { mutableStateOf(false) }
    val newName = remember(userId) { mutableStateOf("") }
    val nameError = remember(userId) { mutableStateOf<String?>(null) }

    // The return comes after every remember call, so the same remembered slots exist whether or
    // not userId is blank.
    if (userId.isBlank()) return

    // apply() queues the disk write without waiting for it. Setting destinations.value afterwards
    // is what triggers recomposition.
    fun persist(next: List<SavedDestination>) {
        val array = JSONArray()
        next.forEach {
            array.put(JSONObject().put("name", it.name).put("area", it.area).put("detail", it.detail))
        }
        prefs.edit().putString(storageKey, array.toString()).apply()
        destinations.value = next
    }

    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text("عناويني المحفوظة", style = MaterialTheme.typography.titleMedium)
        Text(
            "تُحفظ على هذا الجهاز لحسابك فقط، حتى 10 عناوين.",
            style = MaterialTheme.typography.bodySmall,
        )
        for (destination in destinations.value) {
            Row(modifier = Modifier.fillMaxWidth()) {
                TextButton(
                    onClick = { onSelect(destination.area, destination.detail) },
                    modifier = Modifier.weight(1f),
                ) { Text("${destination.name} · ${destination.area}") }
                // Deleting by name removes one entry, because saving never leaves two entries with
                // the same name.
                TextButton(onClick = {
                    persist(destinations.value.filter { it.name != destination.name })
                }) { Text("حذف") }
            }
        }
        // Stays disabled until both caller fields are non-blank, since the saved entry copies
        // them.
        OutlinedButton(
            onClick = {
                newName.value = ""
                nameError.value = null
                showDialog.value = true
            },
            enabled = area.isNotBlank() && detail.isNotBlank(),
        ) { Text("حفظ العنوان المُدخل") }
    }

    if (showDialog.value) {
        AlertDialog(
            onDismissRequest = { showDialog.value = false },
            title = { Text("حفظ العنوان") },
            text = {
                Column {
                    // Input is cut to 40 characters, and any earlier limit error clears as soon as
                    // the user edits.
                    OutlinedTextField(
                        value = newName.value,
                        onValueChange = {
                            newName.value = it.take(40)
                            nameError.value = null
                        },
                        label = { Text("اسم العنوان (مثل: البيت، العمل)") },
                        singleLine = true,
                    )
                    Text("الاسم الموجود يُحدّث عنوانه. الحذف يزيل العنوان المحفوظ فقط.")
                    nameError.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                }
            },
            confirmButton = {
                TextButton(
                    enabled = newName.value.isNotBlank(),
                    onClick = {
                        val name = newName.value.trim()
                        // An existing name replaces its entry, so it never counts against the limit.
                        val replaced = destinations.value.any { it.name == name }
                        if (!replaced && destinations.value.size >= 10) {
                            // With ten entries, a new name fails this check, shows the error and
                            // leaves the dialog open. A name already in the list skips the check.
                            // Its old entry is filtered out and the new one is appended at the
                            // end.
                            nameError.value = "احذف عنواناً قبل إضافة عنوان جديد."
                            return@TextButton
                        }
                        persist(
                            destinations.value.filter { it.name != name } +
                                SavedDestination(name, area.trim(), detail.trim())
                        )
                        showDialog.value = false
                    },
                ) { Text("حفظ") }
            },
            dismissButton = {
                TextButton(onClick = { showDialog.value = false }) { Text("إلغاء") }
            },
        )
    }
}
