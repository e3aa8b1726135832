// Stand-in for the APK expansion downloader library (not served by any registry): the members
// the app calls, doing the work in-process. The store's server is not asked: the service fetches
// the expansion file from the URL of the meta-data EXPANSION_FILE_URL (pointed at this machine),
// reports state and progress to the bound client, and on a failed fetch reports
// STATE_FAILED_FETCHING_URL and sets the retry alarm of getAlarmReceiverClassName().
package com.google.android.vending.expansion.downloader.impl;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public abstract class DownloaderService extends Service {
    public static final String EXTRA_PENDING_INTENT = "EPI";
    private static final long RETRY_MS = 60 * 1000;

    public abstract String getPublicKey();

    public abstract byte[] getSALT();

    public abstract String getAlarmReceiverClassName();

    private volatile Messenger client;
    private volatile int state = 1; // idle
    private volatile DownloadProgressInfo progress;
    private volatile boolean pauseRequested;
    private PendingIntent notificationClient;
    private Thread download;

    private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case DownloaderServiceMarshaller.MSG_REQUEST_CLIENT_UPDATE:
                    client = msg.replyTo;
                    report(DownloaderClientMarshaller.MSG_ONDOWNLOADSTATE_CHANGED, state, null);
                    if (progress != null) {
                        report(DownloaderClientMarshaller.MSG_ONDOWNLOADPROGRESS, 0, progress);
                    }
                    break;
                case DownloaderServiceMarshaller.MSG_REQUEST_PAUSE_DOWNLOAD:
                    pauseRequested = true;
                    break;
                case DownloaderServiceMarshaller.MSG_REQUEST_CONTINUE_DOWNLOAD:
                    startDownload();
                    break;
                default:
                    break;
            }
        }
    });

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.hasExtra(EXTRA_PENDING_INTENT)) {
            notificationClient = intent.getParcelableExtra(EXTRA_PENDING_INTENT);
        }
        startDownload();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    private synchronized void startDownload() {
        pauseRequested = false;
        if (state != IDownloaderClient.STATE_COMPLETED && (download == null || !download.isAlive())) {
            download = new Thread(this::download);
            download.start();
        }
    }

    private void setState(int newState) {
        state = newState;
        report(DownloaderClientMarshaller.MSG_ONDOWNLOADSTATE_CHANGED, newState, null);
    }

    private void report(int what, int arg, Object obj) {
        Messenger to = client;
        if (to != null) {
            try {
                to.send(Message.obtain(null, what, arg, 0, obj));
            } catch (RemoteException e) {
                client = null;
            }
        }
    }

    private void download() {
        setState(IDownloaderClient.STATE_CONNECTING);
        try {
            int versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
            Bundle metaData = getPackageManager().getApplicationInfo(getPackageName(),
                    PackageManager.GET_META_DATA).metaData;
            String name = Helpers.getExpansionAPKFileName(this, true, versionCode);
            File target = new File(Helpers.generateSaveFileName(this, name));
            File part = new File(target.getPath() + ".part");
            target.getParentFile().mkdirs();
            HttpURLConnection connection = (HttpURLConnection) new URL(
                    metaData.getString("EXPANSION_FILE_URL") + name).openConnection();
            long total = connection.getContentLengthLong();
            long done = 0;
            long start = System.currentTimeMillis();
            setState(IDownloaderClient.STATE_DOWNLOADING);
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[16384];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    if (pauseRequested) {
                        setState(IDownloaderClient.STATE_PAUSED_BY_REQUEST);
                        return;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    float speed = done / (float) Math.max(1, System.currentTimeMillis() - start);
                    progress = new DownloadProgressInfo(total, done, (long) ((total - done) / speed), speed);
                    report(DownloaderClientMarshaller.MSG_ONDOWNLOADPROGRESS, 0, progress);
                }
            }
            if (!part.renameTo(target)) {
                throw new IOException("cannot save " + target);
            }
            setState(IDownloaderClient.STATE_COMPLETED);
            stopSelf();
        } catch (IOException | RuntimeException | PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            Intent retry = new Intent().setClassName(this, getAlarmReceiverClassName())
                    .putExtra(EXTRA_PENDING_INTENT, notificationClient);
            ((AlarmManager) getSystemService(ALARM_SERVICE)).set(AlarmManager.RTC_WAKEUP,
                    System.currentTimeMillis() + RETRY_MS,
                    PendingIntent.getBroadcast(this, 0, retry, PendingIntent.FLAG_UPDATE_CURRENT));
            setState(IDownloaderClient.STATE_FAILED_FETCHING_URL);
        }
    }
}
