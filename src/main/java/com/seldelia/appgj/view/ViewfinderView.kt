/*
 * Draws a square scan frame with a laser bar that bounces up and down inside it. Once a result
 * bitmap is supplied, that image is drawn instead. Each onDraw recomputes the frame from screen
 * metrics and moves the shared middle position by 2 pixels. It then schedules another redraw of
 * just the frame after 10 ms, which keeps the animation looping. drawResultBitmap ends the loop
 * because the laser branch, and its postInvalidateDelayed call, no longer runs.
 */
package com.seldelia.appgj.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Point
import android.graphics.RectF
import android.util.AttributeSet
import android.util.DisplayMetrics
import android.view.View
import com.google.zxing.ResultPoint
import com.seldelia.appgj.utils.SPUtils
import com.seldelia.stanicgj.R

class ViewfinderView(private val mContext: Context,attrs:AttributeSet) : View(mContext,attrs) {

    private val paint: Paint = Paint()
    var dottedPaint: Paint? = null
    var dottedPath = Path()
    private val framePath: Path = Path()
    private val maskColor: Int  = resources.getColor(R.color.viewfinder_mask)
    private val resultColor: Int  = resources.getColor(R.color.result_view)
    private val frameColor: Int  = resources.getColor(R.color.viewfinder_frame)
    private val laserColor: Int = resources.getColor(R.color.viewfinder_laser)
    private val resultPointColor: Int =resources.getColor(R.color.possible_result_points)
    private val scannerAlpha = 0
    private var lastPossibleResultPoints: Collection<ResultPoint>? = null
    private var resultBitmap: Bitmap? = null

    init {
        // STROKE applies to every shape drawn with paint. The frame path and the laser rectangle
        // both get 6-pixel outlines, not fills.
        paint.style= Paint.Style.STROKE
        paint.strokeWidth= 6f
    }

    /**
     * Holds the laser's y coordinate in pixels. Zero means not yet placed, and onDraw then sets it
     * below the frame top.
     */
    private var middle = 0
    /**
     * True while the laser moves down and false while it moves up.
     */
    private var bDirect = true
    /**
     * A hash set with initial capacity 5 that collects points from addPossibleResultPoint.
     */
    private val possibleResultPoints: MutableCollection<ResultPoint> =
        HashSet(5)

    var offset : Int = 60

    // 扫描框位置 Rect
    val framingRect: RectF
        get() {
            // The frame side is 3/5 of the screen width. On a 1080x2340 screen, size = 648 and
            // targetHeight = 1080*1920/1080 = 1920. That gives left = 216 and top = (1920-648)/4 =
            // 318, so the rect is 216,318 to 864,966.
            val point: Point = screenPoint

            /**
             * 设定扫码框大小
             */
            val size: Int = point.x * 3 / 5
            var basePoint = Point(1080, 1920)
            if (basePoint.y == 0) {
                basePoint = SPUtils.get(mContext, "basePoint", Point(1080, 1920)) as Point
            }

            // 保持宽高比，根据目标宽高计算缩放后的实际宽高
            val targetHeight: Int = point.x * basePoint.y / basePoint.x// 转换后的目标画面高度
            val left = (point.x - size) / 2
            val top = (targetHeight - size) / 4
            return RectF(
                left.toFloat(),
                top.toFloat(),
                (left + size).toFloat(),
                (top + size).toFloat()
            )
        }

    val screenPoint: Point
        get() {
            // Metrics are read on every access, so rotation or a size change is reflected on the
            // next draw.
            val dm: DisplayMetrics = resources.displayMetrics
            val screenWidth: Int = dm.widthPixels //得到宽度
            val screenHeight: Int = dm.heightPixels //得到高度
            return Point(screenWidth, screenHeight)
        }

    // 画扫描框和扫描线
    public override fun onDraw(canvas: Canvas) {
        try {
            val frame = framingRect
            val width = canvas.width
            val height = canvas.height
            if (width == 0 || height == 0) {
                return
            }
            // On the first draw with frame top 318, middle becomes 320 and the laser starts
            // downward.
            if (middle == 0) {
                middle = (frame.top + 2).toInt()
                bDirect = true
            }
            // Once a bitmap is set, no frame or laser is drawn and no new delayed redraw is
            // posted.
            if (resultBitmap != null) {
                // Draw the opaque result bitmap over the scanning rectangle
               paint.alpha = OPAQUE
                // The bitmap is drawn unscaled at the frame's top-left, so it is not clipped to
                // the frame size.
                resultBitmap?.let { canvas.drawBitmap(it, frame.left, frame.top, paint) }
            } else {
                paint.color = frameColor
                framePath.reset()
                framePath.moveTo(frame.left, frame.top)
                framePath.lineTo(frame.right, frame.top)
                framePath.lineTo(frame.right, frame.bottom)
                framePath.lineTo(frame.left, frame.bottom)
                framePath.close()
                canvas.drawPath(framePath, paint)
                paint.color = laserColor
                // Direction reverses when middle reaches the frame bottom (966 in the example) and
                // again at the top, bouncing in 2-pixel steps.
                if (middle >= frame.height() + frame.top) {
                    bDirect = false
                }
                if (middle <= frame.top) {
                    bDirect = true
                }

                // The bar spans from middle-1 to middle+2 vertically and sits just inside the
                // frame's left and right edges.
                canvas.drawRect(
                    frame.left + 2,
                    (middle - 1).toFloat(),
                    frame.right - 1,
                    (middle + 2).toFloat(),
                    paint
                )

                middle = if (bDirect) {
                    middle + 2
                } else {
                    middle - 2
                }
                val left = frame.left.toInt()
                val top = frame.top.toInt()
                val right = frame.right.toInt()
                val bottom = frame.bottom.toInt()
                // Only the frame area is invalidated, every 10 ms, which drives the next animation
                // step.
                postInvalidateDelayed(10L, left, top, right, bottom)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Stores the bitmap and forces a full redraw. From then on onDraw shows the bitmap each time
     * it runs.
     */
    fun drawResultBitmap(barcode: Bitmap) {
        resultBitmap = barcode
        invalidate()
    }

    fun addPossibleResultPoint(point: ResultPoint) {
        possibleResultPoints.add(point)
    }

    companion object {
        /**
         * 0xFF is 255, full alpha.
         */
        private var OPAQUE = 0xFF
    }
}
