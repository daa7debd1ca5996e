/*
 * Applies commands from customers, couriers and operations staff to an immutable DemoState and
 * returns the new state with a target order id and a message, throwing DomainError to reject
 * anything invalid. execute first lapses overdue searches and offers (except for cancellations),
 * then replays the stored result of an earlier command with the same actor and operation id, then
 * validates and applies the command, and finally appends a receipt so that retries are idempotent.
 * An order goes OPEN to ASSIGNED when its customer accepts an offer, then moves through the
 * courier steps to DELIVERED and becomes COMPLETED when the customer confirms. Every status change
 * made through event raises the order version, which commands must quote for optimistic
 * concurrency checks.
 */
package com.example.localdelivery.domain

import java.security.MessageDigest
import java.util.UUID

/**
 * Gives every OrderStatus its user-facing label; the when has no else branch, so adding a status
 * breaks compilation until it gets a label here.
 */
fun OrderStatus.arabic(): String = when (this) {
    OrderStatus.OPEN -> "بانتظار العروض"
    OrderStatus.ASSIGNED -> "تم تعيين المندوب"
    OrderStatus.TO_PICKUP -> "في الطريق للاستلام"
    OrderStatus.AT_PICKUP -> "عند نقطة الاستلام"
    OrderStatus.PICKED_UP -> "استلم الغرض"
    OrderStatus.IN_DELIVERY -> "في الطريق إليك"
    OrderStatus.DELIVERED -> "سُلّم · ينتظر تأكيد المستفيد"
    OrderStatus.COMPLETED -> "مكتمل"
    OrderStatus.EXPIRED -> "انتهت مهلة البحث"
    OrderStatus.CANCELLED -> "ملغي"
}

object OrderEngine {
    /**
     * The search window is 60 × 60 × 1000 = 3,600,000 ms, one hour after publishing; an offer
     * lives 600,000 ms (ten minutes) but never past its order's search deadline.
     */
    const val SEARCH_MS = 60L * 60L * 1000L
    const val OFFER_MS = 10L * 60L * 1000L
    /**
     * Upper bound for every amount that money() checks; the lower bound is 0 or 1 depending on its
     * positive flag.
     */
    const val MAX_MONEY = 1_000_000L

    /**
     * The only forward move a courier may make from each status. OPEN, DELIVERED and later
     * statuses have no key, so the lookup yields null, which never equals a requested status, and
     * AdvanceOrder rejects the move.
     */
    val steps = mapOf(
        OrderStatus.ASSIGNED to
            OrderStatus.TO_PICKUP,
        OrderStatus.TO_PICKUP to
            OrderStatus.AT_PICKUP,
        OrderStatus.AT_PICKUP to
            OrderStatus.PICKED_UP,
        OrderStatus.PICKED_UP to
            OrderStatus.IN_DELIVERY,
        OrderStatus.IN_DELIVERY to
            OrderStatus.DELIVERED,
    )

    /**
     * Requires a non-blank actor id and an operation id of 1 to 80 characters. Every branch below
     * must assign targetId and message, and unknown command types throw, so a receipt is only
     * written for a command that succeeded.
     */
    fun execute(
        initial: DemoState,
        actor: Actor,
        command: Command,
        now: Long,
    ): Outcome {
        check(actor.id.isNotBlank(), "هوية الحساب غير صالحة")
        check(command.operationId.length in 1..80, "معرف عملية غير صالح")

        // CancelOrder works on the unexpired state, so an OPEN order whose search deadline has
        // passed can still be cancelled; every other command first sees lapsed searches and
        // offers.
        val state = when (command) {
            is CancelOrder -> initial
            else -> expire(initial, now)
        }
        // Computed before dispatch so that it can be compared against any earlier receipt and
        // stored in the new one.
        val fingerprint = fingerprint(command)
        // A repeated operation id replays the stored result, but only for identical content.
        val previous = state.commands.firstOrNull {
            // Receipts are keyed by actor and operation id together, so two actors may reuse the
            // same operation id without colliding.
            it.actorId == actor.id && it.operationId == command.operationId
        }
        if (previous != null) {
            check(
                previous.fingerprint == fingerprint,
                "استُخدم معرف العملية سابقاً بمحتوى مختلف",
            )
            // A replay skips all validation, adds no second receipt and returns the stored order
            // id and message; the returned state still includes any expiry applied above.
            return Outcome(state, previous.orderId, previous.message)
        }

        var next = state
        val targetId: String
        val message: String
        when (command) {
            is PublishOrder -> {
                // A customer may hold at most one order whose status counts as active.
                requireRole(actor, Role.CUSTOMER)
                check(
                    next.orders.none {
                        it.customerId == actor.id && it.status.active
                    },
                    "أكمل طلبك الحالي أولاً",
                )
                // Each text must have 3 to the given maximum characters after trimming; the
                // trimmed values are what gets stored.
                text(command.description, 600)
                text(command.pickupLabel, 160)
                text(command.destinationArea, 100)
                text(command.destinationDetail, 240)
                money(command.budget)
                // A TRANSPORT order must have a budget of 0, and a PURCHASE order must have a
                // positive one. For example, TRANSPORT with 500 fails the first check and PURCHASE
                // with 0 fails the second.
                check(
                    command.kind != OrderKind.TRANSPORT || command.budget == 0L,
                    "نقل غرض جاهز لا يتضمن ثمن شراء",
                )
                check(
                    !(command.kind == OrderKind.PURCHASE && command.budget <= 0L),
                    "حدد سقف شراء موجباً",
                )
                // The single opening event records OPEN; searchExpiresAt is set one hour after
                // publishing.
                val order = LocalOrder(
                    id = id(),
                    customerId = actor.id,
                    kind = command.kind,
                    description = command.description.trim(),
                    pickupLabel = command.pickupLabel.trim(),
                    destinationArea = command.destinationArea.trim(),
                    destinationDetail = command.destinationDetail.trim(),
                    budget = command.budget,
                    createdAt = now,
                    searchExpiresAt = now + SEARCH_MS,
                    events = listOf(
                        OrderEvent(
                            OrderStatus.OPEN,
                            actor.id,
                            now,
                            "نُشر الطلب",
                        ),
                    ),
                )
                // Publishing also resets the customer's draft to an empty OrderDraft.
                next = next.copy(
                    orders = next.orders + order,
                    draft = OrderDraft(),
                )
                targetId = order.id
                message = "نُشر الطلب وسيظهر للمندوبين المصرح لهم"
            }
            is SubmitOffer -> {
                // The order is looked up before the role check, so a missing order is reported as
                // not found whatever the actor's role.
                val order = order(next, command.orderId)
                requireRole(actor, Role.COURIER)
                version(order, command.orderVersion)
                check(
                    order.customerId != actor.id,
                    "لا يمكن تقديم عرض على طلبك",
                )
                check(
                    order.status == OrderStatus.OPEN,
                    "الطلب لا يستقبل عروضاً الآن",
                )
                // A courier who already holds an active agreement cannot bid; pending offers on
                // other orders do not count.
                check(
                    !next.orders.any {
                        it.status.active &&
                            it.agreement?.courierId == actor.id
                    },
                    "لديك طلب نشط بالفعل",
                )
                // The delivery fee must be at least 1, while estimated goods may be 0 but must
                // stay within the customer's budget, which for TRANSPORT is already 0.
                money(command.deliveryFee, true)
                money(command.estimatedGoods)
                check(
                    command.estimatedGoods <= order.budget,
                    "تقدير البضاعة يتجاوز سقف المستفيد",
                )
                check(
                    order.kind != OrderKind.TRANSPORT || command.estimatedGoods == 0L,
                    "النقل لا يتضمن شراء",
                )
                check(
                    command.etaMinutes in 10..240,
                    "اختر زمناً بين 10 و240 دقيقة",
                )

                // The offer records the order version it was made against. Its expiry is the
                // earlier of ten minutes from now and the search deadline; for example, an offer
                // made 55 minutes after publishing expires at 60 minutes, not 65.
                val offer = Offer(
                    id = id(),
                    orderId = order.id,
                    courierId = actor.id,
                    orderVersion = order.version,
                    deliveryFee = command.deliveryFee,
                    estimatedGoods = command.estimatedGoods,
                    etaMinutes = command.etaMinutes,
                    expiresAt = minOf(
                        now + OFFER_MS,
                        order.searchExpiresAt,
                    ),
                )
                // Any still-active earlier offer by this courier on this order is closed and the
                // new one appended, so each courier has at most one active offer per order.
                next = next.copy(
                    offers = next.offers.map {
                        if (
                            it.orderId == order.id &&
                            it.courierId == actor.id &&
                            it.status == OfferStatus.ACTIVE
                        ) {
                            it.copy(
                                status = OfferStatus.CLOSED,
                            )
                        } else {
                            it
                        }
                    } + offer,
                )
                // Submitting an offer only notifies the customer; the order itself and its version
                // stay unchanged.
                next = notify(
                    next,
                    order,
                    order.customerId,
                    now,
                    "وصل عرض أجرة جديد",
                )
                targetId = order.id
                message =
                    "أُرسل العرض؛ قبوله من المستفيد يعيّنك مباشرة"
            }
            is AcceptOffer -> {
                // owned() also enforces that the actor is a customer who owns the order.
                val order = owned(next, command.orderId, actor)
                version(order, command.orderVersion)
                check(
                    order.status == OrderStatus.OPEN,
                    "تم تعيين الطلب أو إغلاقه",
                )
                // Looking up by both offer id and order id stops an offer for another order from
                // being accepted here.
                val offer = next.offers.firstOrNull {
                    it.id == command.offerId &&
                        it.orderId == order.id
                } ?: throw DomainError("العرض غير موجود")
                // The offer must still be active and unexpired, and the order must be at the
                // version the offer was made against, so any recorded change to the order since
                // then invalidates the offer.
                check(
                    offer.status == OfferStatus.ACTIVE &&
                        offer.expiresAt > now &&
                        offer.orderVersion == order.version,
                    "العرض انتهى أو تغير الطلب",
                )
                // Re-checked at acceptance because the courier may have been assigned elsewhere
                // since bidding.
                check(
                    !next.orders.any {
                        it.status.active &&
                            it.agreement?.courierId == offer.courierId
                    },
                    "المندوب أصبح مشغولاً",
                )

                // The agreement fixes the offer's terms. Commission is a tenth of the fee using
                // integer division, so a fee of 95 gives 9 and a fee of 9 gives 0.
                val accepted = event(
                    order.copy(
                        agreement = Agreement(
                            offerId = offer.id,
                            courierId = offer.courierId,
                            deliveryFee = offer.deliveryFee,
                            estimatedGoods = offer.estimatedGoods,
                            commission =
                                offer.deliveryFee / 10,
                            etaMinutes = offer.etaMinutes,
                            acceptedAt = now,
                        ),
                    ),
                    OrderStatus.ASSIGNED,
                    actor,
                    now,
                    "قُبل العرض وثُبتت الأجرة",
                )
                next = replace(next, accepted)
                // The chosen offer becomes ACCEPTED; other active offers on this order close, and
                // so do the courier's active offers on other orders, since the courier is now
                // busy.
                next = next.copy(
                    offers = next.offers.map {
                        when {
                            it.id == offer.id ->
                                it.copy(
                                    status = OfferStatus.ACCEPTED,
                                )
                            it.status == OfferStatus.ACTIVE &&
                                (
                                    it.orderId == accepted.id ||
                                        it.courierId == offer.courierId
                                ) ->
                                it.copy(
                                    status = OfferStatus.CLOSED,
                                )
                            else -> it
                        }
                    },
                )
                next = notify(
                    next,
                    accepted,
                    offer.courierId,
                    now,
                    "قُبل عرضك وأُسند الطلب إليك",
                )
                targetId = order.id
                message = "تم تعيين المندوب وتثبيت الاتفاق"
            }
            is AdvanceOrder -> {
                // assigned() also enforces that the actor is the courier named in the order's
                // agreement.
                val order = assigned(next, command.orderId, actor)
                version(order, command.orderVersion)
                // Only the single next step from steps is allowed, so statuses cannot be skipped
                // or reversed.
                check(
                    steps[order.status] == command.next,
                    "انتقال الحالة غير مسموح",
                )
                // A PURCHASE order cannot reach PICKED_UP until RecordPurchase has stored the
                // purchase.
                check(
                    command.next != OrderStatus.PICKED_UP ||
                        order.kind == OrderKind.TRANSPORT ||
                        order.purchase != null,
                    "سجل ثمن الشراء وإثباته أولاً",
                )
                var updated = event(
                    order,
                    command.next,
                    actor,
                    now,
                    "تحديث من المندوب",
                )
                // When the order reaches DELIVERED, a cash payment is opened for the order's
                // total; if total is null the command throws and no state is returned.
                if (command.next == OrderStatus.DELIVERED) {
                    val total = updated.total
                        ?: throw DomainError("المجموع غير معروف")
                    updated = updated.copy(
                        payment = CashPayment(total),
                    )
                }
                next = replace(next, updated)
                next = notify(
                    next,
                    updated,
                    updated.customerId,
                    now,
                    "تحديث حالة الطلب: ${command.next.arabic()}",
                )
                targetId = order.id
                message = "حُدثت الحالة"
            }
            is RecordPurchase -> {
                // Purchase recording is allowed only for PURCHASE orders at AT_PICKUP and only
                // once; the status stays the same, but event still raises the version.
                val order = assigned(next, command.orderId, actor)
                version(order, command.orderVersion)
                check(
                    order.kind == OrderKind.PURCHASE &&
                        order.status == OrderStatus.AT_PICKUP &&
                        order.purchase == null,
                    "سجل الشراء عند نقطة الاستلام مرة واحدة",
                )
                // The amount must be at least 1 and no more than the customer's budget.
                money(command.amount, true)
                check(
                    command.amount <= order.budget,
                    "المبلغ فوق سقف المستفيد؛ لا تنفذ الشراء",
                )
                text(command.receiptNote, 240)
                val purchased = event(
                    order.copy(
                        purchase = Purchase(
                            command.amount,
                            command.receiptNote.trim(),
                            now,
                        ),
                    ),
                    order.status,
                    actor,
                    now,
                    "سُجل ثمن الشراء وإثباته",
                )
                next = replace(next, purchased)
                next = notify(
                    next,
                    purchased,
                    purchased.customerId,
                    now,
                    "سُجل ثمن البضاعة الفعلي ضمن السقف",
                )
                targetId = order.id
                message =
                    "حُفظ ثمن الشراء؛ لا يُعد هذا اعتماداً لفاتورة حقيقية"
            }
            is ConfirmDelivery -> {
                // Only the owning customer can move a DELIVERED order to COMPLETED.
                val order = owned(next, command.orderId, actor)
                version(order, command.orderVersion)
                check(
                    order.status == OrderStatus.DELIVERED,
                    "يؤكد المستفيد الاستلام بعد تسليم المندوب",
                )
                val completed = event(
                    order,
                    OrderStatus.COMPLETED,
                    actor,
                    now,
                    "أكد المستفيد الاستلام في التجربة",
                )
                next = replace(next, completed)
                next = notify(
                    next,
                    completed,
                    completed.agreement!!.courierId,
                    now,
                    "أكد المستفيد الاستلام",
                )
                targetId = order.id
                message =
                    "اكتمل الطلب؛ تحصيل النقد وتسوية العمولة مستقلان"
            }
            is ReportCash -> {
                val order = assigned(next, command.orderId, actor)
                version(order, command.orderVersion)
                // Cash may be reported after delivery, whether or not the customer has confirmed
                // completion.
                check(
                    order.status in setOf(
                        OrderStatus.DELIVERED,
                        OrderStatus.COMPLETED,
                    ),
                    "سجل النقد بعد التسليم",
                )
                // The payment exists only after AdvanceOrder reached DELIVERED.
                val payment = order.payment
                    ?: throw DomainError("لا يوجد مبلغ مستحق")
                money(command.amount)
                // The reported amount must lie between what is already confirmed and what is
                // expected. For example, with expected 120 and confirmed 50, reports of 50 to 120
                // pass, so a courier can report again after a partial confirmation.
                check(
                    command.amount <= payment.expected &&
                        command.amount >= payment.confirmed,
                    "المبلغ خارج المستحق أو أقل من المبلغ المؤكد",
                )
                check(
                    payment.status != CashStatus.CONFIRMED,
                    "المبلغ مؤكد بالفعل",
                )
                val reported = event(
                    order.copy(
                        payment = payment.copy(
                            reported = command.amount,
                            status = CashStatus.REPORTED,
                        ),
                    ),
                    order.status,
                    actor,
                    now,
                    "أبلغ المندوب عن النقد المستلم",
                )
                next = replace(next, reported)
                next = notify(
                    next,
                    reported,
                    reported.customerId,
                    now,
                    "أكد المبلغ النقدي الذي دفعته",
                )
                targetId = order.id
                message =
                    "سُجل إبلاغ المندوب؛ ينتظر تأكيد العميل"
            }
            is ConfirmCash -> {
                // owned() limits cash confirmation to the order's customer.
                val order = owned(next, command.orderId, actor)
                version(order, command.orderVersion)
                val payment = order.payment
                    ?: throw DomainError("لا يوجد إبلاغ نقدي")
                check(
                    payment.status == CashStatus.REPORTED,
                    "انتظر إبلاغ المندوب عن النقد أولاً",
                )
                // The customer must confirm exactly the reported amount. Matching the expected
                // total gives CONFIRMED; anything less gives PARTIAL. For example, expected 120
                // and reported 100 gives PARTIAL, after which the courier may report 100 to 120
                // again.
                check(
                    command.amount == payment.reported,
                    "المبلغ لا يطابق إبلاغ المندوب",
                )
                val confirmed = event(
                    order.copy(
                        payment = payment.copy(
                            confirmed = command.amount,
                            status = if (
                                command.amount == payment.expected
                            ) {
                                CashStatus.CONFIRMED
                            } else {
                                CashStatus.PARTIAL
                            },
                        ),
                    ),
                    order.status,
                    actor,
                    now,
                    "أكد المستفيد النقد المدفوع",
                )
                // Unlike the other order updates, cash confirmation sends no notification.
                next = replace(next, confirmed)
                targetId = order.id
                message =
                    "تأكد المبلغ؛ الدفع الجزئي يبقى استثناءً مالياً"
            }
            is CancelOrder -> {
                // Cancellation needs a matching version, a reason of 3 to 240 trimmed characters
                // and a still-active order.
                val order = order(next, command.orderId)
                version(order, command.orderVersion)
                text(command.reason, 240)
                check(
                    order.status.active,
                    "الطلب مغلق بالفعل",
                )
                // Customers may cancel only their own OPEN orders; any other actor must have the
                // OPERATIONS role and may cancel only OPEN or ASSIGNED orders.
                if (actor.role == Role.CUSTOMER) {
                    // Called only for its ownership check; the returned order is discarded.
                    owned(next, order.id, actor)
                    check(
                        order.status == OrderStatus.OPEN,
                        "بعد التعيين يلزم الرجوع إلى التشغيل",
                    )
                } else {
                    requireRole(actor, Role.OPERATIONS)
                    check(
                        order.status in setOf(
                            OrderStatus.OPEN,
                            OrderStatus.ASSIGNED,
                        ),
                        "أوقف التنفيذ وراجع تكلفة الحركة أو حيازة الغرض يدوياً؛ هذا التدخل غير مدعوم في التجربة",
                    )
                }
                val cancelled = event(
                    order,
                    OrderStatus.CANCELLED,
                    actor,
                    now,
                    command.reason.trim(),
                )
                next = replace(next, cancelled)
                // Closing the order's active offers keeps couriers from being left with bids on a
                // cancelled order.
                next = next.copy(
                    offers = next.offers.map {
                        if (
                            it.orderId == cancelled.id &&
                            it.status == OfferStatus.ACTIVE
                        ) {
                            it.copy(
                                status = OfferStatus.CLOSED,
                            )
                        } else {
                            it
                        }
                    },
                )
                next = notify(
                    next,
                    cancelled,
                    cancelled.customerId,
                    now,
                    "أُلغي الطلب بسبب مسجل",
                )
                // Only an order that was ASSIGNED has an agreement, so only then is the courier
                // notified too.
                cancelled.agreement?.courierId?.let {
                    next = notify(
                        next,
                        cancelled,
                        it,
                        now,
                        "أُلغي الطلب قبل بدء الحركة",
                    )
                }
                targetId = order.id
                message = "أُلغي الطلب قبل الحركة"
            }
            is RateOrder -> {
                // Ratings need a COMPLETED order and 1 to 5 stars; each side may rate once.
                val order = order(next, command.orderId)
                check(
                    order.status == OrderStatus.COMPLETED,
                    "التقييم بعد إتمام الطلب فقط",
                )
                check(
                    command.stars in 1..5,
                    "التقييم بين 1 و5",
                )
                val rated = if (actor.role == Role.CUSTOMER) {
                    owned(next, order.id, actor)
                    check(
                        order.customerRating == null,
                        "التقييم مسجل بالفعل",
                    )
                    order.copy(
                        customerRating = command.stars,
                    )
                } else {
                    // Any actor who is not a customer goes through assigned(), which also requires
                    // the COURIER role.
                    assigned(next, order.id, actor)
                    check(
                        order.courierRating == null,
                        "التقييم مسجل بالفعل",
                    )
                    order.copy(
                        courierRating = command.stars,
                    )
                }
                // The version is raised by hand here because a rating adds no event.
                next = replace(
                    next,
                    rated.copy(version = rated.version + 1),
                )
                targetId = order.id
                message = "حُفظ التقييم"
            }
            else -> throw DomainError("عملية غير مدعومة")
        }

        // The receipt is appended only after a branch succeeds, so a later command with the same
        // actor and operation id replays this outcome.
        next = next.copy(
            commands = next.commands +
                CommandReceipt(
                    actor.id,
                    command.operationId,
                    fingerprint,
                    targetId,
                    message,
                ),
        )
        return Outcome(next, targetId, message)
    }

    /**
     * Moves OPEN orders whose search deadline is at or before now to EXPIRED, recording the change
     * as actor "system" with the OPERATIONS role and notifying the customer. It then lapses
     * offers, and returns the input state's content unchanged when nothing is due.
     */
    fun expire(state: DemoState, now: Long): DemoState {
        var next = state
        state.orders.filter {
            it.status == OrderStatus.OPEN &&
                it.searchExpiresAt <= now
        }.forEach { expired ->
            val withEvent = event(
                expired,
                OrderStatus.EXPIRED,
                Actor("system", Role.OPERATIONS),
                now,
                "انتهت مهلة البحث",
            )
            next = replace(next, withEvent)
            next = notify(
                next,
                withEvent,
                expired.customerId,
                now,
                "انتهت مهلة البحث عن مندوب",
            )
        }
        // Active offers lapse once they time out or their order is no longer open.
        next = next.copy(
            offers = next.offers.map { offer ->
                if (
                    offer.status == OfferStatus.ACTIVE &&
                    (
                        offer.expiresAt <= now ||
                            next.orders.none {
                                // This reads next.orders after the expiry loop, so offers on
                                // orders that expired in this same pass lapse immediately.
                                it.id == offer.orderId &&
                                    it.status == OrderStatus.OPEN
                            }
                        )
                ) {
                    offer.copy(
                        status = OfferStatus.EXPIRED,
                    )
                } else {
                    offer
                }
            },
        )
        return next
    }

    /**
     * All validation goes through this check, so every rejection is a DomainError carrying the
     * given message.
     */
    private fun check(ok: Boolean, message: String) {
        if (!ok) {
            throw DomainError(message)
        }
    }

    /**
     * Looks orders up by exact id and fails with not-found rather than returning null.
     */
    private fun order(state: DemoState, id: String): LocalOrder =
        state.orders.firstOrNull { it.id == id }
            ?: throw DomainError("الطلب غير موجود")

    /**
     * Returns the order only when the actor has the CUSTOMER role and is that order's customer.
     */
    private fun owned(
        state: DemoState,
        id: String,
        actor: Actor,
    ): LocalOrder =
        order(state, id).also {
            check(
                actor.role == Role.CUSTOMER &&
                    actor.id == it.customerId,
                "الطلب لا يخص هذا المستفيد",
            )
        }

    /**
     * Returns the order only when the actor has the COURIER role and is the agreement's courier;
     * an order with no agreement matches no one.
     */
    private fun assigned(
        state: DemoState,
        id: String,
        actor: Actor,
    ): LocalOrder =
        order(state, id).also {
            check(
                actor.role == Role.COURIER &&
                    actor.id == it.agreement?.courierId,
                "الطلب ليس معيناً لهذا المندوب",
            )
        }

    private fun requireRole(actor: Actor, role: Role) {
        check(
            actor.role == role,
            "هذا الإجراء غير متاح للدور الحالي",
        )
    }

    /**
     * Optimistic concurrency: the caller must quote the version it last saw, and any change to the
     * order since then causes a rejection.
     */
    private fun version(order: LocalOrder, expected: Int) {
        check(
            order.version == expected,
            "تغير الطلب؛ راجع آخر تحديث ثم أعد المحاولة",
        )
    }

    /**
     * With positive false the accepted range is 0 to MAX_MONEY; with true it is 1 to MAX_MONEY, so
     * a zero fee or purchase amount is rejected.
     */
    private fun money(
        value: Long,
        positive: Boolean = false,
    ) {
        check(
            value >= (if (positive) 1L else 0L) &&
                value <= MAX_MONEY,
            "أدخل مبلغاً صحيحاً ضمن الحد التجريبي",
        )
    }

    /**
     * Length is measured after trimming, so "  ab  " counts as 2 characters and is rejected.
     */
    private fun text(value: String, max: Int) {
        val n = value.trim().length
        check(
            n in 3..max,
            "أكمل الوصف أو العنوان بطول مناسب",
        )
    }

    /**
     * Random UUID strings serve as ids for orders, offers and inbox items.
     */
    private fun id(): String = UUID.randomUUID().toString()

    // SHA-256 of the serialized command, used to detect reuse of an operation id with other content.
    private fun fingerprint(command: Command): String {
        val bytes = StateCodec.json
            .encodeToString(Command.serializer(), command)
            .toByteArray(Charsets.UTF_8)
        val digest = MessageDigest
            .getInstance("SHA-256")
            .digest(bytes)
        // Each byte becomes two lowercase hex digits, so the fingerprint is always 64 characters.
        return digest.joinToString("") { "%02x".format(it) }
    }

    /**
     * Every call sets the status, raises the version by exactly one and appends one event with the
     * actor, time and note; passing the current status records an action without a transition.
     */
    private fun event(
        order: LocalOrder,
        status: OrderStatus,
        actor: Actor,
        now: Long,
        note: String,
    ) = order.copy(
        status = status,
        version = order.version + 1,
        events = order.events +
            OrderEvent(
                status,
                actor.id,
                now,
                note,
            ),
    )

    /**
     * Swaps in the order with the same id; if no order matches, the state keeps the same orders.
     */
    private fun replace(
        state: DemoState,
        updated: LocalOrder,
    ) = state.copy(
        orders = state.orders.map {
            if (it.id == updated.id) updated else it
        },
    )

    /**
     * Appends an inbox item with a fresh id for the recipient, linked to the order and
     * time-stamped with now.
     */
    private fun notify(
        state: DemoState,
        order: LocalOrder,
        recipient: String,
        now: Long,
        message: String,
    ) = state.copy(
        inbox = state.inbox +
            InboxItem(
                id(),
                recipient,
                order.id,
                message,
                now,
            ),
    )
}
