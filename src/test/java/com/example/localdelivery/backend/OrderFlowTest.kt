package com.example.localdelivery.backend

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.example.localdelivery.ComposeNodes
import com.example.localdelivery.domain.CancelOrder
import com.example.localdelivery.domain.CashStatus
import com.example.localdelivery.domain.OrderKind
import com.example.localdelivery.domain.OrderStatus
import com.example.localdelivery.domain.PublishOrder
import com.example.localdelivery.domain.RateOrder
import com.example.localdelivery.drive
import com.example.localdelivery.ui.CourierLiveLocationPanel
import com.google.firebase.functions.FirebaseFunctionsException.Code
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

class OrderFlowTest : BackendTest() {
    @After fun tearDown() = ComposeNodes.uninstall()

    @Test
    fun orderRunsFromPublishToRatingsAndRulesRefuseWithTheirMessage() {
        val id = open()
        accept(id)
        assertEquals("بناء 3 طابق 2", order(k, id).destinationDetail)
        deliver(id)
        asCustomer(RateOrder("r1", id, 2))
        asCourier(RateOrder("r2", id, 4))
        with(order(k, id)) {
            assertEquals(OrderStatus.COMPLETED, status)
            assertEquals(CashStatus.CONFIRMED, payment!!.status)
            assertEquals(2 to 4, customerRating to courierRating)
        }
        assertEquals(2L, user(courier)["lastRatingWarningStars"])

        val parcel = PublishOrder("p2", OrderKind.TRANSPORT, "نقل طرد", "المكتب", "باب توما", "قرب الكنيسة", 0)
        val next = asCustomer(parcel).orderId
        assertEquals("أكمل طلبك الحالي أولاً", refusal { asCustomer(parcel.copy(operationId = "p3")) }.message)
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
        drive { c.markRead(customer) }
        assertTrue(c.state.value.inbox.single().read)
    }

    @Test
    fun theCouriersPositionReachesTheCustomersPanel() {
        val id = open()
        accept(id)
        assertEquals(Code.PERMISSION_DENIED, refusal { drive { c.updateCourierLocation(id, 1.0, 1.0) } }.code)
        signIn(COURIER)
        drive { k.updateCourierLocation(id, 33.51, 36.29) }
        signIn(CUSTOMER)
        ComposeNodes.install()
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent { CourierLiveLocationPanel(id) }
        ComposeNodes.idle()
        assertTrue(ComposeNodes.byText("33.51000, 36.29000").isNotEmpty())
    }
}
