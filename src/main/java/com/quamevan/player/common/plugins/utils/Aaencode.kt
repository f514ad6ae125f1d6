package com.quamevan.player.common.plugins.utils

/**
 * Decodes AAencode'd JavaScript, the form that the sites' player pages carry. Each character of
 * the script follows a backslash token, as octal digits or as "u" and four hex digits, every digit
 * written as an emoticon expression.
 */
object Aaencode {
    private const val BACKSLASH = "(ﾟДﾟ)[ﾟεﾟ]+"
    private const val UNICODE = "(oﾟｰﾟo)+"
    private const val END = "(ﾟДﾟ)[ﾟoﾟ])"

    // The expression of each digit, 0 to f
    private val DIGITS = listOf(
        "(c^_^o)", "(ﾟΘﾟ)", "((o^_^o) - (ﾟΘﾟ))", "(o^_^o)",
        "(ﾟｰﾟ)", "((ﾟｰﾟ) + (ﾟΘﾟ))", "((o^_^o) +(o^_^o))", "((ﾟｰﾟ) + (o^_^o))",
        "((ﾟｰﾟ) + (ﾟｰﾟ))", "((ﾟｰﾟ) + (ﾟｰﾟ) + (ﾟΘﾟ))", "(ﾟДﾟ) .ﾟωﾟﾉ", "(ﾟДﾟ) .ﾟΘﾟﾉ",
        "(ﾟДﾟ) ['c']", "(ﾟДﾟ) .ﾟｰﾟﾉ", "(ﾟДﾟ) .ﾟДﾟﾉ", "(ﾟДﾟ) [ﾟΘﾟ]"
    )

    fun decode_aaencode(text: String): String {
        return decode(text, DIGITS)
    }

    /**
     * Also takes blocks whose tokens are spaced otherwise than the encoder writes them.
     */
    fun decode_aaencode_variants(text: String): String {
        // Whitespace is stripped from both the text and the digit expressions, so matching no
        // longer depends on spacing.
        return decode(text.replace(Regex("\\s+"), ""), DIGITS.map { it.replace(" ", "") })
    }

    private fun decode(text: String, digits: List<String>): String {
        // Longer expressions first, as some hold shorter ones
        val order = digits.indices.sortedByDescending { digits[it].length }
        // The text after the last END is the tail, and the first split piece is the encoder's
        // head, so both are dropped. Without END, the whole text is split.
        return text.substringBeforeLast(END).split(BACKSLASH).drop(1).joinToString("") { token ->
            var code = token.removePrefix(UNICODE)
            // After this, a token is plain digits and pluses. For example, octal digits 1, 4, 1
            // give 97, which is 'a'.
            for (digit in order) code = code.replace(digits[digit], digit.toString(16))
            // The prefix is tested on the original token, since code has already had it removed.
            val radix = if (token.startsWith(UNICODE)) 16 else 8
            // Any leftover non-digit makes toInt throw, which fails the whole decode.
            code.replace(Regex("[+\\s]"), "").toInt(radix).toChar().toString()
        }
    }
}
