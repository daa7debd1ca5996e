/*
 * Collects a partner application in saveable form state, shows either the store fields or the
 * courier fields depending on the chosen type, and on submit builds one PartnerApplication for
 * viewModel.submitPartnerApplication. Entries for both types live side by side while the user
 * switches type. The fields that belong to the unselected type are only dropped when the
 * application is built, so switching back restores what was typed.
 */
package com.example.localdelivery.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.localdelivery.AppViewModel
import com.example.localdelivery.domain.ApplicationType
import com.example.localdelivery.domain.COURIER_JOIN_TERMS_VERSION
import com.example.localdelivery.domain.CourierApplicationInput
import com.example.localdelivery.domain.PartnerApplication
import java.util.UUID

/**
 * "Join us": a store or a courier applies to work with HGO; the admins review it.
 */
@Composable
internal fun JoinUsPage(viewModel: AppViewModel, onBack: () -> Unit) {
    // rememberSaveable keeps every entry across configuration changes such as rotation. A
    // half-filled form is not lost, and it is not cleared by switching between store and courier.
    var type by rememberSaveable { mutableStateOf(ApplicationType.MERCHANT) }
    var name by rememberSaveable { mutableStateOf("") }
    var phone by rememberSaveable { mutableStateOf("") }
    var area by rememberSaveable { mutableStateOf("") }
    var storeName by rememberSaveable { mutableStateOf("") }
    var category by rememberSaveable { mutableStateOf("") }
    var samples by rememberSaveable { mutableStateOf("") }
    var vehicle by rememberSaveable { mutableStateOf("") }
    var age by rememberSaveable { mutableStateOf("") }
    var nationalId by rememberSaveable { mutableStateOf("") }
    var consent by rememberSaveable { mutableStateOf(false) }

    // Local helper so every text field on the page is full width and single line. Each caller
    // passes its own setter, and some of those setters filter the input before storing it.
    @Composable
    fun field(value: String, label: String, onChange: (String) -> Unit) = OutlinedTextField(
        value = value,
        onValueChange = onChange,
        modifier = Modifier.fillMaxWidth(),
        label = { Text(label) },
        singleLine = true,
    )

    Text("كن معنا", style = MaterialTheme.typography.titleLarge)
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        RadioButton(selected = type == ApplicationType.MERCHANT, onClick = { type = ApplicationType.MERCHANT })
        ComposableSingletonsDeliveryAppKt.storeLabel()
        RadioButton(selected = type == ApplicationType.COURIER, onClick = { type = ApplicationType.COURIER })
        ComposableSingletonsDeliveryAppKt.courierLabel()
    }
    field(name, "الاسم الكامل") { name = it }
    field(phone, "رقم الهاتف") { phone = it }
    field(area, "المنطقة") { area = it }
    if (type == ApplicationType.MERCHANT) {
        field(storeName, "اسم المتجر") { storeName = it }
        field(category, "نوع النشاط") { category = it }
        field(samples, "أمثلة على المنتجات") { samples = it }
    } else {
        field(vehicle, "وسيلة التنقل") { vehicle = it }
        // The digits are normalized and at most three characters are kept, so typing a fourth
        // digit after 123 leaves 123. The text is only turned into a number by
        // CourierApplicationInput.age at submit time.
        field(age, "العمر") { age = CourierApplicationInput.normalizeDigits(it).take(3) }
        // Capped at eleven normalized characters, the length the label asks for, so extra pasted
        // characters are cut off rather than rejected.
        field(nationalId, "الرقم الوطني (11 رقماً)") { nationalId = CourierApplicationInput.normalizeDigits(it).take(11) }
        CourierJoinTerms(accepted = consent, onAccepted = { consent = it })
    }
    // The courier flag decides which fields survive. A courier application gets empty store
    // fields, and a store application gets an empty vehicle, national id and terms version and a
    // null age. identityConsent is true only when the type is courier and the terms were accepted.
    // Each press generates a fresh UUID, so the button is disabled while the view model is busy.
    Button(
        onClick = {
            val courier = type == ApplicationType.COURIER
            viewModel.submitPartnerApplication(
                PartnerApplication(
                    id = UUID.randomUUID().toString(),
                    type = type,
                    applicantName = name.trim(),
                    phone = phone.trim(),
                    area = area.trim(),
                    storeName = if (courier) "" else storeName.trim(),
                    merchantCategory = if (courier) "" else category.trim(),
                    sampleProducts = if (courier) "" else samples.trim(),
                    vehicle = if (courier) vehicle.trim() else "",
                    submittedAt = System.currentTimeMillis(),
                    nationalId = if (courier) nationalId else "",
                    identityConsent = courier && consent,
                    age = if (courier) CourierApplicationInput.age(age) else null,
                    courierTermsVersion = if (courier) COURIER_JOIN_TERMS_VERSION else "",
                ),
            )
        },
        modifier = Modifier.fillMaxWidth(),
        enabled = !viewModel.busy,
    ) { Text("إرسال طلب الانضمام") }
    // Leaves the page without submitting. The saveable field values are not cleared here.
    OutlinedButton(onClick = onBack, content = ComposableSingletonsDeliveryAppKt.backButton)
}
