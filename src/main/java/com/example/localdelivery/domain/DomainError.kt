/*
 * Reports a rejected domain operation as an IllegalArgumentException with a message.
 */
package com.example.localdelivery.domain

class DomainError(message: String) : IllegalArgumentException(message)
