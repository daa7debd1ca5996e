/*
 * Runs the full order path through the backend and checks what each party sees. Couriers do not
 * see the destination detail until an offer is accepted, ratings land on the order and on the
 * courier's profile, and a second publish is refused while one is active. The other tests cover
 * inbox notices and a refused location update.
 */
package com.example.localdelivery.backend

import com.example.localdelivery.domain.CancelOrder
import com.example.localdelivery.domain.CashStatus
import com.example.localdelivery.domain.OrderKind
import com.example.localdelivery.domain.OrderStatus
import com.example.localdelivery.domain.PublishOrder
import com.example.localdelivery.domain.RateOrder
import com.example.localdelivery.drive
import com.google.firebase.functions.FirebaseFunctionsException.Code
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class OrderFlowTest : BackendTest() {
    @Test
    fun orderRunsFromPublishToRatingsAndRulesRefuseWithTheirMessage() {
        val id = open()
        accept(id)
        // After acceptance the courier's copy carries the destination detail that open() found
        // empty.
        assertEquals("بناء 3 طابق 2", order(k, id).destinationDetail)
        deliver(id)
        asCustomer(RateOrder("r1", id, 2))
        asCourier(RateOrder("r2", id, 4))
        with(order(k, id)) {
            assertEquals(OrderStatus.COMPLETED, status)
            assertEquals(CashStatus.CONFIRMED, payment!!.status)
            assertEquals(2 to 4, customerRating to courierRating)
        }
        // The 2-star rating from the customer is recorded on the courier's profile as
        // lastRatingWarningStars.
        assertEquals(2L, user(courier)["lastRatingWarningStars"])

        val parcel = PublishOrder("p2", OrderKind.TRANSPORT, "نقل طرد", "المكتب", "باب توما", "قرب الكنيسة", 0)
        val next = asCustomer(parcel).orderId
        // A new operationId makes this a distinct publish, and it is refused because order p2 is
        // still open.
        assertEquals("أكمل طلبك الحالي أولاً", refusal { asCustomer(parcel.copy(operationId = "p3")) }.message)
        // Version 1 because the order has not changed since it was published.
        asCustomer(CancelOrder("x1", next, 1, "تغيرت الخطة"))
        assertEquals(OrderStatus.CANCELLED, order(c, next).status)
        assertEquals("قرب الكنيسة", order(c, next).destinationDetail)
    }

    @Test
    fun theOtherPartysNoticesReachTheInboxAndMarkReadClearsThem() {
        open()
        signIn(CUSTOMER)
        drive { c.refresh() }
        assertEquals(listOf("وصل عرض أجرة جديد" to false), c.state.value.inbox.map { it.text to it.read })
        // markRead takes the recipient id, here the customer's uid.
        drive { c.markRead(customer) }
        assertTrue(c.state.value.inbox.single().read)
    }

    @Test
    fun theCustomerIsRefusedSharingTheCouriersPosition() {
        val id = open()
        accept(id)
        // Only the assigned courier may send a position, and the customer gets PERMISSION_DENIED.
        assertEquals(Code.PERMISSION_DENIED, refusal { drive { c.updateCourierLocation(id, 1.0, 1.0) } }.code)
    }
}
