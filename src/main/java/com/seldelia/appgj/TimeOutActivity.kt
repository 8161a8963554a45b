/*
 * Shows a fixed screen whose eight ImageViews get locale-specific images through
 * ImageUtil.setImagePng, and handles taps on three of them. The back image opens ScanActivity and
 * the iv_jbff image opens IntroductionActivity, and each then finishes this activity. The exit
 * image opens a confirmation dialog whose positive button passes this activity to
 * SeldeliaManger.appExit.
 */
package com.seldelia.appgj

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView

import androidx.appcompat.app.AlertDialog

import com.seldelia.appgj.utils.ImageUtil
import com.seldelia.pda.view.BaseActivity
import com.seldelia.stanicgj.R

class TimeOutActivity : BaseActivity(), View.OnClickListener {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_timeout)
        initView()
    }

    /**
     * Each number picks an image through getPicId for the current locale's set. A number with no
     * mapping yields resource id 0.
     */
    private fun initView() {
        ImageUtil.setImagePng(30, findViewById<ImageView>(R.id.iv_jbff))
        ImageUtil.setImagePng(1, findViewById<ImageView>(R.id.iv_title))
        ImageUtil.setImagePng(29, findViewById<ImageView>(R.id.iv_pic))
        ImageUtil.setImagePng(34, findViewById<ImageView>(R.id.iv_jieshao))
        ImageUtil.setImagePng(33, findViewById<ImageView>(R.id.iv_timeOut))
        ImageUtil.setImagePng(4, findViewById<ImageView>(R.id.btn_back))
        ImageUtil.setImagePng(7, findViewById<ImageView>(R.id.btn_exit))
        ImageUtil.setImagePng(24, findViewById<ImageView>(R.id.iv_biaozhi))
        // Only these three views get this activity as their listener, so onClick never sees the
        // ids of the other five images.
        findViewById<ImageView>(R.id.iv_jbff).setOnClickListener(this)
        findViewById<ImageView>(R.id.btn_exit).setOnClickListener(this)
        findViewById<ImageView>(R.id.btn_back).setOnClickListener(this)
    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.btn_back -> {
                // Finishing right after the start drops this screen from the back stack, so Back
                // from ScanActivity does not return here.
                startActivity(Intent(this, ScanActivity::class.java))
                finish()
            }
            R.id.btn_exit -> {
                // Both buttons dismiss the dialog, and only the positive one goes on to exit.
                val builder = AlertDialog.Builder(this)
                val dialog =
                    builder.setMessage(R.string.isOut)
                        .setTitle(R.string.tishi1)
                    .setPositiveButton(R.string.queding) { dialog, _ ->
                        dialog.dismiss()
                        // This runs after dismiss, so the dialog is already closed when appExit
                        // receives the activity.
                        SeldeliaManger.getSeldeliaManger().appExit(this@TimeOutActivity)
                    }
                    .setNegativeButton(R.string.soft_update_cancel){ dialog, _ -> dialog.dismiss() }
                    .create()
                dialog.show()
            }
            R.id.iv_jbff->{
                startActivity(Intent(this, IntroductionActivity::class.java))
                // As with the back button, finishing here leaves IntroductionActivity with no copy
                // of this screen beneath it.
                finish()
            }
        }
    }
}
