/*
 * Converts NV21 byte frames to Bitmaps through a JPEG round trip. It also picks one Size from a
 * list by sorting every candidate into four buckets. The sort depends on fitting the canvas bitmap
 * limits with a short side above 1080, and on an exact 16:9 or 4:3 ratio.
 */
package com.seldelia.appgj.utils

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.ImageFormat
import android.graphics.Rect
import android.graphics.YuvImage
import android.util.Size

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.ArrayList
import java.util.Collections

object BitmapUtils {

    fun nv21ToBitmap(nv21: ByteArray, width: Int, height: Int): Bitmap {
        val image = YuvImage(nv21, ImageFormat.NV21, width, height, null)
        val stream = ByteArrayOutputStream()
        // The whole frame is encoded into memory at the highest quality, then decoded back.
        image.compressToJpeg(Rect(0, 0, width, height), 100, stream)
        val bmp = BitmapFactory.decodeByteArray(stream.toByteArray(), 0, stream.size())
        try {
            stream.flush()
            stream.close()
        } catch (e: IOException) {
            e.printStackTrace()
        }
        return bmp
    }

    /**
     * 首选不超过最大位图尺寸、短边大于1080的16比9或4比3中面积最小的尺寸
     * 其次是其余16比9或4比3中面积最大的，再次是短边大于1080的任意比例中面积最小的，最后是其余尺寸中面积最大的
     */
    fun getBestSizes(sizeList: MutableList<Size>): Size {

        val canvas = Canvas()
        val bitmapWidth = canvas.maximumBitmapWidth
        val bitmapHeight = canvas.maximumBitmapHeight

        val bigSameRatio = ArrayList<Size>()
        val notBigSameRatio = ArrayList<Size>()
        val bigSize = ArrayList<Size>()
        val notBigSize = ArrayList<Size>()

        sizeList.forEach {
            // Example, assuming both sizes are within the canvas limits: 2560x1440 has a short
            // side of 1440, above 1080, and a 16:9 ratio, so it joins bigSameRatio and bigSize.
            // 1920x1080 has a short side of exactly 1080, so it goes to notBigSameRatio and
            // notBigSize.
            if (it.width <= bitmapWidth && it.height <= bitmapHeight && it.height.coerceAtMost(it.width) > 1080) {
                if (ratio(it.width,it.height)){
                    bigSameRatio.add(it)
                }
                bigSize.add(it)
            }else{
                if (ratio(it.width,it.height)){
                    notBigSameRatio.add(it)
                }
                notBigSize.add(it)
            }
        }
        if (bigSameRatio.size > 0){
            return Collections.min(bigSameRatio, CompareSizesByArea())
        }

        if (notBigSameRatio.size > 0){
            return Collections.max(notBigSameRatio, CompareSizesByArea())
        }

        if (bigSize.size > 0){
            return Collections.min(bigSize, CompareSizesByArea())
        }

        // Every size is in bigSize or notBigSize, so an empty list here means sizeList was empty,
        // and Collections.max throws NoSuchElementException.
        return Collections.max(notBigSize, CompareSizesByArea())
    }


    fun ratio(width: Int,height: Int):Boolean{
        val ratio = width*1.0 /(height*1.0)
        // Division is correctly rounded, so 1920/1080 gives the same double as 16/9.0. A near
        // ratio such as 1280x721 never matches, and neither does a zero height.
        return ratio ==16/9.0 || ratio ==4/3.0
    }

}
