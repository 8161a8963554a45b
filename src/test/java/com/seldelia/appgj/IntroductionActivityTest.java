package com.seldelia.appgj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.webkit.WebView;

import com.seldelia.appgj.dialog.ServicePolicyDialog;
import com.seldelia.appgj.utils.SPUtils;
import com.seldelia.stanicgj.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import android.location.Geocoder;
import android.os.Looper;

import com.baidu.location.LocationClient;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.Collections;
import java.util.Locale;

/**
 * Drives IntroductionActivity under Robolectric on a device with GPS on and every permission
 * granted, checking how a tap on iv_get_it depends on location, city and usbCodeData. Location
 * comes from fixes simulated on the shadow LocationManager and from a geocoder answer planted in
 * the activity's location client. MyApplication's static fields carry the results between the
 * activity and the test. Several steps finish on other threads, so the tests poll with waitFor
 * instead of asserting once.
 */
@RunWith(RobolectricTestRunner.class)
public class IntroductionActivityTest extends StubServerSupport {
    private Application app;
    private LocationManager locationManager;

    @Before
    public void setUpDevice() {
        app = RuntimeEnvironment.getApplication();
        locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        // Going through the setter also writes "city" as "" through SPUtils, so the preference
        // holds no city from before.
        MyApplication.Companion.setCITY(null);
        // Without code data a tap on iv_get_it only toasts start_wating, as the second test shows.
        MyApplication.usbCodeData = null;
    }

    private IntroductionActivity start() {
        return Robolectric.buildActivity(IntroductionActivity.class).setup().get();
    }

    /** Makes the location client's geocoder give this address. */
    private static void answerAddress(IntroductionActivity activity, Address address) throws Exception {
        // Reads LocationClient's private geocoder field by reflection from the activity's own
        // client, so the activity must already be created. The shadow then returns this single
        // address whatever coordinates are asked.
        Field geocoder = LocationClient.class.getDeclaredField("geocoder");
        geocoder.setAccessible(true);
        shadowOf((Geocoder) geocoder.get(activity.getLocationClient())).setFromLocation(Collections.singletonList(address));
    }

    @Test
    public void gotItWithPlaceAndCodeDataOpensScanner() throws Exception {
        // The test expects this fix to appear as the strings "36.65" and "117.12" in LATITUDE and
        // LONGITUDE.
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(36.65);
        location.setLongitude(117.12);
        shadowOf(locationManager).simulateLocation(location);
        Address address = new Address(Locale.CHINA);
        address.setAdminArea("Shandong");
        address.setLocality("Jinan");
        address.setSubLocality("Lixia");
        address.setThoroughfare("Quancheng Road");
        address.setFeatureName("No. 1");

        // Building only as far as create lets answerAddress plant the address before start, resume
        // and the idle below deliver the fix.
        ActivityController<IntroductionActivity> controller = Robolectric.buildActivity(IntroductionActivity.class).create();
        IntroductionActivity activity = controller.get();
        answerAddress(activity, address);
        controller.start().resume().visible();
        // Runs the main looper's queued tasks, after which LATITUDE and CITY must already hold the
        // fix and the geocoder's locality.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("36.65", MyApplication.Companion.getLATITUDE());
        assertEquals("Jinan", MyApplication.Companion.getCITY());
        // The code data is set on another thread, so the test polls for it before checking its
        // exact text.
        waitFor(() -> MyApplication.usbCodeData != null);
        assertEquals("2;12;12;40;4;4;30;30;60;8;8;", MyApplication.usbCodeData);
        // The test taps until one tap, finding city and code data in place, starts ScanActivity
        // and finishes the introduction.
        waitFor(() -> {
            activity.findViewById(R.id.iv_get_it).performClick();
            return shadowOf(activity).peekNextStartedActivity() != null;
        });
        assertEquals(ScanActivity.class.getName(), startedClass(activity));
        assertTrue(activity.isFinishing());
        assertEquals("Jinan", MyApplication.Companion.getCITY());
        assertEquals("Shandong", MyApplication.Companion.getPROVINCE());
        assertEquals("Lixia", MyApplication.Companion.getDISTRICT());
        assertEquals("36.65", MyApplication.Companion.getLATITUDE());
        assertEquals("117.12", MyApplication.Companion.getLONGITUDE());
        // FULL_ADDRESS joins admin area, locality, sub-locality, thoroughfare and feature name
        // with no separator: "Shandong" + "Jinan" + "Lixia" + "Quancheng Road" + "No. 1".
        assertEquals("ShandongJinanLixiaQuancheng RoadNo. 1", MyApplication.Companion.getFULL_ADDRESS());
        // The CITY setter copied the value into SPUtils under "city".
        assertEquals("Jinan", SPUtils.INSTANCE.get(app, "city", ""));
    }

    @Test
    public void gotItWaitsForCodeDataAndReportsServerFailure() throws Exception {
        // Saved so that the finally block can restore the proxy port for later tests.
        String port = System.getProperty("http.proxyPort");
        // A socket on a free port that accepts a connection but never answers, so the activity's
        // request hangs until the test closes it.
        ServerSocket silent = new ServerSocket(0);
        try {
            // Pointing http.proxyPort at the silent socket makes the activity's request connect
            // there.
            System.setProperty("http.proxyPort", String.valueOf(silent.getLocalPort()));
            IntroductionActivity activity = start();
            MyApplication.Companion.setCITY("Jinan");
            // Blocks until the request connects, which shows it is in flight before the tap.
            Socket held = silent.accept();
            // The city is set but no code data has arrived, so the tap must only toast
            // start_wating and start nothing.
            activity.findViewById(R.id.iv_get_it).performClick();
            assertEquals(app.getString(R.string.start_wating), ShadowToast.getTextOfLatestToast());
            // Closing both ends makes the pending request fail.
            silent.close();
            held.close();
            // The test repeats the tap until the failure has been handled and the tap toasts
            // server_exception.
            waitFor(() -> {
                activity.findViewById(R.id.iv_get_it).performClick();
                return app.getString(R.string.server_exception).equals(ShadowToast.getTextOfLatestToast());
            });
            assertEquals(null, shadowOf(activity).peekNextStartedActivity());
        } finally {
            silent.close();
            System.setProperty("http.proxyPort", port);
        }
    }

    @Test
    public void missingLocationLeadsToNoAuthAndBack() {
        // With the GPS provider off, the tap toasts location_close and goes to NoAuthActivity.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        IntroductionActivity activity = start();
        activity.findViewById(R.id.iv_get_it).performClick();
        assertEquals(app.getString(R.string.location_close), ShadowToast.getTextOfLatestToast());
        assertEquals(NoAuthActivity.class.getName(), startedClass(activity));

        // Location is on again, but CITY is still null from setUpDevice, which also sends the tap
        // to NoAuthActivity and finishes the introduction.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        IntroductionActivity noCity = start();
        noCity.findViewById(R.id.iv_get_it).performClick();
        assertEquals(NoAuthActivity.class.getName(), startedClass(noCity));
        assertTrue(noCity.isFinishing());

        // btn_retry leads back to IntroductionActivity and finishes NoAuthActivity.
        NoAuthActivity noAuth = Robolectric.buildActivity(NoAuthActivity.class).setup().get();
        noAuth.findViewById(R.id.btn_retry).performClick();
        assertEquals(IntroductionActivity.class.getName(), shadowOf(noAuth).getNextStartedActivity().getComponent().getClassName());
        assertTrue(noAuth.isFinishing());
    }

    @Test
    public void grantWithoutCityRestartsLocationInPlaceOfTheRunningClient() throws Exception {
        ActivityController<IntroductionActivity> controller = Robolectric.buildActivity(IntroductionActivity.class).setup();
        Address address = new Address(Locale.CHINA);
        address.setLocality("Jinan");
        answerAddress(controller.get(), address);
        // Delivers an empty permission result for request code 100 while CITY is null.
        controller.get().onRequestPermissionsResult(100, new String[0], new int[0]);
        // After destroy, a new fix and ten seconds of main-looper time must leave CITY null, so no
        // location callback outlives the activity.
        controller.destroy();
        shadowOf(locationManager).simulateLocation(new Location(LocationManager.GPS_PROVIDER));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(null, MyApplication.Companion.getCITY());
    }

    @Test
    public void serviceAndPolicyLinksOpenTheirPages() {
        IntroductionActivity activity = start();
        // Each link opens a ServicePolicyDialog whose wv_service loads that link's page. The
        // policy check reads the newest dialog, so it has to run after the service check.
        activity.findViewById(R.id.tv_service).performClick();
        Dialog service = ShadowDialog.getLatestDialog();
        assertTrue(service instanceof ServicePolicyDialog);
        assertEquals("http://jb.vendor.example:10002/httpupdate/appfile/appxieyi.html",
                shadowOf((WebView) service.findViewById(R.id.wv_service)).getLastLoadedUrl());
        activity.findViewById(R.id.tv_policy).performClick();
        assertEquals("http://jb.vendor.example:10002/httpupdate/appfile/appyinsi.html",
                shadowOf((WebView) ShadowDialog.getLatestDialog().findViewById(R.id.wv_service)).getLastLoadedUrl());
    }
}
