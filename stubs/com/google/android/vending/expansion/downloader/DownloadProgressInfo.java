// Stand-in for the APK expansion downloader library (not served by any registry): the members
// the app calls, in-process. Its service checks the app's licence first, which the licensing
// stand-in refuses, so it fetches nothing.
package com.google.android.vending.expansion.downloader;

public class DownloadProgressInfo {
    public long mOverallTotal;
    public long mOverallProgress;
    public long mTimeRemaining; // in milliseconds
    public float mCurrentSpeed; // in bytes per millisecond
}
