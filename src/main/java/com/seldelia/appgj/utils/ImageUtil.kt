/*
 * Maps the locale code in MyApplication.local to one of four image sets: a for zh, c for ko, d for
 * ja and b for any other value. getPicId then turns a numbered slot into a mipmap resource.
 * setImageGif, setImagePng and setBackground repeat the same locale test and differ only in the
 * view they fill. Adding a language therefore means changing all three as well as getPicId. dip2px
 * and fileIsExists are separate helpers that share no state with the image code.
 */
package com.seldelia.appgj.utils

import android.content.Context
import android.text.TextUtils
import android.widget.ImageView
import android.widget.RelativeLayout

import com.seldelia.appgj.MyApplication
import com.seldelia.stanicgj.R

import java.io.File

import pl.droidsonroids.gif.GifImageView

object ImageUtil {

    /**
     * Example: with local "ko" and count 29, the ko branch calls getPicId("c", 29) and the view
     * gets R.mipmap.c29. TextUtils.equals returns false instead of throwing on null, so a null
     * local also falls through to the b set.
     */
    fun setImageGif(count: Int, gifImageView: GifImageView) {
        val languageType = MyApplication.local
        // Every branch overwrites the initial 0, so the image always comes from getPicId.
        var imageId = 0
        if (TextUtils.equals(languageType, "zh")) {
            imageId = getPicId("a", count)

        } else if (TextUtils.equals(languageType, "ko")) {
            imageId = getPicId("c", count)
        } else if (TextUtils.equals(languageType, "ja")){
            imageId = getPicId("d", count)

        } else {
            imageId = getPicId("b", count)
        }
        gifImageView.setImageResource(imageId)
    }

    /**
     * Uses the same letter choice as setImageGif. For example, local "ja" with count 24 gives
     * getPicId("d", 24), which is R.mipmap.d24.
     */
    fun setImagePng(count: Int, imageView: ImageView) {
        val languageType = MyApplication.local
        val imageId: Int
        if (TextUtils.equals(languageType, "zh")) {
            imageId = getPicId("a", count)
        } else if (TextUtils.equals(languageType, "ko")) {
            imageId = getPicId("c", count)
        }else if (TextUtils.equals(languageType, "ja")) {
            imageId = getPicId("d", count)
        } else {
            imageId = getPicId("b", count)
        }
        // When the id is 0, ImageView shows no drawable; it does not keep its previous image.
        imageView.setImageResource(imageId)
    }

    /**
     * Always image 2 of the set, the same resource getPicId(letter, 2) returns.
     */
    fun setBackground(relativeLayout: RelativeLayout) {
        // The locale is read on each call, so a background set before a locale change keeps the
        // old set until this runs again.
        val languageType = MyApplication.local
        if (TextUtils.equals(languageType, "zh")) {
            relativeLayout.setBackgroundResource(R.mipmap.a2)
        } else if (TextUtils.equals(languageType, "ko")) {
            relativeLayout.setBackgroundResource(R.mipmap.c2)
        }else if (TextUtils.equals(languageType, "ja")) {
            relativeLayout.setBackgroundResource(R.mipmap.d2)
        } else {
            relativeLayout.setBackgroundResource(R.mipmap.b2)
        }
    }

    /**
     * The letter picks a set and the when picks a slot inside it. Each entry returns directly, so
     * falling out of the when means the count has no entry. Slots 12, 14 and 15 have no entry in
     * any set, and neither does any count below 1 or above 37. Any letter other than a, c or d
     * selects the b set.
     */
    private fun getPicId(letter: String, count: Int): Int {
        if (TextUtils.equals(letter, "a")) {
            when (count) {
                1 -> return R.mipmap.a1
                2 -> return R.mipmap.a2
                3 -> return R.mipmap.a3
                4 -> return R.mipmap.a4
                5 -> return R.mipmap.a5
                6 -> return R.mipmap.a6
                7 -> return R.mipmap.a7
                8 -> return R.mipmap.a8
                9 -> return R.mipmap.a9
                10 -> return R.mipmap.a10
                11 -> return R.mipmap.a11
                13 -> return R.mipmap.a13
                16 -> return R.mipmap.a16
                17 -> return R.mipmap.a17
                18 -> return R.mipmap.a18
                19 -> return R.mipmap.a19
                20 -> return R.mipmap.a20
                21 -> return R.mipmap.a21
                22 -> return R.mipmap.a22
                23 -> return R.mipmap.a23
                24 -> return R.mipmap.a24
                25 -> return R.mipmap.a25
                26 -> return R.mipmap.a26
                27 -> return R.mipmap.a27
                28 -> return R.mipmap.a28
                29 -> return R.mipmap.a29
                30 -> return R.mipmap.a30
                31 -> return R.mipmap.a31
                32 -> return R.mipmap.a32
                33 -> return R.mipmap.a33
                34 -> return R.mipmap.a34
                35 -> return R.mipmap.a35
                36 -> return R.mipmap.a36
                37 -> return R.mipmap.a37
            }
        } else if (TextUtils.equals(letter, "d")) {
            when (count) {
                1 -> return R.mipmap.d1
                2 -> return R.mipmap.d2
                3 -> return R.mipmap.d3
                4 -> return R.mipmap.d4
                5 -> return R.mipmap.d5
                6 -> return R.mipmap.d6
                7 -> return R.mipmap.d7
                8 -> return R.mipmap.d8
                9 -> return R.mipmap.d9
                10 -> return R.mipmap.d10
                11 -> return R.mipmap.d11
                13 -> return R.mipmap.d13
                16 -> return R.mipmap.d16
                17 -> return R.mipmap.d17
                18 -> return R.mipmap.d18
                19 -> return R.mipmap.d19
                20 -> return R.mipmap.d20
                21 -> return R.mipmap.d21
                22 -> return R.mipmap.d22
                23 -> return R.mipmap.d23
                24 -> return R.mipmap.d24
                25 -> return R.mipmap.d25
                26 -> return R.mipmap.d26
                27 -> return R.mipmap.d27
                28 -> return R.mipmap.d28
                29 -> return R.mipmap.d29
                30 -> return R.mipmap.d30
                31 -> return R.mipmap.a31
                32 -> return R.mipmap.a32
                33 -> return R.mipmap.d33
                34 -> return R.mipmap.d34
                35 -> return R.mipmap.d35
                36 -> return R.mipmap.d36
                37 -> return R.mipmap.d37
            }
        } else if (TextUtils.equals(letter, "c")) {
            when (count) {
                1 -> return R.mipmap.c1
                2 -> return R.mipmap.c2
                3 -> return R.mipmap.c3
                4 -> return R.mipmap.c4
                5 -> return R.mipmap.c5
                6 -> return R.mipmap.c6
                7 -> return R.mipmap.c7
                8 -> return R.mipmap.c8
                9 -> return R.mipmap.c9
                10 -> return R.mipmap.c10
                11 -> return R.mipmap.c11
                13 -> return R.mipmap.c13
                16 -> return R.mipmap.c16
                17 -> return R.mipmap.c17
                18 -> return R.mipmap.c18
                19 -> return R.mipmap.c19
                20 -> return R.mipmap.c20
                21 -> return R.mipmap.c21
                22 -> return R.mipmap.c22
                23 -> return R.mipmap.c23
                24 -> return R.mipmap.c24
                25 -> return R.mipmap.c25
                26 -> return R.mipmap.c26
                27 -> return R.mipmap.c27
                28 -> return R.mipmap.c28
                29 -> return R.mipmap.c29
                30 -> return R.mipmap.c30
                31 -> return R.mipmap.a31
                32 -> return R.mipmap.a32
                33 -> return R.mipmap.c33
                34 -> return R.mipmap.c34
                35 -> return R.mipmap.c35
                36 -> return R.mipmap.c36
                37 -> return R.mipmap.c37
            }
        } else {
            when (count) {
                1 -> return R.mipmap.b1
                2 -> return R.mipmap.b2
                3 -> return R.mipmap.b3
                4 -> return R.mipmap.b4
                5 -> return R.mipmap.b5
                6 -> return R.mipmap.b6
                7 -> return R.mipmap.b7
                8 -> return R.mipmap.b8
                9 -> return R.mipmap.b9
                10 -> return R.mipmap.b10
                11 -> return R.mipmap.b11
                13 -> return R.mipmap.b13
                16 -> return R.mipmap.b16
                17 -> return R.mipmap.b17
                18 -> return R.mipmap.b18
                19 -> return R.mipmap.b19
                20 -> return R.mipmap.b20
                21 -> return R.mipmap.b21
                22 -> return R.mipmap.b22
                23 -> return R.mipmap.b23
                24 -> return R.mipmap.b24
                25 -> return R.mipmap.b25
                26 -> return R.mipmap.b26
                27 -> return R.mipmap.b27
                28 -> return R.mipmap.b28
                29 -> return R.mipmap.b29
                30 -> return R.mipmap.b30
                31 -> return R.mipmap.a31
                32 -> return R.mipmap.a32
                33 -> return R.mipmap.b33
                34 -> return R.mipmap.b34
                35 -> return R.mipmap.b35
                36 -> return R.mipmap.b36
                37 -> return R.mipmap.b37
            }
        }
        // Reached for an unmapped count such as 12 or 38 in any set, and callers pass this 0
        // straight to setImageResource.
        return 0
    }

    /**
     * 根据手机的分辨率从 dp 的单位 转成为 px(像素)
     */
    fun dip2px(context: Context, dpValue: Float): Int {
        val scale = context.resources.displayMetrics.density
        // Adding 0.5 and then truncating with toInt rounds a non-negative result to the nearest
        // pixel. At density 2.0, 10.3 dp gives 20.6 + 0.5 = 21.1, so 21 px, and 10.2 dp gives
        // 20.9, so 20 px. Negative values truncate toward zero, so -1 dp at density 3.0 gives
        // -2.5, then -2.
        return (dpValue * scale + 0.5f).toInt()
    }

    /**
     * 判断文件是否存在
     */
    private fun fileIsExists(strFile: String): Boolean {
        // Any exception from building the File or calling exists, such as a SecurityException, is
        // reported as false, so false covers both a missing path and a failed check.
        try {
            val f = File(strFile)
            if (!f.exists()) {
                return false
            }
        } catch (e: Exception) {
            return false
        }
        return true
    }
}
