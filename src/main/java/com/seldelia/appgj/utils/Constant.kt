/*
 * Groups compile-time constants: several string identifiers, a package name, a cache folder name,
 * a version-check address, the strings used when the IMSI or IMEI is not found, and three distinct
 * integer codes, 100 to 102.
 */
package com.seldelia.appgj.utils

object Constant {

     //微信appId
     const val WX_LOGIN_APP_ID = "WX_APP_ID_PLACEHOLDER"

     //卸载app的包名
     const val UNINSTALL_APK_PACKAGE_NAME = "com.easydoc.app"

     //图片文件缓存
     const val PIC_FILE_NAME = "Caches"

     //检查版本更新url
     const val CHECK_APP_VERSION = "http://updates.example:90/zzserver/checkversion/checkAppVersion"

     //没有获取到imsi和imei标识
     const val NOT_FOUND_IMSI = "not_found_imsi"
     const val NOT_FOUND_IMEI = "not_found_imei"

     const val PERMISSION_REQUEST_CODE = 100

     const val DOWNLOAD_PIC = 101

     const val SAVE_FILE_FAILED = 102

}
