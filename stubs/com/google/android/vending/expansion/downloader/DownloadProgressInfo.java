// Stand-in for the APK expansion downloader library (not served by any registry): the members
// the app calls, doing the work in-process. The store's server is not asked: the service fetches
// the expansion file from the URL of the meta-data EXPANSION_FILE_URL (pointed at this machine).
package com.google.android.vending.expansion.downloader;

public class DownloadProgressInfo {
    public long mOverallTotal;
    public long mOverallProgress;
    public long mTimeRemaining; // in milliseconds
    public float mCurrentSpeed; // in bytes per millisecond

    public DownloadProgressInfo(long overallTotal, long overallProgress, long timeRemaining, float currentSpeed) {
        mOverallTotal = overallTotal;
        mOverallProgress = overallProgress;
        mTimeRemaining = timeRemaining;
        mCurrentSpeed = currentSpeed;
    }
}
