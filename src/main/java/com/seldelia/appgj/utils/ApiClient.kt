/*
 * Sends one form-encoded POST per call, with a 10 s connect timeout and a 30 s read timeout, and
 * reads the whole reply as UTF-8 text. The connection is disconnected whether the call returns or
 * throws.
 */
package com.seldelia.appgj.utils

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * Posts form fields and returns the response body; a failed request throws.
 */
object ApiClient {

    fun _post(url: String, params: Map<String, *>?): String {
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.connectTimeout = 10000
        conn.readTimeout = 30000
        conn.requestMethod = "POST"
        conn.doOutput = true
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8")
        val body = params?.entries?.joinToString("&") {
            // Only values are URL-encoded; keys go as given, and a null value becomes empty. For
            // example, {a="x y", b=null} gives "a=x+y&b=". Null params send an empty body.
            it.key + "=" + URLEncoder.encode(it.value?.toString() ?: "", "UTF-8")
        } ?: ""
        try {
            conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            // A status of 400 or more makes inputStream throw IOException, which reaches the
            // caller.
            return conn.inputStream.use { String(it.readBytes(), Charsets.UTF_8) }
        } finally {
            conn.disconnect()
        }
    }
}
