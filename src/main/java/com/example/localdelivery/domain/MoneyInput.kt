package com.example.localdelivery.domain

/**
 * تحويل نصّ مبلغ مُدخل إلى رقم صحيح — يقبل الأرقام العربية والهندية (١٢٣) بالإضافة للإنكليزية.
 * يُرجع null للنصّ الفارغ أو غير الرقمي.
 */
object MoneyInput {
    fun parse(text: String): Long? {
        val sb = StringBuilder()
        for (ch in text.trim()) {
            val c = ch.code
            // Signs, commas and inner spaces reject the whole input; only outer whitespace is
            // trimmed.
            when (c) {
                in '0'.code..'9'.code -> sb.append(c.toChar())
                in 0x0660..0x0669 -> sb.append((c - 0x0660 + '0'.code).toChar()) // أرقام عربية
                in 0x06F0..0x06F9 -> sb.append((c - 0x06F0 + '0'.code).toChar()) // أرقام فارسية/أردية
                else -> return null
            }
        }
        // Empty input, or digits beyond Long range, return null.
        return sb.toString().toLongOrNull()
    }
}
