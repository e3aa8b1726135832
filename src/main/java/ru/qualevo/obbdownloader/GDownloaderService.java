/*
 * Gives the expansion downloader library's DownloaderService its app-specific inputs: the
 * licensing public key, the salt bytes and the name of the alarm receiver class. The key is read
 * from the APP_PUBLIC_KEY meta-data entry on the first call and cached in a static field for later
 * calls.
 */
package ru.qualevo.obbdownloader;

import android.content.pm.PackageManager;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

public class GDownloaderService extends DownloaderService {

    // Placeholder salt; supply the app's own random bytes
    private static final byte[] obfuscatorSalt = new byte[]{
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
    };

    private static String publicKey;

    @Override
    public String getPublicKey() {

        // The cache is static, so it is shared by all service instances in the process. If the
        // lookup fails, the field stays null and the next call tries again.
        if (publicKey == null) {
            try {
                publicKey = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData.getString("APP_PUBLIC_KEY");
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        return publicKey;
    }

    @Override
    public byte[] getSALT() {
        return obfuscatorSalt;
    }

    @Override
    public String getAlarmReceiverClassName() {
        // The library uses this name to target AlarmReceiver, which restarts the service when
        // needed.
        return AlarmReceiver.class.getName();
    }
}
