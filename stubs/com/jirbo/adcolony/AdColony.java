// Stand-in for the old AdColony video ad SDK (an ad service that is not rebuilt here): it has
// no video to show, so no zone ever has a rewarded video available.
package com.jirbo.adcolony;

import android.app.Activity;

public class AdColony {

    public static void configure(Activity activity, String appVersion, String... appIdAndZoneIds) {
    }

    public static void pause() {
    }

    public static void resume(Activity activity) {
    }

    public static void addV4VCListener(AdColonyV4VCListener listener) {
    }

    public static void removeV4VCListener(AdColonyV4VCListener listener) {
    }
}
