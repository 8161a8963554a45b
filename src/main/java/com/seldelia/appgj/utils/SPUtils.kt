/*
 * Reads and writes one private preferences file. put picks the typed setter from the value's type,
 * and get picks the typed getter from the default's type, so a key must be read with a default of
 * the type it was written with.
 */
package com.seldelia.appgj.utils

import android.content.Context

/**
 * Values kept in SharedPreferences; the type of the default picks how a value is read.
 */
object SPUtils {
    private const val FILE_NAME = "seldelia_sp"

    /**
     * Any type other than Int, Boolean, Float and Long, such as a Double, is stored as its
     * toString() text and can then be read back only with a String default.
     */
    fun put(context: Context?, key: String, value: Any) {
        val editor = context!!.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE).edit()
        when (value) {
            is Int -> editor.putInt(key, value)
            is Boolean -> editor.putBoolean(key, value)
            is Float -> editor.putFloat(key, value)
            is Long -> editor.putLong(key, value)
            else -> editor.putString(key, value.toString())
        }
        // apply() writes to disk asynchronously, but a get right after it already sees the new
        // value in memory.
        editor.apply()
    }

    operator fun get(context: Context?, key: String, default: Any): Any {
        val sp = context!!.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE)
        // A missing key returns default itself, whatever its type.
        if (!sp.contains(key)) return default
        // A stored value of another type than the default makes the typed getter throw
        // ClassCastException. A default of an unlisted type, such as a Double, returns default
        // even when the key exists.
        return when (default) {
            is String -> sp.getString(key, default)!!
            is Int -> sp.getInt(key, default)
            is Boolean -> sp.getBoolean(key, default)
            is Float -> sp.getFloat(key, default)
            is Long -> sp.getLong(key, default)
            else -> default
        }
    }
}
