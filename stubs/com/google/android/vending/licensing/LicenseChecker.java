// Stand-in for the Play licensing library (its licence server can't be had here): the check
// that the downloader library makes with the app's public key and salt. Like any licence server's
// stand-in, it always refuses.
package com.google.android.vending.licensing;

import android.content.Context;

public class LicenseChecker {
    public LicenseChecker(Context context, String publicKey, byte[] salt) {
    }

    public void checkAccess(LicenseCheckerCallback callback) {
        callback.dontAllow();
    }
}
