/*
 * The singleton is created on first use but stays uninitialised until an activity's onStart. Until
 * then getAppContext returns null and the module list is empty. Activities must report onStart and
 * onStop in pairs, because the count of started activities decides when modules hear onAppStart
 * and onAppStop. The sender thread looks up delegates by action through the synchronized getter.
 */
package ru.pelraro.mrgservice;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * The service core. The first activity start initialises it: its options are the application's
 * manifest meta-data, and the per-SDK option bundles come from res/raw/mrgs_sdk_options
 * ("SdkName.key=value" lines). It creates the modules, hands them the activity lifecycle and keeps
 * the transfer manager's delegates by action.
 */
public class MRGService {
    private static MRGService instance;
    private static Context appContext;

    private final List<MRGSModule> modules = new ArrayList<MRGSModule>();
    private final Map<String, MRGSTransferManager.MRGSTransferManagerDelegate> delegates =
            new HashMap<String, MRGSTransferManager.MRGSTransferManagerDelegate>();
    private Activity currentActivity;
    /**
     * The number of started activities; 0 means no activity of the app is started.
     */
    private int startedActivities;
    private String serverUrl;

    public static synchronized MRGService instance() {
        if (instance == null) {
            instance = new MRGService();
        }
        return instance;
    }

    public static Context getAppContext() {
        return appContext;
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    public void registerTransferManagerDelegate(String action, MRGSTransferManager.MRGSTransferManagerDelegate delegate) {
        delegates.put(action, delegate);
    }

    synchronized MRGSTransferManager.MRGSTransferManagerDelegate getTransferManagerDelegate(String action) {
        return delegates.get(action);
    }

    String getServerUrl() {
        return serverUrl;
    }

    public void onStart(Activity activity) {
        currentActivity = activity;
        // appContext doubles as the initialised flag, so init runs only once, on the first
        // activity start.
        if (appContext == null) {
            init(activity);
        }
        // Post-increment: only the start that takes the count from 0 to 1 sends onAppStart, before
        // the per-activity onStart. With activities A then B, A's start fires onAppStart and B's
        // does not.
        if (startedActivities++ == 0) {
            for (MRGSModule module : modules) {
                module.onAppStart(activity);
            }
        }
        for (MRGSModule module : modules) {
            module.onStart(activity);
        }
    }

    public void onStop(Activity activity) {
        for (MRGSModule module : modules) {
            module.onStop(activity);
        }
        // Pre-decrement: only the stop that brings the count back to 0 fires onAppStop, and it
        // does so after every module's onStop.
        if (--startedActivities == 0) {
            for (MRGSModule module : modules) {
                module.onAppStop(activity);
            }
        }
    }

    private void init(Activity activity) {
        appContext = activity.getApplicationContext();
        Bundle options = null;
        try {
            options = appContext.getPackageManager().getApplicationInfo(appContext.getPackageName(),
                    PackageManager.GET_META_DATA).metaData;
        } catch (PackageManager.NameNotFoundException e) {
            MRGSLog.error("MRGService cannot read its options", e);
        }
        // With no readable meta-data, the modules get an empty bundle instead of null.
        if (options == null) {
            options = new Bundle();
        }
        serverUrl = options.getString("MRGS_SERVER_URL");
        // A numeric meta-data value comes as a number.
        Object appId = options.get("MRGS_APP_ID");
        MRGSApplication.instance()._appId = appId == null ? null : appId.toString();
        Bundle sdkOptions = loadSdkOptions();
        // Modules are tried in this fixed order, and only those whose init returns true are kept,
        // so a module that fails init gets no lifecycle calls.
        for (MRGSModule module : new MRGSModule[] {new MRGSBillingModule(), new MRGSAdvertisingModule(), new MRGSSupportModule()}) {
            if (module.init(this, options, sdkOptions)) {
                modules.add(module);
                MRGSLog.v(module.getName() + " " + module.getVersionString() + " initialised");
            } else {
                MRGSLog.error(module.getName() + " is not initialised");
            }
        }
    }

    private static Bundle loadSdkOptions() {
        Bundle sdkOptions = new Bundle();
        int id = appContext.getResources().getIdentifier("mrgs_sdk_options", "raw", appContext.getPackageName());
        // An id of 0 means the app has no such raw resource, and every module then gets an empty
        // SDK bundle.
        if (id == 0) {
            return sdkOptions;
        }
        Properties lines = new Properties();
        try (InputStream in = appContext.getResources().openRawResource(id)) {
            lines.load(in);
        } catch (Exception e) {
            MRGSLog.error("MRGService cannot read its SDK options", e);
        }
        // Each key splits at its first dot, so "SamsungSDK.mode=test" puts mode=test into the
        // SamsungSDK bundle. For a key with no dot, dot is -1, the SDK name is empty and the whole
        // key becomes the option name.
        for (String name : lines.stringPropertyNames()) {
            int dot = name.indexOf('.');
            String sdk = name.substring(0, Math.max(dot, 0));
            Bundle sdkBundle = sdkOptions.getBundle(sdk);
            if (sdkBundle == null) {
                sdkBundle = new Bundle();
                sdkOptions.putBundle(sdk, sdkBundle);
            }
            sdkBundle.putString(name.substring(dot + 1), lines.getProperty(name));
        }
        return sdkOptions;
    }
}
