/*
 * The activity is short-lived: onCreate either opens the file chooser at once or goes through the
 * permission dialogs, and every path ends in finish. The static responseCallback must be set
 * before the activity starts, because upload reads it once. onUploadStart runs on the main thread.
 * The final answer comes on the main thread when the file or the upload address cannot be read,
 * and on a background thread after the POST. The intent extras supply the dialog themes, titles,
 * texts and button labels as well as the postParams map.
 */
package ru.pelraro.mrgservice;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.Toast;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import ru.pelraro.mrgservice.utils.MRGSStreamUtils;

/**
 * The support page's file upload: it gets the storage permission (with the rationale and settings
 * dialogs its extras describe), lets the user choose a file and posts it, with the postParams
 * extra as the query, to the upload address of the meta-data MRGS_SUPPORT_UPLOAD_URL. The
 * callback hears the start and the server's answer (null when the upload failed).
 */
public class MRGSMyComSupportUtilActivity extends Activity {
    public interface OnUploadResponseCallback {
        void onUploadFinished(String response);

        void onUploadStart();
    }

    /**
     * Static, so it outlives any one activity instance; each upload uses the value the field holds
     * when the upload begins.
     */
    public static OnUploadResponseCallback responseCallback;

    private static final int REQUEST_PERMISSION = 1;
    private static final int REQUEST_FILE = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If the permission is already held, no dialog is shown; otherwise the system decides
        // whether the rationale comes first, and cancelling that dialog closes the activity
        // without asking for the permission.
        if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            chooseFile();
        } else if (shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)) {
            dialog("dialogTheme", "dialogHeader", "dialogText")
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            requestPermission();
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            finish();
                        }
                    })
                    .show();
        } else {
            requestPermission();
        }
    }

    private AlertDialog.Builder dialog(String theme, String header, String text) {
        // The theme extra is read as an int resource id, 0 when absent; the title and message
        // extras may be null.
        return new AlertDialog.Builder(this, getIntent().getIntExtra(theme, 0))
                .setTitle(getIntent().getStringExtra(header))
                .setMessage(getIntent().getStringExtra(text));
    }

    /**
     * Used for the button labels, so a missing extra falls back to the platform's OK or Cancel
     * text.
     */
    private String extra(String name, String fallback) {
        String value = getIntent().getStringExtra(name);
        return value == null ? fallback : value;
    }

    private void requestPermission() {
        requestPermissions(new String[] {Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_PERMISSION);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty grant array, which the platform delivers when the request is interrupted,
        // counts as denied.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            chooseFile();
            return;
        }
        // Denied: the way left is the app's settings.
        dialog("settingsDialogTheme", "settingsDialogHeader", "settingsDialogText")
                .setPositiveButton(extra("settingsDialogOk", getString(android.R.string.ok)), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Opens this app's details screen in the system settings, where the
                        // permission can be granted by hand; the optional toast then tells the
                        // user what to do.
                        startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.parse("package:" + getPackageName())));
                        String toast = getIntent().getStringExtra("settingsDialogToast");
                        if (toast != null) {
                            Toast.makeText(MRGSMyComSupportUtilActivity.this, toast, Toast.LENGTH_LONG).show();
                        }
                        finish();
                    }
                })
                .setNegativeButton(extra("settingsDialogCancel", getString(android.R.string.cancel)), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .show();
    }

    private void chooseFile() {
        Intent choose = new Intent(Intent.ACTION_GET_CONTENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE);
        startActivityForResult(choose, REQUEST_FILE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other outcome, such as a cancelled chooser, gives no callback at all; the activity
        // finishes either way, and the upload goes on in the background after it.
        if (requestCode == REQUEST_FILE && resultCode == RESULT_OK && data != null && data.getData() != null) {
            upload(data.getData());
        }
        finish();
    }

    private void upload(final Uri file) {
        // Captured once, so a later change of the static field does not redirect this upload's
        // callbacks.
        final OnUploadResponseCallback callback = responseCallback;
        @SuppressWarnings("unchecked")
        final Map<String, String> postParams = (Map<String, String>) getIntent().getSerializableExtra("postParams");
        final InputStream in;
        final String uploadUrl;
        // Both reads run on the main thread; if either throws, including when the app has no
        // meta-data bundle, the callback hears null at once and onUploadStart is never called.
        try {
            in = getContentResolver().openInputStream(file);
            uploadUrl = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA)
                    .metaData.getString("MRGS_SUPPORT_UPLOAD_URL");
        } catch (Exception e) {
            MRGSLog.error("MRGSMyComSupportUtilActivity cannot upload " + file, e);
            callback.onUploadFinished(null);
            return;
        }
        callback.onUploadStart();
        MRGSThreadUtil.invokeInBackground(new Runnable() {
            @Override
            public void run() {
                String answer = null;
                try {
                    String query = MRGSTransferManager.form(postParams);
                    // With postParams {"a": "x y"} the address becomes uploadUrl?a=x+y; an empty
                    // or absent map leaves the address unchanged.
                    HttpURLConnection connection = (HttpURLConnection) new URL(uploadUrl
                            + (query.isEmpty() ? "" : "?" + query)).openConnection();
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/octet-stream");
                    // Closing both streams ends the request body before the response code is read,
                    // and the chosen file's stream is closed even when the copy throws.
                    try (InputStream content = in; OutputStream out = connection.getOutputStream()) {
                        byte[] buffer = new byte[8192];
                        for (int n; (n = content.read(buffer)) > 0; ) {
                            out.write(buffer, 0, n);
                        }
                    }
                    // Any status other than 200 leaves the answer null, the same as an exception
                    // does.
                    if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        answer = MRGSStreamUtils.streamToString(connection.getInputStream());
                    }
                } catch (Exception e) {
                    MRGSLog.error("MRGSMyComSupportUtilActivity upload failed", e);
                }
                // This call runs on the background thread, not the main thread.
                callback.onUploadFinished(answer);
            }
        });
    }
}
