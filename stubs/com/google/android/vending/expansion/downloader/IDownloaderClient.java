// Stand-in for the APK expansion downloader library (not served by any registry): the members
// the app calls, doing the work in-process. The store's server is not asked: the service fetches
// the expansion file from the URL of the meta-data EXPANSION_FILE_URL (pointed at this machine).
package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

public interface IDownloaderClient {
    int STATE_CONNECTING = 3;
    int STATE_DOWNLOADING = 4;
    int STATE_COMPLETED = 5;
    int STATE_PAUSED_BY_REQUEST = 7;
    int STATE_FAILED_FETCHING_URL = 16;

    void onServiceConnected(Messenger m);

    void onDownloadStateChanged(int newState);

    void onDownloadProgress(DownloadProgressInfo progress);
}
