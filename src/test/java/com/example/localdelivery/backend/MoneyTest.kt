/*
 * Follows a courier's platform commission from a completed order through admin approval and a
 * transfer that is submitted, rejected, submitted again and verified, then checks the rewards
 * totals computed from stored orders. With the 1000 fee agreed in open(), the commission is 100
 * and the courier keeps 900. pending() and numbers() flatten replies to plain lists, so each step
 * compares lists.
 */
package com.example.localdelivery.backend

import com.example.localdelivery.domain.DeliveryReward
import com.example.localdelivery.domain.LocalOrder
import com.example.localdelivery.domain.StateCodec
import com.example.localdelivery.drive
import com.example.localdelivery.value
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class MoneyTest : BackendTest() {
    private fun pending() = drive { k.getHgoCourierPendingCommissions() }.map { it.commission to it.status }

    private fun numbers(reply: Map<*, *>?, vararg keys: String) = keys.map { (reply!![it] as Number).toLong() }

    @Test
    fun commissionIsDueUntilAVerifiedShamCashTransferSettlesIt() {
        val id = open()
        accept(id)
        deliver(id)
        signIn(COURIER)
        // One charge of 100 and nothing settled yet, so the debt is 100.
        with(drive { k.getHgoCourierDebt() }) { assertEquals(listOf(100L, 0L, 100L, 1L), listOf(totalCharges, totalSettled, debt, chargeCount.toLong())) }
        assertEquals(listOf(100L to "DUE"), pending())
        val payout = call("previewHgoCourierPayout", mapOf("orderId" to id))
        assertEquals(listOf(1000L, 100L, 900L), numbers(payout, "totalAmount", "platformCommission", "courierAmount"))

        signUp(ADMIN)
        val a = repo()
        // The admin must state the agreed fee: 999 does not match the 1000 offer and is refused,
        // while 1000 returns the 100 commission.
        assertEquals("الأجرة لا تطابق الاتفاق", refusal { drive { a.approveHgoCommission(id, 999) } }.message)
        assertEquals(listOf(100L), numbers(drive { a.approveHgoCommission(id, 1000) }, "commission"))
        signIn(COURIER)
        assertEquals(listOf(100L to "APPROVED"), pending())
        val request = drive { k.createHgoCourierShamCashRequest(id) }["requestId"] as String
        // The request id is built from the order id, and the retry below submits again with this
        // same id after creating the request again.
        assertEquals("courier_$id", request)
        drive { k.submitHgoCourierShamCashTransfer(request, "SC-1") }
        assertEquals(listOf(100L to "SUBMITTED"), pending())

        signIn(ADMIN)
        val row = drive { a.getAdminShamCashTransfers() }.single()
        assertEquals(listOf("SUBMITTED", "SC-1", user(courier)["hgoId"]), listOf(row["status"], row["transferReference"], row["courierHgoId"]))
        // A rejection marks the commission REJECTED, after which the courier may create the
        // request again and send a new reference.
        drive { a.reviewHgoShamCashTransfer(request, "REJECT") }
        signIn(COURIER)
        assertEquals(listOf(100L to "REJECTED"), pending())
        drive {
            k.createHgoCourierShamCashRequest(id)
            k.submitHgoCourierShamCashTransfer(request, "SC-2")
        }
        signIn(ADMIN)
        drive { a.reviewHgoShamCashTransfer(request, "VERIFY") }
        signIn(COURIER)
        assertEquals(0L, drive { k.getHgoCourierDebt() }.debt)
        assertTrue(pending().isEmpty())

        // The rewards offer (until 20 November 2026): two counted orders and one carrying a reward, all inside it.
        val done = order(k, id)
        val inOffer = 1_790_000_000_000L
        // Three orders are written straight to Firestore with only a payload: the delivered one, a
        // copy, and a copy carrying a reward of 500.
        listOf(done, done.copy(id = "a"), done.copy(id = "b", reward = DeliveryReward("six", "b", 500, inOffer))).forEach {
            val payload = StateCodec.json.encodeToString(LocalOrder.serializer(), it.copy(createdAt = inOffer))
            db.collection("orders").document(it.id).set(mapOf("payload" to payload)).value()
        }
        // The courier's credit equals that single reward, 500.
        assertEquals(listOf(500L), numbers(call("getHgoRewardsStatus"), "courierCredit"))
        signIn(CUSTOMER)
        // The customer's progress is 2 with no reward available yet.
        assertEquals(listOf(2L, 0L), numbers(call("getHgoRewardsStatus"), "progress", "availableRewards"))
    }
}
