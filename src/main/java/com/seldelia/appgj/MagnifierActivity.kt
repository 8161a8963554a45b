/*
 * Shows a live, cropped and rotated slice of the camera preview in a round image view and lets the
 * user confirm or reject it, then passes the incoming extras on to ResultActivity. Each camera
 * frame goes through DecodeFrameProcessor, then magnifierBitmap, then rotateMyBitmap, and the
 * result is posted to the main-thread handler, which is the only place the view is updated. A
 * button tap records a boolean "tag" in the shared bundle and posts the answer to the server on a
 * worker thread. That request always ends with SEND_BIG_BITMAP, which opens ResultActivity and
 * closes the camera. initView must set the bundle before any click or handler message uses it.
 */
package com.seldelia.appgj

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.Point
import android.graphics.Rect
import android.graphics.YuvImage
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Message
import android.text.TextUtils
import android.util.DisplayMetrics
import android.util.Log
import android.view.View

import androidx.lifecycle.LifecycleOwner

import com.google.zxing.BarcodeFormat
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.otaliastudios.cameraview.controls.Flash
import com.otaliastudios.cameraview.frame.Frame
import com.otaliastudios.cameraview.frame.FrameProcessor
import com.otaliastudios.cameraview.size.Size
import com.otaliastudios.cameraview.size.SizeSelector
import com.seldelia.appgj.utils.ApiClient
import com.seldelia.appgj.utils.Base64
import com.seldelia.appgj.utils.ImageUtil
import com.seldelia.pda.view.BaseActivity
import com.seldelia.stanicgj.R

import kotlinx.android.synthetic.main.activity_magnifier.*

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream

class MagnifierActivity : BaseActivity(), View.OnClickListener, LifecycleOwner {

    /**
     * Set up in initCamera to accept only QR codes.
     */
    private val reader = MultiFormatReader()

    /**
     * Message codes for the handler. DEAL_BITMAP carries a preview Bitmap in obj. SEND_BIG_BITMAP
     * carries nothing and ends this screen.
     */
    companion object {
        private const val DEAL_BITMAP = 1
        private const val SEND_BIG_BITMAP = 2
    }

    /**
     * Holds the launching intent's extras. initView assigns it, onClick adds "tag", and the
     * handler forwards it to ResultActivity, so it must be set before either of those runs.
     */
    private lateinit var bundle: Bundle

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_magnifier)
        initView()
        initData()
        initCamera()
    }

    /**
     * Posts the user's answer (onClick passes 0 for yes and 1 for no) together with
     * MyApplication.randNum on a new thread. It then sends SEND_BIG_BITMAP whether the post
     * succeeded or threw, so the screen always moves on to ResultActivity.
     */
    private fun sendRandNum(pass: Int) {
        Thread(Runnable {
            try {
                val randnum = MyApplication.randNum
                val connectUrl: String = "http://server.example:90/zzserver/clickisno"
                val params: HashMap<String, Any> = HashMap<String,Any>()
                params.put("randnum", randnum)
                params.put("isno", pass)
                ApiClient._post(connectUrl, params)
                handler.sendEmptyMessage(SEND_BIG_BITMAP)
            } catch (e: Exception) {
                e.printStackTrace()
                handler.sendEmptyMessage(SEND_BIG_BITMAP)
            }
        }).start()
    }

    /**
     * Created during construction on the main thread, so its callback runs there. Worker threads
     * and the frame processor reach the UI only through this handler.
     */
    private val handler = Handler(object : Handler.Callback {
        override fun handleMessage(msg: Message): Boolean {
            when (msg.what) {
                DEAL_BITMAP -> {
                    riv_magnifier.setImageBitmap(msg.obj as Bitmap)
                }
                SEND_BIG_BITMAP -> {
                    val intent: Intent = Intent(this@MagnifierActivity, ResultActivity::class.java)
                    intent.putExtras(bundle)
                    startActivity(intent)
                    // Closing the camera before finish stops preview frames from arriving.
                    // onDestroy closes it again and then destroys it.
                    cv_magnifier.close()
                    this@MagnifierActivity.finish()
                }
            }
            return false
        }
    })

    /**
     * In both branches "tag" is written before sendRandNum starts, because that thread's final
     * message forwards the bundle.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.iv_yes -> {
                val bitmapstr: String? = bundle.getString("bitmapStr")
                val code: String? = bundle.getString("code")
                // The image upload runs only when both the stored image string and the code are
                // non-empty. It runs on its own thread with no ordering relative to sendRandNum,
                // so the activity may already be finishing while it uploads.
                if (!TextUtils.isEmpty(code) && !TextUtils.isEmpty(bitmapstr))
                    sendBigPic(code!!, bitmapstr!!)
                bundle.putBoolean("tag", true)
                sendRandNum(0)
            }
            R.id.iv_no -> {
                bundle.putBoolean("tag", false)
                sendRandNum(1)
            }
        }
    }

    private fun initView() {
        iv_no.setOnClickListener(this)
        iv_yes.setOnClickListener(this)
        // Throws if the activity was started without extras; every later read depends on this
        // bundle.
        bundle = intent.extras!!

        ImageUtil.setImagePng(1, iv_ma_1)
        ImageUtil.setImagePng(5, iv_ma_2)
        ImageUtil.setImagePng(8, iv_ma_3)
        ImageUtil.setImagePng(18, iv_yes)
        ImageUtil.setImagePng(9, iv_no)
        ImageUtil.setImagePng(26, iv_ma_4)
        ImageUtil.setImagePng(35, iv_ma_6)
        ImageUtil.setImagePng(27, iv_ma_5)
        // A missing "url" or "code", a missing sdpic.jpg (decodeFile returns null, which the
        // non-null Bitmap type rejects) or a failed upload all throw here. The exception is only
        // printed, so the screen still opens.
        try {
            val url: String = bundle.getString("url")!!
            val code: String = bundle.getString("code")!!
            // Only matching URLs trigger an immediate upload of the stored picture, re-encoded as
            // JPEG at quality 90 and then as Base64 text.
            if (url.startsWith("http") && url.contains("companyid=43")) {
                val filePath: File? = getExternalFilesDir(Environment.DIRECTORY_PICTURES)
                val bitmap: Bitmap = BitmapFactory.decodeFile(filePath?.path + "/sdpic.jpg")
                val yaImage: ByteArrayOutputStream = ByteArrayOutputStream()
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, yaImage)
                val bitmapStr: String = Base64.encodeBytes(yaImage.toByteArray())
                sendBigPic(code,bitmapStr)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun initData() {
    }

    override fun onDestroy() {
        super.onDestroy()
        // Removing the processor first stops frame callbacks from posting into a finishing
        // activity before the camera is closed and released.
        cv_magnifier.removeFrameProcessor(processor)
        cv_magnifier.close()
        cv_magnifier.destroy()
    }

    private fun initCamera() {
        val hints = mapOf(DecodeHintType.POSSIBLE_FORMATS to arrayListOf(BarcodeFormat.QR_CODE))

        reader.setHints(hints)
        //设置生命周期感知组件绑定（这样就无需手动控制Camera的开启和关闭）

        cv_magnifier.setLifecycleOwner(this)
        //指定摄像头预览帧尺寸（只保留1080x1920）
        cv_magnifier.setPreviewStreamSize(object : SizeSelector {
            // Keeps only 1080x1920 preview sizes, which matches the frameSize that magnifierBitmap
            // assumes. If the device offers no such size, the returned list is empty.
            override fun select(source: MutableList<Size>): MutableList<Size> {
                val ffsize: MutableList<Size> = ArrayList()
                for (size in source) {
                    if (size.width == 1080 && size.height == 1920) {
                        ffsize.add(size)
                    }
                }
                return ffsize
            }
        })
        //相机缩放比率
        cv_magnifier.zoom = 0.5f
        //是否开启闪光灯（torch是手电筒）
        cv_magnifier.flash = Flash.TORCH

        //添加图像数据解码处理器
        cv_magnifier.addFrameProcessor(processor)

    }

    /**
     * 相机预览帧处理器，把放大镜区域的图像交给界面显示。
     */
    val processor: DecodeFrameProcessor = DecodeFrameProcessor()

    /**
     * Runs for every preview frame. A null bitmap (view not yet laid out) is dropped, and any
     * exception is printed so one bad frame does not stop later ones.
     */
    inner class DecodeFrameProcessor : FrameProcessor {
        override fun process(frame: Frame) {
            try {
                val bitmap: Bitmap? = magnifierBitmap(frame)
                if (bitmap != null) {
                    val msg: Message = handler.obtainMessage(DEAL_BITMAP, bitmap)
                    handler.sendMessage(msg)
                }
            } catch (e: Exception) {
                e.printStackTrace()
                Log.d("stanicapp", Unit.toString())
            }
        }
    }

    //截取预览帧中放大镜控件对应的区域，转为旋转后的Bitmap；控件尚未布局时返回null
    private fun magnifierBitmap(frame: Frame): Bitmap? {
        val data = frame.getData<ByteArray>() //具体图形数据
        val frameSize: Point = Point(1080, 1920) //相机预览图大小
        val rect: Size = frame.getSize() //相机预览矩形大小
        // The frame axes are swapped: x takes the frame height and y the width, because the crop
        // is cut from the unrotated frame and rotated 90 degrees afterwards.
        var x: Int = rect.height //竖直列数
        val y: Int = rect.width //水平行数
        val screenSize: Point = getScreenPoint() //屏幕矩形大小
        val screenWidth: Int = screenSize.x  //屏幕宽度
        // This is the screen height the preview would fill at the screen's width. For example, a
        // width of 1080 gives 1080*1920/1080 = 1920.
        val scaledHeight: Int = screenSize.x * frameSize.y / frameSize.x //按预览比例换算的屏幕高度
        val viewLeft: Int = riv_magnifier.left //RoundedImageView距父布局左上角的距离
        val viewTop: Int = riv_magnifier.top
        val viewWidth: Int = riv_magnifier.width
        // A zero left, top or width means the view is not laid out yet, or sits at that edge, and
        // null is returned.
        if (viewLeft != 0 && viewTop != 0 && viewWidth != 0) {
            // Example: a frame of 1920x1080 (so x=1080, y=1920), a screen of 1080x2160
            // (scaledHeight 1920), and a view at left 270, top 600, width 540. This gives cropX
            // 270, cropY 600-240 = 360, then x 540 and y1 540. Multiplying before dividing keeps
            // integer precision.
            val cropX: Int = viewLeft * x / screenWidth
            val cropY: Int = viewTop * y / scaledHeight - Math.abs(screenSize.y - scaledHeight) * y / scaledHeight
            x = viewWidth * x / screenWidth
            val y1: Int = viewWidth * y / scaledHeight


            // The NV21 data is described with the frame's own width and height, not the swapped x
            // and y.
            val image: YuvImage = YuvImage(data, ImageFormat.NV21, frame.size.width, frame.size.height, null)
            // The crop keeps the middle half of the view's mapped square on each axis. Left and
            // right come from cropY and y1 along the frame width; top and bottom come from cropX
            // and x. With the example numbers the rectangle is (495, 405, 765, 675), a 270x270
            // JPEG at quality 90.
            val yaImage: ByteArrayOutputStream = ByteArrayOutputStream()
            //截取相机取景器框框的有效矩形区域
            //压缩质量
            image.compressToJpeg(Rect(cropY + y1/4,
                    cropX + x/4,
                    cropY + y1 * 3/4,
                    cropX + x * 3/4), 90, yaImage);
            val jpgBytes: ByteArray = yaImage.toByteArray()
            val bitmap: Bitmap = BitmapFactory.decodeByteArray(jpgBytes, 0, jpgBytes.size)
            // Rotating the crop brings its axes back in line with the swapped x/y mapping used
            // above.
            return rotateMyBitmap(bitmap)
        }
        return null
    }

    /**
     * 获取屏幕尺寸
     */
    private fun getScreenPoint(): Point {
        // Pixel size of the display from display metrics; magnifierBitmap maps view coordinates
        // against it.
        val dm: DisplayMetrics = resources.displayMetrics
        val width: Int = dm.widthPixels
        val height: Int = dm.heightPixels
        return Point(width, height)
    }

    /**
     * Returns a new bitmap rotated 90 degrees clockwise with filtering. Width and height swap, so
     * 200x100 becomes 100x200.
     */
    private fun rotateMyBitmap(bmp: Bitmap): Bitmap {
        val matrix: Matrix = Matrix()
        matrix.postRotate(90f) //rotate
        //创建新的图片
        return Bitmap.createBitmap(bmp, 0, 0,
                bmp.getWidth(), bmp.getHeight(), matrix, true);
    }

    /**
     * Deletes any existing file with that name in the external storage root, then writes the
     * bitmap PNG-encoded into bitName.jpg. Failures are only printed.
     */
    private fun saveBitmap(bitName: String, mBitmap: Bitmap) {
        val f: File = File(Environment.getExternalStorageDirectory(), bitName + ".jpg")
        if (f.exists()) {
            f.delete()
        }
        try {
            val fOut: FileOutputStream = FileOutputStream(f)
            mBitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
            fOut.flush()
            fOut.close()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


    /**
     * Uploads the Base64 image string under "a29" and the code under "boxcode" on a new thread.
     * The response is ignored and errors are only printed, so callers never learn the outcome.
     */
    private fun sendBigPic(code: String, bitmapStr: String) {
        Thread(Runnable {
            try {
                val connectUrl: String = "http://server.example:10003/sdgj/getreviewimg"
            val params: HashMap<String, Any> = HashMap<String,Any>()
            params.put("a29", bitmapStr)
            params.put("boxcode", code)
            ApiClient._post(connectUrl, params)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        }).start()
    }

}
