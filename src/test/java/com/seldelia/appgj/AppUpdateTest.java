package com.seldelia.appgj;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.widget.TextView;

import com.seldelia.appgj.dialog.UpdateDialog;
import com.seldelia.appgj.utils.SPUtils;
import com.seldelia.stanicgj.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Follows an app update from end to end. MainActivity asks the server's version check, shows
 * UpdateDialog with the returned message and starts DownLoadService with the package url; the
 * service then downloads the file and hands it to the installer. Robolectric records started
 * services without running them, so the test drives the service by hand.
 */
@RunWith(RobolectricTestRunner.class)
public class AppUpdateTest extends StubServerSupport {

    @Test
    public void newerServerVersionShowsUpdateAndDownloadsThePackage() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SPUtils.INSTANCE.put(app, "ver_first", "3_1");
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION);
        // The version check for appcode=SELDELIA answers with version 4 and a message. The package
        // path answers with a short body that the install check compares byte for byte.
        server.put("/zzserver/checkversion/checkAppVersion", "appcode=SELDELIA", "{\"version\":\"4\",\"message\":\"Faster scans\"}");
        server.put("/MyAppVersion/SELDELIA.apk", "-", "package of version 4");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        activity.findViewById(R.id.giv_start).performClick();
        // The check runs off the main thread, so the test polls until the newest dialog is the
        // UpdateDialog.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof UpdateDialog);
        Dialog update = ShadowDialog.getLatestDialog();
        assertEquals("Faster scans", ((TextView) update.findViewById(R.id.tv_message)).getText().toString());
        // Tapping update must close the dialog, show soft_updating and start only the service,
        // with no activity.
        update.findViewById(R.id.btn_update).performClick();
        assertFalse(update.isShowing());
        assertEquals(activity.getString(R.string.soft_updating),
                ((TextView) activity.findViewById(R.id.tv_app_status)).getText().toString());
        assertTrue(shadowOf(activity).peekNextStartedActivity() == null);

        // The download url is the package path on the test server's port.
        Intent download = shadowOf(activity).getNextStartedService();
        assertEquals("http://localhost:" + server.port() + "/MyAppVersion/SELDELIA.apk", download.getStringExtra("downloadurl"));
        // Creating the service and calling onStartCommand by hand starts the download on the
        // service's own thread, so the test then waits for the installer intent.
        DownLoadService service = Robolectric.buildService(DownLoadService.class, download).create().get();
        service.onStartCommand(download, 0, 1);
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The FileProvider content URI in the installer intent must read back exactly the bytes
        // the server sent.
        try (InputStream saved = app.getContentResolver().openInputStream(install.getData())) {
            assertArrayEquals("package of version 4".getBytes(StandardCharsets.UTF_8), saved.readAllBytes());
        }
    }
}
