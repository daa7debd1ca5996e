package com.example.localdelivery.data

/**
 * مصدر مشترك لإنشاء repository.
 */
interface RepositoryOwner {
    /**
     * Each implementation decides whether it creates a new instance or reuses one.
     */
    fun createRepository(): DeliveryRepository
}
