/*
 * Covers ScanActivity's QR path, its torch button and its timeout. Frames are pushed into the
 * private frameProcessor and answers come from the test server. Each scanner controller is
 * destroyed when its part ends, so only one scanner runs at a time. The screens it opens,
 * NotTagActivity and TimeOutActivity, are then built from the produced intents to check where they
 * lead.
 */
package com.seldelia.appgj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.otaliastudios.cameraview.CameraView;
import com.otaliastudios.cameraview.controls.Flash;
import com.seldelia.appgj.utils.MD5Util;
import com.seldelia.stanicgj.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ScanActivityTest extends StubServerSupport {

    @Before
    public void lightOff() {
        // The torch test relies on isTurnOn 2 to find the flash off when the scanner starts.
        MyApplication.isTurnOn = 2;
    }

    @Test
    public void knownQrCodeOpensItsPageAndUnknownShowsTip() throws Exception {
        ActivityController<ScanActivity> controller = Robolectric.buildActivity(ScanActivity.class).setup();
        ScanActivity activity = controller.get();
        process(activity, "frameProcessor", qrFrame("SELDELIA-QR-0001"));
        waitFor(() -> startedClass(activity) != null);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(NotTagActivity.class.getName(), next.getComponent().getClassName());
        // The server's answer for a known code supplies url and rand, and the scanned text is
        // passed on as qrcode.
        assertEquals("http://qr.example/qr.jsp?id=0001", next.getStringExtra("url"));
        assertEquals("r0001", next.getStringExtra("rand"));
        assertEquals("SELDELIA-QR-0001", next.getStringExtra("qrcode"));
        assertTrue(activity.isFinishing());
        Map<String, String> sent = server.received("/zzserver/QrQuery_queryQrCode1").get(0);
        // The query carries the MD5 of the code and the frame as Base64 JPEG.
        assertEquals(MD5Util.INSTANCE.md5("SELDELIA-QR-0001"), sent.get("qrmd5"));
        assertTrue(sent.get("qrimg").startsWith("/9j/"));
        // Destroyed before the next scanner is built, so the two never run together.
        controller.destroy();

        NotTagActivity page = Robolectric.buildActivity(NotTagActivity.class, next).setup().get();
        assertEquals("http://qr.example/qr.jsp?id=0001",
                shadowOf((WebView) page.findViewById(R.id.wv_not_tag)).getLastLoadedUrl());

        // A second scanner gets an unknown code. It shows the tishi text both as a toast and in a
        // popup, and opens no screen.
        ActivityController<ScanActivity> second = Robolectric.buildActivity(ScanActivity.class).setup();
        process(second.get(), "frameProcessor", qrFrame("UNKNOWN-QR"));
        String tip = second.get().getString(R.string.tishi);
        waitFor(() -> tip.equals(ShadowToast.getTextOfLatestToast()));
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertEquals(tip, ((TextView) popup.getContentView().findViewById(R.id.type_text)).getText().toString());
        assertEquals(null, startedClass(second.get()));
        // The popup's button resumes scanning. The repeated unknown frame makes the third recorded
        // query, after one for the known code and one for the first unknown code.
        popup.getContentView().findViewById(R.id.button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        process(second.get(), "frameProcessor", qrFrame("UNKNOWN-QR"));
        waitFor(() -> server.received("/zzserver/QrQuery_queryQrCode1").size() == 3);
        second.destroy();
    }

    @Test
    public void lightButtonSwitchesTorchAndExitCloses() {
        ActivityController<ScanActivity> controller = Robolectric.buildActivity(ScanActivity.class).setup();
        ScanActivity activity = controller.get();
        ImageView light = activity.findViewById(R.id.iv_light);
        CameraView camera = activity.findViewById(R.id.cv_camera);
        assertEquals(Flash.OFF, camera.getFlash());
        // Each click switches the camera between TORCH and OFF and swaps the icon to match.
        light.performClick();
        assertEquals(Flash.TORCH, camera.getFlash());
        assertEquals(R.mipmap.a32, shadowOf(light.getDrawable()).getCreatedFromResId());
        light.performClick();
        assertEquals(Flash.OFF, camera.getFlash());
        assertEquals(R.mipmap.a31, shadowOf(light.getDrawable()).getCreatedFromResId());
        activity.findViewById(R.id.iv_out_scan).performClick();
        assertTrue(activity.isFinishing());
        controller.destroy();
    }

    @Test
    public void noResultOpensTimeOutScreenWhoseButtonsLeadOnOrEndTheApp() throws Exception {
        ActivityController<ScanActivity> controller = Robolectric.buildActivity(ScanActivity.class).setup();
        ScanActivity activity = controller.get();
        // timeCount is pushed ahead through reflection, so the scan times out within the wait
        // instead of after the full count.
        Field seconds = ScanActivity.class.getDeclaredField("timeCount");
        seconds.setAccessible(true);
        seconds.setInt(activity, 27);
        waitFor(activity::isFinishing);
        assertEquals(TimeOutActivity.class.getName(), startedClass(activity));
        controller.destroy();

        // Each button gets its own TimeOutActivity: back returns to ScanActivity, jbff opens
        // IntroductionActivity, and exit goes through confirmExit.
        TimeOutActivity timeOut = Robolectric.buildActivity(TimeOutActivity.class).setup().get();
        timeOut.findViewById(R.id.btn_back).performClick();
        assertEquals(ScanActivity.class.getName(), startedClass(timeOut));
        TimeOutActivity again = Robolectric.buildActivity(TimeOutActivity.class).setup().get();
        again.findViewById(R.id.iv_jbff).performClick();
        assertEquals(IntroductionActivity.class.getName(), startedClass(again));

        TimeOutActivity last = Robolectric.buildActivity(TimeOutActivity.class).setup().get();
        confirmExit(last, R.id.btn_exit);
        assertTrue(last.isFinishing());
    }
}
