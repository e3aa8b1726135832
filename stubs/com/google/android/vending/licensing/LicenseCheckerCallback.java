// Stand-in for the Play licensing library (its licence server can't be had here): how the check
// answers; it only ever refuses.
package com.google.android.vending.licensing;

public interface LicenseCheckerCallback {
    void dontAllow();
}
