// Stand-in for the APK expansion downloader library (not served by any registry): the members
// the app calls, doing the work in-process. The store's server is not asked: the service fetches
// the expansion file from the URL of the meta-data EXPANSION_FILE_URL (pointed at this machine).
package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

public interface IDownloaderService {
    void onClientUpdated(Messenger clientMessenger);

    void requestContinueDownload();

    void requestPauseDownload();

    void setDownloadFlags(int flags);
}
