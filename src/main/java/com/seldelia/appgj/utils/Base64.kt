/*
 * Encodes bytes as standard Base64 on a single line with no breaks, so {1, 2, 3} becomes "AQID".
 */
package com.seldelia.appgj.utils

object Base64 {

    @JvmStatic
    fun encodeBytes(source: ByteArray): String =
        android.util.Base64.encodeToString(source, android.util.Base64.NO_WRAP)
}
