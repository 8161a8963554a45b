/*
 * Reads two device identifiers through a shared companion object. One is the secure settings
 * ANDROID_ID and the other is the telephony subscriber id. Each call catches any exception, prints
 * its stack trace and falls back to a constant from Constant.
 */
package com.seldelia.appgj.utils

import android.content.Context
import android.provider.Settings
import android.telephony.TelephonyManager

class MoblieInfoUtil {
    companion object {
        /**
         * Returns the Settings.Secure ANDROID_ID string for the context's content resolver.
         * Constant.NOT_FOUND_IMEI is returned only when that lookup throws.
         */
        fun getIMEI(context: Context): String {
            try {
                return Settings.Secure.getString(
                    context.contentResolver, Settings.Secure.ANDROID_ID
                )
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return Constant.NOT_FOUND_IMEI
        }

        /**
         * Three outcomes are possible: the subscriber id, an empty string when the telephony call
         * returns null, or Constant.NOT_FOUND_IMSI when it throws, for example with a
         * SecurityException.
         */
        fun getIMSI(context: Context): String {
            try {
                val telephonyManager =
                    context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
                return telephonyManager.subscriberId ?: ""
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return Constant.NOT_FOUND_IMSI
        }
    }
}
