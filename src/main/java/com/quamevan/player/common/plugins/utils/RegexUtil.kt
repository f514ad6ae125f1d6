package com.quamevan.player.common.plugins.utils

object RegexUtil {
    /**
     * Group 1 of the first pattern that matches anywhere in text, or null when none does.
     */
    fun match1(text: String, vararg patterns: String): String? {
        for (pattern in patterns) {
            val match = Regex(pattern).find(text)
            // Patterns are tried in the order given. Each needs a group 1, or groupValues[1]
            // throws.
            if (match != null) return match.groupValues[1]
        }
        return null
    }

    /**
     * Group 1 of every match of pattern in text, in order.
     */
    fun matchAll(text: String, pattern: String): List<String> {
        // An optional group that takes no part in a match gives "".
        return Regex(pattern).findAll(text).map { it.groupValues[1] }.toList()
    }
}
