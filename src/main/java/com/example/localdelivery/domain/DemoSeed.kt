package com.example.localdelivery.domain

object DemoSeed {
    fun create(now: Long): DemoState {
        val customer = DemoPeople.actor(Role.CUSTOMER)
        val created = OrderEngine.execute(
            state = DemoState(),
            actor = customer,
            command = PublishOrder(
                commandId = "seed-create-1",
                kind = OrderKind.TRANSPORT,
                title = "نقل طرد صغير جاهز للاستلام",
                pickup = "نقطة استلام تجريبية",
                dropoff = "منطقة تجريبية",
                notes = "وصف وصول تجريبي · دون بيانات حقيقية",
                priceCents = 0,
            ),
            now = now,
        ).state
        // The seed starts from an empty DemoState, so the only order here is the one just
        // published; its version becomes the offer's baseVersion.
        val orderId = created.orders.first().id
        // The offer comes from a second courier, not the demo actor.
        val withOffer = OrderEngine.execute(
            state = created,
            actor = Actor(DemoPeople.otherCourier.id, Role.COURIER),
            command = SubmitOffer(
                commandId = "seed-offer",
                orderId = orderId,
                baseVersion = created.orders.first().version,
                priceCents = 100,
                feeBps = 0,
                etaMinutes = 30,
            ),
            now = now,
        ).state
        // Each step takes the state returned by the previous one; reusing an earlier state would
        // drop the order or offer added since.
        val secondCreated = OrderEngine.execute(
            state = withOffer,
            actor = Actor(DemoPeople.otherCustomer.id, Role.CUSTOMER),
            command = PublishOrder(
                commandId = "seed-create-2",
                kind = OrderKind.PURCHASE,
                title = "شراء غرض منزلي تجريبي دون بدائل",
                pickup = "مصدر شراء تجريبي",
                dropoff = "منطقة تجريبية",
                notes = "عنوان وهمي لاختبار إظهار التفاصيل بعد التعيين",
                priceCents = 500,
            ),
            now = now,
        ).state
        return secondCreated
    }
}
