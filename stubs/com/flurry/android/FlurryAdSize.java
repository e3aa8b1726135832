// Stand-in for the old Flurry ads SDK (an ad service that is not rebuilt here): it has no ad to
// give, so every fetch fails, later on the main thread.
package com.flurry.android;

public enum FlurryAdSize {
    FULLSCREEN
}
