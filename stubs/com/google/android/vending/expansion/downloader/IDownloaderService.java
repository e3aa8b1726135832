// Stand-in for the APK expansion downloader library (not served by any registry): the members
// the app calls, in-process. Its service checks the app's licence first, which the licensing
// stand-in refuses, so it fetches nothing.
package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

public interface IDownloaderService {
    int FLAGS_DOWNLOAD_OVER_CELLULAR = 1;

    void onClientUpdated(Messenger clientMessenger);

    void requestContinueDownload();

    void requestPauseDownload();

    void setDownloadFlags(int flags);
}
