// Stand-in for the APK expansion downloader library (not served by any registry): the members
// the app calls, in-process. Its service checks the app's licence first, which the licensing
// stand-in refuses, so it fetches nothing.
package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.util.Locale;

public class Helpers {
    private static final int[] STATE_STRINGS = {
            R.string.state_unknown, R.string.state_idle, R.string.state_fetching_url,
            R.string.state_connecting, R.string.state_downloading, R.string.state_completed,
            R.string.state_paused_network_unavailable, R.string.state_paused_by_request,
            R.string.state_paused_wifi_disabled, R.string.state_paused_wifi_unavailable,
            R.string.state_paused_wifi_disabled, R.string.state_paused_wifi_unavailable,
            R.string.state_paused_roaming, R.string.state_paused_network_setup_failure,
            R.string.state_paused_sdcard_unavailable, R.string.state_failed_unlicensed,
            R.string.state_failed_fetching_url, R.string.state_failed_sdcard_full,
            R.string.state_failed_cancelled, R.string.state_failed};

    public static int getDownloaderStringResourceIDFromState(int state) {
        return STATE_STRINGS[state >= 0 && state < STATE_STRINGS.length ? state : 0];
    }

    public static String getSpeedString(float bytesPerMillisecond) {
        return String.format(Locale.ENGLISH, "%.2f", bytesPerMillisecond * 1000 / 1024);
    }

    /**
     * Always prints whole minutes and seconds, so 3,725,000 ms gives 62:05; the library switches
     * to hours and minutes past one hour and would show 01:02.
     */
    public static String getTimeRemaining(long milliseconds) {
        return String.format(Locale.ENGLISH, "%d:%02d", milliseconds / 60000, milliseconds / 1000 % 60);
    }

    public static String getDownloadProgressString(long overallProgress, long overallTotal) {
        return String.format(Locale.ENGLISH, "%.2fMB / %.2fMB", overallProgress / 1048576f, overallTotal / 1048576f);
    }

    public static String getExpansionAPKFileName(Context c, boolean mainFile, int versionCode) {
        return (mainFile ? "main." : "patch.") + versionCode + "." + c.getPackageName() + ".obb";
    }

    public static String generateSaveFileName(Context c, String fileName) {
        return Environment.getExternalStorageDirectory() + "/Android/obb/" + c.getPackageName()
                + File.separator + fileName;
    }
}
