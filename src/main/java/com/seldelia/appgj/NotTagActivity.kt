/*
 * Loads the "url" extra into a WebView with JavaScript enabled; the plain WebViewClient keeps
 * tapped links inside this view instead of handing them to a browser.
 */
package com.seldelia.appgj

import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient

import com.seldelia.pda.view.BaseActivity
import com.seldelia.stanicgj.R

/**
 * Shows the result page of a QR code the server knows (extras url, rand, qrcode).
 */
class NotTagActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_not_tag)
        val wvNotTag = findViewById<WebView>(R.id.wv_not_tag)
        wvNotTag.settings.javaScriptEnabled = true
        wvNotTag.webViewClient = WebViewClient()
        // The "url" extra must be present, or the !! throws.
        wvNotTag.loadUrl(intent.getStringExtra("url")!!)
    }
}
