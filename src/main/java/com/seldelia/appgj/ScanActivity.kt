/*
 * Runs a camera scan screen that takes one preview frame at a time and first tries a ZXing QR
 * decode on a centred square crop. When that fails, it hands a wider crop to the native CodeDecJni
 * decoder, then its left-right mirror, then its top-bottom mirror. Frame intake is gated by
 * mGetFrame and by handler messages: STOP_FRAME detaches the frame processor and CONTINUE
 * reattaches it, so each frame is finished before the next is taken. A QR text is queried on a
 * background thread. A native result is checked by DataPreProcess and uploaded through the thread
 * pool or a plain thread, depending on screen width. Replies return to the main-thread handler,
 * which switches the torch, shows tips or opens the next activity, while a one-second timer leaves
 * for TimeOutActivity after 30 ticks without a reset.
 */
package com.seldelia.appgj

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.Point
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.YuvImage
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Message
import android.text.TextUtils
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.LifecycleOwner
import com.RenviRia.DataPreProcess
import com.alibaba.fastjson.JSONObject
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.Result
import com.google.zxing.common.HybridBinarizer
import com.lpcode.CodeDecJni
import com.otaliastudios.cameraview.CameraListener
import com.otaliastudios.cameraview.CameraOptions
import com.otaliastudios.cameraview.controls.Flash
import com.otaliastudios.cameraview.frame.Frame
import com.otaliastudios.cameraview.frame.FrameProcessor
import com.otaliastudios.cameraview.size.Size
import com.otaliastudios.cameraview.size.SizeSelector
import com.seldelia.appgj.bean.DecodeResult
import com.seldelia.appgj.bean.DecodeState
import com.seldelia.appgj.bean.QrDecodeBean
import com.seldelia.appgj.bean.ResultParam
import com.seldelia.appgj.utils.ApiClient
import com.seldelia.appgj.utils.Base64
import com.seldelia.appgj.utils.ImageUtil
import com.seldelia.appgj.utils.MD5Util
import com.seldelia.appgj.utils.SPUtils
import com.seldelia.appgj.view.ViewfinderView
import com.seldelia.pda.view.BaseActivity
import com.seldelia.stanicgj.R
import kotlinx.android.synthetic.main.activity_scan.*
import java.io.File
import java.io.FileOutputStream
import java.io.ByteArrayOutputStream
import java.math.BigDecimal
import java.util.Timer
import java.util.TimerTask
import java.util.UUID
import java.util.concurrent.LinkedBlockingDeque
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

/**
 * Implements View.OnClickListener so the torch and exit icons share onClick. It passes itself to
 * the camera view as its lifecycle owner in initCamera.
 */
class ScanActivity : BaseActivity(), View.OnClickListener, LifecycleOwner {
    /**
     * Message codes that the handler's when block dispatches on. A new code must not reuse a value
     * that block already handles, or its messages would run the other branch.
     */
    companion object {
        private const val TAG = "ScanActivity"
        private const val SMALL = 2
        private const val WAIT = 3
        private const val PUT_LABEL_IN_RECT = 5
        private const val NO_LIGHT = 6
        private const val QR_DECODE = 7
        private const val QR_SUCCESS = 8
        private const val DEAL_SMALL_RESPONSE = 9
        private const val DEAL_RESPONSE = 1
        private const val GET_PASSWORD = 4
        private const val SEND_COUNT = 4
        private const val TIP_POP = 10
        private const val LIGHT_TURN_ON = 14
        private const val LIGHT_TURN_OFF = 11
        private const val STOP_FRAME = 12
        private const val CONTINUE = 13
    }

    /**
     * Crop of the frame that is passed to the native decoder. getCodeBitmap also writes this
     * field, so after codeDecode it always holds the latest crop.
     */
    private var decodeBitmap: Bitmap? = null
    /**
     * The mirrored copies are kept in fields, together with lrBitmap below, so that onDestroy can
     * recycle them.
     */
    private var lrBitmap: Bitmap? = null
    private var tbBitmap: Bitmap? = null
    /**
     * Failed server verdicts counted by sendToServiceDecode. It only increments while below 2, and
     * reaching 2 flips the torch once. It resets to 0 when the torch is switched off by hand and
     * before MagnifierActivity opens.
     */
    private var failTime = 0
    /**
     * Whole frame decoded back from JPEG. It is the source for the native crop, the QR upload
     * image and the saved sdpic file.
     */
    private var bigBitmap: Bitmap? = null
    /**
     * Image returned by AnalyzeDecodeData. The pool runnable reads it later, so it must be set
     * before WAIT is sent.
     */
    private var successBitmap: Bitmap? = null
    private var mSuccessfulFocus = false
    /**
     * 1 means the torch is on and 2 means it is off, as written by onClick and the LIGHT_TURN_ON
     * and LIGHT_TURN_OFF branches. It is volatile because the pool thread reads it while the main
     * thread writes it. It is copied from MyApplication.isTurnOn once, when the activity is
     * constructed.
     */
    @Volatile
    private var isTurnOn = MyApplication.isTurnOn
    /**
     * Gate for DecodeFrameProcessor: true lets exactly one frame through, and that frame sets it
     * to false. Only onCreate, CONTINUE and the handler's catch blocks set it back to true.
     */
    @Volatile
    private var mGetFrame = false
    private val frameProcessor = DecodeFrameProcessor()
    /**
     * Screen size taken from the viewfinder in initCamera. The crop arithmetic and the old/new
     * server choice read it, so it must be set before the first frame arrives.
     */
    private lateinit var screenPoint: Point
    /**
     * Reference portrait resolution. It is the only preview size the selector accepts, it anchors
     * the crop arithmetic, and screens narrower than its width send uploads to
     * sendToOldServiceDecode.
     */
    private val basePoint = Point(1080, 1920)
    /**
     * Shared ZXing reader, limited to QR_CODE by the hints set in initCamera.
     */
    private val reader = MultiFormatReader()
    private val cdj = CodeDecJni()
    private lateinit var viewfinderView: ViewfinderView
    /**
     * How many times one kind of analysis error must repeat before doSuccess shows its tip. Each
     * of the counters below resets to 0 when it reaches this value.
     */
    private var ER_COUNT_NUM = 3
    private var ErCount1 = 0
    private var ErCount2 = 0
    private var ErCountEdge = 0
    private var ErCountArea = 0
    /**
     * Seconds since the last visible progress. The timer task increments it, and WAIT, the tip
     * branches and showPopwindow set it back to 0.
     */
    private var timeCount = 0
    private val mTimer = Timer()
    private lateinit var response: String
    /**
     * Limits showClosePopWindow to one tip at a time until TIP_POP dismisses it.
     */
    private var isShowTipPop = false
    private lateinit var closeTipPop: PopupWindow
    /**
     * Server results collected since the last onResume. When the fourth result arrives,
     * sendToServiceDecode delivers it whatever its verdict.
     */
    private val resultList = ArrayList<DecodeResult>()
    private val dataProcess = DataPreProcess()
    /**
     * Runs on the Timer's own thread once a second. After 30 ticks without a reset, roughly 30
     * seconds, it opens TimeOutActivity, cancels the timer and finishes.
     */
    private val mTask = object : TimerTask() {
        override fun run() {
            timeCount++
            Log.d("scanapp", "$timeCount")
            if (timeCount == 30) {
                startActivity(Intent(this@ScanActivity, TimeOutActivity::class.java))
                mTimer.cancel()
                finish()
            }
        }
    }

    /**
     * Toggles the torch and keeps isTurnOn and the icon in step. Switching it off by hand also
     * clears failTime, so the automatic torch switch in sendToServiceDecode can fire again.
     */
    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.iv_light -> {
                if (isTurnOn == 1) {
                    isTurnOn = 2
                    iv_light?.setImageResource(R.mipmap.a31)
                    cv_camera?.flash = Flash.OFF
                    failTime = 0
                } else {
                    isTurnOn = 1
                    iv_light?.setImageResource(R.mipmap.a32)
                    cv_camera?.flash = Flash.TORCH
                }
            }
            R.id.iv_out_scan -> {
                finish()
            }
        }
    }

    /**
     * initView must run before initCamera, because initCamera reads screenPoint from the
     * viewfinderView that initView assigns. mGetFrame is opened before the camera so that the
     * first frame after onCameraOpened is processed.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_scan)
        // 让界面常亮
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        initView()
        mGetFrame = true
        initCamera()
        timeCount = 0
        // The first tick comes after one second, then one every second.
        mTimer.schedule(mTask, 1000, 1000)
    }

    override fun onResume() {
        super.onResume()
        // Clearing the list restarts the four-result count for each visit to the screen.
        resultList.clear()
        handler.postDelayed(object : Runnable {
            override fun run() {
                // 3秒后隐藏开灯提示
                iv_open_light_tip?.visibility = View.GONE
            }
        }, 3000)
        // Opening the camera leads to onCameraOpened, which attaches the frame processor again.
        cv_camera.open()
    }

    override fun onPause() {
        super.onPause()
        // Detaching before closing stops any further frames from reaching codeDecode while paused.
        cv_camera?.removeFrameProcessor(frameProcessor)
        cv_camera?.close()
    }

    /** 初始化界面 */
    private fun initView() {
        // 200 on a 0–255 scale gives this window about 0.78 of full brightness.
        setScreenBrightness(200)
        viewfinderView = scanner_view
        iv_light?.setOnClickListener(this)
        iv_out_scan?.setOnClickListener(this)
        iv_scan_tip?.let { ImageUtil.setImagePng(21, it) }
        iv_light?.let { ImageUtil.setImagePng(31, it) }
        iv_out_scan?.let { ImageUtil.setImagePng(23, it) }
        giv_scan_1?.let { ImageUtil.setImageGif(22, it) }
        iv_scan_seldelia?.let { ImageUtil.setImagePng(24, it) }
        SPUtils.get(MyApplication.context, "city", "city").toString()
    }

    /** 初始化摄像头相关参数 */
    private fun initCamera() {
        try {
            // With only QR_CODE in POSSIBLE_FORMATS, the reader skips every other barcode format
            // on each frame.
            val hints: HashMap<DecodeHintType, ArrayList<BarcodeFormat>> = HashMap()
            val s: ArrayList<BarcodeFormat> = ArrayList()
            s.add(BarcodeFormat.QR_CODE)
            hints[DecodeHintType.POSSIBLE_FORMATS] = s
            reader.setHints(hints)
            // 配置相机的生命周期
            cv_camera?.setLifecycleOwner(this)
            // Keeps only sizes exactly 1080 wide and 1920 high, so the list is empty when the
            // camera offers no such size. If iterating throws, a 1080x1920 size is returned
            // regardless of what the camera offers.
            cv_camera?.setPreviewStreamSize( SizeSelector { source ->
                try {
                    val finalList = ArrayList<Size>()
                    for (size in source) {
                        if (size.width == basePoint.x && size.height == basePoint.y) {
                            finalList.add(size)
                        }
                    }
                    return@SizeSelector finalList
                } catch (e: Exception) {
                    val finalList = ArrayList<Size>()
                    finalList.add(Size(basePoint.x, basePoint.y))
                    return@SizeSelector finalList
                }
            })
            screenPoint = viewfinderView.screenPoint
            // 设置相机的缩放参数
            cv_camera?.zoom = 0.35f
            // 按开灯状态设置闪光灯
            if (isTurnOn == 1) {
                cv_camera?.flash = Flash.TORCH
                iv_light?.setImageResource(R.mipmap.a32)
            } else {
                cv_camera?.flash = Flash.OFF
                iv_light?.setImageResource(R.mipmap.a31)
            }
            cv_camera?.addCameraListener(object : CameraListener() {
                override fun onCameraOpened(options: CameraOptions) {
                    // Frames reach codeDecode only after the camera has opened.
                    cv_camera?.addFrameProcessor(frameProcessor)
                }

                override fun onAutoFocusStart(point: PointF) {
                    Log.d("autoFocus", "autoFocusStart")
                }

                override fun onAutoFocusEnd(successful: Boolean, point: PointF) {
                    Log.d("autoFocus", "successful:$successful,point:" + point.x + "," + point.y)
                    val thread = Thread.currentThread()
                    Log.d("autoFocus", thread.name)
                    mSuccessfulFocus = successful
                }
            })
        } catch (e: Exception) {
            // A failure here is only printed, and any settings after the failing step stay
            // unapplied.
            e.printStackTrace()
        }
    }

    /** 对焦区域 */
    private fun setFocusArea() {
        // Targets the centre of the scan square. For a 1080-wide screen: detectHeight = 648,
        // focusY = 1080*1920/1080/4 + 324 = 804, focusX = 540.
        val detectHeight: Int = (screenPoint.x * 3 / 5)
        val focusY: Int = screenPoint.x * basePoint.y / basePoint.x / 4 + detectHeight / 2
        val focusX: Int = screenPoint.x / 2
        cv_camera?.startAutoFocus(focusX.toFloat(), focusY.toFloat())
    }

    /**
     * 二维码正常，裁剪二维码区域
     */
    private fun codeDecode(frame: Frame) {
        try {
            Log.d(TAG, "开始本地鉴别，暂停取帧")
            // STOP_FRAME goes first so no new frame is taken while this one decodes. Each path
            // below ends in CONTINUE, a server request or an activity change, and that is what
            // restarts intake.
            handler.sendEmptyMessage(STOP_FRAME)
            val imgBuf: ByteArray = frame.getData<ByteArray>()
            val image = YuvImage(
                imgBuf, ImageFormat.NV21, frame.size.width,
                frame.size.height, null
            )
            val stream = ByteArrayOutputStream()
            // Compressing the whole NV21 frame to JPEG at quality 90 and decoding it back gives an
            // RGB bitmap of the full frame to crop from.
            image.compressToJpeg(
                Rect(
                    0, 0, frame.size.width,
                    frame.size.height
                ),
                90,
                stream
            )
            val image1: ByteArray = stream.toByteArray()
            bigBitmap = BitmapFactory.decodeByteArray(image1, 0, image1.size)
            // The ZXing reader throws when the crop holds no QR code, which sends control to the
            // catch block.
            val bb = getCodeBitmap(frame, bigBitmap!!, 1) as BinaryBitmap
            val result: Result = QRDecode(bb)
            val qrResult = ResultParam()
            qrResult.setResultString(result.text)
            Log.d(TAG, "二维码鉴别成功")
            // The text goes to the main thread as QR_DECODE, which uploads it with the full frame.
            val msg = handler.obtainMessage(QR_DECODE, qrResult)
            handler.sendMessage(msg)
        } catch (e: Exception) {
            // Reached on any failure above, including a frame with no QR code. The native decoder
            // then gets the wider crop cut from bigBitmap.
            Log.d(TAG, "二维码鉴别失败，开始龙贝码鉴别")
            decodeBitmap = getCodeBitmap(frame, bigBitmap!!, 2) as Bitmap
            // Each attempt overwrites the file with the same name, so only the latest crop is
            // kept.
            saveBitmap("scanApp", decodeBitmap!!)
            try {
                // 龙贝码解码
                var response = cdj.decode(decodeBitmap)
                // A null or empty first element means no code was found. Otherwise doSuccess reads
                // element 1 as bytes and element 2 as coordinates.
                if (response[0] == null || response[0].toString().isEmpty()) {
                    //翻转图片
                    lrBitmap = leftRightDecode(decodeBitmap!!)
                    saveBitmap("lrBitmap", lrBitmap!!)
                    //re decode
                    var reDecodeState: DecodeState? = mirrorDecode(lrBitmap!!, cdj)
                    if (reDecodeState != null && !reDecodeState.isState) {
                        //翻转图片
                        tbBitmap = topBottomDecode(decodeBitmap!!)
                        saveBitmap("tbBitmap", tbBitmap!!)
                        //re decode
                        reDecodeState = mirrorDecode(tbBitmap!!, cdj)
                        if (reDecodeState != null && !reDecodeState.isState) {
                            // All three orientations failed, so frame intake resumes.
                            handler.sendEmptyMessage(CONTINUE)
                        }
                    }
                } else {
                    doSuccess(response, decodeBitmap!!)
                }
            } catch (e: Exception) {
                e.printStackTrace()
                // Any native or bitmap failure resumes frame intake instead of leaving it stopped.
                handler.sendEmptyMessage(CONTINUE)
            }
        }
    }

    /**
     * Maps the on-screen scan square into frame coordinates. For a 1080x1920 screen and a frame
     * 1920 wide and 1080 high: detectBottom = 1920, sideLength = 648, detectLeft = 216, detectTop
     * = 318. That gives smallLeft 216, smallTop 318 and a 648x648 size. Type 1 returns a ZXing
     * BinaryBitmap and any other type returns a Bitmap.
     */
    private fun getCodeBitmap(frame: Frame, bigBitmap: Bitmap, type: Int): Any? {
        val imgBuf = frame.getData<ByteArray>()
        val frameHeight = frame.size.height
        val frameWidth = frame.size.width
        val screenWidth = screenPoint.x
        val screenHeight = screenPoint.y
        // Screen height at the reference aspect for this width. For example, a 720-wide screen
        // gives 720*1920/1080 = 1280.
        val detectBottom = screenPoint.x * basePoint.y / basePoint.x
        val sideLength = screenWidth * 3 / 5
        val detectLeft = (screenWidth - sideLength) / 2
        val detectTop = (detectBottom - sideLength) / 4
        // 对框的位置进行缩放
        var smallLeft = detectLeft * frameHeight / screenWidth
        var smallTop = detectTop * frameWidth / detectBottom
        val smallWidth = frameHeight * sideLength / screenWidth
        val smallHeight = sideLength * frameWidth / detectBottom
        if (type == 1) {
            // PlanarYUVLuminanceSource reads luminance straight from the leading Y plane of the
            // NV21 buffer, so no colour conversion is needed.
            val source = PlanarYUVLuminanceSource(
                imgBuf, frame.size.width,
                frame.size.height, smallTop, smallLeft, smallWidth, smallHeight, false
            )
            return BinaryBitmap(HybridBinarizer(source))
        } else {
            // 扩大裁剪范围，剪出完整的二维码 以及消除干扰条码
            val addWidth = (smallWidth / 4 + 1) * 4
            val addHeight = (smallHeight / 4 + 1) * 4
            // Adds an 8-pixel margin on each side. Continuing the example, the crop starts at x
            // 310, y 208 and is 668x668 pixels.
            smallTop -= 8
            val addLeft = 8
            smallLeft -= addLeft
            val addSmallWidth = addWidth + 2 * addLeft
            val addSmallHeight = addHeight + 2 * addLeft
            // 判断龙贝码分辨
            val image = Bitmap.createBitmap(
                bigBitmap,
                smallTop,
                smallLeft,
                addSmallWidth,
                addSmallHeight
            )
            // Also stored in the field, so codeDecode and onDestroy see the same crop.
            decodeBitmap = image
            return decodeBitmap
        }
    }

    private fun QRDecode(bitmap: BinaryBitmap): Result {
        return reader.decode(bitmap)
    }

    /**
     * 设置屏幕亮度
     */
    private fun setScreenBrightness(brightness: Int) {
        val layoutParams = window.attributes
        // Window brightness is a fraction from 0 to 1, so the 0–255 input is divided by 255.
        layoutParams.screenBrightness = brightness / 255.0f
        window.attributes = layoutParams
    }

    /**
     * 左右翻转龙贝码
     */
    private fun leftRightDecode(oldBitmap: Bitmap): Bitmap? {
        val w = oldBitmap.width
        val h = oldBitmap.height
        val matrix = Matrix()
        // A negative x scale mirrors the image horizontally, and createBitmap with the matrix
        // returns a new w×h bitmap with filtering on.
        matrix.postScale(-1f, 1f)
        return Bitmap.createBitmap(
            oldBitmap,
            0,
            0,
            w,
            h,
            matrix,
            true
        )
    }

    /**
     * 上下翻转龙贝码
     */
    private fun topBottomDecode(oldBitmap: Bitmap): Bitmap? {
        val w = oldBitmap.width
        val h = oldBitmap.height
        val matrix = Matrix()

        // A negative y scale mirrors the image vertically, with the same size as the source.
        matrix.postScale(1f, -1f)
        return Bitmap.createBitmap(
            oldBitmap,
            0,
            0,
            w,
            h,
            matrix,
            true
        )
    }

    /**
     * Returns a state with isState false when the decoder finds nothing. It returns null after
     * handing a hit to doSuccess, or after running out of memory, when it has already sent
     * CONTINUE.
     */
    private fun mirrorDecode(bitmap: Bitmap, cdj: CodeDecJni): DecodeState? {
        try {
            val response = cdj.decode(bitmap)
            if (response[0] == null || response[0].toString().isEmpty()) {
                return DecodeState(false, null, null)
            } else {
                doSuccess(response, bitmap)
            }
        } catch (e: OutOfMemoryError) {
            Runtime.getRuntime().freeMemory()
            handler.sendEmptyMessage(CONTINUE)
        }
        return null
    }

    /**
     * Passes the native output to AnalyzeDecodeData. On ret 1 it keeps the returned image and text
     * and decides between uploading and a move-closer tip. On any other ret it resumes frames and
     * counts the reported error kind.
     */
    private fun doSuccess(response: Array<Any>, bitmap: Bitmap) {
        val srcWidth = bitmap.width
        val srcHeight = bitmap.height
        val data = response[1] as ByteArray
        val coords = response[2] as IntArray
        val sbf = StringBuffer()
        for (c in coords) sbf.append(c)
        // The coordinates are joined with no separator, so [12, 3, 45] is stored as "12345".
        MyApplication.LBData = sbf.toString() // 保存鉴别数据
        val dc = dataProcess.AnalyzeDecodeData(coords, data, bitmap, srcWidth, srcHeight)
        if (dc.ret == 1) {
            successBitmap = dc.retBmp
            decodeStr = dc.strRet
            // Uses the shorter side of the returned image as the code's size.
            val realLength: Int = if (successBitmap!!.width >= successBitmap!!.height) {
                successBitmap!!.height
            } else {
                successBitmap!!.width
            }
            // Relative to the crop width: a 180-pixel side in a 668-wide crop gives 0.27, which
            // passes, while 150 gives 0.22, which shows the move-closer tip. Screens narrower than
            // 1080 always pass.
            val proportion = realLength.toDouble() / bitmap.width
            if (proportion >= 0.25 || screenPoint.x < basePoint.x) {
                handler.sendEmptyMessage(WAIT)
            } else {
                handler.sendEmptyMessage(SMALL)
                // The small code is not uploaded, so frames resume right after the tip.
                handler.sendEmptyMessage(CONTINUE)
            }
        } else {
            handler.sendEmptyMessage(CONTINUE)
            val erData = dc.erData
            Log.d(TAG, "没发送服务器 = $erData")
            // Kind 4 fetches fresh data through getUsbData, and -1 is neither counted nor tipped.
            if (erData == 4) {
                getUsbData()
            } else if (erData != -1) {
                if (erData == 9) {
                    ++ErCountEdge
                } else if (erData == 10) {
                    ++ErCountArea
                } else {
                    ++ErCount2
                }
                // Each counter keeps its total across frames until it reaches ER_COUNT_NUM. For
                // example, a third edge error, kind 9, shows the centre-the-label tip and resets
                // that counter alone.
                if (ErCountEdge >= ER_COUNT_NUM) {
                    ErCountEdge = 0
                    handler.sendEmptyMessage(PUT_LABEL_IN_RECT)
                }
                if (ErCount2 >= ER_COUNT_NUM) {
                    ErCount2 = 0
                    handler.sendEmptyMessage(NO_LIGHT)
                }
                if (ErCountArea >= ER_COUNT_NUM) {
                    ErCountArea = 0
                    handler.sendEmptyMessage(SMALL)
                }
            }
        }
    }

    /**
     * Runs on a pool thread through runnable, so the blocking post does not stall the main thread.
     * It sends the analysed image and text as Base64, with location, device and torch fields, then
     * routes the reply to DEAL_RESPONSE or back to scanning.
     */
    private fun sendToServiceDecode(successBitmap: Bitmap, decodeStr: String) {
        val baos = ByteArrayOutputStream()
        successBitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos)
        val base64photo = Base64.encodeBytes(baos.toByteArray())
        val textBase64 = Base64.encodeBytes(decodeStr.toByteArray())
        val ts = System.currentTimeMillis()
        val info = packageManager.getPackageInfo("com.seldelia.stanicgj", 0)
        val version: String = info.versionName // 获取版本名
        val longitude = SPUtils[MyApplication.context, "longitude", "longitude"].toString()
        val latitude = SPUtils[MyApplication.context, "latitude", "latitude"].toString()
        val province = SPUtils[MyApplication.context, "province", "province"].toString()
        val city = SPUtils[MyApplication.context, "city", "city"].toString()
        val district = SPUtils[MyApplication.context, "district", "district"].toString()
        val address = SPUtils[MyApplication.context, "full_address", "full_address"].toString()
        val imei = SPUtils[MyApplication.context, "imei", "imei"].toString()
        val imsi = SPUtils[MyApplication.context, "imsi", "imsi"].toString()
        val iccid = SPUtils[MyApplication.context, "iccid", "iccid"].toString()
        // 获取随机数
        val uuid = UUID.randomUUID().toString() + ts
        val randnum = uuid.replace("-", "")
        // Kept in MyApplication so later screens can read the same value.
        MyApplication.randNum = randnum
        //获取手机品牌和型号
        val brand = Build.BRAND
        val model = Build.MODEL
        val params = HashMap<String, Any>()
        params["file"] = base64photo
        params["txt"] = textBase64
        params["time"] = ts
        params["mobile"] = "1"
        params["longitude"] = longitude
        params["latitude"] = latitude
        params["province"] = province
        params["city"] = city
        params["town"] = district
        params["txtposition"] = address
        params["version"] = version
        params["imei"] = imei
        params["imsi"] = imsi
        params["iccid"] = iccid
        params["randnum"] = randnum
        params["isTurnOn"] = isTurnOn
        Log.d(TAG, "put isTurnOn =  $isTurnOn")
        val separator = "-"
        params["mobilemodels"] = brand + separator + model
        val url = "http://decode-server.example:90/getAiPhone"
        try {
            response = ApiClient._post(url, params)
            Log.d(TAG, response)
            val result = JSONObject.parseObject(response, DecodeResult::class.java)
            // The result is added before the checks, so the size-4 tests below count this reply.
            resultList.add(result)
            // These three result pages are delivered at once, whatever the torch state or verdict.
            if (result.url.contains("hmdmobile.jsp")) {
                val msg = handler.obtainMessage(DEAL_RESPONSE, result)
                handler.sendMessage(msg)
                return
            } else if (result.url.contains("hmdspecial.jsp")) {
                val obtainMessage = handler.obtainMessage(DEAL_RESPONSE, result)
                handler.sendMessage(obtainMessage)
                return
            } else if (result.url.contains("hmd.jsp")) {
                val obtainMessage = handler.obtainMessage(DEAL_RESPONSE, result)
                handler.sendMessage(obtainMessage)
                return
            }
            if (isTurnOn == 1) { // 开灯鉴别
                if (result.isTrue == 1 || result.isTrue == 2) {
                    // Results whose url contains "(80" count as failures here unless they fall in
                    // 8003–8005 or are the fourth reply.
                    if (result.url.contains("(80")) {
                        // Matches 8003, 8004 or 8005 anywhere in the url.
                        if (Regex("800[3-5]").containsMatchIn(result.url)) {
                            val msg = handler.obtainMessage(DEAL_RESPONSE, result)
                            handler.sendMessage(msg)
                            return
                        } else if (resultList.size == 4) {
                            Log.d(TAG, "关灯4次返回未识别")
                            val msg = handler.obtainMessage(DEAL_RESPONSE, result)
                            handler.sendMessage(msg)
                            return
                        }
                        // Trace with the torch on: the first failure sets failTime to 1. The
                        // second sets it to 2 and turns the torch off, so the next reply takes the
                        // torch-off branch. There failTime is already 2, so it only resumes, and
                        // the fourth reply is delivered through the size check.
                        if (failTime < 2) {
                            Log.d(TAG, "开灯鉴别失败次数$failTime")
                            ++failTime
                            SPUtils.put(MyApplication.context, "faile_time", failTime)
                            if (failTime == 2) {
                                Log.d(TAG, "开灯鉴别失败，关闭灯光")
                                handler.sendEmptyMessage(LIGHT_TURN_OFF)
                                // Holds this pool thread about a second after the torch message,
                                // so CONTINUE and the next frame come after the torch change has
                                // taken effect.
                                Thread.sleep(1000)
                            }
                            handler.sendEmptyMessage(CONTINUE)
                        } else {
                            handler.sendEmptyMessage(CONTINUE)
                        }
                    } else {
                        Log.d(TAG, "开灯鉴别成功" + Thread.currentThread().name)
                        val msg = handler.obtainMessage(DEAL_RESPONSE, result)
                        handler.sendMessage(msg)
                    }
                } else if (resultList.size == 4) {
                    Log.d(TAG, "关灯4次返回未识别")
                    val msg = handler.obtainMessage(DEAL_RESPONSE, result)
                    handler.sendMessage(msg)
                } else {
                    if (failTime < 2) {
                        Log.d(TAG, "开灯鉴别失败次数$failTime")
                        ++failTime
                        SPUtils.put(MyApplication.context, "faile_time", failTime)
                        if (failTime == 2) {
                            Log.d(TAG, "开灯鉴别失败，关闭灯光")
                            handler.sendEmptyMessage(LIGHT_TURN_OFF)
                            Thread.sleep(1000)
                        }
                        handler.sendEmptyMessage(CONTINUE)
                    } else {
                        handler.sendEmptyMessage(CONTINUE)
                    }
                }
            } else { // 关灯鉴别
                // With the torch off, only isTrue 1 counts as a verdict, and a second failure
                // turns the torch on instead of off.
                if (result.isTrue == 1) {
                    if (result.url.contains("(80")) {
                        if (resultList.size == 4) {
                            Log.d(TAG, "关灯4次返回未识别")
                            val msg = handler.obtainMessage(DEAL_RESPONSE, result)
                            handler.sendMessage(msg)
                            return
                        }
                        if (failTime < 2) {
                            Log.d(TAG, "关灯鉴别失败次数$failTime")
                            ++failTime
                            SPUtils.put(MyApplication.context, "faile_time", failTime)
                            if (failTime == 2) {
                                Log.d(TAG, "开灯鉴别失败，关闭灯光")
                                handler.sendEmptyMessage(LIGHT_TURN_ON)
                                Thread.sleep(1000)
                            }
                            handler.sendEmptyMessage(CONTINUE)
                        } else {
                            handler.sendEmptyMessage(CONTINUE)
                        }
                    } else {
                        Log.d(TAG, "开灯鉴别成功" + Thread.currentThread().name)
                        val msg = handler.obtainMessage(DEAL_RESPONSE, result)
                        handler.sendMessage(msg)
                    }
                } else if (resultList.size == 4) {
                    Log.d(TAG, "关灯4次返回未识别")
                    val msg = handler.obtainMessage(DEAL_RESPONSE, result)
                    handler.sendMessage(msg)
                } else {
                    if (failTime < 2) {
                        Log.d(TAG, "开灯鉴别失败次数$failTime")
                        ++failTime
                        SPUtils.put(MyApplication.context, "faile_time", failTime)
                        if (failTime == 2) {
                            Log.d(TAG, "开灯鉴别失败，关闭灯光")
                            handler.sendEmptyMessage(LIGHT_TURN_ON)
                            Thread.sleep(1000)
                        }
                        handler.sendEmptyMessage(CONTINUE)
                    } else {
                        handler.sendEmptyMessage(CONTINUE)
                    }
                }
            }
        } catch (e: Exception) {
            // A network or parse failure resumes scanning, and this reply is not counted in
            // resultList.
            e.printStackTrace()
            handler.sendEmptyMessage(CONTINUE)
        }
    }

    // 线程池参数
    private val cpuCount: Int = Runtime.getRuntime().availableProcessors();
    /**
     * Keep-alive time for threads above the core count.
     */
    private val TIME: Long = 1 // 1s
    /**
     * With 8 cores there are 8 core threads, up to 16 in all, and a queue of 50. When all 16 are
     * busy and 50 tasks wait, execute rejects the task by throwing.
     */
    private val poolExecutor = ThreadPoolExecutor(cpuCount, 2 * cpuCount, TIME, TimeUnit.SECONDS,
        LinkedBlockingDeque<Runnable>(50)
    )
    /**
     * Reads successBitmap and decodeStr when it runs, not when it is queued, so it uses whatever
     * doSuccess stored last.
     */
    val runnable: Runnable = object : Runnable {
        override fun run() {
            sendToServiceDecode(successBitmap!!, decodeStr)
        }
    }

    /** map.put参数 */
    private lateinit var decodeStr: String

    fun getCpuCount(): Int {
        return cpuCount
    }

    /* 开始识别 */
    private fun startDecode() {
        // Queues the upload on the pool, and replies come back through the handler.
        poolExecutor.execute(runnable)
    }

    /**
     * Upload path for screens narrower than 1080. It takes its endpoint from
     * DataPreProcess.GetHttpData, sends no torch or model fields, and passes the raw reply string
     * to DEAL_SMALL_RESPONSE.
     */
    private fun sendToOldServiceDecode(successBitmap: Bitmap, decodeStr: String) {
        val baos = ByteArrayOutputStream()
        successBitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos)
        val base64photo = Base64.encodeBytes(baos.toByteArray())
        val textBase64 = Base64.encodeBytes(decodeStr.toByteArray())
        val ts = System.currentTimeMillis()
        val info = packageManager.getPackageInfo("com.seldelia.stanicgj", 0)
        val version: String = info.versionName // 获取版本名
        val longitude = SPUtils[MyApplication.context, "longitude", "longitude"].toString()
        val latitude = SPUtils[MyApplication.context, "latitude", "latitude"].toString()
        val province = SPUtils[MyApplication.context, "province", "province"].toString()
        val city = SPUtils[MyApplication.context, "city", "city"].toString()
        val district = SPUtils[MyApplication.context, "district", "district"].toString()
        val address = SPUtils[MyApplication.context, "full_address", "full_address"].toString()
        val imei = SPUtils[MyApplication.context, "imei", "imei"].toString()
        val imsi = SPUtils[MyApplication.context, "imsi", "imsi"].toString()
        val iccid = SPUtils[MyApplication.context, "iccid", "iccid"].toString()
        // 获取随机数
        val uuid = UUID.randomUUID().toString() + ts
        val randnum = uuid.replace("-", "")
        MyApplication.randNum = randnum
        val params = HashMap<String, Any>()
        val urlServer = dataProcess.GetHttpData()
        params["file"] = base64photo
        params["txt"] = textBase64
        params["time"] = ts
        params["mobile"] = "1"
        params["longitude"] = longitude
        params["latitude"] = latitude
        params["province"] = province
        params["city"] = city
        params["town"] = district
        params["txtposition"] = address
        params["version"] = version
        params["imei"] = imei
        params["imsi"] = imsi
        params["iccid"] = iccid
        params["randnum"] = randnum
        // A dedicated thread keeps the blocking post off the main thread, and any failure resumes
        // scanning.
        val threadServer: Thread = object : Thread() {
            override fun run() {
                try {
                    val oldResponse = ApiClient._post(urlServer, params)
                    val oldMsg = handler.obtainMessage(DEAL_SMALL_RESPONSE, oldResponse)
                    handler.sendMessage(oldMsg)
                } catch (e: Exception) {
                    e.printStackTrace()
                    handler.sendEmptyMessage(CONTINUE)
                }
            }
        }
        threadServer.start()
    }

    /**
     * Built during construction on the main thread, so messages from the camera, pool and worker
     * threads all run on the main looper. Every screen and torch change goes through it.
     */
    private val handler = Handler(
        Handler.Callback { msg ->
        when (msg.what) {
            DEAL_RESPONSE -> {
                // Removes every frame processor, so no frame is taken while the next screen opens.
                cv_camera?.clearFrameProcessors()
                pb_scan?.visibility = View.GONE
                mTimer.cancel()
                val result = msg.obj as DecodeResult
                try {
                    var lbCode = ""
                    val urlString = result.url
                    // For http urls containing companyid=43, the code is the text after the first
                    // '=' in the first '&'-separated piece: "p?k=V&…" gives "V". A piece with no
                    // '=' is kept whole, because indexOf returns -1.
                    if (urlString.startsWith("http")) {
                        if (result.url.contains("companyid=43")) {
                            val parts = urlString.split("&".toRegex()).toTypedArray()
                            val index = parts[0].indexOf("=")
                            lbCode = parts[0].substring(index + 1)
                            saveBitmap("sdpic", bigBitmap!!)
                        }
                    }
                    val bundle = Bundle()
                    bundle.putInt("from", 1)
                    bundle.putString("lang", result.lang)
                    bundle.putString("url", result.url)
                    bundle.putInt("isOpen", result.isopen)
                    bundle.putString("code", lbCode)
                    val intent = Intent()
                    // An isopen of 1 always goes to ResultActivity. Otherwise an http url goes to
                    // MagnifierActivity after failTime is cleared, and anything else goes to
                    // ResultActivity.
                    if (result.isopen == 1) {
                        intent.setClass(this@ScanActivity, ResultActivity::class.java)
                    } else {
                        val url = result.url
                        if (url.startsWith("http")) {
                            failTime = 0
                            SPUtils.put(MyApplication.context, "faile_time", failTime)
                            intent.setClass(this@ScanActivity, MagnifierActivity::class.java)
                        } else {
                            intent.setClass(this@ScanActivity, ResultActivity::class.java)
                        }
                    }
                    intent.putExtras(bundle)
                    startActivity(intent)
                    finish()
                } catch (e: Exception) {
                    Log.d(TAG, "deal response - add frame processor")
                    cv_camera?.addFrameProcessor(frameProcessor)
                    mGetFrame = true
                    e.printStackTrace()
                }
            }
            WAIT -> {
                // The reply is pending, so the timeout count restarts.
                timeCount = 0
                // Narrow screens use the thread-based old upload, and others use the pool.
                if (screenPoint.x < basePoint.x) {
                    Log.d(TAG, "WAIT--准备发送老服务器")
                    sendToOldServiceDecode(successBitmap!!, decodeStr)
                } else {
                    Log.d(TAG, "WAIT--准备发送服务器")
                    startDecode()
                }
            }
            SMALL -> {
                timeCount = 0
                // The tip popups reset the timeout, because the user has been given guidance.
                val tip = resources.getString(R.string.kaojin)
                showClosePopWindow(tip)
            }
            PUT_LABEL_IN_RECT -> {
                timeCount = 0
                val textOne = resources.getString(R.string.zhongjian)
                showClosePopWindow(textOne)
            }
            NO_LIGHT -> {
                timeCount = 0
                val textTwo = resources.getString(R.string.fanguang)
                showClosePopWindow(textTwo)
            }
            QR_SUCCESS -> {
                try {
                    val bean = msg.obj as QrDecodeBean
                    // ret is normalised through Double: "2" becomes "2.0", and the text before the
                    // '.' gives 2. A non-numeric ret throws and lands in the catch, which resumes
                    // frames.
                    var resultCode = bean.ret
                    val nResultCode = resultCode.toDouble()//将字符串转换成double类型
                    resultCode = nResultCode.toString()
                    var saoMaResultNo = ""//扫码判定结果
                    var urlString = bean.url

                    val index = resultCode.indexOf(".")
                    saoMaResultNo = resultCode.substring(0, index)
                    val resultNo = saoMaResultNo.toInt()
                    // 0 shows the first popup. 2 opens NotTagActivity and finishes when a url is
                    // present. Any other value opens NotTagActivity for an http url, leaving this
                    // activity in place, and otherwise shows the second popup.
                    if (resultNo == 0) {
                        showPopwindow(1)
                    } else if (resultNo == 2) {
                        mTimer.cancel()
                        urlString = bean.url
                        if (!TextUtils.isEmpty(urlString)) {
                            val rand = bean.rand
                            val qrcode = bean.qrcode
                            val intent = Intent(this@ScanActivity, NotTagActivity::class.java)
                            intent.putExtra("url", urlString)
                            intent.putExtra("rand", rand)
                            intent.putExtra("qrcode", qrcode)
                            startActivity(intent)
                            finish()
                        }
                    } else {
                        urlString = bean.url
                        mTimer.cancel()
                        if (!TextUtils.isEmpty(urlString)) {
                            if (urlString.startsWith("http")) {
                                val rand = bean.rand
                                val qrcode = bean.qrcode
                                val intent = Intent(this@ScanActivity, NotTagActivity::class.java)
                                intent.putExtra("url", urlString)
                                intent.putExtra("rand", rand)
                                intent.putExtra("qrcode", qrcode)
                                startActivity(intent)
                            } else {
                                showPopwindow(2)
                            }
                        } else {
                            showPopwindow(2)
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    cv_camera?.addFrameProcessor(frameProcessor)
                    mGetFrame = true
                }
            }
            QR_DECODE -> {
                val param = msg.obj as ResultParam
                val result = param.resultString
                // 压缩二维码照片 上传服务器
                val baos = ByteArrayOutputStream()
                // The full frame, not the crop, is uploaded with the QR text, as JPEG at quality
                // 90.
                bigBitmap?.compress(Bitmap.CompressFormat.JPEG, 90, baos)
                val base64photo = Base64.encodeBytes(baos.toByteArray())
                queryQrCode(result, base64photo)
            }
            DEAL_SMALL_RESPONSE -> {
                try {
                    pb_scan?.visibility = View.GONE
                    mTimer.cancel()
                    val response = msg.obj as String
                    var lbCode = ""
                    // The whole reply string is treated as the url, using the same companyid
                    // extraction as DEAL_RESPONSE.
                    if (response.startsWith("http")) {
                        if (response.contains("companyid=43")) {
                            val parts = response.split("&".toRegex()).toTypedArray()
                            val index = parts[0].indexOf("=")
                            lbCode = parts[0].substring(index + 1)
                            saveBitmap("sdpic", bigBitmap!!)
                        }
                    }
                    val bundle = Bundle()
                    bundle.putInt("from", 2)
                    bundle.putString("response", response)
                    bundle.putString("code", lbCode)
                    val intent = Intent(this@ScanActivity, MagnifierActivity::class.java)
                    intent.putExtras(bundle)
                    startActivity(intent)
                    finish()
                } catch (e: java.lang.Exception) {
                    Log.d(TAG, "deal small catch - add frame processor")
                    cv_camera?.addFrameProcessor(frameProcessor)
                    mGetFrame = true
                    e.printStackTrace()
                }
                // Runs after both the success path and the catch. The next codeDecode assigns a
                // fresh bigBitmap.
                if (bigBitmap != null && !bigBitmap!!.isRecycled) {
                    bigBitmap?.recycle()
                }
            }
            LIGHT_TURN_OFF -> {
                // Torch changes requested from the pool thread are applied here, on the main
                // thread, where the views and camera are touched.
                cv_camera.flash = Flash.OFF
                iv_light.setImageResource(R.mipmap.a31)
                isTurnOn = 2
                Log.d(TAG, "flash - off，isTurnOn =  $isTurnOn")
            }
            LIGHT_TURN_ON -> {
                cv_camera.flash = Flash.TORCH
                iv_light.setImageResource(R.mipmap.a32)
                isTurnOn = 1
                Log.d(TAG, "flash - on，isTurnOn =  $isTurnOn")
            }
            TIP_POP -> {
                try {
                    // The catch also covers TIP_POP arriving before closeTipPop has ever been
                    // assigned.
                    closeTipPop.dismiss()
                    isShowTipPop = false
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            STOP_FRAME -> {
                // 本地鉴别开始 暂停取帧
                Log.d(TAG, "removeFrame Success")
                // Removing the processor stops CameraView from delivering frames until CONTINUE
                // adds it back.
                cv_camera?.removeFrameProcessor(frameProcessor)
            }
            CONTINUE -> {
                // 恢复取帧
                if (!mGetFrame) {
                    mGetFrame = true
                    Log.d(TAG, "addFrame Success")
                    cv_camera?.addFrameProcessor(frameProcessor)
                }
            }
        }
        // Returning false leaves the message to Handler.handleMessage as well, which this handler
        // does not override.
        false
    })

    /**
     * Sends the QR text, its MD5, the full-frame image and the device fields on a new thread. A
     * reply containing "ret" becomes QR_SUCCESS, and anything else resumes scanning.
     */
    private fun queryQrCode(qrText: String, baseFile: String) {
        val longitude = SPUtils[MyApplication.context, "longitude", "longitude"].toString()
        val latitude = SPUtils[MyApplication.context, "latitude", "latitude"].toString()
        val imei = SPUtils[MyApplication.context, "imei", "imei"].toString()
        val imsi = SPUtils[MyApplication.context, "imsi", "imsi"].toString()
        val iccid = SPUtils[MyApplication.context, "iccid", "iccid"].toString()
        val address = SPUtils[MyApplication.context, "full_address", "full_address"].toString()
        val info = packageManager.getPackageInfo(packageName, 0)
        val version: String = info.versionName // 获取版本名
        val qrmd5 = MD5Util.md5Text(qrText)
        val params = HashMap<String, String>()
        params["qrcode"] = qrText
        params["qrimg"] = baseFile
        params["txtposition"] = address
        params["imei"] = imei
        params["imsi"] = imsi
        params["iccid"] = iccid
        params["longitude"] = longitude
        params["latitude"] = latitude
        params["version"] = version
        params["qrmd5"] = qrmd5
        try {
            val threadServer: Thread = object : Thread() {
                override fun run() {
                    val url = "http://decode-server.example:90/zzserver/QrQuery_queryQrCode1"
                    // A failed post becomes an empty string, so it takes the CONTINUE path below.
                    val oldResponse = try { ApiClient._post(url, params) } catch (e: Exception) { "" }
                    if (!TextUtils.isEmpty(oldResponse) && oldResponse.contains("ret")) {
                        val bean = JSONObject.parseObject(oldResponse, QrDecodeBean::class.java)
                        // The scanned text replaces whatever qrcode the server returned, so
                        // NotTagActivity gets the local value.
                        bean.qrcode = qrText
                        val msg = Message()
                        msg.what = QR_SUCCESS
                        msg.obj = bean
                        handler.sendMessage(msg)
                    } else {
                        handler.sendEmptyMessage(CONTINUE)
                    }
                }
            }
            threadServer.start()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * 获取数据标识
     */
    private fun getUsbData() {
        // Runs the blocking request on its own thread. On success, MyApplication.usbCodeData holds
        // the reply's result field, and failures are only printed.
        val thread: Thread = object : Thread() {
            override fun run() {
                try {
                    val usbCodeDataUrl = "http://decode-server.example:90/zzserver/checkversion/USBCodeData"
                    val response = ApiClient._post(usbCodeDataUrl, null)
                    val jsonObject = JSONObject.parseObject(response)
                    MyApplication.usbCodeData = jsonObject.getString("result")
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
        thread.start()
    }

    //显示鉴别提示框
    private fun showPopwindow(tag: Int) {
        pb_scan?.visibility = View.GONE
        timeCount = 0
        val contentView = View.inflate(this, R.layout.popupwindow, null)
        //初始化窗口
        val popupWindow = PopupWindow(contentView, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        val manager = this.windowManager
        val display = manager.defaultDisplay
        val width = display.width
        val height = display.height
        // Sizes the popup from the display: 80% of the width and 60% of the height, so 1080x1920
        // gives 864x1152.
        popupWindow.width = BigDecimal.valueOf(width.toLong()).multiply(BigDecimal.valueOf(0.8)).toDouble().toInt()
        popupWindow.height = BigDecimal.valueOf(height.toLong()).multiply(BigDecimal.valueOf(0.6)).toDouble().toInt()
        popupWindow.isOutsideTouchable = false
        //给popWindow上面的控件添加事件
        val btn = contentView.findViewById<Button>(R.id.button)
        val iv = contentView.findViewById<ImageView>(R.id.iv_slt)
        ImageUtil.setImagePng(36, iv)
        btn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                popupWindow.dismiss()
            }
        })
        val tvType = contentView.findViewById<TextView>(R.id.type_text)
        // Tag 1 shows the tishi text in both the popup and a toast, and any other tag shows
        // texttishi.
        if (tag == 1) {
            tvType.setText(R.string.tishi)
            Toast.makeText(this, R.string.tishi, Toast.LENGTH_LONG).show()
        } else {
            Toast.makeText(this, R.string.texttishi, Toast.LENGTH_LONG).show()
            tvType.setText(R.string.texttishi)
        }
        val mLayoutInflater = LayoutInflater.from(this)
        val rootView = mLayoutInflater.inflate(R.layout.activity_scan, null)
        // Closing the popup reopens the camera and resumes frames. This is the only way out of the
        // QR popups apart from the timeout.
        popupWindow.setOnDismissListener {
            cv_camera.open()
            handler.sendEmptyMessage(CONTINUE)
        }
        // A transparent background drawable lets the layout's own shape show.
        popupWindow.setBackgroundDrawable(ColorDrawable(0x00000000))
        popupWindow.showAtLocation(rootView, Gravity.CENTER, 0, 0)
    }

    private fun showClosePopWindow(text: String) {
        Log.d(TAG, "本地鉴别成功，服务器失败，addFrame")
        try {
            // While a tip is showing, later requests are dropped instead of stacked.
            if (!isShowTipPop) {
                isShowTipPop = true
                //设置contentView
                val contentView = View.inflate(this, R.layout.pop_close_tip, null)
                //初始化窗口
                closeTipPop = PopupWindow(contentView, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                val tvTip = contentView.findViewById<TextView>(R.id.tv_tip)
                tvTip.text = text
                val manager = this.windowManager
                val config = manager.defaultDisplay
                closeTipPop.isOutsideTouchable = false
                val mLayoutInflater = LayoutInflater.from(this)
                val rootView = mLayoutInflater.inflate(R.layout.activity_scan, null)
                // Placed a tenth of the display height below the top, which is 192 pixels on a
                // 1920-high screen.
                closeTipPop.showAtLocation(rootView, Gravity.TOP, 0, config.height / 10)
                // The tip dismisses itself after two seconds through TIP_POP.
                handler.postDelayed(
                    object : Runnable {
                        override fun run() {
                            handler.sendEmptyMessage(TIP_POP)
                        }
                    },
                    2000
                )
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // 将图片保存到应用的图片目录
    private fun saveBitmap(name: String, bt: Bitmap) {
        // Writes into the app's own pictures directory. An existing file of the same name is
        // deleted first, so each name holds only the latest image.
        val file = File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), "$name.jpg")
        if (file.exists()) {
            file.delete()
        }
        // A failed write is ignored and decoding carries on.
        try {
            val fos = FileOutputStream(file)
            bt.compress(Bitmap.CompressFormat.PNG, 100, fos)
            fos.flush()
            fos.close()
        } catch (e: Exception) {
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stopping the timer first keeps the timeout from opening TimeOutActivity after this
        // screen is gone.
        mTimer.cancel()
        mTask.cancel()
        // shutdown accepts no new uploads, and tasks already queued still run.
        poolExecutor.shutdown()
        cv_camera.removeFrameProcessor(frameProcessor)
        cv_camera.close()
        // Drops pending messages so that none of them reaches views or the camera after
        // destruction.
        handler.removeCallbacksAndMessages(null)
        // Each bitmap is recycled once and set to null, and the isRecycled check skips any that
        // were already freed.
        if (successBitmap != null && !successBitmap!!.isRecycled) {
            successBitmap?.recycle()
            successBitmap = null
        }
        if (bigBitmap != null && !bigBitmap!!.isRecycled) {
            bigBitmap?.recycle()
            bigBitmap = null
        }
        if (decodeBitmap != null && !decodeBitmap!!.isRecycled) {
            decodeBitmap?.recycle()
            decodeBitmap = null
        }
        if (lrBitmap != null && !lrBitmap!!.isRecycled) {
            lrBitmap?.recycle()
            lrBitmap = null
        }
        if (tbBitmap != null && !tbBitmap!!.isRecycled) {
            tbBitmap?.recycle()
            tbBitmap = null
        }
        resultList.clear()
        cv_camera.destroy()
        System.gc()
    }

    /**
     * Receives preview frames on CameraView's worker thread, not the main thread. The mGetFrame
     * check and reset let one frame through, and the next frame waits until CONTINUE or a catch
     * block opens the gate.
     */
    inner class DecodeFrameProcessor : FrameProcessor {
        override fun process(frame: Frame) {
            if (mGetFrame) { // 鉴别正常才开始读取相机内容
                Log.d(TAG, "获取帧")
                mGetFrame = false
                codeDecode(frame)
            }
        }
    }
}
