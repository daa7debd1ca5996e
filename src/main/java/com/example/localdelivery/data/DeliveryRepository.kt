/*
 * Contract the view model uses for a delivery data source: one state flow of the merged state,
 * with load expected first, then commands, draft saves, partner applications, read marks,
 * refreshes and reset as suspend calls. close does nothing unless overridden.
 */
package com.example.localdelivery.data

import com.example.localdelivery.domain.Actor
import com.example.localdelivery.domain.ApplicationStatus
import com.example.localdelivery.domain.Command
import com.example.localdelivery.domain.DemoState
import com.example.localdelivery.domain.OrderDraft
import com.example.localdelivery.domain.Outcome
import com.example.localdelivery.domain.PartnerApplication
import kotlinx.coroutines.flow.StateFlow

interface DeliveryRepository {
    val state: StateFlow<DemoState>

    suspend fun load()

    suspend fun saveDraft(draft: OrderDraft)

    suspend fun execute(actor: Actor, command: Command): Outcome

    suspend fun submitPartnerApplication(application: PartnerApplication)

    suspend fun reviewPartnerApplication(id: String, status: ApplicationStatus)

    suspend fun markRead(recipient: String)

    suspend fun refresh()

    suspend fun reset()

    fun close() = Unit
}
