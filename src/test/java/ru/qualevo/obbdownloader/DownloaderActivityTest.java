/*
 * Robolectric tests of the download gate activity. The gate starts UnityLauncher and finishes once
 * the game can run: either the OBB_DOWNLOAD metadata flag is off, or the expansion file is
 * present. The setup turns the flag on and works out the path of the main expansion file for the
 * installed version code. startWithService registers the binder of a real GDownloaderService
 * instance for the gate's bind. runService then delivers the start intent the gate issued, because
 * Robolectric records started services without running them.
 */
package ru.qualevo.obbdownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.TextView;

import com.google.android.vending.expansion.downloader.Helpers;
import com.nordanix.MainLooper;
import com.nordanix.plugins.obbdownloader.R;
import com.nordanix.plugins.AUnityInstaller.UnityLauncher;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Properties;

@RunWith(RobolectricTestRunner.class)
public class DownloaderActivityTest {
    private Application app;
    private File obb;
    private GDownloaderService service;

    @Before
    public void obbDownloadOn() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The flag lives in the application metadata of the package's mutable package info, so the
        // gate sees downloading as enabled unless a test changes it.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putBoolean("OBB_DOWNLOAD", true);
        int versionCode = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode;
        // The path is the main expansion file (true selects main) for this version code, in the
        // save directory that Helpers uses.
        obb = new File(Helpers.generateSaveFileName(app, Helpers.getExpansionAPKFileName(app, true, versionCode)));
    }

    private DownloaderActivity start() {
        return Robolectric.buildActivity(DownloaderActivity.class).setup().get();
    }

    /**
     * Passing requires both a UnityLauncher start and the gate finishing. It returns the start
     * intent for further checks.
     */
    private Intent assertGameStarted(DownloaderActivity gate) {
        Intent next = shadowOf(app).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(UnityLauncher.class.getName(), next.getComponent().getClassName());
        assertTrue(gate.isFinishing());
        return next;
    }

    /** Starts the gate with the download service bound as the platform would bind it. */
    private DownloaderActivity startWithService() {
        service = Robolectric.buildService(GDownloaderService.class).create().get();
        // Any bindService to this component now connects to the instance created here.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, GDownloaderService.class), service.onBind(null));
        return start();
    }

    /** Runs the download service that the gate started until test is true. */
    private void runService(java.util.function.BooleanSupplier until) throws InterruptedException {
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(GDownloaderService.class.getName(), started.getComponent().getClassName());
        // Flags 0 and start id 1 stand in for the platform's first start of the service.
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
        // Write permission is granted so the gate checks for the file instead of asking for
        // permission.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        obb.getParentFile().mkdirs();
        // true also proves the file did not exist before this test.
        assertTrue(obb.createNewFile());

        Intent next = assertGameStarted(start());
        // With OBB_ENABLED on, the game's code path is the file that the gate checked for.
        UnityLauncher game = Robolectric.buildActivity(UnityLauncher.class, next).get();
        game.GetProperty(UnityLauncher.KEY_OBB_ENABLED);
        // The private properties field is set by reflection to turn on KEY_OBB_ENABLED.
        Field properties = UnityLauncher.class.getDeclaredField("properties");
        properties.setAccessible(true);
        ((Properties) properties.get(game)).setProperty(UnityLauncher.KEY_OBB_ENABLED, "true");
        // With the key on, the game reports the expansion file as its code path.
        assertEquals(obb.getPath(), game.getPackageCodePath());
        obb.delete();
    }

    @Test
    public void aMissingFileIsNotFetchedWithoutALicenceAndTheGameDoesNotStart() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        DownloaderActivity gate = startWithService();
        TextView status = gate.findViewById(R.id.statusText);
        // The service is run until the status text reports the licence failure.
        runService(() -> status.getText().toString().contains("not licensed"));

        assertEquals("Download failed: not licensed", status.getText().toString());
        // With the download failed, the gate neither starts the game, nor finishes, nor writes the
        // file.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(gate.isFinishing());
        assertFalse(obb.exists());
    }

    @Test
    public void aDeniedPermissionShowsItsDialog() {
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        DownloaderActivity gate = start();
        // The denial is delivered straight to the callback, as the system would after the user
        // refuses.
        gate.onRequestPermissionsResult(63817, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_DENIED});

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.obb_permissions_request_failed_description),
                shadowOf(dialog).getMessage().toString());
        // Cancelling the dialog, once the looper has run, makes the gate finish.
        dialog.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(gate.isFinishing());
    }
}
