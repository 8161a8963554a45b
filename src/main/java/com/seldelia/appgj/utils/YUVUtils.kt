/*
 * Converts camera Y, U and V planes into one NV21 byte array and turns NV21 data into a Bitmap.
 * yuv2nv21 strips row padding from each plane into compact arrays and then chooses a layout from
 * the Y-to-U size ratio. getBitmapImageFromYUV encodes NV21 to JPEG and decodes that JPEG back.
 */
package com.seldelia.appgj.utils

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageFormat
import android.graphics.Rect
import android.graphics.YuvImage
import java.io.ByteArrayOutputStream

object YUVUtils {

    /**
     * The caller allocates nv21 and the same array is returned. If y.size / u.size is neither 2
     * nor 4, only the return happens and nv21 keeps its prior contents.
     */
    fun yuv2nv21(
        y: ByteArray,
        u: ByteArray,
        v: ByteArray,
        yRowStride: Int,
        uRowStride: Int,
        vRowStride: Int,
        yPixelStride: Int,
        uPixelStride: Int,
        vPixelStride: Int,
        width: Int,
        height: Int,
        nv21: ByteArray
    ): ByteArray {
        val frameSize = width * height

        val yArray = ByteArray(frameSize)
        // A Y plane larger than width*height has padded rows, so width bytes are taken from each
        // row while stepping by yRowStride.
        if (y.size > frameSize) {
            var position = 0
            for (row in 0 until height) {
                System.arraycopy(y, position, yArray, row * width, width)
                position += yRowStride
            }
        } else {
            System.arraycopy(y, 0, yArray, 0, frameSize)
        }

        // With pixel stride 1 the chroma plane is planar at half width. With any other stride it
        // is interleaved, so a row spans width bytes.
        val uRowLength: Int =
            if (uPixelStride == 1) width / 2 else width
        val uRowCount: Int = height / 2
        // The last row may stop before its padding; this equals u.size - uRowStride*(uRowCount-1).
        // With 640x480, stride 2, rowStride 640 and u.size 153599, uLast = 153599 - 152960 = 639.
        val uLast = uRowLength - (uRowStride * (uRowCount - 1) + uRowLength - u.size)

        // For planar 640x480 with rowStride 320 and u.size 76800, uLast = 320 - (76480 + 320 -
        // 76800) = 320, so uLen = 320*239 + 320 = 76800.
        val uLen: Int = uRowLength * (uRowCount - 1) + uLast

        val uArray = ByteArray(uLen)
        if (u.size > uLen) {
            var position = 0
            for (row in 0 until uRowCount) {
                if (row == uRowCount - 1) {
                    System.arraycopy(u, position, uArray, row * uRowLength, uLast)
                } else {
                    System.arraycopy(u, position, uArray, row * uRowLength, uRowLength)
                }

                position += uRowStride
            }
        } else {
            System.arraycopy(u, 0, uArray, 0, uLen)
        }

        val vRowLength: Int =
            if (vPixelStride == 1) width / 2 else width
        val vRowCount: Int = height / 2
        // Uses the same last-row rule as uLast, applied to the V plane's own strides and size.
        val vLast = vRowLength - (vRowStride * (vRowCount - 1) + vRowLength - v.size)

        val vLen: Int = vRowLength * (vRowCount - 1) + vLast

        val vArray = ByteArray(vLen)
        if (v.size > vLen) {
            var position = 0
            for (row in 0 until vRowCount) {
                if (row == vRowCount - 1) {
                    System.arraycopy(v, position, vArray, row * vRowLength, vLast)
                } else {
                    System.arraycopy(v, position, vArray, row * vRowLength, vRowLength)
                }

                position += vRowStride
            }
        } else {
            System.arraycopy(v, 0, vArray, 0, vLen)
        }

// u、v 各为 y 的 1/2
        if (y.size / u.size == 2) {
            System.arraycopy(yArray, 0, nv21, 0, frameSize)
            System.arraycopy(vArray, 0, nv21, frameSize, vLen)
        }
        // Ratio 4 means separate planes; V and U bytes are alternated from the de-padded arrays. nv21
        // must hold frameSize*3/2 bytes.
        if (y.size / u.size == 4) {
        // u、v 各为 y 的 1/4  不规则
            System.arraycopy(yArray, 0, nv21, 0, frameSize)
            var vi = 0
            var ui = 0
            // Each step writes one V and one U byte. For 640x480 this runs from 307200 to 460800,
            // which is 76800 pairs.
            for (i in frameSize until frameSize + uLen + vLen step 2) {
                nv21[i] = vArray[vi++]
                nv21[i + 1] = uArray[ui++]
            }
        }
        return nv21
    }

    /**
     * 通过YUV的Y、U、V 分量和宽高 合成一张BitMap图片
     */
    fun getBitmapImageFromYUV(data: ByteArray?, width: Int, height: Int): Bitmap? {
        // The YuvImage is built with null strides and NV21 format, so data must be packed NV21 of
        // width*height*3/2 bytes.
        val yuvimage = YuvImage(
            data,
            ImageFormat.NV21,
            width,
            height,
            null
        )
        val baos = ByteArrayOutputStream()
        val rect = Rect(0, 0, width, height)
        // The full frame is compressed at JPEG quality 80. This is a lossy step before decoding.
        yuvimage.compressToJpeg(rect, 80, baos)
        val jdata = baos.toByteArray()
        val bitmapFactoryOptions: BitmapFactory.Options =
            BitmapFactory.Options()
        // RGB_565 stores 2 bytes per pixel and has no alpha channel.
        bitmapFactoryOptions.inPreferredConfig = Bitmap.Config.RGB_565
        return BitmapFactory.decodeByteArray(jdata, 0, jdata.size, bitmapFactoryOptions)
    }
}
