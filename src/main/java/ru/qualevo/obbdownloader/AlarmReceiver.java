/*
 * Broadcast receiver that, on each alarm broadcast, asks the expansion downloader library to start
 * GDownloaderService if a download is still needed, passing the received intent along.
 * Missing-package and illegal-state errors are printed and swallowed, so the receiver never
 * crashes.
 */
package ru.qualevo.obbdownloader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;

public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            DownloaderClientMarshaller.startDownloadServiceIfRequired(context, intent, GDownloaderService.class);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }
}
