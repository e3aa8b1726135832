// Stand-in for the old AdColony video ad SDK (an ad service that is not rebuilt here): it has
// no video to show, so no zone ever has a rewarded video available.
package com.jirbo.adcolony;

public class AdColonyVideoAd {
    public AdColonyVideoAd() {
    }

    public AdColonyVideoAd(String zoneId) {
    }

    public int getV4VCAmount() {
        return 0;
    }

    public boolean getV4VCAvailable() {
        return false;
    }

    public int getV4VCPlayCap() {
        return 0;
    }

    public int getV4VCPlays() {
        return 0;
    }

    public void showV4VC(AdColonyVideoListener listener) {
        listener.onAdColonyVideoFinished();
    }

    public void show(AdColonyVideoListener listener) {
        listener.onAdColonyVideoFinished();
    }
}
