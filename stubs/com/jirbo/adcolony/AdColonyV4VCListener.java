// Stand-in for the old AdColony video ad SDK (an ad service that is not rebuilt here): it has
// no video to show, so no zone ever has a rewarded video available.
package com.jirbo.adcolony;

public interface AdColonyV4VCListener {
    void onV4VCResult(boolean success, String name, int amount);
}
