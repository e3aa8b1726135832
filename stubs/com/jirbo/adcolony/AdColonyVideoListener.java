// Stand-in for the old AdColony video ad SDK (an ad service that is not rebuilt here): it has
// no video to show, so no zone ever has a rewarded video available.
package com.jirbo.adcolony;

public interface AdColonyVideoListener {
    void onAdColonyVideoStarted();

    void onAdColonyVideoFinished();
}
