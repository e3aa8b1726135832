package ru.pelraro.mrgservice;

import android.content.SharedPreferences;

import java.util.UUID;

/**
 * The device: its screen size, its advertising id (none without the store's services) and its
 * OpenUDID, an id made once and kept in the app's preferences.
 */
public class MRGSDevice {
    public interface CallbackOpenUDID {
        void result(String openUDID);
    }

    private static final MRGSDevice instance = new MRGSDevice();

    public static MRGSDevice instance() {
        return instance;
    }

    public int getScreenWidth() {
        return MRGService.getAppContext().getResources().getDisplayMetrics().widthPixels;
    }

    public int getScreenHeight() {
        return MRGService.getAppContext().getResources().getDisplayMetrics().heightPixels;
    }

    public boolean isAdvertisingIdSet() {
        return false;
    }

    public String getAdvertisingId() {
        return "";
    }

    /** Hands the OpenUDID to the callback on the main thread. */
    public void getOpenUDID(final CallbackOpenUDID callback) {
        SharedPreferences preferences = MRGService.getAppContext().getSharedPreferences("MRGSDevice", 0);
        String udid = preferences.getString("openudid", null);
        if (udid == null) {
            udid = UUID.randomUUID().toString().replace("-", "");
            preferences.edit().putString("openudid", udid).apply();
        }
        final String openUDID = udid;
        MRGSThreadUtil.invokeInUiThread(new Runnable() {
            @Override
            public void run() {
                callback.result(openUDID);
            }
        });
    }
}
