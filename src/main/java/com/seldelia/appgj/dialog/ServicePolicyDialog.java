/*
 * Shows a page from the URL given to the constructor in a full-width web view, and an outside
 * touch closes it. onCreate sets the layout and window size, then initView configures the web
 * view, keeps followed links inside it and starts the load. The dialog has no buttons. It
 * implements the click interface, but its onClick handles no ids.
 */
package com.seldelia.appgj.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.seldelia.stanicgj.R;

public class ServicePolicyDialog extends Dialog implements View.OnClickListener {
    private WebView wvService;
    private String currentUrl;


    public ServicePolicyDialog(Context context, String currentUrl) {
        // Shares the ChooseLanguageDialog style resource, so a change to that style affects both
        // dialogs.
        super(context, R.style.ChooseLanguageDialog);
        this.currentUrl = currentUrl;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_service_policy);
        // Stretches the window to the screen width after the content is set, and its height
        // follows the page view.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        setCanceledOnTouchOutside(true);
        initView();
    }

    private void initView() {
        wvService = findViewById(R.id.wv_service);
        WebSettings webSettings = wvService.getSettings();
        // These settings match PolicyDialog: script, windows opened by script, plugins, file
        // access, DOM storage and app cache are on, and the page is scaled to fit the view width.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setPluginState(WebSettings.PluginState.ON);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAppCacheEnabled(true);
        wvService.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
            }
        });
        wvService.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Keeps each followed link in this view; returning true marks the load as handled
                // here.
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
            }

            @Override
            public void onScaleChanged(WebView view, float oldScale, float newScale) {
            }
        });
        // The page loads once, while the dialog is first created.
        wvService.loadUrl(currentUrl);
    }


    @Override
    public void onClick(View v) {
        // The switch has no cases, so any click sent here does nothing.
        switch (v.getId()) {
        }
    }

}
