/*
 * Shared fixture for backend tests: it creates accounts, builds CloudRepository instances that
 * have finished load(), and drives one order through its commands as customer and courier. Each
 * command helper signs in the right user first, because both repositories share one auth session
 * and the backend checks the caller. Order commands carry the version read fresh from Firestore by
 * version(), so each step passes the version check after the previous step raised it. open(),
 * accept() and deliver() must run in that order, and open() is what sets customer, courier, c and
 * k.
 */
package com.example.localdelivery.backend

import android.os.Looper
import com.example.localdelivery.FirebaseTest
import com.example.localdelivery.data.CloudRepository
import com.example.localdelivery.drive
import com.example.localdelivery.domain.AcceptOffer
import com.example.localdelivery.domain.Actor
import com.example.localdelivery.domain.AdvanceOrder
import com.example.localdelivery.domain.Command
import com.example.localdelivery.domain.ConfirmCash
import com.example.localdelivery.domain.ConfirmDelivery
import com.example.localdelivery.domain.OrderKind
import com.example.localdelivery.domain.OrderStatus
import com.example.localdelivery.domain.PublishOrder
import com.example.localdelivery.domain.RecordPurchase
import com.example.localdelivery.domain.ReportCash
import com.example.localdelivery.domain.Role
import com.example.localdelivery.domain.SubmitOffer
import com.example.localdelivery.value
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.functions.FirebaseFunctionsException
import org.junit.Assert.assertEquals
import org.robolectric.Shadows.shadowOf

const val ADMIN = "admin@hgo.test"
const val CUSTOMER = "c@hgo.test"
const val COURIER = "k@hgo.test"

/** Accounts, repositories and an order taken through its steps with CloudRepository, as the app does. */
abstract class BackendTest : FirebaseTest() {
    val db: FirebaseFirestore get() = FirebaseFirestore.getInstance()
    lateinit var customer: String
    lateinit var courier: String
    lateinit var c: CloudRepository
    lateinit var k: CloudRepository

    /**
     * Reads the raw profile document straight from Firestore, and data!! fails the test if the
     * profile is missing.
     */
    fun user(uid: String) = db.collection("users").document(uid).get().value().data!!

    /** A courier account; the approval that makes one is AccountsTest's. */
    fun courierAccount(email: String): String =
        signUp(email).also { db.collection("users").document(it).set(user(it) + ("role" to "courier")).value() }

    /**
     * load() is awaited inside drive, so the repository comes back already loaded.
     */
    fun repo() = CloudRepository(context).also { drive { it.load() } }

    /**
     * error() throws IllegalStateException, which is not caught here, so a block that is not
     * refused, or that fails some other way, fails the test.
     */
    fun refusal(block: () -> Unit): FirebaseFunctionsException =
        try { block(); error("not refused") } catch (e: FirebaseFunctionsException) { e }

    /**
     * Firestore returns the stored number as a Long, and commands take an Int version.
     */
    fun version(id: String) = db.collection("orders").document(id).get().value().getLong("version")!!.toInt()

    fun order(repo: CloudRepository, id: String) = repo.state.value.orders.single { it.id == id }

    /**
     * signIn returns the uid used as the Actor id, so the command runs as the customer whoever was
     * signed in before.
     */
    fun asCustomer(command: Command) = signIn(CUSTOMER).let { drive { c.execute(Actor(it, Role.CUSTOMER), command) } }

    fun asCourier(command: Command) = signIn(COURIER).let { drive { k.execute(Actor(it, Role.COURIER), command) } }

    /** The customer publishes; the courier's open-orders listener shows it, without its destinationDetail; he offers. */
    fun open(): String {
        // courierAccount writes role courier straight into the profile, so open() needs no
        // application review.
        courier = courierAccount(COURIER)
        k = repo()
        customer = signUp(CUSTOMER)
        c = repo()
        val id = asCustomer(PublishOrder("p1", OrderKind.PURCHASE, "خبز وحليب", "فرن الحي", "المزة", "بناء 3 طابق 2", 5000)).orderId
        // Drains queued main-looper work so the courier's snapshot listener delivers the new order
        // before it is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("", order(k, id).destinationDetail)
        // Offers against version 1 with a fee of 1000 and a goods estimate of 4000, within the
        // 5000 cap, for 30 minutes.
        asCourier(SubmitOffer("o1", id, 1, 1000, 4000, 30))
        return id
    }

    /**
     * k holds exactly one offer at this point, the one open() submitted, and single() fails
     * otherwise.
     */
    fun accept(id: String) = asCustomer(AcceptOffer("a1", id, k.state.value.offers.single().id, version(id)))

    /** Purchase 3500 + fee 1000, delivered, confirmed, the cash reported and confirmed. */
    fun deliver(id: String) {
        // Each step reads the version again, because every accepted command raises it.
        listOf(OrderStatus.TO_PICKUP, OrderStatus.AT_PICKUP).forEach { asCourier(AdvanceOrder(it.name, id, version(id), it)) }
        asCourier(RecordPurchase("buy", id, version(id), 3500, "فاتورة الفرن"))
        listOf(OrderStatus.PICKED_UP, OrderStatus.IN_DELIVERY, OrderStatus.DELIVERED).forEach {
            asCourier(AdvanceOrder(it.name, id, version(id), it))
        }
        asCustomer(ConfirmDelivery("done", id, version(id)))
        asCourier(ReportCash("cash", id, version(id), 4500))
        // The customer confirms the same 4500 the courier reported, and OrderEngineTest shows that
        // a different amount is refused.
        asCustomer(ConfirmCash("paid", id, version(id), 4500))
    }
}
