/*
 * Feeds generated label frames into ScanActivity's frameProcessor and checks what the scanner
 * uploads and which screen it opens. The setup fills the static MyApplication fields the upload
 * reads, along with usbCodeData and a switched-on light. start() keeps each controller so
 * closeScanner can destroy it; a test that starts a second scanner destroys the first one itself.
 * Frames go in two ways: scanUntilNextScreen keeps feeding until a screen opens, while feed hands
 * over a fixed number of frames.
 */
package com.seldelia.appgj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.util.Base64;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.otaliastudios.cameraview.frame.Frame;
import com.seldelia.stanicgj.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1080dp-h1920dp")
public class ScanLpCodeTest extends StubServerSupport {
    /**
     * The text CODE_A should read as; uploads carry it Base64-encoded in txt.
     */
    private static final String TEXT_A = "fffffc2109a1085908438842184211c2109a1085908438842184211c2109a108590843"
            + "8842184211c2109a108590843fffff";
    private Application app;
    private ActivityController<ScanActivity> controller;

    @Before
    public void placeAndIdentifiers() {
        app = RuntimeEnvironment.getApplication();
        MyApplication.Companion.setCITY("Jinan");
        MyApplication.Companion.setLATITUDE("36.65");
        MyApplication.Companion.setIMEI("a1b2c3d4");
        MyApplication.Companion.setICCID("0123456789abcdef0123456789abcdef");
        // The code data in the form the scanner expects. The last test overwrites it to check that
        // it is fetched again.
        MyApplication.usbCodeData = "2;12;12;40;4;4;30;30;60;8;8;";
        MyApplication.isTurnOn = 1;
    }

    @After
    public void closeScanner() {
        controller.destroy();
    }

    private ScanActivity start() {
        controller = Robolectric.buildActivity(ScanActivity.class).setup();
        return controller.get();
    }

    /** Hands the frame over whenever the scanner takes frames, until the scanner opens a screen. */
    private Intent scanUntilNextScreen(ScanActivity activity, Frame frame) throws Exception {
        waitFor(() -> {
            // The frame is passed on every poll of the condition, so frames keep arriving until an
            // intent is queued.
            process(activity, "frameProcessor", frame);
            return shadowOf(activity).peekNextStartedActivity() != null;
        });
        return shadowOf(activity).getNextStartedActivity();
    }

    private static Frame code(java.util.function.BiPredicate<Integer, Integer> pattern) {
        // Fixed frame geometry that reads cleanly, so only the pattern varies between tests.
        return lpFrame(pattern, 400, 440, 340, 20, 230);
    }

    @Test
    public void knownCodeIsUploadedWithPlaceAndOpensItsResult() throws Exception {
        Intent next = scanUntilNextScreen(start(), code(CODE_A));
        // The new server's answer opens the result with from 1, isOpen 1, the page URL, its
        // languages and an empty code.
        assertEquals(ResultActivity.class.getName(), next.getComponent().getClassName());
        Bundle bundle = next.getExtras();
        assertEquals(1, bundle.getInt("from"));
        assertEquals(1, bundle.getInt("isOpen"));
        assertEquals("http://result.example/hmd.jsp", bundle.getString("url"));
        assertEquals("zh,en,ja", bundle.getString("lang"));
        assertEquals("", bundle.getString("code"));
        Map<String, String> sent = server.received("/getAiPhone").get(0);
        // txt decodes to TEXT_A and file is Base64 JPEG. Place and identifiers come from the
        // setup, and randnum equals MyApplication.randNum.
        assertEquals(TEXT_A, new String(Base64.decode(sent.get("txt"), Base64.DEFAULT), StandardCharsets.UTF_8));
        assertTrue(sent.get("file").startsWith("/9j/"));
        assertEquals("Jinan", sent.get("city"));
        assertEquals("36.65", sent.get("latitude"));
        assertEquals("a1b2c3d4", sent.get("imei"));
        assertEquals("0123456789abcdef0123456789abcdef", sent.get("iccid"));
        assertEquals("robolectric-robolectric", sent.get("mobilemodels"));
        assertEquals(MyApplication.randNum, sent.get("randnum"));

        controller.destroy();
        // CODE_B opens MagnifierActivity instead, with isOpen 2.
        Intent magnifier = scanUntilNextScreen(start(), code(CODE_B));
        assertEquals(MagnifierActivity.class.getName(), magnifier.getComponent().getClassName());
        assertEquals("http://result.example/goods.jsp", magnifier.getStringExtra("url"));
        assertEquals(2, magnifier.getExtras().getInt("isOpen"));
    }

    @Test
    @Config(qualifiers = "w540dp-h960dp")
    public void narrowScreenSendsTheCodeToTheOldServer() throws Exception {
        // On the 540dp screen the same code goes to /MyHttpData/ instead of /getAiPhone, and the
        // answer arrives as response with from 2.
        Intent next = scanUntilNextScreen(start(), code(CODE_A));
        assertEquals(MagnifierActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(2, next.getExtras().getInt("from"));
        assertEquals("http://result.example/old/result.jsp?code=A", next.getStringExtra("response"));
        assertEquals(TEXT_A, new String(Base64.decode(server.received("/MyHttpData/").get(0).get("txt"), Base64.DEFAULT),
                StandardCharsets.UTF_8));
        assertTrue(server.received("/getAiPhone").isEmpty());
    }

    @Test
    public void unknownCodeKeepsScanningSwitchesLightAndRoutesAtFourthAnswer() throws Exception {
        ScanActivity activity = start();
        // CODE_C is unknown, so the scanner keeps asking. Its fourth answer opens ResultActivity
        // with the server's text in url.
        Intent next = scanUntilNextScreen(activity, code(CODE_C));
        assertEquals(4, server.received("/getAiPhone").size());
        // The light is switched off along the way: the first request reports isTurnOn 1, the
        // fourth reports 2, and the icon ends as a31.
        assertEquals(R.mipmap.a31, shadowOf(((ImageView) activity.findViewById(R.id.iv_light)).getDrawable()).getCreatedFromResId());
        assertEquals("1", server.received("/getAiPhone").get(0).get("isTurnOn"));
        assertEquals("2", server.received("/getAiPhone").get(3).get("isTurnOn"));
        assertEquals(ResultActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("(8001) unknown code", next.getStringExtra("url"));
    }

    @Test
    public void companyCodeIsReadFromTheUrlAndAnUnreadableAnswerKeepsScanning() throws Exception {
        MyApplication.isTurnOn = 2;
        // The company code is read from the answer's URL, B7 for CODE_B.
        assertEquals("B7", scanUntilNextScreen(start(), code(CODE_B)).getStringExtra("code"));
        controller.destroy();
        // After the first answer for CODE_A the scanner takes frames again. Two frames therefore
        // make the second and third requests.
        feed(start(), code(CODE_A), 2);
        waitFor(() -> server.received("/getAiPhone").size() == 3);
    }

    /** Hands the frame over each time the scanner takes frames again. */
    private void feed(ScanActivity activity, Frame frame, int times) throws Exception {
        // mGetFrame is the scanner's private flag for taking frames. Waiting on it keeps a frame
        // from going in while the last one is still being handled.
        Field takesFrames = ScanActivity.class.getDeclaredField("mGetFrame");
        takesFrames.setAccessible(true);
        for (int i = 0; i < times; i++) {
            waitFor(() -> {
                try {
                    return takesFrames.getBoolean(activity);
                } catch (IllegalAccessException e) {
                    throw new AssertionError(e);
                }
            });
            process(activity, "frameProcessor", frame);
        }
        // Idling the main looper runs posted UI work, such as tips, before the caller checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String shownTip() {
        PopupWindow tip = shadowOf(app).getLatestPopupWindow();
        String text = ((TextView) tip.getContentView().findViewById(R.id.tv_tip)).getText().toString();
        // Three seconds of main-looper time pass after reading, so the tip's timed work has run
        // before the next frames.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        return text;
    }

    @Test
    public void decodeErrorsShowTheirTipsAndMissingCodeDataIsAskedAgain() throws Exception {
        ScanActivity activity = start();
        // Each geometry is fed three times and brings its own tip, first kaojin, then zhongjian,
        // then fanguang, without any upload.
        feed(activity, lpFrame(CODE_A, 50, 620, 500, 20, 230), 3);
        assertEquals(activity.getString(R.string.kaojin), shownTip());
        feed(activity, lpFrame(CODE_A, 400, 290, 340, 20, 230), 3);
        assertEquals(activity.getString(R.string.zhongjian), shownTip());
        feed(activity, lpFrame(CODE_A, 400, 440, 340, 75, 112), 3);
        assertEquals(activity.getString(R.string.fanguang), shownTip());
        assertTrue(server.received("/getAiPhone").isEmpty());

        // With usbCodeData reduced to 0;, the scanner asks USBCodeData once, and the server's
        // reply brings back the setup's value.
        MyApplication.usbCodeData = "0;";
        feed(activity, code(CODE_A), 1);
        waitFor(() -> "2;12;12;40;4;4;30;30;60;8;8;".equals(MyApplication.usbCodeData));
        assertEquals(1, server.received("/zzserver/checkversion/USBCodeData").size());
    }
}
