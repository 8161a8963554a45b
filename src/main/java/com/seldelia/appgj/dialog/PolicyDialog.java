/*
 * Shows a page from the URL given to the constructor in a web view, with accept and reject buttons
 * that forward to a listener. onCreate sizes the window to 80% of the display width and turns off
 * closing by outside touch. It then runs initView, which wires the buttons, configures the web
 * view and starts the load. Links the page follows open inside the same web view. onClick calls
 * the listener directly, so setOnRejectListener must be called before either button can be tapped.
 */
package com.seldelia.appgj.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.seldelia.stanicgj.R;

public class PolicyDialog extends Dialog implements View.OnClickListener {

    private Button btnReject;
    private Button btnAccept;
    private OnRejectListener mOnRejectListener;
    private String currentUrl;
    private WebView wvService;
    private Context mContext;

    public PolicyDialog(Context context, String currentUrl) {
        super(context);
        this.currentUrl = currentUrl;
        this.mContext = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_policy);

        // Width is the default display width in pixels; on a 1080-pixel-wide screen the window is
        // (int)(0.8 * 1080) = 864 pixels wide, and its height follows the content.
        Display defaultDisplay = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        int width = defaultDisplay.getWidth();
        Window window = this.getWindow();
        window.setLayout((int) (0.8 * width), ViewGroup.LayoutParams.WRAP_CONTENT);
        // An outside touch does not close the dialog, so the user leaves through the buttons; the
        // back key is not blocked here.
        setCanceledOnTouchOutside(false);
        initView();
    }

    private void initView() {

        wvService = findViewById(R.id.wv_policy);
        btnReject = findViewById(R.id.btn_reject);
        // The accept button has the layout id btn_except, and onClick dispatches on that same id.
        btnAccept = findViewById(R.id.btn_except);
        btnAccept.setOnClickListener(this);
        btnReject.setOnClickListener(this);

        WebSettings webSettings = wvService.getSettings();
        // JavaScript, windows opened by script, plugins, file access, DOM storage and app cache
        // are switched on, and wide viewport together with overview mode fits the page to the view
        // width.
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
                // Loads each followed URL into this same view and returns true to tell the web
                // view the load is handled, so links stay inside the dialog instead of going to
                // another app.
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
        // The page loads once, while the dialog is first created, from the URL the constructor
        // stored.
        wvService.loadUrl(currentUrl);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_except:
                mOnRejectListener.accept();
                break;
            case R.id.btn_reject:
                mOnRejectListener.exit();
                break;

        }
    }

    /**
     * Returns this for chaining; a listener set later takes effect on the next tap.
     */
    public PolicyDialog setOnRejectListener(OnRejectListener onRejectListener) {
        this.mOnRejectListener = onRejectListener;
        return this;
    }

    /**
     * exit() is called by btn_reject and accept() by btn_except.
     */
    public interface OnRejectListener {
        void exit();

        void accept();
    }
}
