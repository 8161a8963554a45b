/*
 * Hashes the UTF-8 bytes of a string with MD5 and prints each byte as two lowercase hex digits.
 * md5Text gives the same result.
 */
package com.seldelia.appgj.utils

import java.security.MessageDigest

object MD5Util {

    // 32 位小写十六进制 MD5
    fun md5(text: String): String {
        val digest = MessageDigest.getInstance("MD5").digest(text.toByteArray(Charsets.UTF_8))
        // %02x prints a negative byte as unsigned, so -1 becomes "ff".
        return digest.joinToString("") { String.format("%02x", it) }
    }

    fun md5Text(text: String): String = md5(text)
}
