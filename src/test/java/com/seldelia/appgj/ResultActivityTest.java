/*
 * Checks how ResultActivity shows a scan result and what its page can start. show builds the
 * activity from the extras a scan passes. page reads its WebView's shadow, and the cast holds only
 * while PostRecordingWebView is the WebView shadow in use. decrypt undoes the DES sealing the
 * activity applies, so the posted form can be checked from outside. The tests cover text versus
 * page display, language-specific URLs, the sealed post, the buttons, link and phone handling, and
 * the JavaScript bridge that starts an activation scan.
 */
package com.seldelia.appgj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.desclass.scan.activity.CaptureActivity;
import com.seldelia.stanicgj.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

@RunWith(RobolectricTestRunner.class)
public class ResultActivityTest extends StubServerSupport {

    private static ResultActivity show(int from, String url, int isOpen, String lang, String response) {
        Bundle bundle = new Bundle();
        bundle.putInt("from", from);
        bundle.putString("url", url);
        bundle.putInt("isOpen", isOpen);
        bundle.putString("lang", lang);
        bundle.putString("response", response);
        // tag true is the value MagnifierActivity passes on its yes button.
        bundle.putBoolean("tag", true);
        Intent intent = new Intent().putExtras(bundle);
        return Robolectric.buildActivity(ResultActivity.class, intent).setup().get();
    }

    private static PostRecordingWebView page(Activity activity) {
        return Shadow.extract(activity.findViewById(R.id.wv_result));
    }

    private static String decrypt(String base64, String key) throws Exception {
        Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
        // The key's bytes serve as both the DES key and the CBC IV, so a key must be exactly 8
        // bytes long, the IV size DES needs.
        cipher.init(Cipher.DECRYPT_MODE, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(key.getBytes())),
                new IvParameterSpec(key.getBytes()));
        return new String(cipher.doFinal(Base64.decode(base64, Base64.DEFAULT)), StandardCharsets.UTF_8);
    }

    @Test
    public void resultIsShownAsTextOrAsItsPage() {
        // Plain text in url is shown in tv_result with the WebView hidden; an http URL is loaded
        // into the WebView instead.
        ResultActivity text = show(1, "Genuine product", 2, "zh", null);
        TextView result = text.findViewById(R.id.tv_result);
        assertEquals(View.VISIBLE, result.getVisibility());
        assertEquals("Genuine product", result.getText().toString());
        assertEquals(View.GONE, text.findViewById(R.id.wv_result).getVisibility());

        assertEquals("http://result.example/goods.jsp",
                page(show(1, "http://result.example/goods.jsp", 2, "zh", null)).getLastLoadedUrl());
        // With local set to en, isOpen 1 and en among the page languages, hmd.jsp becomes
        // hmd_en.jsp. A language list without en, or a URL with a query, is loaded unchanged.
        MyApplication.local = "en";
        assertEquals("http://result.example/hmd_en.jsp",
                page(show(1, "http://result.example/hmd.jsp", 1, "zh,en", null)).getLastLoadedUrl());
        assertEquals("http://result.example/hmd.jsp",
                page(show(1, "http://result.example/hmd.jsp", 1, "zh", null)).getLastLoadedUrl());
        assertEquals("http://result.example/hmd.jsp?id=7",
                page(show(1, "http://result.example/hmd.jsp?id=7", 1, "zh", null)).getLastLoadedUrl());
        // With from 2 the url extra is ignored and the response extra is loaded.
        assertEquals("http://result.example/old/result.jsp",
                page(show(2, null, 0, null, "http://result.example/old/result.jsp")).getLastLoadedUrl());
    }

    @Test
    public void sealedDataIsPostedWithVersionAndDesSealedUpd() throws Exception {
        MyApplication.LBData = "1122334455";
        long before = System.currentTimeMillis();
        // The data1 parameter is taken out of the query, and the page is posted to the bare path.
        // The rest of the query, a=1, is followed by ver and an upd value.
        PostRecordingWebView page = page(show(1, "http://result.example/page.jsp?a=1&data1=SEALED0012345678", 1, "zh", null));
        assertEquals("http://result.example/page.jsp", page.postedUrl);
        String form = new String(page.postedData, StandardCharsets.UTF_8);
        assertTrue(form.startsWith("a=1&ver=1.3A&upd="));
        // upd is URL-decoded and decrypted into three parts joined by ",,,,". They are a
        // millisecond timestamp taken during startup, data1 encrypted again under the same key,
        // and the timestamp encrypted under a second key.
        String[] parts = decrypt(URLDecoder.decode(form.substring(form.indexOf("upd=") + 4), "UTF-8"), "zzstanic").split(",,,,");
        long time = Long.parseLong(parts[0]);
        assertTrue(time >= before && time <= System.currentTimeMillis());
        assertEquals("SEALED0012345678", decrypt(parts[1], "zzstanic"));
        assertEquals(parts[0], decrypt(parts[2], "12345678"));
    }

    @Test
    public void buttonsContinueExitAndToggleTheTip() {
        ResultActivity activity = show(1, "Genuine product", 2, "zh", null);
        ImageView tip = activity.findViewById(R.id.iv_result_tip);
        ImageView light = activity.findViewById(R.id.giv_light);
        // The first click hides the tip and swaps the icon, and a second click shows it again.
        // After 5 seconds of main-looper time it hides again by itself.
        light.performClick();
        assertEquals(View.GONE, tip.getVisibility());
        assertEquals(R.mipmap.anniuleft, shadowOf(light.getDrawable()).getCreatedFromResId());
        light.performClick();
        assertEquals(View.VISIBLE, tip.getVisibility());
        assertEquals(R.mipmap.anniu, shadowOf(light.getDrawable()).getCreatedFromResId());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(View.GONE, tip.getVisibility());
        assertEquals(R.mipmap.anniuleft, shadowOf(light.getDrawable()).getCreatedFromResId());

        // Continue opens ScanActivity and finishes. The exit button is checked through the base
        // class's confirmExit on a fresh activity.
        activity.findViewById(R.id.iv_continue).performClick();
        assertEquals(ScanActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
        confirmExit(show(1, "Genuine product", 2, "zh", null), R.id.iv_out);
    }

    @Test
    public void linksOpenInTheirOwnScreenAndPhoneNumbersDial() {
        ResultActivity activity = show(1, "http://result.example/goods.jsp", 2, "zh", null);
        WebView web = activity.findViewById(R.id.wv_result);
        // The WebViewClient is called directly, as a link would trigger it. A tel: URL becomes an
        // ACTION_DIAL intent with the same URI.
        page(activity).getWebViewClient().shouldOverrideUrlLoading(web, "tel:053112345678");
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals(Uri.parse("tel:053112345678"), dial.getData());

        // Other links open WebShowActivity. The share URL is the result page's file name with _fx
        // added, so goods.jsp gives goods_fx.jsp.
        page(activity).getWebViewClient().shouldOverrideUrlLoading(web, "http://result.example/more.jsp");
        Intent link = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebShowActivity.class.getName(), link.getComponent().getClassName());
        assertEquals("http://result.example/goods_fx.jsp", link.getStringExtra("shareUrl"));

        WebShowActivity shown = Robolectric.buildActivity(WebShowActivity.class, link).setup().get();
        assertEquals("http://result.example/more.jsp",
                shadowOf((WebView) shown.findViewById(R.id.wv_web_show)).getLastLoadedUrl());
        shown.findViewById(R.id.btn_share).performClick();
        // Share starts a chooser, and the chooser's wrapped EXTRA_INTENT carries the share URL as
        // text.
        Intent share = shadowOf(shown).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("http://result.example/goods_fx.jsp", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void pageAsksForActivationScanAndPostsTheScannedCode() throws Exception {
        ResultActivity activity = show(1, "http://result.example/goods.jsp", 2, "zh", null);
        // The activity registers itself under seldeliaApp, so the page's calls land on its own
        // methods.
        ResultActivity bridge = (ResultActivity) page(activity).getJavascriptInterface("seldeliaApp");
        // A return URL on another host starts nothing; only the result page's host opens
        // CaptureActivity for a result.
        bridge.getCodeByScan("BOX-7", "http://other.example/");
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        bridge.getCodeByScan("BOX-7", "http://result.example/");
        Intent scan = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(CaptureActivity.class.getName(), scan.getComponent().getClassName());

        CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, scan).setup().get();
        // The real scanner is run on a QR frame, so the intent fed back is the one it actually
        // produces.
        process(capture, "processor", qrFrame("867530912345678"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Activity.RESULT_OK, shadowOf(capture).getResultCode());
        assertTrue(capture.isFinishing());

        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, shadowOf(capture).getResultIntent());
        assertEquals("http://result.example/apppage/jihuo.jsp", page(activity).postedUrl);
        // The scanned value is sent as imei next to the box code, posted to the activation page on
        // the result host.
        assertEquals("boxcode=BOX-7&imei=867530912345678", new String(page(activity).postedData, StandardCharsets.UTF_8));
    }
}
