/*
 * Base for Robolectric tests that run the app against StubServer. Before each test it ensures one
 * shared server is up, with the HTTP proxy and stub.server properties aimed at its port. It also
 * reloads the server's data and grants camera and audio. Tests build NV21 frames carrying a QR or
 * LP code and push them into an activity's FrameProcessor field. They then run the main looper
 * with waitFor until the result shows, and end with confirmExit, which traps System.exit.
 */
package com.seldelia.appgj;

import static org.robolectric.Shadows.shadowOf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.ImageFormat;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.otaliastudios.cameraview.engine.offset.Angles;
import com.otaliastudios.cameraview.frame.ByteBufferFrameManager;
import com.otaliastudios.cameraview.frame.Frame;
import com.otaliastudios.cameraview.size.Size;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.lpcode.CodeDecJni;
import com.otaliastudios.cameraview.frame.FrameProcessor;
import com.seldelia.pda.view.BaseActivity;
import com.seldelia.stanicgj.R;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.nio.file.Paths;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;
import java.util.Arrays;
import java.util.function.BiPredicate;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/**
 * Starts the stand-in server once, points the JVM proxy and the native stand-in at it, and resets
 * its data before each test, grants the camera; also makes camera frames.
 */
public abstract class StubServerSupport {
    /**
     * Static, so it is made once per JVM and shared by every subclass; it is never stopped here.
     */
    protected static StubServer server;

    @Before
    public void startServer() throws Exception {
        if (server == null) {
            // Port 0 lets the system pick a free port, which port() then reports.
            server = new StubServer(0, Paths.get("stubs/server/data.tsv"));
            // The JDK's default proxy selector sends plain http URLs to this port, whatever host
            // they name.
            System.setProperty("http.proxyHost", "localhost");
            System.setProperty("http.proxyPort", String.valueOf(server.port()));
            System.setProperty("stub.server", "http://localhost:" + server.port() + "/");
        }
        // Runs before every test, so rows added with put and requests logged earlier never reach
        // the next test.
        server.reset();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 500 rounds of idle plus a 20 ms sleep, about ten seconds; the sleep lets other
        // threads, such as the server's, progress.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // A last idle and check, so tasks posted in the final round still count.
        shadowOf(Looper.getMainLooper()).idle();
        if (!condition.getAsBoolean()) {
            throw new AssertionError("condition not met in time");
        }
    }

    /** A 1920x1080 NV21 camera frame, light grey, with the QR code of the text drawn in the scan frame. */
    protected static Frame qrFrame(String text) throws Exception {
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
        byte[] nv21 = blankFrame(230);
        for (int y = 0; y < 300; y++) {
            for (int x = 0; x < 300; x++) {
                // Only luma is written, row-major: the square covers x 492 to 791 and y 390 to
                // 689, with modules at 20 on a 230 background.
                nv21[(390 + y) * WIDTH + 492 + x] = (byte) (matrix.get(x, y) ? 20 : 230);
            }
        }
        return frame(nv21, WIDTH, HEIGHT);
    }

    /**
     * A frame with an LP code: a GRID x GRID square of side pixels at (left, top), its border ring
     * and the inner cells that the pattern picks in dark grey, on a light background.
     */
    protected static Frame lpFrame(BiPredicate<Integer, Integer> pattern, int side, int left, int top,
                                   int dark, int light) {
        byte[] nv21 = blankFrame(light);
        int grid = CodeDecJni.GRID;
        for (int y = 0; y < side; y++) {
            for (int x = 0; x < side; x++) {
                // Integer division maps pixels to cells: with side 200 and GRID 20, y 0 to 9 falls
                // in row 0 and y 190 to 199 in row 19.
                int r = y * grid / side;
                int c = x * grid / side;
                // The outer row and column are always dark, which draws the ring; the pattern
                // decides only the inner cells.
                boolean cell = r == 0 || c == 0 || r == grid - 1 || c == grid - 1 || pattern.test(r, c);
                // Callers keep left + side within WIDTH and top + side within HEIGHT, as the index
                // is plain row-major.
                nv21[(top + y) * WIDTH + left + x] = (byte) (cell ? dark : light);
            }
        }
        return frame(nv21, WIDTH, HEIGHT);
    }

    /** The code the stand-in server knows to be shown in the app. */
    protected static final BiPredicate<Integer, Integer> CODE_A = (r, c) -> (r * 3 + c * 7) % 5 == 0;
    /** The code the stand-in server knows to be shown on a web page. */
    protected static final BiPredicate<Integer, Integer> CODE_B = (r, c) -> (r + 2 * c) % 3 == 0;
    /** A code the stand-in server does not know. */
    protected static final BiPredicate<Integer, Integer> CODE_C = (r, c) -> (r * c) % 4 == 1;

    protected static final int WIDTH = 1920;
    protected static final int HEIGHT = 1080;

    private static byte[] blankFrame(int luma) {
        // A Y plane plus interleaved V/U at half resolution each way gives 1920*1080*3/2 =
        // 3,110,400 bytes; chroma at 128 is neutral grey.
        byte[] nv21 = new byte[WIDTH * HEIGHT * 3 / 2];
        Arrays.fill(nv21, 0, WIDTH * HEIGHT, (byte) luma);
        Arrays.fill(nv21, WIDTH * HEIGHT, nv21.length, (byte) 128);
        return nv21;
    }

    /** Hands the frame to the activity's frame processor, as the camera would. */
    protected static void process(Object activity, String field, Frame frame) {
        try {
            // getDeclaredField sees only the activity's own class, not inherited fields; process
            // then runs on the calling thread.
            Field processor = activity.getClass().getDeclaredField(field);
            processor.setAccessible(true);
            ((FrameProcessor) processor.get(activity)).process(frame);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The class of the next activity the activity started, without taking it off the list. */
    protected static String startedClass(Activity activity) {
        Intent next = shadowOf(activity).peekNextStartedActivity();
        // Null when nothing was started; the intent must name a component.
        return next == null ? null : next.getComponent().getClassName();
    }

    /**
     * Taps the exit button, checks the isOut question and confirms it; the app's end is caught at
     * System.exit. Returns the activities SeldeliaManger had registered, each then finishing.
     */
    protected static void confirmExit(Activity activity, int button) {
        // Copied before the click, as the exit path finishes activities and the checks below need
        // the earlier stack.
        List<BaseActivity> registered = new ArrayList<>(SeldeliaManger.Companion.getSeldeliaManger().getActivityStack());
        activity.findViewById(button).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.isOut),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // An array so the anonymous manager can write it; -1 stays if System.exit is never called.
        int[] exitStatus = {-1};
        // checkPermission allows everything else, including removing this manager, while checkExit
        // records the status and throws so the JVM keeps running. This needs a JVM that still
        // allows installing a manager at run time.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                exitStatus[0] = status;
                throw new SecurityException("exit caught by the test");
            }
        });
        try {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            // Removed even if the click throws, so the trap never outlives this call.
            System.setSecurityManager(null);
        }
        assertEquals(0, exitStatus[0]);
        assertTrue(registered.contains(activity));
        for (BaseActivity each : registered) {
            assertTrue(each.isFinishing());
        }
    }

    /** A camera frame of NV21 bytes. */
    protected static Frame frame(byte[] nv21, int width, int height) {
        // A pool of one buffer with no callback; setUp must come before getFrame to fix the format
        // and size.
        ByteBufferFrameManager manager = new ByteBufferFrameManager(1, null);
        manager.setUp(ImageFormat.NV21, new Size(width, height), new Angles());
        return manager.getFrame(nv21, System.currentTimeMillis());
    }
}
