/*
 * Extends Robolectric's WebView shadow so tests can read what a page posted.
 */
package com.seldelia.appgj;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Robolectric's WebView records loaded URLs but not posts: this shadow keeps the last post too.
 */
@Implements(WebView.class)
public class PostRecordingWebView extends ShadowWebView {
    /**
     * Each call overwrites both fields together; they stay null until the first post.
     */
    public String postedUrl;
    public byte[] postedData;

    @Implementation
    protected void postUrl(String url, byte[] postData) {
        postedUrl = url;
        postedData = postData;
    }
}
