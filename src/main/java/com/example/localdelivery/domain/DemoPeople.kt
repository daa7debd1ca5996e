/*
 * Fixed demo profiles, with lookups that turn an id into a display name or a role into an Actor.
 */
package com.example.localdelivery.domain

object DemoPeople {
    val customer = Profile("customer-1", "المستفيد التجريبي", Role.CUSTOMER)
    val otherCustomer = Profile("customer-2", "مستفيد التجربة الثاني", Role.CUSTOMER)
    val courier = Profile("courier-1", "المندوب الأول", Role.COURIER, 50_000)
    val otherCourier = Profile("courier-2", "المندوب الثاني", Role.COURIER, 50_000)
    val operations = Profile("operations-1", "مشغل التجربة", Role.OPERATIONS)
    val all = listOf(customer, otherCustomer, courier, otherCourier, operations)

    /**
     * Unknown ids get a fixed placeholder name instead of failing.
     */
    fun name(id: String): String = all.firstOrNull { it.id == id }?.name ?: "غير محدد"

    /**
     * Only the courier role uses courierId; customer and operations roles always map to the first
     * demo customer and the operations profile.
     */
    fun actor(role: Role, courierId: String = courier.id): Actor = when (role) {
        Role.CUSTOMER -> Actor(customer.id, role)
        Role.COURIER -> Actor(courierId, role)
        Role.OPERATIONS -> Actor(operations.id, role)
    }
}
