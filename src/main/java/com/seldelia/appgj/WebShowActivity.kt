/*
 * Sets the title from "webTitle" and loads "strUrl" in a WebView with JavaScript enabled, whose
 * WebViewClient keeps tapped links in place. The share button sends "shareUrl" as plain text.
 */
package com.seldelia.appgj

import android.content.Intent
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.TextView

import com.seldelia.pda.view.BaseActivity
import com.seldelia.stanicgj.R

/**
 * Shows a link of the result page (strUrl) under webTitle and offers shareUrl to the share sheet.
 */
class WebShowActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web_show)
        findViewById<TextView>(R.id.tv_web_title).text = intent.getStringExtra("webTitle")
        val wvWebShow = findViewById<WebView>(R.id.wv_web_show)
        wvWebShow.settings.javaScriptEnabled = true
        wvWebShow.webViewClient = WebViewClient()
        // "strUrl" must be present, or the !! throws, while a missing "webTitle" only leaves the
        // title empty.
        wvWebShow.loadUrl(intent.getStringExtra("strUrl")!!)
        findViewById<Button>(R.id.btn_share).setOnClickListener {
            val send = Intent(Intent.ACTION_SEND)
            send.type = "text/plain"
            // Here intent is the activity's own intent, not send. A missing "shareUrl" puts null
            // as the text.
            send.putExtra(Intent.EXTRA_TEXT, intent.getStringExtra("shareUrl"))
            startActivity(Intent.createChooser(send, getString(R.string.share)))
        }
    }
}
