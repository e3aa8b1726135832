// Stand-in for the APK expansion downloader library (not served by any registry): the members
// the app calls, in-process. Before it learns where the expansion file is, the service checks the
// app's licence with getPublicKey() and getSALT(); the licensing stand-in refuses, so the service
// reports STATE_FAILED_UNLICENSED to the bound client and fetches nothing.
package com.google.android.vending.expansion.downloader.impl;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;

public abstract class DownloaderService extends Service {
    public static final String EXTRA_PENDING_INTENT = "EPI";

    public abstract String getPublicKey();

    public abstract byte[] getSALT();

    public abstract String getAlarmReceiverClassName();

    private volatile Messenger client;
    private volatile int state = IDownloaderClient.STATE_IDLE;

    private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == DownloaderServiceMarshaller.MSG_REQUEST_CLIENT_UPDATE) {
                client = msg.replyTo;
                report(state);
            }
        }
    });

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        new LicenseChecker(this, getPublicKey(), getSALT()).checkAccess(new LicenseCheckerCallback() {
            @Override
            public void dontAllow() {
                state = IDownloaderClient.STATE_FAILED_UNLICENSED;
                report(state);
                stopSelf();
            }
        });
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    private void report(int newState) {
        Messenger to = client;
        if (to != null) {
            try {
                to.send(Message.obtain(null, DownloaderClientMarshaller.MSG_ONDOWNLOADSTATE_CHANGED, newState, 0));
            } catch (RemoteException e) {
                client = null;
            }
        }
    }
}
