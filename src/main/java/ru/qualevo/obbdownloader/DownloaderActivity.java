/*
 * Launcher activity that either hands straight over to the main activity or first makes sure the
 * app's main expansion file is present. onCreate checks the OBB_DOWNLOAD meta-data flag. When it
 * is set, verifyObbOrDownload looks for the expansion file of the current versionCode, asks for
 * write-storage permission when needed, and then either launches the main activity or starts
 * GDownloaderService and builds the download screen. Permission results call verifyObbOrDownload
 * again, so the check reruns after each grant. Once a client stub exists, onStart and onStop
 * connect and disconnect it, and the service reports back through onServiceConnected,
 * onDownloadStateChanged and onDownloadProgress, until STATE_COMPLETED launches the main activity.
 */
package ru.qualevo.obbdownloader;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Messenger;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nordanix.plugins.obbdownloader.R;
import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;

public class DownloaderActivity extends Activity implements ActivityCompat.OnRequestPermissionsResultCallback, IDownloaderClient {

    private static final String TAG = "DownloaderActivity";

    /**
     * onRequestPermissionsResult acts only on this request code and ignores any other.
     */
    private static final int REQUEST_WRITE_STORE = 63817;

    /**
     * Holds the last state the service reported, so the status text is rewritten and completion is
     * acted on only when the state actually changes.
     */
    private int downloadState;
    /**
     * Mirrors the label on the pause button and is only written by updatePauseButton; the pause
     * click handler reads it to choose between pause and resume.
     */
    private boolean paused;
    /**
     * True between onStart and onStop, so a stub created in verifyObbOrDownload connects at once
     * only if the activity is already started; otherwise onStart connects it.
     */
    private boolean activityStarted;
    /**
     * Stays null until a download is started, which is why onStart, onStop and onDestroy all check
     * it first.
     */
    private IStub downloaderClient;
    private IDownloaderService downloaderService;

    /**
     * These views stay null until showDownloadUi sets the layout. The service callbacks use them
     * without checks, which relies on the stub being created only after showDownloadUi.
     */
    private View downloaderDashboard;
    private View approveCellularView;
    private Button pauseButton;
    private Button wifiSettingsButton;
    private ProgressBar progressBar;
    private TextView progressAsFraction;
    private TextView progressAsPercentage;
    private TextView progressAverageSpeed;
    private TextView timeRemainingText;
    private TextView statusText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d(TAG, "onCreate");

        boolean obbDownload = false;

        try {
            // When the OBB_DOWNLOAD flag or the whole meta-data is missing, the flag is false and
            // the app skips straight to the main activity.
            Bundle metaData = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData;
            // getBoolean returns false when the key is absent, so only an explicit true value
            // turns on the expansion-file check.
            obbDownload = metaData != null && metaData.getBoolean("OBB_DOWNLOAD");
        } catch (PackageManager.NameNotFoundException ignored) {}

        if (obbDownload) {
            verifyObbOrDownload();
        } else {
            launchMainActivity();
        }
    }

    @Override
    protected void onStart() {
        Log.d(TAG, "onStart");

        if (null != downloaderClient) {
            downloaderClient.connect(this);
        }

        // Set on every start, even when no stub exists yet, so that verifyObbOrDownload can
        // connect a stub it creates later.
        activityStarted = true;

        super.onStart();
    }

    @Override
    protected void onStop() {
        Log.d(TAG, "onStop");

        if (null != downloaderClient) {
            downloaderClient.disconnect(this);
        }

        activityStarted = false;

        super.onStop();
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy");

        // Clearing the reference stops a later onStart from reconnecting a stub that belongs to a
        // destroyed activity.
        if (downloaderClient != null) {
            downloaderClient.disconnect(this);
            downloaderClient = null;
        }

        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        Log.e(TAG, "onRequestPermissionsResult");

        if (requestCode == REQUEST_WRITE_STORE) {

            Collection<String> granted = new ArrayList<String>();
            // permissions and grantResults are parallel arrays, so index i in one matches index i
            // in the other.
            for (int i = 0; i < permissions.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    granted.add(permissions[i]);
                }
            }

            boolean writePerm = granted.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // On a grant the whole check reruns and now gets past the permission gate. On a
            // denial, requestPermissionWithRationale(false) shows either the rationale or the
            // dialog that leads to the settings screen.
            if (writePerm) {
                verifyObbOrDownload();
            } else {
                requestPermissionWithRationale(false);
            }
        }
    }

    // Receiving state
    @Override
    public void onDownloadStateChanged(int newState) {

        Log.e(TAG, "onDownloadStateChanged");

        boolean showDashboard = true;
        boolean showCellMessage = false;
        boolean paused_ = false;
        boolean indeterminate = true;

        boolean downloadStateChanged = false;
        // Only a real change rewrites the status text; repeated reports of the same state leave it
        // alone.
        if (downloadState != newState) {
            downloadStateChanged = true;
            downloadState = newState;
            statusText.setText(Helpers.getDownloaderStringResourceIDFromState(newState));
        }

        // By default the dashboard is shown with an indeterminate bar and a pause label. The idle,
        // fetching-URL and connecting states keep these defaults, and only downloading switches
        // the bar to determinate.
        switch (newState) {
            case STATE_IDLE:
                break;
            case STATE_FETCHING_URL:
            case STATE_CONNECTING:
                break;
            case STATE_DOWNLOADING:
                indeterminate = false;
                break;

            case STATE_COMPLETED:
                // Launches the main activity only on the first report of completion. The early
                // return skips the view updates below, because the activity is finishing.
                if (downloadStateChanged) {
                    launchMainActivity();
                }
                return;

            case STATE_PAUSED_BY_REQUEST:
                paused_ = true;
                indeterminate = false;
                break;
            // When cellular approval is needed, the dashboard is swapped for the approval panel,
            // whose button resumes the download over cellular.
            case STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION:
            case STATE_PAUSED_NEED_CELLULAR_PERMISSION:
                showDashboard = false;
                showCellMessage = true;
                paused_ = true;
                indeterminate = false;
                break;

            case STATE_PAUSED_ROAMING:
            case STATE_PAUSED_SDCARD_UNAVAILABLE:
                paused_ = true;
                indeterminate = false;
                break;

            // Each failure state hides the dashboard, leaving only the status text, and sets the
            // button to its resume label.
            case STATE_FAILED_UNLICENSED:
            case STATE_FAILED_FETCHING_URL:
            case STATE_FAILED_CANCELED:
            case STATE_FAILED:
                showDashboard = false;
                paused_ = true;
                indeterminate = false;
                break;

            // Unknown states show the resume label but keep the bar indeterminate.
            default:
                paused_ = true;
                break;
        }

        // The visibility is changed only when it differs from the wanted value.
        if (downloaderDashboard.getVisibility() != (showDashboard ? View.VISIBLE : View.GONE)) {
            downloaderDashboard.setVisibility(showDashboard ? View.VISIBLE : View.GONE);

        }

        if (approveCellularView.getVisibility() != (showCellMessage ? View.VISIBLE : View.GONE)) {
            approveCellularView.setVisibility(showCellMessage ? View.VISIBLE : View.GONE);
        }

        progressBar.setIndeterminate(indeterminate);

        updatePauseButton(paused_);
    }

    // Download Sevice ready
    @Override
    public void onServiceConnected(Messenger messenger) {
        // Builds a proxy to the service and sends it this activity's messenger, so progress and
        // state callbacks are routed back here.
        downloaderService = DownloaderServiceMarshaller.CreateProxy(messenger);
        downloaderService.onClientUpdated(downloaderClient.getMessenger());
    }

    // Download progress
    @Override
    public void onDownloadProgress(DownloadProgressInfo progress) {
        progressAverageSpeed.setText(getString(R.string.kilobytes_per_second, Helpers.getSpeedString(progress.mCurrentSpeed)));
        timeRemainingText.setText(getString(R.string.time_remaining, Helpers.getTimeRemaining(progress.mTimeRemaining)));

        // Shifting right by 8 divides the byte counts by 256, so large totals fit the int range of
        // ProgressBar; for example, 1,000,000 bytes gives a max of 3906.
        progressBar.setMax((int) (progress.mOverallTotal >> 8));
        progressBar.setProgress((int) (progress.mOverallProgress >> 8));
        // The percentage uses the unshifted values, for example 50 of 200 gives "25%"; an unknown
        // (zero) total gives "0%".
        progressAsPercentage.setText(Long.toString(progress.mOverallTotal == 0 ? 0 : progress.mOverallProgress * 100 / progress.mOverallTotal) + "%");
        progressAsFraction.setText(Helpers.getDownloadProgressString(progress.mOverallProgress, progress.mOverallTotal));
    }

    /**
     * Check if storage permission and ObbFile initialized.
     * Launching MainActivity if true, initializing downloader service otherwise
     */
    private void verifyObbOrDownload() {

        try {
            PackageManager pm = getPackageManager();
            PackageInfo pi = pm.getPackageInfo(getPackageName(), 0);

            // true selects the main expansion file, as opposed to the patch file, for the
            // installed versionCode; the name is then turned into its full save path.
            File obbFile = new File(Helpers.generateSaveFileName(this, Helpers.getExpansionAPKFileName(this, true, pi.versionCode)));

            Log.d(TAG, "Looking for " + obbFile.getAbsolutePath());

            boolean fileExists = obbFile.exists();

            if (fileExists) {
                // An unreadable file triggers a permission request when the permission is missing.
                // If the permission is already held, the code only logs and then still falls
                // through to launchMainActivity.
                if (!obbFile.canRead()) {
                    boolean hasPermission = hasStoragePermission();
                    if (!hasPermission) {
                        // hasStoragePermission has already started the request; the result
                        // callback reruns this method.
                        return;
                    }

                    Log.e(TAG, "Storage permissions exists, but OBB can't be read!!!");
                }
            } else {

                boolean hasPermission = hasStoragePermission();
                if (!hasPermission) {
                    return;
                }

                Log.d(TAG, "obb not exists, trying to start download obb");

                Boolean read = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
                Boolean write = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
                Log.d(TAG, "Read permission = " + read);
                Log.d(TAG, "Write permission = " + write);

                // The notification's pending intent reopens this activity with the same action and
                // categories it was launched with, and CLEAR_TOP brings back an existing instance
                // instead of stacking a new one.
                Intent launchIntent = new Intent(this, DownloaderActivity.class);
                Intent intentToLaunchThisActivityFromNotification = getIntent();
                launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                launchIntent.setAction(intentToLaunchThisActivityFromNotification.getAction());

                if (intentToLaunchThisActivityFromNotification.getCategories() != null) {

                    for (String category : intentToLaunchThisActivityFromNotification.getCategories()) {
                        launchIntent.addCategory(category);
                    }
                }

                // FLAG_UPDATE_CURRENT with request code 0 makes repeated calls update one shared
                // pending intent instead of creating new ones.
                PendingIntent pending = PendingIntent.getActivity(this, 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                int startResult = DownloaderClientMarshaller.startDownloadServiceIfRequired(this, pending, GDownloaderService.class);

                Log.d(TAG, "startResult = " + startResult);

                // Any result other than NO_DOWNLOAD_REQUIRED means the service has work to do. The
                // layout is built before the stub is created, so the views exist before any
                // callback arrives.
                if (startResult != DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED) {
                    showDownloadUi();
                    downloaderClient = DownloaderClientMarshaller.CreateStub(this, GDownloaderService.class);
                    if (activityStarted) {
                        downloaderClient.connect(this);
                    }
                    return;
                }
            }

            // Reached when the file exists, or when the library reports that no download is
            // required.
            launchMainActivity();
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Cannot find own package!");
            e.printStackTrace();
        }
    }

    /**
     * Sets the download layout and wires its three buttons. It must run before the client stub
     * connects, because the callbacks write to these views.
     */
    private void showDownloadUi() {
        setContentView(R.layout.main);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        statusText = (TextView) findViewById(R.id.statusText);
        progressAsFraction = (TextView) findViewById(R.id.progressAsFraction);
        progressAsPercentage = (TextView) findViewById(R.id.progressAsPercentage);
        progressAverageSpeed = (TextView) findViewById(R.id.progressAverageSpeed);
        timeRemainingText = (TextView) findViewById(R.id.progressTimeRemaining);
        downloaderDashboard = findViewById(R.id.downloaderDashboard);
        approveCellularView = findViewById(R.id.approveCellular);
        pauseButton = (Button) findViewById(R.id.pauseButton);
        wifiSettingsButton = (Button) findViewById(R.id.wifiSettingsButton);

        pauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks do nothing until onServiceConnected has created the service proxy.
                if (downloaderService != null) {
                    if (paused) {
                        downloaderService.requestContinueDownload();
                    } else {
                        downloaderService.requestPauseDownload();
                    }

                    // The label flips right away; the next state report from the service then sets
                    // it again from the real state.
                    updatePauseButton(!paused);
                }
            }
        });

        wifiSettingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS));
            }
        });

        findViewById(R.id.resumeOverCellular).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (downloaderService != null) {
                    // Turns on cellular downloads before resuming, and hides the approval panel
                    // without waiting for a state report.
                    downloaderService.setDownloadFlags(IDownloaderService.FLAGS_DOWNLOAD_OVER_CELLULAR);
                    downloaderService.requestContinueDownload();
                    approveCellularView.setVisibility(View.GONE);
                }
            }
        });
    }

    /*
    *******************************************************
    * Some helper methods
    *******************************************************
    */

    private void launchMainActivity() {

        Log.d(TAG, "Start application");

        Class<?> activityClazz;

        // The target activity is looked up by name at runtime; if that class is absent, the
        // exception is rethrown unchecked and the activity crashes.
        try {
            String activityName = "com.nordanix.plugins.AUnityInstaller.UnityLauncher";
            activityClazz = Class.forName(activityName);
        } catch (ClassNotFoundException ex) {
            throw new RuntimeException(ex);
        }

        startActivity(new Intent(getApplicationContext(), activityClazz));

        // Finishing removes this activity, so pressing back from the main activity does not return
        // here.
        finish();
    }

    private void updatePauseButton(boolean paused_) {
        paused = paused_;
        // When paused, the button offers resume; otherwise it offers pause.
        int stringResourceId = paused ? R.string.text_button_resume : R.string.text_button_pause;
        pauseButton.setText(stringResourceId);
    }

    /**
     * Check storage permission, requesting it if it is missing
     *
     * @return - true if permission granted, false otherwise
     */

    private boolean hasStoragePermission() {
        // A false result means a request has already been started; callers must return and wait
        // for onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requestPermissionWithRationale(true);
            return false;
        }

        return true;
    }

    private void requestPermissionWithRationale(boolean requestAgain) {

        // If a rationale should be shown, the dialog asks again on both OK and cancel. Otherwise a
        // first check (requestAgain true) asks directly, and a check after a denial goes to the
        // dialog that leads to the settings screen.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            new AlertDialog.Builder(this)
                    .setMessage(getResources().getIdentifier("string/obb_permissions_request_rationale", null, getPackageName()))
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            requestStoragePermission();
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            requestStoragePermission();
                        }
                    })
                    .show();
        } else {
            if (requestAgain) {
                requestStoragePermission();
            } else {
                showPermissionDeniedDialog();
            }
        }
    }

    private void requestStoragePermission() {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_WRITE_STORE);
    }

    private void showPermissionDeniedDialog() {
        // Both choices end the activity: the positive button first opens this app's settings page,
        // and cancelling just finishes it.
        new AlertDialog.Builder(this)
                .setMessage(getResources().getIdentifier("string/obb_permissions_request_failed_description", null, getPackageName()))
                .setPositiveButton(getResources().getIdentifier("string/update_permissions", null, getPackageName()), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName())).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        try {
                            startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            // A missing settings screen is only logged; the activity still
                            // finishes below.
                            Log.e(TAG, "Failed to launch app settings.", e);
                        }
                        finish();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        finish();
                    }
                })
                .show();
    }
}
