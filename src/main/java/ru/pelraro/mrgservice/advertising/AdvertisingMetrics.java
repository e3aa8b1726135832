/*
 * Writes an error log naming the campaign id and does nothing else.
 */
package ru.pelraro.mrgservice.advertising;

import ru.pelraro.mrgservice.MRGSLog;

public class AdvertisingMetrics {
    public static void contentLoadingError(String campaignId) {
        MRGSLog.error("MRGSAdvertising content of campaign " + campaignId + " could not be loaded");
    }
}
