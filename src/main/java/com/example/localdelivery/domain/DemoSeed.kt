/*
 * Builds a sample DemoState by running three commands through OrderEngine.execute, each starting
 * from the state the previous call returned. A customer first publishes a transport order.
 * DemoPeople.otherCourier then offers on that order. Finally DemoPeople.otherCustomer publishes a
 * purchase order. All three calls share the same now value and use fixed operation ids.
 */
package com.example.localdelivery.domain

object DemoSeed {
    fun create(now: Long): DemoState {
        val customer = DemoPeople.actor(Role.CUSTOMER)
        val created = OrderEngine.execute(
            initial = DemoState(),
            actor = customer,
            command = PublishOrder(
                operationId = "seed-create-1",
                kind = OrderKind.TRANSPORT,
                description = "نقل طرد صغير جاهز للاستلام",
                pickupLabel = "نقطة استلام تجريبية",
                destinationArea = "منطقة تجريبية",
                destinationDetail = "وصف وصول تجريبي · دون بيانات حقيقية",
                budget = 0,
            ),
            now = now,
        ).state
        // The seed starts from an empty DemoState, so the only order here is the one just
        // published; its version becomes the offer's orderVersion.
        val orderId = created.orders.first().id
        // The offer passes the version read from created, so it has to run against created itself;
        // it asks a fee of 100, no estimated goods and a 30-minute ETA.
        val withOffer = OrderEngine.execute(
            initial = created,
            actor = Actor(DemoPeople.otherCourier.id, Role.COURIER),
            command = SubmitOffer(
                operationId = "seed-offer",
                orderId = orderId,
                orderVersion = created.orders.first().version,
                deliveryFee = 100,
                estimatedGoods = 0,
                etaMinutes = 30,
            ),
            now = now,
        ).state
        // Running on withOffer keeps the first order and its offer in the returned state; this
        // second order is a purchase with a budget of 500.
        return OrderEngine.execute(
            initial = withOffer,
            actor = Actor(DemoPeople.otherCustomer.id, Role.CUSTOMER),
            command = PublishOrder(
                operationId = "seed-create-2",
                kind = OrderKind.PURCHASE,
                description = "شراء غرض منزلي تجريبي دون بدائل",
                pickupLabel = "مصدر شراء تجريبي",
                destinationArea = "منطقة تجريبية",
                destinationDetail = "عنوان وهمي لاختبار إظهار التفاصيل بعد التعيين",
                budget = 500,
            ),
            now = now,
        ).state
    }
}
