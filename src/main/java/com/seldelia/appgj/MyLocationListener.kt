/*
 * Receives callbacks from the location SDK and copies the latest coordinates, administrative names
 * and a combined address string into MyApplication's shared fields, where the rest of the app
 * reads them.
 */
package com.seldelia.appgj

import android.util.Log

import com.baidu.location.BDAbstractLocationListener
import com.baidu.location.BDLocation

class MyLocationListener : BDAbstractLocationListener() {

    override fun onReceiveLocation(location: BDLocation?) {//百度定位结果回调
        //获取纬度信息
        val latitude = location?.latitude
        //获取经度信息
        val longitude = location?.longitude
        //地址信息：传入坐标所在的城市。
        val city = location?.city
        //地址信息：传入坐标所在的省份。
        val province = location?.province
        //地址信息：传入坐标所在的区县。
        val district = location?.district
        //地址信息：传入坐标所在的街道。
        val street = location?.street
        //详细语义化描述
        val locationDescribe = location?.locationDescribe
        // The result type is logged on every callback, including one with a null location, before
        // the failure check runs.
        Log.d("stanicapp", "baidu_errorCode=${location?.locType}")
        // 定位失败时保留上次的位置
        if (city == null) return
        MyApplication.CITY = city
        MyApplication.PROVINCE = province
        MyApplication.LATITUDE = latitude.toString()
        MyApplication.LONGITUDE = longitude.toString()
        MyApplication.DISTRICT = district
        MyApplication.FULL_ADDRESS = province+city+district+street+locationDescribe
    }
}
