package com.example.localdelivery.domain

/**
 * The when has no else branch, so any new OrderStatus value fails compilation until it gets a
 * label here.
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
