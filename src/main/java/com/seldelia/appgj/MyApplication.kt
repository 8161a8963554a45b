/*
 * Keeps process-wide state in static companion fields. onCreate stores the app context, the device
 * brand and model, and the language saved under "language", falling back to the device's language.
 * The location and identity properties copy every assignment into SPUtils under a lower-case key
 * and reach the context through getContext(), so none of them may be set before onCreate has run.
 */
package com.seldelia.appgj

import android.annotation.SuppressLint
import android.app.Application
import android.content.Context
import android.os.Build
import com.seldelia.appgj.utils.MoblieInfoUtil
import com.seldelia.appgj.utils.SPUtils
import java.util.Locale

/**
 * The application: owns the app context and the values the screens share.
 */
class MyApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        context = applicationContext
        BRAND = Build.BRAND
        MODEL = Build.MODEL
        local = SPUtils.get(this, "language", Locale.getDefault().language).toString()
    }

    companion object {
        @SuppressLint("StaticFieldLeak")
        @JvmField
        var context: Context? = null

        /**
         * Throws NullPointerException if it is called before onCreate has stored the context.
         */
        @JvmStatic
        fun getContext(): Context = context!!

        // 当前语言 zh, en, ja, ko
        @JvmField var local: String = Locale.getDefault().language
        @JvmField var MODEL: String? = null
        @JvmField var BRAND: String? = null
        @JvmField var usbCodeData: String? = null
        @JvmField var isTurnOn: Int = 2
        @JvmField var range: Int = 0
        @JvmField var RESOLUTION: String? = null
        @JvmField var AF_STATE: String? = null
        @JvmField var LBData: String = ""
        @JvmField var randNum: String = ""

        // 设备标识与定位信息，同时存入 SPUtils 供上传读取
        var IMEI: String? = null
            set(value) {
                // Setting IMEI also reads the current IMSI and stores it, so "imsi" is refreshed
                // only when IMEI is assigned.
                field = value
                store("imei", value)
                store("imsi", MoblieInfoUtil.getIMSI(getContext()))
            }
        var ICCID: String? = null
            set(value) { field = value; store("iccid", value) }
        var CITY: String? = null
            set(value) { field = value; store("city", value) }
        var PROVINCE: String? = null
            set(value) { field = value; store("province", value) }
        var DISTRICT: String? = null
            set(value) { field = value; store("district", value) }
        var LATITUDE: String? = null
            set(value) { field = value; store("latitude", value) }
        var LONGITUDE: String? = null
            set(value) { field = value; store("longitude", value) }
        var FULL_ADDRESS: String? = null
            set(value) { field = value; store("full_address", value) }

        private fun store(key: String, value: String?) {
            // A null value is stored as "". After CITY = null, SPUtils.get(context, "city", "x")
            // therefore returns "" and not "x", because the key now exists.
            SPUtils.put(getContext(), key, value ?: "")
        }
    }
}
