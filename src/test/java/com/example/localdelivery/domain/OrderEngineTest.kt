/*
 * Unit tests for the pure OrderEngine. Each command runs against an immutable DemoState at the
 * fixed clock now, and the state it returns feeds the next step. Refusals must be DomainError with
 * an exact message, which refused checks. publish gives a purchase with a 1000 cap, and assigned
 * adds an accepted offer with a 200 fee and an 800 estimate, which the other tests build on.
 * Operation ids come from a counter, so commands are distinct unless a test repeats one on
 * purpose.
 */
package com.example.localdelivery.domain

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class OrderEngineTest {
    private val customer = Actor("c1", Role.CUSTOMER)
    private val courier = Actor("k1", Role.COURIER)
    /**
     * The fixed clock passed to every command; cancelAndExpire moves it forward to test a late
     * cancel.
     */
    private var now = 1_000_000L
    private var op = 0

    private fun run(state: DemoState, actor: Actor, command: Command) = OrderEngine.execute(state, actor, command, now)
    /**
     * Each call gives a new operation id, so no command is taken as a replay.
     */
    private fun id() = "op-${++op}"
    private fun order(state: DemoState) = state.orders.single()
    /**
     * Fails unless the block throws a DomainError, naming whatever was thrown instead, or null if
     * nothing was thrown.
     */
    private fun refused(message: String, block: () -> Unit) {
        val error = runCatching(block).exceptionOrNull()
        assertTrue("expected DomainError, got $error", error is DomainError)
        assertEquals(message, error!!.message)
    }
    private fun publish(kind: OrderKind = OrderKind.PURCHASE, budget: Long = 1000, state: DemoState = DemoState(), actor: Actor = customer) =
        run(state, actor, PublishOrder(id(), kind, "شراء خبز وحليب", "فرن الحي", "المزة", "بناء 3 طابق 2", budget)).state

    private fun assigned(): DemoState {
        var s = publish()
        s = run(s, courier, SubmitOffer(id(), order(s).id, 1, 200, 800, 30)).state
        // Version 1 still holds here, since the accept after the offer passes with it.
        return run(s, customer, AcceptOffer(id(), order(s).id, s.offers.single().id, 1)).state
    }

    @Test
    fun purchaseOrderRunsFromPublishToRatedWithCashConfirmed() {
        var s = assigned()
        val o = order(s)
        assertEquals(OrderStatus.ASSIGNED, o.status)
        // The 20 in the agreement is the commission on the 200 fee, one tenth, the same share as
        // 100 on 1000 in MoneyTest.
        assertEquals(Agreement(o.agreement!!.offerId, "k1", 200, 800, 20, 30, now), o.agreement)
        assertEquals(OfferStatus.ACCEPTED, s.offers.single().status)
        assertEquals(listOf("وصل عرض أجرة جديد", "قُبل عرضك وأُسند الطلب إليك"), s.inbox.map { it.text })

        // Reads the latest version on each call, because every advance raises it.
        fun advance(next: OrderStatus) { s = run(s, courier, AdvanceOrder(id(), o.id, order(s).version, next)).state }
        advance(OrderStatus.TO_PICKUP)
        advance(OrderStatus.AT_PICKUP)
        // A purchase order cannot leave AT_PICKUP until a purchase is recorded.
        refused("سجل ثمن الشراء وإثباته أولاً") { advance(OrderStatus.PICKED_UP) }
        // 1001 is over the 1000 cap set at publish.
        refused("المبلغ فوق سقف المستفيد؛ لا تنفذ الشراء") { run(s, courier, RecordPurchase(id(), o.id, order(s).version, 1001, "فاتورة")) }
        s = run(s, courier, RecordPurchase(id(), o.id, order(s).version, 700, " فاتورة 12 ")).state
        assertEquals(Purchase(700, "فاتورة 12", now), order(s).purchase)
        // Jumping from AT_PICKUP straight to DELIVERED is refused.
        refused("انتقال الحالة غير مسموح") { advance(OrderStatus.DELIVERED) }
        advance(OrderStatus.PICKED_UP)
        advance(OrderStatus.IN_DELIVERY)
        refused("سجل النقد بعد التسليم") { run(s, courier, ReportCash(id(), o.id, order(s).version, 900)) }
        advance(OrderStatus.DELIVERED)
        // Delivery sets the amount owed: the 700 purchase plus the 200 fee makes 900.
        assertEquals(CashPayment(900), order(s).payment)
        assertEquals("تحديث حالة الطلب: ${OrderStatus.DELIVERED.arabic()}", s.inbox.last().text)

        refused("الطلب لا يخص هذا المستفيد") { run(s, Actor("c2", Role.CUSTOMER), ConfirmDelivery(id(), o.id, order(s).version)) }
        s = run(s, customer, ConfirmDelivery(id(), o.id, order(s).version)).state
        // The customer's confirmation completes the order while the cash is still open.
        assertEquals(OrderStatus.COMPLETED, order(s).status)

        refused("انتظر إبلاغ المندوب عن النقد أولاً") { run(s, customer, ConfirmCash(id(), o.id, order(s).version, 900)) }
        s = run(s, courier, ReportCash(id(), o.id, order(s).version, 600)).state
        refused("المبلغ لا يطابق إبلاغ المندوب") { run(s, customer, ConfirmCash(id(), o.id, order(s).version, 900)) }
        s = run(s, customer, ConfirmCash(id(), o.id, order(s).version, 600)).state
        // A report of 600, confirmed by the customer, leaves the payment PARTIAL, and no
        // commission counts as collected until it is full.
        assertEquals(CashStatus.PARTIAL, order(s).payment!!.status)
        assertEquals(0L, Queries.commissionCollected(order(s)))
        // A new report must lie between the confirmed 600 and the owed 900, and 500 is below what
        // was confirmed.
        refused("المبلغ خارج المستحق أو أقل من المبلغ المؤكد") { run(s, courier, ReportCash(id(), o.id, order(s).version, 500)) }
        s = run(s, courier, ReportCash(id(), o.id, order(s).version, 900)).state
        s = run(s, customer, ConfirmCash(id(), o.id, order(s).version, 900)).state
        assertEquals(CashStatus.CONFIRMED, order(s).payment!!.status)
        assertEquals(20L, Queries.commissionCollected(order(s)))
        assertEquals(20L, Queries.settlementDue(s, order(s)))
        // A settlement of 20 for this order and courier brings the amount due to 0.
        val settled = s.copy(settlements = listOf(Settlement("s1", o.id, "k1", 20, "ref", now, "admin")))
        assertEquals(0L, Queries.settlementDue(settled, order(settled)))

        // Ratings run from 1 to 5, each side rates once, and a courier not assigned to the order
        // cannot rate.
        refused("التقييم بين 1 و5") { run(s, customer, RateOrder(id(), o.id, 6)) }
        s = run(s, customer, RateOrder(id(), o.id, 5)).state
        refused("التقييم مسجل بالفعل") { run(s, customer, RateOrder(id(), o.id, 4)) }
        refused("الطلب ليس معيناً لهذا المندوب") { run(s, Actor("k2", Role.COURIER), RateOrder(id(), o.id, 4)) }
        s = run(s, courier, RateOrder(id(), o.id, 4)).state
        assertEquals(5 to 4, order(s).customerRating to order(s).courierRating)
    }

    @Test
    fun publishAndOfferRules() {
        refused("هذا الإجراء غير متاح للدور الحالي") { publish(actor = courier) }
        // Transport orders take a budget of 0, and purchase orders need a positive cap no higher
        // than MAX_MONEY.
        refused("نقل غرض جاهز لا يتضمن ثمن شراء") { publish(OrderKind.TRANSPORT, 10) }
        refused("حدد سقف شراء موجباً") { publish(OrderKind.PURCHASE, 0) }
        refused("أدخل مبلغاً صحيحاً ضمن الحد التجريبي") { publish(budget = OrderEngine.MAX_MONEY + 1) }
        // Trimmed to ab, the description is too short.
        refused("أكمل الوصف أو العنوان بطول مناسب") {
            run(DemoState(), customer, PublishOrder(id(), OrderKind.TRANSPORT, "  ab ", "فرن", "المزة", "بناء", 0))
        }
        val s = publish()
        // Publishing clears the saved draft, and the search window ends SEARCH_MS after now.
        assertEquals(OrderDraft(), s.draft)
        assertEquals(now + OrderEngine.SEARCH_MS, order(s).searchExpiresAt)
        refused("أكمل طلبك الحالي أولاً") { publish(state = s) }
        val id = order(s).id
        // The check goes by actor id: a courier with the customer's id c1 cannot offer on that
        // order.
        refused("لا يمكن تقديم عرض على طلبك") { run(s, Actor("c1", Role.COURIER), SubmitOffer(id(), id, 1, 200, 0, 30)) }
        refused("تقدير البضاعة يتجاوز سقف المستفيد") { run(s, courier, SubmitOffer(id(), id, 1, 200, 1001, 30)) }
        // Durations must be 10 to 240 minutes, a zero fee is refused, and an offer against version
        // 2 is stale because the order is at 1.
        refused("اختر زمناً بين 10 و240 دقيقة") { run(s, courier, SubmitOffer(id(), id, 1, 200, 0, 5)) }
        refused("أدخل مبلغاً صحيحاً ضمن الحد التجريبي") { run(s, courier, SubmitOffer(id(), id, 1, 0, 0, 30)) }
        refused("تغير الطلب؛ راجع آخر تحديث ثم أعد المحاولة") { run(s, courier, SubmitOffer(id(), id, 2, 200, 0, 30)) }
        // A second offer by the same courier closes the first one.
        var offered = run(s, courier, SubmitOffer(id(), id, 1, 200, 0, 30)).state
        offered = run(offered, courier, SubmitOffer(id(), id, 1, 150, 0, 30)).state
        assertEquals(listOf(OfferStatus.CLOSED, OfferStatus.ACTIVE), offered.offers.map { it.status })
        // The closed first offer cannot be accepted, and an unknown offer id gets its own message.
        refused("العرض انتهى أو تغير الطلب") { run(offered, customer, AcceptOffer(id(), id, offered.offers.first().id, 1)) }
        refused("العرض غير موجود") { run(offered, customer, AcceptOffer(id(), id, "nope", 1)) }
        // A busy courier can neither offer nor be accepted elsewhere.
        val busy = assigned()
        val other = publish(OrderKind.TRANSPORT, 0, busy, Actor("c2", Role.CUSTOMER))
        val otherId = other.orders.last().id
        // k1 holds an assigned order, so it is refused a new offer and sees an empty feed, while
        // k2 sees the other order and a customer's feed is empty.
        refused("لديك طلب نشط بالفعل") { run(other, courier, SubmitOffer(id(), otherId, 1, 200, 0, 30)) }
        assertTrue(Queries.feed(other, "k1", now).isEmpty())
        assertEquals(listOf(otherId), Queries.feed(other, "k2", now).map { it.id })
        assertEquals(emptyList<OrderSummary>(), Queries.feed(other, "c2", now))
    }

    @Test
    fun replayByOperationIdReturnsTheStoredResultOnlyForTheSameContent() {
        val command = PublishOrder("same", OrderKind.TRANSPORT, "نقل طرد", "المكتب", "المزة", "بناء 3", 0)
        val first = run(DemoState(), customer, command)
        // Replaying the same operation id with the same content returns the stored result without
        // adding a second order or command record.
        val replay = run(first.state, customer, command)
        assertEquals(first.orderId to first.message, replay.orderId to replay.message)
        assertEquals(1, replay.state.orders.size)
        assertEquals(1, replay.state.commands.size)
        refused("استُخدم معرف العملية سابقاً بمحتوى مختلف") { run(first.state, customer, command.copy(description = "نقل طرد آخر")) }
        // A blank operation id or actor id is refused.
        refused("معرف عملية غير صالح") { run(DemoState(), customer, command.copy(operationId = "")) }
        refused("هوية الحساب غير صالحة") { run(DemoState(), Actor(" ", Role.CUSTOMER), command) }
    }

    @Test
    fun cancelAndExpire() {
        val s = publish()
        val id = order(s).id
        refused("هذا الإجراء غير متاح للدور الحالي") { run(s, courier, CancelOrder(id(), id, 1, "لم أعد أحتاجه")) }
        val cancelled = run(s, customer, CancelOrder(id(), id, 1, " لم أعد أحتاجه ")).state
        assertEquals(OrderStatus.CANCELLED, order(cancelled).status)
        // The cancel note is stored trimmed on the last event.
        assertEquals("لم أعد أحتاجه", order(cancelled).events.last().note)
        refused("الطلب مغلق بالفعل") { run(cancelled, customer, CancelOrder(id(), id, 2, "مرة أخرى")) }

        val busy = assigned()
        // Once the order is assigned, the customer cannot cancel it, but an OPERATIONS actor can,
        // and both the customer and the courier get a notice.
        refused("بعد التعيين يلزم الرجوع إلى التشغيل") { run(busy, customer, CancelOrder(id(), order(busy).id, 2, "سبب")) }
        val byOperations = run(busy, Actor("ops", Role.OPERATIONS), CancelOrder(id(), order(busy).id, 2, "إلغاء إداري")).state
        assertEquals(listOf("c1", "k1"), byOperations.inbox.takeLast(2).map { it.recipientId })

        val offered = run(s, courier, SubmitOffer(id(), id, 1, 200, 0, 30)).state
        // Nothing lapses one millisecond after now.
        assertEquals(offered, OrderEngine.expire(offered, now + 1))
        // At OFFER_MS the offer expires but the order stays OPEN, and at SEARCH_MS the order
        // itself expires with a notice.
        val lapsedOffer = OrderEngine.expire(offered, now + OrderEngine.OFFER_MS)
        assertEquals(OrderStatus.OPEN, order(lapsedOffer).status)
        assertEquals(OfferStatus.EXPIRED, lapsedOffer.offers.single().status)
        val expired = OrderEngine.expire(offered, now + OrderEngine.SEARCH_MS)
        assertEquals(OrderStatus.EXPIRED, order(expired).status)
        assertEquals("انتهت مهلة البحث عن مندوب", expired.inbox.last().text)
        // An order past its deadline can still be cancelled: cancel skips the sweep.
        now += OrderEngine.SEARCH_MS
        // now is past the search deadline, yet cancelling on the unswept state s still succeeds.
        assertEquals(OrderStatus.CANCELLED, order(run(s, customer, CancelOrder(id(), id, 1, "متأخر")).state).status)
    }

    @Test
    fun canReadFollowsRoleAndAgreement() {
        val o = order(assigned())
        // The order's customer, its assigned courier and any OPERATIONS actor can read it, while
        // other couriers and customers cannot.
        assertTrue(Queries.canRead(o, customer))
        assertTrue(Queries.canRead(o, courier))
        assertTrue(Queries.canRead(o, Actor("x", Role.OPERATIONS)))
        assertTrue(!Queries.canRead(o, Actor("k2", Role.COURIER)) && !Queries.canRead(o, Actor("c2", Role.CUSTOMER)))
    }

    @Test
    fun stateCodecRoundTripsAndChecksTheSchema() {
        val state = assigned()
        // Encoding then decoding gives an equal state, and schemaVersion 2 is refused.
        assertEquals(state, StateCodec.decode(StateCodec.encode(state)))
        val error = runCatching { StateCodec.decode("""{"schemaVersion":2}""") }.exceptionOrNull()
        assertEquals("نسخة بيانات غير مدعومة", error?.message)
    }

    @Test
    fun inputParsersAcceptArabicIndicDigits() {
        // Arabic-Indic and Extended Arabic-Indic digits parse like ASCII after trimming, while
        // empty input, a comma, a minus sign and a 20-digit number give null.
        assertEquals(1250L, MoneyInput.parse(" ١٢٥٠ "))
        assertEquals(37L, MoneyInput.parse("۳7"))
        assertNull(MoneyInput.parse(""))
        assertNull(MoneyInput.parse("1,000"))
        assertNull(MoneyInput.parse("-5"))
        assertNull(MoneyInput.parse("99999999999999999999"))
        // age rejects 1000, isAdult starts at 18 and is false for non-digits, and a national ID
        // needs 11 digits, so 10 fails.
        assertEquals(25, CourierApplicationInput.age(" ٢٥ "))
        assertNull(CourierApplicationInput.age("1000"))
        assertTrue(CourierApplicationInput.isAdult("١٨") && !CourierApplicationInput.isAdult("17") && !CourierApplicationInput.isAdult("x"))
        assertTrue(CourierApplicationInput.isNationalId("٠١٢٣٤٥٦٧٨٩٠"))
        assertTrue(!CourierApplicationInput.isNationalId("0123456789"))
    }

    @Test
    fun demoSeedPublishesTwoOrdersWithOneOffer() {
        // Two orders, transport then purchase, for two different customers, with the single offer
        // on the first one from otherCourier.
        val seed = DemoSeed.create(now)
        assertEquals(listOf(OrderKind.TRANSPORT, OrderKind.PURCHASE), seed.orders.map { it.kind })
        assertEquals(listOf(DemoPeople.customer.id, DemoPeople.otherCustomer.id), seed.orders.map { it.customerId })
        val offer = seed.offers.single()
        assertEquals(seed.orders.first().id to DemoPeople.otherCourier.id, offer.orderId to offer.courierId)
        assertEquals(3, seed.commands.size)
    }
}
