/*
 * Runs the launch screen. onCreate builds the views and starts a background HandlerThread, then
 * posts two network requests to it: one reports the phone brand and model, the other fetches
 * camera-range settings into MyApplication. Until the policy dialog is accepted for the current
 * version code, the start and language controls stay hidden. Tapping start checks permissions,
 * sets up device identifiers and posts the version check. That check sends NEED_UPDATE or
 * DONT_NEED_UPDATE back to the same handler, which switches to the UI thread to show the update
 * dialog or open IntroductionActivity.
 */
package com.seldelia.appgj

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.Manifest.permission.READ_PHONE_STATE
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.text.TextUtils
import android.view.View
import android.view.View.GONE
import android.view.View.INVISIBLE
import android.view.View.VISIBLE
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import com.RenviRia.DataPreProcess
import com.alibaba.fastjson.JSONObject
import com.seldelia.appgj.dialog.ChooseLanguageDialog
import com.seldelia.appgj.dialog.PolicyDialog
import com.seldelia.appgj.dialog.PolicyRepeatDialog
import com.seldelia.appgj.dialog.UpdateDialog
import com.seldelia.appgj.utils.ApiClient
import com.seldelia.appgj.utils.Constant
import com.seldelia.appgj.utils.ImageUtil
import com.seldelia.appgj.utils.LanguageUtil
import com.seldelia.appgj.utils.MD5Util
import com.seldelia.appgj.utils.MoblieInfoUtil
import com.seldelia.appgj.utils.SPUtils
import com.seldelia.pda.view.BaseActivity
import com.seldelia.pda.view.MvpView
import com.seldelia.stanicgj.R
import pl.droidsonroids.gif.GifImageView
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.HashMap
import java.util.UUID

/**
 * 启动页
 */
class MainActivity : BaseActivity(),
    MvpView,
    View.OnClickListener,
    ChooseLanguageDialog.OnSelectListener,
    PolicyDialog.OnRejectListener,
    PolicyRepeatDialog.OnRejectListener {

    /**
     * downLoadApk appends this name to the base download URL.
     */
    val mApkName = "SELDELIA.apk"
    /**
     * Only read in onStop, where a non-null value is passed to stopService.
     */
    private var downloadService: Intent? = null
    /**
     * Set by resetImage for the current language, which initView calls before any click can show
     * it as a toast.
     */
    private lateinit var locMes: String
    /**
     * Bound to the CheckAppVersionThread looper, so every posted runnable and both update messages
     * run off the UI thread, one at a time in posting order.
     */
    private lateinit var mHandler: Handler
    /**
     * Passed to ChooseLanguageDialog; taken from MyApplication.local in onCreate and replaced in
     * selected.
     */
    private var currentLocal: String = "zh"

    /**
     * Kept so exit can dismiss it and backDialog can show the same instance again.
     */
    private var policyDialog: PolicyDialog? = null
    private var repeatDialog: PolicyRepeatDialog? = null

    private var chooseLanguageDialog: ChooseLanguageDialog? = null


    /**
     * Runs on the background looper because ApiClient._post blocks on the network; any failure is
     * printed and leaves the MyApplication values unchanged.
     */
    private val mGetRangeRunnable = Runnable {
        try {
            //调用接口提交机型参数获取最佳拍照比例
            val map = HashMap<String, Any?>()
            map["phonemodel"] = MyApplication.MODEL
            map["phonebrand"] = MyApplication.BRAND
            val result = ApiClient._post(
                "http://app.example:90/checkversion/getBestRange", map
            )
            // All three keys are read before the first static field is written, so a missing key
            // throws and none of AF_STATE, RESOLUTION or range change.
            val resultObj = org.json.JSONObject(result)
            val range = resultObj.getInt("result")
            val setResolution = resultObj.getString("setResolution")
            MyApplication.AF_STATE = resultObj.getString("setafState")
            MyApplication.RESOLUTION = setResolution
            MyApplication.range = range

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * The GPS check only shows a toast and does not stop the flow; requestPre runs either way.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.giv_start -> {
                val givStart = findViewById<GifImageView>(R.id.giv_start)
                givStart.visibility = INVISIBLE
                val tvAppStatus = findViewById<TextView>(R.id.tv_app_status)
                tvAppStatus.visibility = VISIBLE
                if (!isGPSOpen(this)) {
                    showToast(locMes)
                }
                ImageUtil.setImageGif(
                    19, findViewById(R.id.giv_start)
                )
                ImageUtil.setBackground(
                    findViewById(R.id.rl_main)
                )
                // Either asks for permissions and brings the GIF back, or goes on to the version
                // check.
                requestPre()
            }
            R.id.iv_choose_language -> {
                showChooseLanguageDialog()
            }
        }

    }

    /**
     * Built fresh on each tap with currentLocal; the chosen language returns through selected.
     */
    private fun showChooseLanguageDialog() {
        chooseLanguageDialog = ChooseLanguageDialog(this, currentLocal)
        chooseLanguageDialog?.apply {
            setOnSelectListener(this@MainActivity)?.show()
        }
    }

    /**
     * Rejecting goes to exit and accepting goes to accept, both below.
     */
    private fun showPolicyDialog() {
        policyDialog =
            PolicyDialog(this, "http://app.example:10002/httpupdate/files/tongyi.html")
        policyDialog?.apply {
            setOnRejectListener(this@MainActivity)?.show()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        //去掉标题栏
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        //去掉信息栏，即全屏显示
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN)
        // Comes after requestWindowFeature, which Android requires to be called before content is
        // set.
        setContentView(R.layout.activity_main)
        //当前语言
        currentLocal = MyApplication.local
        initView()
        // Stopped only by quitSafely in onDestroy.
        val checkAppVersionThread = HandlerThread("CheckAppVersionThread")
        checkAppVersionThread.start()
        // The callback runs on the background thread, so each branch moves its view work into
        // runOnUiThread; returning true marks the message as handled.
        mHandler = Handler(checkAppVersionThread.looper, Handler.Callback { msg ->
            when (msg.what) {
                NEED_UPDATE -> {
                    // Holds the server's update message, set by mCheckAppVersionRunnable.
                    val info: String = msg.obj.toString()
                    runOnUiThread {
                        val updateDialog =
                            UpdateDialog(this, 0, info,
                                resources.getString(R.string.soft_update_title))
                        // Choosing update closes the dialog and starts the download service.
                        updateDialog.setOnexitListener(object : UpdateDialog.OnexitListener {
                            override fun update() {
                                updateDialog.dismiss()
                                downLoadApk()
                            }
                        })
                        updateDialog.show()
                    }
                }
                // MainActivity is not finished here, so it stays on the back stack below
                // IntroductionActivity.
                DONT_NEED_UPDATE -> runOnUiThread {
                    findViewById<TextView>(R.id.tv_app_status).visibility = INVISIBLE
                    findViewById<GifImageView>(R.id.giv_start).visibility = VISIBLE
                    startActivity(Intent(this, IntroductionActivity::class.java))
                }
            }
            true
        })
        // Both go to one looper, so the brand report finishes before the range request starts.
        sendBrandAndModel()
        //获取最佳比例
        getRange()
    }

    private fun getRange() {
        mHandler.post(mGetRangeRunnable)
    }

    //请求权限
    private fun requestPre() {

        // All four permissions must be granted; if any is missing, the GIF is shown again so the
        // user can retry.
        if (!checkPermissionAllGranted(
                arrayOf(READ_PHONE_STATE,
                    WRITE_EXTERNAL_STORAGE,
                    READ_EXTERNAL_STORAGE,
                    ACCESS_FINE_LOCATION)
            )) {
            findViewById<GifImageView>(R.id.giv_start).visibility = VISIBLE
            findViewById<TextView>(R.id.tv_app_status).visibility = INVISIBLE
            // Runtime requests exist only from API 23; the answer comes back in
            // onRequestPermissionsResult with PERMISSION_REQUEST_CODE.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(
                    arrayOf(READ_PHONE_STATE,
                        WRITE_EXTERNAL_STORAGE,
                        READ_EXTERNAL_STORAGE,
                        ACCESS_FINE_LOCATION), Constant.PERMISSION_REQUEST_CODE
                )
            }
        } else {
            ImageUtil.setImageGif(
                19, findViewById(R.id.giv_start)
            )
            ImageUtil.setBackground(
                findViewById(R.id.rl_main)
            )
            // Only posted here, so the identifier block below runs on the UI thread straight away,
            // before the check does.
            checkAppVersion()
            //获取设备号并生成设备标识
            if (TextUtils.isEmpty(MyApplication.ICCID) || TextUtils.isEmpty(
                    MyApplication.IMEI)) {
                val imei = MoblieInfoUtil.getIMEI(this)
                var iccid = imei
                if (Constant.NOT_FOUND_IMEI == imei) {
                    iccid = UUID.randomUUID().toString().replace("-", "")
                } else {
                    iccid = MD5Util.md5(imei)
                }
                MyApplication.IMEI = imei
                MyApplication.ICCID = iccid
            }

        }

    }

    private fun initView() {
        // Both controls stay hidden until the consent check below decides to show them.
        findViewById<GifImageView>(R.id.giv_start).visibility = GONE
        findViewById<ImageView>(R.id.iv_choose_language).visibility = GONE
        findViewById<GifImageView>(R.id.giv_start).setOnClickListener(this)
        findViewById<ImageView>(R.id.iv_choose_language).setOnClickListener(this)
        //设置按钮图片
        ImageUtil.setImagePng(
            37, findViewById(R.id.iv_choose_language))
        ImageUtil.setImageGif(
            19, findViewById(R.id.giv_start))
        ImageUtil.setBackground(findViewById(R.id.rl_main))
        resetImage()

        // accept stores "<versionCode>_1", and only the part before "_" is compared. Example:
        // stored "57_1" with local code 57 shows the controls; after moving to code 58 the policy
        // dialog appears again. The default "0" means a first install with a code of 1 or more
        // sees the dialog.
        val first = SPUtils.get(this, "ver_first", "0").toString()
        if (first.split("_")[0].toInt() >= getLocalVersionCode()) {
            findViewById<GifImageView>(R.id.giv_start).visibility = VISIBLE
            findViewById<ImageView>(R.id.iv_choose_language).visibility = VISIBLE
        } else {
            showPolicyDialog()
        }
    }

    /**
     * The app configuration changes here only below Android N; on N and later this method only
     * saves the choice and updates MyApplication.local.
     */
    private fun changeLanguage(language: String) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            LanguageUtil.changeAppLanguage(MyApplication.getContext(), language)
        }
        SPUtils.put(MyApplication.getContext(), "language", language)
        MyApplication.local = language
        resetImage()
    }

    /**
     * Any language code other than zh, ja or ko gets the English texts; the images are reloaded
     * afterwards for the new language.
     */
    private fun resetImage() {
        when (MyApplication.local) {
            "zh" -> {
                findViewById<TextView>(R.id.tv_app_status).text = "启动中，请稍候..."
                locMes = "定位功能已被禁用，请在设置中打开。"
            }
            "ja" -> {
                findViewById<TextView>(R.id.tv_app_status).text = "起動中。。。"
                locMes = "ＧＰＳ機能が無効になっているので、「設定」で設定してください。"
            }
            "ko" -> {
                findViewById<TextView>(R.id.tv_app_status).text = "잠시만 기다리십시오"
                locMes = "포지셔닝기능 사용금지, 설정에서 켜십시오"
            }
            else -> {
                findViewById<TextView>(R.id.tv_app_status).text = "Starting, please wait a moment"
                locMes = "Location service is disabled, please enable it in settings"
            }
        }
        //设置gif图
        ImageUtil.setImageGif(
            19, findViewById(R.id.giv_start))
        //设置背景
        ImageUtil.setBackground(findViewById(R.id.rl_main))
        //设置按钮图片
        ImageUtil.setImagePng(
            37, findViewById(R.id.iv_choose_language))
    }


    private fun checkAppVersion() {
        mHandler.post(mCheckAppVersionRunnable)
    }

    //检查版本更新
    private var mCheckAppVersionRunnable = Runnable {
        try {
            val map = HashMap<String, Any?>()
            map["appcode"] = "SELDELIA"
            val response = ApiClient._post(
                "http://app.example:90/zzserver/checkversion/checkAppVersion",
                map)
            val jsonObject = JSONObject.parseObject(response)
            //获取版本号
            val version: String = jsonObject.getString("version")
            val versionCode = version.toInt()
            //获取更新消息
            val versionMessage = jsonObject.getString("message")
            if (versionCode > getLocalVersionCode()) {
                //创建了一个带有消息的携带值
                val msg = mHandler.obtainMessage(NEED_UPDATE)
                msg.obj = versionMessage
                mHandler.sendMessage(msg)
            } else {
                //不需要更新
                mHandler.sendEmptyMessage(DONT_NEED_UPDATE)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Called from the update dialog on the UI thread; the status text shows progress while
     * DownLoadService fetches the file.
     */
    internal fun downLoadApk() {
        //需要更新
        findViewById<TextView>(R.id.tv_app_status).text = resources.getString(R.string.soft_updating)
        findViewById<TextView>(R.id.tv_app_status).visibility = VISIBLE
        findViewById<GifImageView>(R.id.giv_start).visibility = GONE
        val intent = Intent(this, DownLoadService::class.java)
        intent.putExtra("downloadurl", DataPreProcess().GetAppVersionUrl() + mApkName)
        startService(intent)
    }

    /**
     * 根据url路径获得图片
     */
    @Throws(Exception::class)
    fun getImage(path: String): ByteArray? {
        // A blocking request with a 5-second connect timeout; it returns the body bytes only for
        // HTTP 200 and null otherwise.
        val url =
            URL(path)
        //打开连接，得到的是一个HttpURLConnection对象
        val conn = url.openConnection() as HttpURLConnection
        //设置超时时间
        conn.connectTimeout = 5000
        //设置请求方法
        conn.requestMethod = "GET"
        val inStream = conn.inputStream//获取到输入流对象
        //状态码为200时读取数据
        return if (conn.responseCode == HttpURLConnection.HTTP_OK) {
            readStream(inStream)
        } else null
    }

    /**
     * 从inputstream当中读取图片到内存中
     */
    @Throws(Exception::class)
    fun readStream(inStream: InputStream): ByteArray {
        // Copies at most 1024 bytes per read until read returns -1, then closes both streams, so
        // the caller's stream cannot be reused. Example: a 2500-byte body may arrive as 1024 +
        // 1024 + 452.
        val outStream =
            ByteArrayOutputStream()
        val buffer = ByteArray(1024)
        var len = 0
        while ((inStream.read(buffer).also { len = it }) != -1) {
            outStream.write(buffer, 0, len)
        }
        outStream.close()
        inStream.close()
        return outStream.toByteArray()
    }

    /**
     * 获取VersionCode
     */
    private fun getLocalVersionCode(): Int {
        // Stays 0 when the package lookup fails. Any server version above 0 then counts as an
        // update, and any stored "ver_first" counts as accepted.
        var versionCode = 0
        try {
            val packageInfo = packageManager.getPackageInfo(
                "com.seldelia.stanicgj", 0)
            versionCode = packageInfo.versionCode
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return versionCode
    }

    /**
     * One denial sends the user to openAppDetails. An empty grantResults, which Android delivers
     * when a request is interrupted, skips the loop and counts as granted.
     */
    override fun onRequestPermissionsResult(requestCode: Int,
                                            permissions: Array<String>,
                                            grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == Constant.PERMISSION_REQUEST_CODE) {
            var result = true
            for (resultCode in grantResults) {
                if (resultCode != PackageManager.PERMISSION_GRANTED) {
                    result = false
                    break
                }
            }
            if (result) {
                // Same identifier setup as in requestPre, for the case where the grant arrives
                // through this callback.
                if (TextUtils.isEmpty(MyApplication.ICCID) || TextUtils.isEmpty(
                        MyApplication.IMEI)) {
                    val imei = MoblieInfoUtil.getIMEI(this)
                    var iccid = imei
                    if (Constant.NOT_FOUND_IMEI == imei) {
                        iccid = UUID.randomUUID().toString().replace("-", "")
                    } else {
                        iccid = MD5Util.md5(imei)
                    }
                    MyApplication.IMEI = imei
                    MyApplication.ICCID = iccid
                }
                checkAppVersion()
            } else {
                openAppDetails()
            }
        }
    }

    /**
     * 上报手机品牌和型号
     */
    private fun sendBrandAndModel() {
        mHandler.post(mSendBrandRunnable)
    }

    /**
     * Sends brand and model joined by a hyphen, for example "Acme" and "X1" become "Acme-X1";
     * fastjson's getIntValue gives 0 when "result" is missing.
     */
    private val mSendBrandRunnable = Runnable {
        try {
            val map = HashMap<String, Any?>()
            map["mobilemodels"] = MyApplication.BRAND + "-" + MyApplication.MODEL
            val jsonObject = JSONObject.parseObject(
                ApiClient._post(
                    "http://app.example:90/mobileIsTurnOn", map))
            val isTurnOn = jsonObject.getIntValue("result")
            MyApplication.isTurnOn = isTurnOn
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun selected(language: String) {
        changeLanguage(language)
        // Keeps the next language dialog in step with the choice just made.
        currentLocal = language
        chooseLanguageDialog?.dismiss()
    }

    override fun onDestroy() {
        super.onDestroy()
        // quitSafely lets messages that are already due finish, then ends the background thread.
        mHandler.looper.quitSafely()
    }

    override fun onStop() {
        super.onStop()//服务需要关闭
        downloadService?.let { stopService(it) }
        // Removes only runnables still waiting; one already running continues, and queued update
        // messages stay.
        mHandler.removeCallbacks(mCheckAppVersionRunnable)
        mHandler.removeCallbacks(mSendBrandRunnable)
        mHandler.removeCallbacks(mGetRangeRunnable)
    }

    /**
     * update 1
     * dontNeedupdate 2
     */
    companion object {
        /**
         * Message codes read by mHandler's callback.
         */
        private const val NEED_UPDATE = 1
        private const val DONT_NEED_UPDATE = 2
        private const val TAG = "MainActivity"
    }

    /**
     * Required by MvpView; this screen ignores the data.
     */
    override fun showData(data: Any) {

    }

    /**
     * 返回点击否
     */
    override fun exit() {
        // The policy dialog is only dismissed, so backDialog can show the same instance again.
        policyDialog?.dismiss()
        repeatDialog = PolicyRepeatDialog(this)
        repeatDialog?.setOnRejectListener(this)?.show()
    }

    /**
     * 返回点击是
     */
    override fun accept() {
        policyDialog?.dismiss()
        // Records the current version code, so initView skips the dialog until the version code
        // goes up.
        SPUtils.put(this, "ver_first", getLocalVersionCode().toString() + "_1")
        findViewById<GifImageView>(R.id.giv_start).visibility = VISIBLE
        findViewById<ImageView>(R.id.iv_choose_language).visibility = VISIBLE
    }

    /**
     * 重新显示政策弹窗
     */
    override fun backDialog() {
        // Brings back the original policy dialog, keeping the exit and accept callbacks wired.
        repeatDialog?.dismiss()
        policyDialog?.show()
    }

    /**
     * 返回退出申请弹窗
     */
    override fun quit() {
        // Declining at the second prompt closes the launch screen.
        finish()
    }
}
