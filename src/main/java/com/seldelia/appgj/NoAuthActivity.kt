/*
 * Lays out activity_no_auth and listens only on btn_retry, so every click it receives is a retry.
 */
package com.seldelia.appgj

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button

import com.seldelia.pda.view.BaseActivity
import com.seldelia.stanicgj.R

/**
 * Shown when location or a permission is missing; leads back to the introduction.
 */
class NoAuthActivity : BaseActivity(), View.OnClickListener {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_no_auth)
        findViewById<Button>(R.id.btn_retry).setOnClickListener(this)
    }

    override fun onClick(view: View) {
        startActivity(Intent(this, IntroductionActivity::class.java))
        // Finishing this screen means that going back from the introduction does not return to it.
        finish()
    }
}
