/*
 * Tests LocalRepository, which keeps the whole state in local-demo-v1.json under filesDir. In the
 * first test, load writes that file and starts with two seeded orders, and changes are written so
 * that a new instance reads back an equal state. The tests also check the partner application
 * rules, and that refresh expires orders once the wall clock passes their search window.
 */
package com.example.localdelivery.data

import com.example.localdelivery.domain.Actor
import com.example.localdelivery.domain.ApplicationStatus
import com.example.localdelivery.domain.ApplicationType
import com.example.localdelivery.domain.DemoSeed
import com.example.localdelivery.domain.OrderDraft
import com.example.localdelivery.domain.OrderEngine
import com.example.localdelivery.domain.OrderKind
import com.example.localdelivery.domain.OrderStatus
import com.example.localdelivery.domain.PartnerApplication
import com.example.localdelivery.domain.PublishOrder
import com.example.localdelivery.domain.Role
import com.example.localdelivery.domain.StateCodec
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class LocalRepositoryTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun seedsPersistsAndReadsBack() = runBlocking {
        val repository = LocalRepository(context)
        repository.load()
        // The file already exists straight after load, before any command has run.
        assertTrue(File(context.filesDir, "local-demo-v1.json").exists())
        assertEquals(2, repository.state.value.orders.size)

        val publish = PublishOrder("p1", OrderKind.TRANSPORT, "نقل طرد صغير", "المكتب", "المزة", "بناء 3", 0)
        val outcome = repository.execute(Actor("c9", Role.CUSTOMER), publish)
        // The published order is appended after the two seeded ones.
        assertEquals(outcome.orderId, repository.state.value.orders.last().id)
        repository.saveDraft(OrderDraft(description = "مسودة"))
        repository.markRead("customer-1")
        // markRead marks every inbox item for that recipient as read.
        assertTrue(repository.state.value.inbox.filter { it.recipientId == "customer-1" }.all { it.read })

        val again = LocalRepository(context)
        again.load()
        // A fresh instance reading the same file sees an equal state, draft included.
        assertEquals(repository.state.value, again.state.value)
        assertEquals("مسودة", again.state.value.draft.description)

        again.reset()
        // reset returns to a fresh seed with two orders and an empty draft.
        assertEquals(2, again.state.value.orders.size)
        assertEquals(OrderDraft(), again.state.value.draft)
    }

    @Test
    fun partnerApplicationsRepeatOnlyAfterRejection() = runBlocking {
        val repository = LocalRepository(context)
        repository.load()
        val first = PartnerApplication("a1", ApplicationType.COURIER, "سامر علي حسن", "0912345678", "المزة", submittedAt = 1)
        repository.submitPartnerApplication(first)
        // The same phone and type under a new id is refused while the first application is
        // pending, and the merchant application with the same phone passes because its type
        // differs.
        val repeat = runCatching { repository.submitPartnerApplication(first.copy(id = "a2")) }.exceptionOrNull()
        assertEquals("يوجد طلب سابق بهذا الرقم لهذا النوع", repeat?.message)
        repository.submitPartnerApplication(first.copy(id = "m1", type = ApplicationType.MERCHANT))

        repository.reviewPartnerApplication("a1", ApplicationStatus.REJECTED)
        // A reviewed application cannot be reviewed again.
        val twice = runCatching { repository.reviewPartnerApplication("a1", ApplicationStatus.APPROVED) }.exceptionOrNull()
        assertEquals("الطلب غير موجود أو تمت مراجعته", twice?.message)
        // After the rejection, the same phone may apply again as a courier.
        repository.submitPartnerApplication(first.copy(id = "a3"))
        // The merchant application m1 stays PENDING, and the new a3 is appended as PENDING.
        assertEquals(
            listOf(ApplicationStatus.REJECTED, ApplicationStatus.PENDING, ApplicationStatus.PENDING),
            repository.state.value.partnerApplications.map { it.status },
        )
    }

    @Test
    fun refreshExpiresAnOrderPastItsSearchWindow() = runBlocking {
        // Orders whose search window ends 5 s from now, far more than load() takes on a busy machine.
        val end = System.currentTimeMillis() + 5_000
        // DemoSeed.create takes the creation time, and a search window lasts SEARCH_MS, so the
        // seeded orders' window ends at end.
        val seed = DemoSeed.create(end - OrderEngine.SEARCH_MS)
        File(context.filesDir, "local-demo-v1.json").writeText(StateCodec.encode(seed))
        val repository = LocalRepository(context)
        repository.load()
        // Loading alone expires nothing yet, because the window is still open.
        assertEquals(seed.orders, repository.state.value.orders)
        // The repository reads the wall clock: refresh runs only once the window has ended on it.
        while (System.currentTimeMillis() < end) Thread.sleep(50)
        repository.refresh()
        assertTrue(repository.state.value.orders.all { it.status == OrderStatus.EXPIRED })
    }
}
