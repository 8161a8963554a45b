/*
 * Exercises MainActivity's start screen under Robolectric: the consent dialogs, the language
 * picker, the start button's location and permission checks, and the server calls for version and
 * camera settings. Consent lives in SPUtils under ver_first, which the accept button sets to 3_1;
 * tests that skip the dialogs preset that value through consentGiven. Device identifiers sit in
 * static MyApplication fields, so they are cleared before every test. Location providers and
 * permissions are set on Robolectric's shadows before the activity starts.
 */
package com.seldelia.appgj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.seldelia.appgj.dialog.ChooseLanguageDialog;
import com.seldelia.appgj.dialog.PolicyDialog;
import com.seldelia.appgj.dialog.PolicyRepeatDialog;
import com.seldelia.appgj.utils.MD5Util;
import com.seldelia.appgj.utils.SPUtils;
import com.seldelia.stanicgj.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends StubServerSupport {
    /**
     * Robolectric's application for the current test, used for preferences, system services and
     * permission grants.
     */
    private Application app;

    @Before
    public void clearIdentifiers() {
        app = RuntimeEnvironment.getApplication();
        // Companion fields are static and outlive a test; without clearing, an IMEI set by the
        // permission test would carry into later ones.
        MyApplication.Companion.setIMEI(null);
        MyApplication.Companion.setICCID(null);
    }

    private MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private void consentGiven() {
        // Writes the value the accept button stores, so start() goes straight past the policy
        // dialog.
        SPUtils.INSTANCE.put(app, "ver_first", "3_1");
    }

    private void setLocation(boolean on) {
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // GPS and network providers are switched together, so location is either fully on or fully
        // off for the activity.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, on);
    }

    @Test
    public void firstStartAcceptStoresConsentAndRestartSkipsPolicy() {
        MainActivity activity = start();
        Dialog policy = ShadowDialog.getLatestDialog();
        assertTrue(policy instanceof PolicyDialog);
        // The start button stays hidden until consent is given. Accepting stores 3_1, closes the
        // dialog and shows both the start and the language buttons.
        assertEquals(View.GONE, activity.findViewById(R.id.giv_start).getVisibility());
        policy.findViewById(R.id.btn_except).performClick();
        assertEquals("3_1", SPUtils.INSTANCE.get(activity, "ver_first", "0"));
        assertFalse(policy.isShowing());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.giv_start).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.iv_choose_language).getVisibility());

        // A second launch must open no new dialog, so the count of shown dialogs is compared
        // before and after it.
        int shown = ShadowDialog.getShownDialogs().size();
        MainActivity again = start();
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
        assertEquals(View.VISIBLE, again.findViewById(R.id.giv_start).getVisibility());
    }

    @Test
    public void rejectingPolicyOffersItAgainOrCloses() {
        MainActivity activity = start();
        Dialog policy = ShadowDialog.getLatestDialog();
        // Reject swaps in PolicyRepeatDialog, and its repeat button reopens the same policy
        // dialog. A second reject followed by quit finishes the activity with ver_first never
        // written, so it reads back as the default "0".
        policy.findViewById(R.id.btn_reject).performClick();
        Dialog repeat = ShadowDialog.getLatestDialog();
        assertTrue(repeat instanceof PolicyRepeatDialog);
        assertFalse(policy.isShowing());
        repeat.findViewById(R.id.btn_repeat).performClick();
        assertTrue(policy.isShowing());
        assertFalse(repeat.isShowing());
        policy.findViewById(R.id.btn_reject).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_quit).performClick();
        assertTrue(activity.isFinishing());
        assertEquals("0", SPUtils.INSTANCE.get(activity, "ver_first", "0"));
    }

    @Test
    public void languageChoiceIsSavedAndSwitchesTextAndImages() {
        consentGiven();
        MainActivity activity = start();
        activity.findViewById(R.id.iv_choose_language).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof ChooseLanguageDialog);
        // Choosing Japanese closes the dialog and saves ja both in preferences and in
        // MyApplication.local. The status text and the language icon change at once, without
        // restarting the activity.
        dialog.findViewById(R.id.tv_jp).performClick();
        assertFalse(dialog.isShowing());
        assertEquals("ja", SPUtils.INSTANCE.get(activity, "language", ""));
        assertEquals("ja", MyApplication.local);
        assertEquals("起動中。。。", ((TextView) activity.findViewById(R.id.tv_app_status)).getText().toString());
        ImageView language = activity.findViewById(R.id.iv_choose_language);
        assertEquals(R.mipmap.d37, shadowOf(language.getDrawable()).getCreatedFromResId());

        activity.findViewById(R.id.iv_choose_language).performClick();
        // Korean also swaps the main layout's background, which the Japanese check does not look
        // at.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_ko).performClick();
        assertEquals("ko", MyApplication.local);
        assertEquals("잠시만 기다리십시오", ((TextView) activity.findViewById(R.id.tv_app_status)).getText().toString());
        assertEquals(R.mipmap.c37, shadowOf(language.getDrawable()).getCreatedFromResId());
        assertEquals(R.mipmap.c2, shadowOf(activity.findViewById(R.id.rl_main).getBackground()).getCreatedFromResId());
    }

    @Test
    public void startTapWithLocationOffWarnsAndAsksForPermissions() {
        consentGiven();
        setLocation(false);
        // local is set to en so the toast comes in the English wording asserted below.
        MyApplication.local = "en";
        MainActivity activity = start();
        activity.findViewById(R.id.giv_start).performClick();
        assertEquals("Location service is disabled, please enable it in settings", ShadowToast.getTextOfLatestToast());
        // Permissions are requested even with location off, under code 100, the same code the
        // version test later passes to onRequestPermissionsResult.
        assertEquals(100, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.giv_start).getVisibility());
    }

    @Test
    public void startTapWithPermissionsSetsIdentifiersAndOpensIntroduction() throws Exception {
        consentGiven();
        setLocation(true);
        // ANDROID_ID is set through Robolectric's secure settings. With the permissions granted it
        // becomes the IMEI, its MD5 as 32 hex characters becomes the ICCID, and it is saved under
        // imei.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity activity = start();
        activity.findViewById(R.id.giv_start).performClick();
        assertEquals("a1b2c3d4", MyApplication.Companion.getIMEI());
        assertEquals(MD5Util.INSTANCE.md5("a1b2c3d4"), MyApplication.Companion.getICCID());
        assertEquals(32, MyApplication.Companion.getICCID().length());
        assertEquals("a1b2c3d4", SPUtils.INSTANCE.get(app, "imei", ""));
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(IntroductionActivity.class.getName(), next.getComponent().getClassName());
        // The version check carries the app code, and only after it does IntroductionActivity
        // open.
        assertEquals("SELDELIA", server.received("/zzserver/checkversion/checkAppVersion").get(0).get("appcode"));
    }

    @Test
    public void unreadableVersionAnswerLeavesTheNextCheckRunning() throws Exception {
        consentGiven();
        setLocation(true);
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION);
        // The version endpoint is given an answer the activity cannot read, to check that a later
        // check still goes through.
        server.put("/zzserver/checkversion/checkAppVersion", "-", "Service unavailable");
        MainActivity activity = start();
        activity.findViewById(R.id.giv_start).performClick();
        waitFor(() -> server.received("/zzserver/checkversion/checkAppVersion").size() == 1);
        // After reset, calling onRequestPermissionsResult with code 100 and empty arrays runs the
        // check again, and this time it reaches IntroductionActivity.
        server.reset();
        activity.onRequestPermissionsResult(100, new String[0], new int[0]);
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(IntroductionActivity.class.getName(), startedClass(activity));
    }

    @Test
    public void startAsksServerForThisDevicesCameraSettings() throws Exception {
        // range is zeroed first, so the wait can only pass once the camera settings answer has
        // been applied. The expected values are those in the test server's reply.
        MyApplication.range = 0;
        start();
        waitFor(() -> MyApplication.range == 35 && MyApplication.isTurnOn == 1);
        assertEquals("1080x1920", MyApplication.RESOLUTION);
        assertEquals("1", MyApplication.AF_STATE);
        assertNotNull(server.received("/mobileIsTurnOn").get(0));
    }
}
