package com.quamevan.player.common.plugins.utils

import java.security.MessageDigest

object HashUtils {
    // Lowercase hex MD5 of the UTF-8 bytes
    fun md5Sum(str: String): String {
        // Each byte prints as two digits, negatives included, so the result is always 32
        // characters.
        return MessageDigest.getInstance("MD5").digest(str.toByteArray())
            .joinToString("") { "%02x".format(it) }
    }
}
