// Stand-in for the old Flurry ads SDK (an ad service that is not rebuilt here): it has no ad to
// give, so every fetch fails, later on the main thread.
package com.flurry.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

public class FlurryAds {
    private static FlurryAdListener listener;

    public static void setAdListener(FlurryAdListener adListener) {
        listener = adListener;
    }

    public static void fetchAd(Context context, final String adSpace, ViewGroup container, FlurryAdSize size) {
        final FlurryAdListener fetching = listener;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (fetching != null) {
                fetching.spaceDidFailToReceiveAd(adSpace);
            }
        });
    }

    public static void displayAd(Context context, String adSpace, ViewGroup container) {
        if (listener != null) {
            listener.onRenderFailed(adSpace);
        }
    }
}
