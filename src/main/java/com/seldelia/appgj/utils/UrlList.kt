/*
 * Holds shared string keys for response data and result code, plus the scan broadcast action.
 */
package com.seldelia.appgj.utils

object UrlList {

    /**
     * 反参key
     */
    var KEY = "data"
    val resultKey = "code"

    // 扫码action
    var FILTER_STR = "com.rfid.SCAN"

}
