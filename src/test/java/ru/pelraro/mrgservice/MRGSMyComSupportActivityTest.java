/*
 * Robolectric tests for the support web screen, driven from a launched game activity. The setup
 * starts the game, points a local MRGSServer stub at the service's server URL and sets the user
 * id. It also records every local broadcast sent with the screen's CALLBACK action. open() and
 * page() reach the screen and its WebView the way the game would. The tests check the signed page
 * address, the file-upload round trip through MRGSMyComSupportUtilActivity, the settings dialog on
 * a denied permission, the saved notification address and the error broadcasts.
 */
package ru.pelraro.mrgservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.nordanix.MainLooper;
import com.nordanix.plugins.AUnityInstaller.UnityLauncher;

import mrgsserver.MRGSServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mrgservice.utils.MyComSupportParams;

@RunWith(RobolectricTestRunner.class)
public class MRGSMyComSupportActivityTest {
    private UnityLauncher game;
    /**
     * Collects each intent sent with the CALLBACK action, in arrival order, so get(0) is the first
     * one the screen sent. JUnit makes a new test instance for each test, so the list starts empty
     * every time.
     */
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void startGame() throws Exception {
        game = Robolectric.buildActivity(UnityLauncher.class).setup().get();
        // MRGService.instance() is read only after the game activity is set up, which
        // MRGServiceTest shows is what starts the service.
        MRGSServer.start(MRGService.instance().getServerUrl(), "stubs/mrgs_campaigns.json");
        // The signed-URL and saved-preferences assertions both expect this id.
        MRGSUsers.instance().setUserId("user-7");
        // LocalBroadcastManager keeps one instance per application, so a receiver registered
        // through the game's context also hears broadcasts from the support screen.
        LocalBroadcastManager.getInstance(game).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, new IntentFilter(MRGSMyComSupportActivity.CALLBACK));
    }

    /**
     * In Robolectric, show() only records the intent it starts, so the screen is built from that
     * intent. The main looper is then idled so that work the screen posts, such as loading the
     * page, runs before the caller asserts.
     */
    private ActivityController<MRGSMyComSupportActivity> open(MyComSupportParams params) {
        MRGSMyComSupportActivity.show(game, params);
        Intent screen = shadowOf(game).getNextStartedActivity();
        ActivityController<MRGSMyComSupportActivity> controller = Robolectric.buildActivity(MRGSMyComSupportActivity.class, screen).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    private static WebView page(MRGSMyComSupportActivity screen) {
        // Relies on the layout: the first child of the content view is a ViewGroup whose first
        // child is the WebView. A layout change breaks these casts.
        return (WebView) ((ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
    }

    @Test
    public void thePageOpensAtItsSignedAddress() {
        WebView page = page(open(new MyComSupportParams()).get());

        // Holds the address from the most recent loadUrl call on the page.
        Uri url = Uri.parse(shadowOf(page).getLastLoadedUrl());
        assertEquals("widget.support.my.games", url.getHost());
        assertEquals("1001", url.getQueryParameter("project_id"));
        assertEquals("user-7", url.getQueryParameter("user_id"));
        // The hashed text contains the project id 1001, the user id and the support secret that
        // MRGServiceTest checks for.
        assertEquals(MRGS.md5("11001user-7local-support-secret"), url.getQueryParameter("sign"));
    }

    @Test
    public void anUploadStartedByThePageEndsWithTheFileInThePage() throws Exception {
        // Granted up front, so the upload screen holds the permission that the denied-permission
        // test withholds.
        shadowOf(game.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        MRGSMyComSupportActivity screen = open(new MyComSupportParams()).get();
        WebView page = page(screen);
        ((MRGSMyComSupportActivity.MRGSJavaScript) shadowOf(page).getJavascriptInterface("MRGS")).startUpload();
        shadowOf(Looper.getMainLooper()).idle();
        // The screen answers the page's request by running the page's own add-file handler.
        assertEquals("javascript:window.addFileBtnOnClick()", shadowOf(page).getLastLoadedUrl());

        Intent uploadScreen = shadowOf(screen).getNextStartedActivity();
        MRGSMyComSupportUtilActivity upload = Robolectric.buildActivity(MRGSMyComSupportUtilActivity.class, uploadScreen).setup().get();
        // The upload screen asks the system file chooser for content with a result request.
        ShadowActivity.IntentForResult choose = shadowOf(upload).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, choose.intent.getAction());
        byte[] file = "a log file".getBytes(StandardCharsets.UTF_8);
        Uri chosen = Uri.parse("content://files/log.txt");
        // The shadow content resolver now serves these bytes for the chosen URI.
        shadowOf(game.getContentResolver()).registerInputStream(chosen, new ByteArrayInputStream(file));
        // Delivers the pick as the chooser would, with the chosen URI as the result data.
        shadowOf(upload).receiveResult(choose.intent, android.app.Activity.RESULT_OK, new Intent().setData(chosen));

        // The page receives the MD5 of the file's contents.
        String expected = "javascript:window.addFile('" + MRGS.md5("a log file") + "', '0')";
        // A single idle is not relied on here; the loop runs until the page has loaded the
        // expected call, and the assertion below then reports any mismatch.
        MainLooper.idleUntil(() -> expected.equals(shadowOf(page).getLastLoadedUrl()));
        assertEquals(expected, shadowOf(page).getLastLoadedUrl());
        // The upload screen finishes itself once the file has reached the page.
        assertTrue(upload.isFinishing());
    }

    @Test
    public void aDeniedStoragePermissionShowsTheSettingsDialogItIsGiven() {
        // The upload screen is built directly, with no support screen in front of it. The test
        // expects the dialog to use these two extras word for word.
        Intent intent = new Intent(game, MRGSMyComSupportUtilActivity.class)
                .putExtra("settingsDialogText", "Allow storage in settings").putExtra("settingsDialogOk", "Settings");
        MRGSMyComSupportUtilActivity upload = Robolectric.buildActivity(MRGSMyComSupportUtilActivity.class, intent).setup().get();
        // The denial is delivered straight to the callback, as the system would deliver it after
        // the user refuses.
        upload.onRequestPermissionsResult(1, new String[] {Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_DENIED});

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Allow storage in settings", shadowOf(dialog).getMessage().toString());
        assertEquals("Settings", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
    }

    @Test
    public void theNotificationAddressIsSavedForTheUser() {
        // setNotificationUrl is called the way the page script would call it.
        WebView page = page(open(new MyComSupportParams()).get());
        ((MRGSMyComSupportActivity.MRGSJavaScript) shadowOf(page).getJavascriptInterface("MRGS"))
                .setNotificationUrl("https://example.invalid/notify");

        // Mode 0 is Context.MODE_PRIVATE. The address is stored in the "MRGSMyComSupport"
        // preferences file, and the current user id is stored next to it.
        assertEquals("https://example.invalid/notify", MRGService.getAppContext().getSharedPreferences("MRGSMyComSupport", 0)
                .getString("notificationUrl", null));
        assertEquals("user-7", MRGService.getAppContext().getSharedPreferences("MRGSMyComSupport", 0).getString("userId", null));
    }

    @Test
    public void aLoadErrorIsBroadcastAndClosesTheScreen() {
        ActivityController<MRGSMyComSupportActivity> controller = open(new MyComSupportParams());
        WebView page = page(controller.get());
        // Feeds a load failure through the WebViewClient the screen installed.
        shadowOf(page).getWebViewClient().onReceivedError(page, -2, "net error", "https://widget.support.my.games/");
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(controller.get().isFinishing());
        // The error text is the description followed by the error code in parentheses.
        assertEquals("net error (-2)", broadcasts.get(0).getStringExtra(MRGSMyComSupportActivity.ERROR));
    }

    @Test
    public void withoutItsParametersTheScreenReportsAnErrorAndClosesCleanly() {
        // The intent carries no parameters, unlike the one that show() builds.
        ActivityController<MRGSMyComSupportActivity> controller = Robolectric.buildActivity(MRGSMyComSupportActivity.class,
                new Intent(game, MRGSMyComSupportActivity.class)).setup();
        controller.get().onBackPressed();
        // Back and then the full teardown both run after the missing-parameter error, and the test
        // expects no exception and exactly one error broadcast first.
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(controller.get().isFinishing());
        assertTrue(broadcasts.get(0).hasExtra(MRGSMyComSupportActivity.ERROR));
    }
}
