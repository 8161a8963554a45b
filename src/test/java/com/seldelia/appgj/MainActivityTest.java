package com.seldelia.appgj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;

import com.seldelia.appgj.dialog.PolicyDialog;
import com.seldelia.appgj.utils.SPUtils;
import com.seldelia.stanicgj.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends StubServerSupport {

    @Test
    public void firstStartShowsPolicyAndAcceptStoresIt() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof PolicyDialog);
        dialog.findViewById(R.id.btn_except).performClick();
        assertEquals("3_1", SPUtils.INSTANCE.get(activity, "ver_first", "0"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.giv_start).getVisibility());
        waitFor(() -> MyApplication.range == 35);
        assertEquals("1080x1920", MyApplication.RESOLUTION);
    }
}
