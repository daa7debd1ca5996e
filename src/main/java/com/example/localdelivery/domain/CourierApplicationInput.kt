/*
 * Checks courier application fields after trimming the input and turning Arabic-Indic digits into
 * ASCII, so users can type either script.
 */
package com.example.localdelivery.domain

object CourierApplicationInput {
    // Maps Arabic-Indic and Extended Arabic-Indic digits to ASCII digits.
    fun normalizeDigits(value: String): String = value.trim().map { character ->
        when (character) {
            in '\u0660'..'\u0669' -> character - ('\u0660' - '0')
            in '\u06F0'..'\u06F9' -> character - ('\u06F0' - '0')
            else -> character
        }
    }.joinToString("")

    fun age(value: String): Int? {
        val normalized = normalizeDigits(value)
        // Only one to three digits pass, so "١٨" gives 18, while "1000" or "-5" gives null.
        return normalized.takeIf { it.matches(Regex("[0-9]{1,3}")) }?.toIntOrNull()
    }

    fun isNationalId(value: String): Boolean =
        normalizeDigits(value).matches(Regex("[0-9]{11}"))

    /**
     * An age that cannot be read counts as 0, so it is never adult.
     */
    fun isAdult(value: String): Boolean = (age(value) ?: 0) >= 18
}
