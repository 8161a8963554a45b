/*
 * Renders MainActivity after its full setup on a 360×640 dp xxhdpi screen, which is 1080×1920
 * pixels at the 3× density. It writes the decor view, plus a dialog if one is still showing, as
 * PNG files.
 */
package com.seldelia.appgj;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app at its launcher, MainActivity, with the stand-in server running, and saves its
 * first screen to target/screens/ (not part of the test run: mvn test -Dtest=LaunchMain).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class LaunchMain extends StubServerSupport {

    @Test
    public void launch() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        save(activity.getWindow().getDecorView(), "main.png");
        // Only the newest dialog is checked, and it is saved only if it is still showing.
        Dialog policy = ShadowDialog.getLatestDialog();
        if (policy != null && policy.isShowing()) {
            save(policy.getWindow().getDecorView(), "main-policy-dialog.png");
        }
    }

    private static void save(View view, String name) throws Exception {
        // Uses the view's laid-out size; a view that has not been laid out has zero width, and
        // createBitmap throws on that.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File file = new File("target/screens", name);
        // Creates target/screens if it is missing; an existing file with the same name is
        // overwritten.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen saved: " + file.getAbsolutePath());
    }
}
