package ru.pelraro.mrgservice;

import android.app.Activity;
import android.os.Bundle;

/**
 * A module of the service: MRGService creates it, calls init with the application's options and
 * the per-SDK option bundles, and hands it the activity lifecycle.
 */
interface MRGSModule {
    boolean init(MRGService service, Bundle options, Bundle sdkOptions);

    String getName();

    String getVersion();

    String getBuild();

    String getVersionString();

    void onStart(Activity activity);

    void onStop(Activity activity);

    void onAppStart(Activity activity);

    void onAppStop(Activity activity);
}
