/*
 * Drives MagnifierActivity under Robolectric on a 1080dp by 1920dp screen, with a test server from
 * StubServerSupport. show builds the activity from the extras a scan hands over. A label frame is
 * then pushed into its private processor, and the tests check the magnified bitmap, the yes and no
 * answers and the review upload. answer is the shared way out of the screen: it clicks a button,
 * waits for a queued next screen and returns that intent. Requests the server records add up
 * within a test, so later checks index past earlier ones.
 */
package com.seldelia.appgj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.widget.ImageView;

import com.seldelia.stanicgj.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1080dp-h1920dp")
public class MagnifierActivityTest extends StubServerSupport {

    /**
     * Extras are from 1, isOpen 2, lang zh and code BOX-9. setup() runs the activity through
     * create, start and resume, so its views exist before frames arrive.
     */
    private static MagnifierActivity show(String url) {
        Bundle bundle = new Bundle();
        bundle.putInt("from", 1);
        bundle.putString("url", url);
        bundle.putString("lang", "zh");
        bundle.putInt("isOpen", 2);
        bundle.putString("code", "BOX-9");
        return Robolectric.buildActivity(MagnifierActivity.class, new Intent().putExtras(bundle)).setup().get();
    }

    private static Intent answer(MagnifierActivity activity, int button) throws Exception {
        activity.findViewById(button).performClick();
        // peek leaves the intent queued, so the get below still returns it. Both buttons must also
        // finish the activity.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertTrue(activity.isFinishing());
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void showsMagnifiedLabelAndSendsTheAnswerBeforeTheResult() throws Exception {
        MyApplication.randNum = "rand42";
        MagnifierActivity activity = show("http://result.example/goods.jsp");
        ImageView magnifier = activity.findViewById(R.id.riv_magnifier);
        process(activity, "processor", lpFrame(CODE_A, 400, 0, 0, 20, 230));
        waitFor(() -> magnifier.getDrawable() instanceof BitmapDrawable);
        Bitmap shown = ((BitmapDrawable) magnifier.getDrawable()).getBitmap();
        // On this 1080dp screen the shown bitmap is a square half as wide as the ImageView; the
        // 540dp test below expects the full width instead.
        assertEquals(magnifier.getWidth() / 2, shown.getWidth());
        assertEquals(magnifier.getWidth() / 2, shown.getHeight());

        Intent yes = answer(activity, R.id.iv_yes);
        assertEquals(ResultActivity.class.getName(), yes.getComponent().getClassName());
        assertTrue(yes.getBooleanExtra("tag", false));
        assertEquals("http://result.example/goods.jsp", yes.getStringExtra("url"));
        // The click reports its answer to clickisno: yes sends isno "0" together with the current
        // randNum.
        Map<String, String> sent = server.received("/zzserver/clickisno").get(0);
        assertEquals("0", sent.get("isno"));
        assertEquals("rand42", sent.get("randnum"));

        // A fresh activity answers no, so its request is the second one recorded. The goods.jsp
        // URL has no companyid, so no review image is asked for in this test.
        Intent no = answer(show("http://result.example/goods.jsp"), R.id.iv_no);
        assertFalse(no.getBooleanExtra("tag", true));
        assertEquals("1", server.received("/zzserver/clickisno").get(1).get("isno"));
        assertTrue(server.received("/sdgj/getreviewimg").isEmpty());
    }

    @Test
    @Config(qualifiers = "w540dp-h960dp")
    public void smallerScreenShowsTheMagnifiedLabelToo() throws Exception {
        MagnifierActivity activity = show("http://result.example/goods.jsp");
        ImageView magnifier = activity.findViewById(R.id.riv_magnifier);
        process(activity, "processor", lpFrame(CODE_A, 400, 0, 0, 20, 230));
        waitFor(() -> magnifier.getDrawable() instanceof BitmapDrawable);
        assertEquals(magnifier.getWidth(), ((BitmapDrawable) magnifier.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void companyLabelSendsItsSavedPictureForReview() throws Exception {
        // A JPEG named sdpic.jpg is written to the app's external pictures folder before the
        // activity starts, since the review upload sends that saved picture.
        File pictures = RuntimeEnvironment.getApplication().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        Bitmap label = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        label.eraseColor(Color.DKGRAY);
        try (FileOutputStream out = new FileOutputStream(new File(pictures, "sdpic.jpg"))) {
            label.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The companyid in this URL leads to the review upload. Its boxcode comes from the code
        // extra, and a29 holds Base64 JPEG data, whose encoding starts with /9j/.
        show("http://result.example/r.jsp?companyid=43&code=BOX-9");
        waitFor(() -> !server.received("/sdgj/getreviewimg").isEmpty());
        Map<String, String> sent = server.received("/sdgj/getreviewimg").get(0);
        assertEquals("BOX-9", sent.get("boxcode"));
        assertTrue(sent.get("a29").startsWith("/9j/"));
    }
}
