package ru.qualevo.obbdownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.TextView;

import com.google.android.vending.expansion.downloader.Helpers;
import com.nordanix.MainLooper;
import com.nordanix.plugins.obbdownloader.R;
import com.nordanix.plugins.AUnityInstaller.UnityLauncher;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;

@RunWith(RobolectricTestRunner.class)
public class DownloaderActivityTest {
    private Application app;
    private File obb;
    private HttpServer storeServer;
    private GDownloaderService service;

    @Before
    public void obbDownloadOn() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putBoolean("OBB_DOWNLOAD", true);
        int versionCode = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode;
        obb = new File(Helpers.generateSaveFileName(app, Helpers.getExpansionAPKFileName(app, true, versionCode)));
    }

    @After
    public void stopServer() {
        if (storeServer != null) {
            storeServer.stop(0);
        }
    }

    private DownloaderActivity start() {
        return Robolectric.buildActivity(DownloaderActivity.class).setup().get();
    }

    private void assertGameStarted(DownloaderActivity gate) {
        Intent next = shadowOf(app).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(UnityLauncher.class.getName(), next.getComponent().getClassName());
        assertTrue(gate.isFinishing());
    }

    /** Starts the gate with the download service bound as the platform would bind it. */
    private DownloaderActivity startWithService() {
        service = Robolectric.buildService(GDownloaderService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, GDownloaderService.class), service.onBind(null));
        return start();
    }

    /** Runs the download service that the gate started until test is true. */
    private void runService(java.util.function.BooleanSupplier until) throws InterruptedException {
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(GDownloaderService.class.getName(), started.getComponent().getClassName());
        service.onStartCommand(started, 0, 1);
        MainLooper.idleUntil(until);
    }

    @Test
    public void withoutTheFlagTheGameStartsAtOnce() {
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData = null;
        assertGameStarted(start());
    }

    @Test
    public void aPresentFileStartsTheGame() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        obb.getParentFile().mkdirs();
        assertTrue(obb.createNewFile());

        assertGameStarted(start());
        obb.delete();
    }

    @Test
    public void aMissingFileIsDownloadedWithProgressThenTheGameStarts() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        byte[] content = new byte[300000];
        storeServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 8091), 0);
        storeServer.createContext("/" + obb.getName(), exchange -> {
            exchange.sendResponseHeaders(200, content.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(content);
            }
        });
        storeServer.start();

        DownloaderActivity gate = startWithService();
        TextView percent = gate.findViewById(R.id.progressAsPercentage);
        runService(gate::isFinishing);

        assertGameStarted(gate);
        assertEquals("Download finished", ((TextView) gate.findViewById(R.id.statusText)).getText().toString());
        assertEquals("100%", percent.getText().toString());
        assertEquals("0.29MB / 0.29MB", ((TextView) gate.findViewById(R.id.progressAsFraction)).getText().toString());
        assertEquals(content.length, obb.length());
        obb.delete();
    }

    @Test
    public void aFailedFetchIsShownAndTheAlarmRestartsTheService() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        DownloaderActivity gate = startWithService();
        TextView status = gate.findViewById(R.id.statusText);
        runService(() -> status.getText().toString().contains("failed"));

        assertEquals("Download failed: resources could not be found", status.getText().toString());
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        Intent retry = shadowOf(alarms.getNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(AlarmReceiver.class.getName(), retry.getComponent().getClassName());

        new AlarmReceiver().onReceive(app, retry);
        assertEquals(GDownloaderService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void aDeniedPermissionShowsItsDialog() {
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        DownloaderActivity gate = start();
        gate.onRequestPermissionsResult(63817, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_DENIED});

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.obb_permissions_request_failed_description),
                shadowOf(dialog).getMessage().toString());
        dialog.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(gate.isFinishing());
    }
}
