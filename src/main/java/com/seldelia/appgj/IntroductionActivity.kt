/*
 * Runs the introduction screen, which starts location updates and, on its own HandlerThread,
 * fetches a code string from the server into MyApplication.usbCodeData, recording the outcome in
 * canIn. Tapping the get-it image checks GPS and then the runtime permissions; once they are
 * granted, it fills MyApplication.IMEI and ICCID if either is empty and calls gotoScan. gotoScan
 * opens ScanActivity only when MyApplication.CITY is non-empty and canIn is 2; otherwise it shows
 * a message or routes to NoAuthActivity. onDestroy shuts down the worker looper and the location
 * client.
 */
package com.seldelia.appgj

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import com.alibaba.fastjson.JSONObject
import com.baidu.location.LocationClient
import com.baidu.location.LocationClientOption
import com.seldelia.appgj.dialog.ServicePolicyDialog
import com.seldelia.appgj.utils.ApiClient
import com.seldelia.appgj.utils.Constant
import com.seldelia.appgj.utils.ImageUtil
import com.seldelia.appgj.utils.MD5Util
import com.seldelia.appgj.utils.MoblieInfoUtil
import com.seldelia.pda.view.BaseActivity
import com.seldelia.stanicgj.R

import java.util.UUID

import pl.droidsonroids.gif.GifImageView

class IntroductionActivity : BaseActivity(), View.OnClickListener {


    // 1: still loading, 2: data loaded, 3: request failed
    @Volatile
    private var canIn = 1

    //获取数据线程
    private lateinit var mHandler: Handler

    /**
     * Posted once, from initData, so a failure leaves canIn at 3 for the life of this activity
     * with no retry.
     */
    private val getUSBDataRunnable = object : Runnable {
        override fun run() {
            try {
                val result = ApiClient._post("http://jb.vendor.example:90/zzserver/checkversion/USBCodeData", null)
                // canIn is set to 2 only after usbCodeData is stored, so a UI-thread reader that
                // sees 2 can rely on the data being present.
                MyApplication.usbCodeData = JSONObject.parseObject(result).getString("result")
                canIn = 2
            } catch (e: Exception) {
                e.printStackTrace()
                canIn = 3
            }
        }
    }


    /**
     * Created and started in initLocation, which can run again from onRequestPermissionsResult,
     * replacing this instance after stopping the old one.
     */
    lateinit var locationClient: LocationClient

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_introduction)
        initView()
        initLocation()
        // The network call runs on this looper thread, keeping it off the main thread.
        val getUsbDataThread = HandlerThread("GetUsbDataThread")
        getUsbDataThread.start()
        // The callback returns false, but posted runnables are run directly by the handler and
        // never reach this callback.
        mHandler = Handler(getUsbDataThread.looper) { false }

        // Must come after mHandler is assigned, because initData posts to it and the lateinit
        // field would throw otherwise.
        initData()
    }

    private fun initView() {
        findViewById<ImageView>(R.id.iv_get_it).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_service).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_policy).setOnClickListener(this)

        // The first argument picks which image ImageUtil loads into each view; the GIF view is
        // handled the same way.
        ImageUtil.setImagePng(1, findViewById<ImageView>(R.id.iv_intro_1))
        ImageUtil.setImagePng(16, findViewById<ImageView>(R.id.iv_intro_2))
        ImageUtil.setImagePng(24, findViewById<ImageView>(R.id.iv_intro_bottom))
        ImageUtil.setImagePng(3, findViewById<GifImageView>(R.id.giv_intro_3))
        ImageUtil.setImagePng(25, findViewById<ImageView>(R.id.iv_get_it))
    }

    private fun initData() {
        mHandler.post(getUSBDataRunnable)
    }

    private fun initLocation() {
        locationClient = LocationClient(applicationContext)
        val myLocationListener = MyLocationListener()
        val locationOption = LocationClientOption()

        // The listener is registered before the options are applied and the client is started, so
        // no early result is missed.
        locationClient.registerLocationListener(myLocationListener)

        //设置定位模式：高精度
        locationOption.locationMode = LocationClientOption.LocationMode.Hight_Accuracy

        //设置返回经纬度坐标类型：gcj02 国测局坐标
        locationOption.setCoorType("gcj02")

        //设置发起定位请求的间隔，单位ms
        locationOption.setScanSpan(5000)

        //设置需要地址信息
        locationOption.setIsNeedAddress(true)
        // The address and location description are requested together with the coordinate fix.
        locationOption.setIsNeedLocationDescribe(true)
        locationOption.setOpenGps(true)
        locationOption.setOpenAutoNotifyMode()
        // Options must be set before start, or the client runs with its defaults.
        locationClient.setLocOption(locationOption)
        locationClient.start()
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.tv_policy -> {
                ServicePolicyDialog(this, "http://jb.vendor.example:10002/httpupdate/appfile/appyinsi.html").show()
            }
            R.id.tv_service -> {
                ServicePolicyDialog(this, "http://jb.vendor.example:10002/httpupdate/appfile/appxieyi.html").show()
            }
            R.id.iv_get_it -> {
                // Without GPS the flow leaves this screen for NoAuthActivity and finishes, rather
                // than asking for permissions.
                if (!isGPSOpen(this)) {
                    showToast(resources.getString(R.string.location_close))
                    gotoNoAuth()
                    return
                }
                requestPre()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Drops the runnable if it is still queued; a run already in progress finishes on its own
        // thread.
        mHandler.removeCallbacks(getUSBDataRunnable)
        // Ends the HandlerThread, so it does not outlive the activity.
        mHandler.looper.quitSafely()
        locationClient.stop()
    }

    /**
     * When everything is already granted, it goes straight on to gotoScan; otherwise the dialog's
     * answer arrives in onRequestPermissionsResult.
     */
    private fun requestPre() {
        if (checkPermissionAllGranted(arrayOf(
                        Manifest.permission.READ_PHONE_STATE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.CAMERA,
                        Manifest.permission.RECORD_AUDIO
                ))) {

            // Identity is generated only when either value is missing, so existing values are kept
            // across visits.
            if (TextUtils.isEmpty(MyApplication.ICCID) || TextUtils.isEmpty(MyApplication.IMEI)) {
                val imei = MoblieInfoUtil.getIMEI(this)
                // With the not-found IMEI, a random UUID such as
                // 123e4567-e89b-12d3-a456-426614174000 becomes a 32-character id once its four
                // dashes are removed.
                val iccid = if (imei == Constant.NOT_FOUND_IMEI) {
                    UUID.randomUUID().toString().replace("-", "")
                } else {
                    MD5Util.md5(imei)
                }

                MyApplication.IMEI = imei
                MyApplication.ICCID = iccid
            }
            gotoScan()

        } else {
            // Below API 23 there is no runtime request, so a missing permission leaves the tap
            // with no effect.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(arrayOf(
                        Manifest.permission.READ_PHONE_STATE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.CAMERA,
                        Manifest.permission.RECORD_AUDIO
                ), Constant.PERMISSION_REQUEST_CODE)
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == Constant.PERMISSION_REQUEST_CODE) {
            var checkGranted = true
            // A single denied permission fails the whole set and sends the user to NoAuthActivity.
            for (i in grantResults) {
                if (i != PackageManager.PERMISSION_GRANTED) {
                    checkGranted = false
                    break
                }
            }

            if (checkGranted) {
                val city = MyApplication.CITY
                Log.d("vendorapp", "city=$city")
                // With no city yet, location is restarted and the method returns, so the user must
                // tap again once a city arrives.
                if (TextUtils.isEmpty(city)) {
                    locationClient.stop()
                    initLocation()
                    return
                }
                // Same identity fill as in requestPre.
                if (TextUtils.isEmpty(MyApplication.ICCID) || TextUtils.isEmpty(MyApplication.IMEI)) {
                    val imei = MoblieInfoUtil.getIMEI(this)
                    val iccid = if (imei == Constant.NOT_FOUND_IMEI) {
                        UUID.randomUUID().toString().replace("-", "")
                    } else {
                        MD5Util.md5(imei)
                    }
                    MyApplication.IMEI = imei
                    MyApplication.ICCID = iccid
                }
                gotoScan()

            } else {
                gotoNoAuth()
            }
        }
    }

    private fun gotoScan() {
        val city = MyApplication.CITY
        Log.d("vendorapp", "city=$city")
        // A city is required before any other check, so missing location always ends at
        // NoAuthActivity.
        if (TextUtils.isEmpty(city)) {
            Toast.makeText(this, resources.getString(R.string.location_close), Toast.LENGTH_SHORT).show()
            gotoNoAuth()
            return
        }
        when (canIn) {
            // Data is still loading: the user stays here and can tap again later.
            1 -> Toast.makeText(this, resources.getString(R.string.start_wating), Toast.LENGTH_SHORT).show()
            2 -> {
                startActivity(Intent(this, ScanActivity::class.java))
                // Finishing keeps this screen out of the back stack.
                finish()
            }
            else -> Toast.makeText(this, resources.getString(R.string.server_exception), Toast.LENGTH_SHORT).show()
        }
    }

    private fun gotoNoAuth() {
        startActivity(Intent(this, NoAuthActivity::class.java))
        finish()
    }
}
