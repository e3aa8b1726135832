/*
 * Builds the local cache paths of a campaign's content under <cache>/mrgs_advertising/<campaign
 * id>/<kind>. getContentFile yields a file only when the campaign carries an address for that
 * kind. The public getters turn that file into a path string, giving null when the kind is absent,
 * or an empty Optional for the background. The user agent comes from the JVM's http.agent system
 * property.
 */
package ru.pelraro.mrgservice.advertising;

import android.content.Context;

import java.io.File;

import ru.pelraro.mrgservice.utils.optional.Optional;

/**
 * Where a campaign's content is cached: <cache>/mrgs_advertising/<campaign id>/<kind>.
 */
public class MRGSAdvertisingUtils {
    public static Optional<String> getUserAgent(Context context) {
        return Optional.ofNullable(System.getProperty("http.agent"));
    }

    /** The cache file of one kind of the campaign's content, or null when it has none. */
    static File getContentFile(MRGSAdvertisingCampaign campaign, File cacheDir, String kind) {
        // The address is only checked for presence and never enters the path, so a campaign with
        // id 42 that has an image always maps to <cache>/mrgs_advertising/42/image, whatever the
        // address's extension.
        return campaign.getContentUrl(kind) == null ? null
                : new File(cacheDir, "mrgs_advertising" + File.separator + campaign.getId() + File.separator + kind);
    }

    private static String path(MRGSAdvertisingCampaign campaign, File cacheDir, String kind) {
        File file = getContentFile(campaign, cacheDir, kind);
        return file == null ? null : file.getPath();
    }

    public static String getImageLocalFilePath(MRGSAdvertisingCampaign campaign, File cacheDir) {
        return path(campaign, cacheDir, "image");
    }

    public static String getVideoLocalFilePath(MRGSAdvertisingCampaign campaign, File cacheDir) {
        return path(campaign, cacheDir, "video");
    }

    public static String getPlayableAdsLocalFilePath(MRGSAdvertisingCampaign campaign, File cacheDir) {
        return path(campaign, cacheDir, "playable");
    }

    public static Optional<String> getPlayableAdsBackground(MRGSAdvertisingCampaign campaign, File cacheDir) {
        // Unlike the other getters, the background path comes wrapped, and is empty when the
        // campaign has no background address.
        return Optional.ofNullable(path(campaign, cacheDir, "background"));
    }
}
