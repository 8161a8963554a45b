/*
 * Shows the outcome of a barcode or QR scan: initView reads the launching intent's extras and
 * picks whether a plain text view, a result image or the WebView is visible. When a web address is
 * to be shown, openJsp either loads it directly or, if its query carries a data1= parameter, posts
 * an encrypted "upd" form value to the address's path. The WebView's client sends tel: links to
 * the dialer and every other navigation to WebShowActivity, after which this screen finishes.
 * Pages can call getCodeByScan through the "seldeliaApp" bridge, which starts CaptureActivity with
 * request code 11; onActivityResult then posts the stored boxCode and the scanned result back to
 * the page's site.
 */
package com.seldelia.appgj

import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.appcompat.app.AlertDialog

import com.desclass.DES
import com.desclass.scan.activity.CaptureActivity
import com.seldelia.appgj.utils.ImageUtil
import com.seldelia.pda.view.BaseActivity
import com.seldelia.stanicgj.R

import kotlinx.android.synthetic.main.activity_result.*

import org.apache.commons.httpclient.util.EncodingUtil

/**
 * Acts as its own click listener, so the continue, exit and light buttons all go through the
 * single onClick dispatcher.
 */
class ResultActivity : BaseActivity(), View.OnClickListener {

    private var from = 0// 跳转来源
    private var isOpen = 0// 是否打开
    /**
     * Holds the full-screen view that mChromeClient swapped in for wv_result; it is null while the
     * WebView is in the layout.
     */
    private var myView: View? = null
    /**
     * Read from the "tag" extra. When it is false, the isOpen 2 web branch and the QR branch show
     * only iv_result instead of loading a page.
     */
    private var tag = true
    private var url = ""// 打开的网址
    private var lang = ""
    private val desMiYue = "zzstanic"
    /**
     * Tracks whether iv_result_tip is shown. giv_light flips it and swaps the button image to
     * match, but the five-second timer in initData hides the tip without changing this flag.
     */
    private var isShowTip = true
    private var shareUrl = ""
    private var sharePic = ""
    /**
     * Share address that is derived from shareUrl only in the isOpen 2 web branch and passed to
     * WebShowActivity; on every other path it stays empty.
     */
    private var strFXURL = ""
    /**
     * Set by getCodeByScan and read in onActivityResult, so these carry the page's values across
     * the CaptureActivity round trip.
     */
    var boxCode = ""
    var activationUrl = ""
    private var shareTitle = ""
    // 消息处理器
    private val handler = Handler { false }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_result)
        initView()
        initData()
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.iv_continue // 继续识别
            -> {
                // finish() removes this screen, so pressing back in the new scanner does not
                // return to this result.
                startActivity(Intent(this@ResultActivity, ScanActivity::class.java))
                finish()
            }
            R.id.iv_out // 退出app
            -> {
                val builder = AlertDialog.Builder(this@ResultActivity)
                builder.setMessage(R.string.isOut)
                builder.setTitle(R.string.tishi1)
                builder.setPositiveButton(R.string.queding) { dialog, which ->
                    dialog.dismiss()
                    SeldeliaManger.getSeldeliaManger().appExit(this@ResultActivity)
                }
                builder.setNegativeButton(R.string.soft_update_cancel) { dialog, which -> dialog.dismiss() }
                builder.create().show()
            }
            R.id.giv_light -> if (isShowTip) {
                isShowTip = false
                iv_result_tip.visibility = View.GONE
                giv_light.setImageResource(R.mipmap.anniuleft)
            } else {
                isShowTip = true
                iv_result_tip.visibility = View.VISIBLE
                giv_light.setImageResource(R.mipmap.anniu)
            }
        }
    }

    // 实例化对象
    private fun initView() {
        ImageUtil.setImagePng(1, iv_res_1)
        ImageUtil.setImagePng(13, iv_res_2)
        ImageUtil.setImagePng(10, iv_result)
        ImageUtil.setImagePng(11, iv_result_tip)
        ImageUtil.setImagePng(4, iv_continue)
        ImageUtil.setImagePng(7, iv_out)
        ImageUtil.setImagePng(24, iv_result_bottom)
        // A launch without extras throws here, before the try below can catch it.
        val bundle = intent.extras!!
        try {
            from = bundle.getInt("from")// 获取从哪里跳转至本活动的标识
            tag = bundle.getBoolean("tag")
            // The WebView is configured before any branch runs, so openJsp always loads into a
            // view that already has its clients and bridge attached.
            initWebView()
            iv_continue.setOnClickListener(this)
            iv_out.setOnClickListener(this)
            giv_light.setOnClickListener(this)

            // 1 means a barcode and 2 a QR code; any other value leaves every view as the layout
            // declares it.
            if (from == 1) { // 数据为条形码
                url = bundle.getString("url")!!// 获取一维码
                lang = bundle.getString("lang")!!// 获取语言
                isOpen = bundle.getInt("isOpen")// 是否打开
                // The four branches cover isOpen 1 or 2 combined with whether url starts with
                // "http"; any other isOpen value changes nothing.
                if (isOpen == 2 && !url.startsWith("http")) {// 能打开外部链接，但是不是网址
                    tv_result.visibility = View.VISIBLE
                    iv_res_2.visibility = View.GONE
                    if (!TextUtils.isEmpty(url)) {
                        tv_result.text = url
                    }
                    iv_result.visibility = View.GONE
                    wv_result.visibility = View.GONE
                } else if (isOpen == 2 && url.startsWith("http")) {// 能打开外部链接,是网址
                    if (tag) {
                        iv_result.visibility = View.GONE
                        tv_result.visibility = View.GONE
                        wv_result.visibility = View.VISIBLE
                        shareUrl = url
                        val indexStart = shareUrl.lastIndexOf(".jsp")
                        if (indexStart <= 0) {
                            val indexStart2 = shareUrl.lastIndexOf(".")
                            strFXURL = "${shareUrl.substring(0, indexStart2)}_fx.jsp"
                        } else {
                            strFXURL = "${shareUrl.substring(0, indexStart)}_fx.jsp"
                        }
                        openJsp()
                    } else {
                        tv_result.visibility = View.GONE
                        iv_result.visibility = View.VISIBLE
                        iv_res_2.visibility = View.GONE
                        wv_result.visibility = View.GONE
                    }
                } else if (isOpen == 1 && !url.startsWith("http")) {// 不能打开外部链接，但是不是网址
                    iv_result.visibility = View.GONE
                    tv_result.visibility = View.VISIBLE
                    iv_res_2.visibility = View.GONE
                    if (!TextUtils.isEmpty(url)) {
                        tv_result.text = url
                    }
                    wv_result.visibility = View.GONE
                } else if (isOpen == 1 && url.startsWith("http")) {// 不能打开外部链接，但是是网址
                    iv_result.visibility = View.GONE
                    tv_result.visibility = View.GONE
                    wv_result.visibility = View.VISIBLE
                    var lanl = MyApplication.local
                    //手机语言
                    if (TextUtils.isEmpty(lanl)) {
                        lanl = MyApplication.local
                    }
                    //判断lang中是否包含手机语言
                    if (lang.contains(lanl) && url.contains(".jsp")) {
                        val indexStart = url.lastIndexOf(".jsp")
                        //获得jsp后面的参数
                        val parameStr = url.substring(indexStart + 4)
                        val beforeStr = url.substring(0, indexStart)
                        url = "${beforeStr}_$lanl.jsp$parameStr"
                    }
                    openJsp()
                }
            } else if (from == 2) {// 数据为二维码
                if (tag) {
                    val response = bundle.getString("response")!!// 获取二维码
                    // A response containing either marker phrase is shown as text and is never
                    // loaded.
                    val shen = response.indexOf("再次鉴别")
                    val ji = response.indexOf("继续鉴别")
                    if (shen > -1 || ji > -1) {
                        tv_result.visibility = View.VISIBLE
                        iv_res_2.visibility = View.GONE
                        if (!TextUtils.isEmpty(response)) {
                            tv_result.text = response
                        }
                        iv_result.visibility = View.GONE
                        wv_result.visibility = View.GONE
                    } else {
                        // Only a response of five or more characters whose first four are "http"
                        // is loaded; anything else leaves the views at their layout defaults.
                        if (response.length >= 5) {
                            val str = response.substring(0, 4)
                            if (str.indexOf("http") > -1) {
                                iv_result.visibility = View.GONE
                                tv_result.visibility = View.GONE
                                wv_result.visibility = View.VISIBLE

                                url = response
                                openJsp()
                            }
                        }
                    }

                } else {
                    iv_result.visibility = View.VISIBLE
                    iv_res_2.visibility = View.GONE
                    tv_result.visibility = View.GONE
                    wv_result.visibility = View.GONE
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun initData() {
        // 5秒后隐藏提示信息
        handler.postDelayed({
            iv_result_tip.visibility = View.GONE
            giv_light.setImageResource(R.mipmap.anniuleft)
        }, (5 * 1000).toLong())
    }

    private fun openJsp() {
        var strUrl = ""
        val index = url.indexOf("?")
        if (index == -1) {
            wv_result.loadUrl(url)
        } else {
            val strUrl1 = url.substring(0, index)
            strUrl = url.substring(index + 1)
            val i = strUrl.indexOf("data1=")
            if (i > -1) {
                var s = strUrl.substring(i + 6)
                val MiYue = s.substring(s.length - 8)
                strUrl = strUrl.substring(0, i)
                val time = System.currentTimeMillis().toString()
                try {
                    // Joins the timestamp, s encrypted with desMiYue, and the timestamp encrypted
                    // with the data1 key, using ",,,," between them; the joined string is then
                    // encrypted again with desMiYue.
                    var str = "$time,,,,${DES.encryptDES(s, desMiYue, desMiYue)},,,," +
                            "${DES.encryptDES(time, MiYue, MiYue)}"
                    str = DES.encryptDES(str, desMiYue, desMiYue);
                    // Each replacement inserts only "%" and hex digits and never adds a character
                    // that a later step matches, so the order of the escapes does not change the
                    // result.
                    str = str.replace("\\+".toRegex(), "%2B")
                    str = str.replace(" ".toRegex(), "%20")
                    str = str.replace("/".toRegex(), "%2F")
                    str = str.replace("\\?".toRegex(), "%3F")
                    str = str.replace("#".toRegex(), "%23")
                    str = str.replace("&".toRegex(), "%26")
                    str = str.replace("=".toRegex(), "%3D")
                    // A missing package throws NameNotFoundException, which the catch absorbs, and
                    // then nothing is loaded.
                    val packInfo = packageManager.getPackageInfo("com.seldelia.stanicgj", 0)
                    strUrl = "${strUrl}ver=${packInfo.versionName}A&upd=$str"
                    // The request is a POST to the address without its query; the rebuilt
                    // parameters travel as the body instead.
                    wv_result.postUrl(strUrl1, EncodingUtil.getBytes(strUrl, "BASE64"))
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            } else {
                wv_result.loadUrl(url)
            }
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun initWebView() {
        wv_result.scrollBarStyle = View.SCROLLBARS_INSIDE_OVERLAY// 设置滚动条样式
        wv_result.webViewClient = object : WebViewClient() {

            override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
                // 显示加载框
                pb_load.visibility = View.VISIBLE
                // iv_res_2 is shown together with the progress bar while a page loads and is
                // hidden again when it finishes.
                iv_res_2.visibility = View.VISIBLE
            }

            override fun onPageFinished(view: WebView, url: String?) {
                // 隐藏加载框
                pb_load.visibility = View.GONE
                iv_res_2.visibility = View.GONE
            }

            override fun shouldOverrideUrlLoading(view: WebView, url: String?): Boolean {
                // 拨打电话
                if (url?.substring(0, 3)!!.matches("tel".toRegex())) {
                    val parse = Uri.parse(url)
                    val intent = Intent()
                    intent.action = Intent.ACTION_DIAL
                    intent.data = parse
                    startActivity(intent)
                    return true
                }
                // Every other link leaves this screen. shareTitle is never assigned in this class,
                // so the title sent is always empty.
                val intent = Intent(this@ResultActivity, WebShowActivity::class.java)
                intent.putExtra("strUrl", url)
                intent.putExtra("shareUrl", strFXURL)
                intent.putExtra("webTitle", shareTitle)
                startActivity(intent)
                finish()
                return true
            }

        }
        wv_result.webChromeClient = mChromeClient
        val ws = wv_result.settings
        ws.javaScriptEnabled = true
        ws.pluginState = WebSettings.PluginState.ON
        ws.javaScriptCanOpenWindowsAutomatically = true
        ws.allowFileAccess = true
        ws.useWideViewPort = true// 设置此属性，可任意比例缩放
        ws.loadWithOverviewMode = true
        ws.setBuiltInZoomControls(true)// 显示放大缩小
        ws.setSupportZoom(true)// 可以缩放
        ws.domStorageEnabled = true
        ws.setAppCacheEnabled(true)
        // Page scripts see this activity as seldeliaApp, and only methods marked
        // @JavascriptInterface, here getCodeByScan, are callable from them.
        wv_result.addJavascriptInterface(this, "seldeliaApp")
    }

    /**
     * 辅助工具类 WebChromeClient
     */
    private var mChromeClient: WebChromeClient = object : WebChromeClient() {
        private var myCallback: CustomViewCallback? = null

        // If a custom view is already active, this call only releases its callback and returns
        // without swapping any views.
        override fun onShowCustomView(view: View, callback: CustomViewCallback) {
            if (myCallback != null) {
                myCallback!!.onCustomViewHidden()
                myCallback = null
                return
            }

            // Takes the WebView out of its parent and puts the player view in its place;
            // onHideCustomView reverses the swap.
            val parent = findViewById<WebView>(R.id.wv_result).parent as ViewGroup// 除去其他控件，这里只放了视屏播放器相关的控件
            parent.removeView(findViewById<WebView>(R.id.wv_result))
            parent.addView(view)
            myView = view
            myCallback = callback
            mChromeClient = this
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
        }


        // Restores wv_result only if a custom view was swapped in, and in either case keeps the
        // screen in portrait.
        override fun onHideCustomView() {
            if (myView != null) {
                if (myCallback != null) {
                    myCallback!!.onCustomViewHidden()
                    myCallback = null
                }
                val parent = myView?.parent as ViewGroup
                parent.removeView(myView)
                parent.addView(findViewById<WebView>(R.id.wv_result))
                myView = null
            }
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        // Tears down the WebView together with the activity so its pages and resources do not
        // outlive it.
        wv_result.removeAllViews()
        wv_result.destroy()
    }

    /**
     * Runs on the WebView's bridge thread, not the main thread. A url whose authority differs from
     * the loaded page's url is ignored.
     */
    @JavascriptInterface
    fun getCodeByScan(boxcode: String, url: String) {
        // 激活信息只提交到本页所在的站点
        if (Uri.parse(url).authority != Uri.parse(this.url).authority) return
        activationUrl = url
        boxCode = boxcode

        startActivityForResult(Intent(this, CaptureActivity::class.java), 11)
    }

    // 扫码结果返回后提交激活信息
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // 11 matches the request code used in getCodeByScan, and a cancelled scan posts nothing.
        // The post goes to activationUrl with "apppage/jihuo.jsp" appended directly, so
        // activationUrl needs a trailing slash.
        if (requestCode == 11 && resultCode == RESULT_OK) {
            val bundle = data?.extras
            val result = bundle!!.getString("result")
            wv_result.postUrl("${activationUrl}apppage/jihuo.jsp",
                    EncodingUtil.getBytes("boxcode=${boxCode}&imei=${result}", "BASE64"))
        }
    }

    /**
     * 返回键：网页可后退时先后退
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Back steps through the WebView's history first and closes the activity only when the
        // history has no earlier page.
        if (keyCode == KeyEvent.KEYCODE_BACK && wv_result.canGoBack()) {
            wv_result.goBack()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }
}
