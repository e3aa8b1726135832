/*
 * load only queues the request, and processContentCheck takes the server's answer. When caching is
 * on, the content downloads on a background thread. The campaign is published to the volatile
 * field only after every piece is on disk, so isReady and show never see a half-cached campaign.
 */
package ru.pelraro.mrgservice.advertising;

import android.app.Activity;
import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.MRGSMap;
import ru.pelraro.mrgservice.MRGSThreadUtil;
import ru.pelraro.mrgservice.MRGSTransferManager;
import ru.pelraro.mrgservice.MRGService;
import ru.pelraro.mrgservice.advertising.controllers.PlayableAdsController;
import ru.pelraro.mrgservice.advertising.controllers.StaticAdsController;
import ru.pelraro.mrgservice.advertising.controllers.VideoAdsController;

/**
 * An advert: it takes the campaigns the server answers for it and caches their content where
 * MRGSAdvertisingUtils finds it; the campaign is ready once its content is cached. It is shown
 * on the screen its content calls for: video, else playable, else static.
 */
public class MRGSAdvertImpl implements MRGSAdvert {
    private final Context appContext;
    private final boolean onlyVideo;
    private final boolean cacheContent;
    private final int index;
    /**
     * Written by the background caching thread and read by show on the caller's thread, hence
     * volatile; null means there is nothing to show.
     */
    private volatile MRGSAdvertisingCampaign campaign;

    public MRGSAdvertImpl(Context appContext, boolean onlyVideo, boolean cacheContent, int index) {
        this.appContext = appContext;
        this.onlyVideo = onlyVideo;
        this.cacheContent = cacheContent;
        this.index = index;
    }

    @Override
    public void load() {
        // The module routes the answer back by this advert's index.
        MRGSTransferManager.addToSendingBuffer(new MRGSMap()
                .addObject("GET", new MRGSMap().addObject("action", "iuas_check_campaign"))
                .addObject("SENDING_PARAMS", new MRGSMap().addObject("advertisingid", Integer.valueOf(index))));
    }

    @Override
    public boolean isReady() {
        return campaign != null;
    }

    @Override
    public void show(String payload) {
        // Read once into a local, so the checks and the controller call all use the same campaign
        // even if a new one is published meanwhile.
        MRGSAdvertisingCampaign ready = campaign;
        if (ready == null) {
            MRGSLog.vp("MRGSAdvert " + index + " has no campaign to show");
            return;
        }
        Activity activity = MRGService.instance().getCurrentActivity();
        // Video wins when a campaign has several kinds of content; a campaign with neither video
        // nor playable content goes to the static controller.
        if (ready.getContentUrl("video") != null) {
            VideoAdsController.showAds(activity, ready, payload);
        } else if (ready.getContentUrl("playable") != null) {
            PlayableAdsController.showAds(activity, ready, payload);
        } else {
            StaticAdsController.showAds(activity, ready, payload);
        }
    }

    public void processContentCheck(MRGSMap response, boolean isRoller) {
        final MRGSAdvertisingCampaign received = MRGSAdvertisingCampaign.fromMRGSMap(response);
        // An advert made for video only drops campaigns without video. A rejected or unparsable
        // answer leaves any earlier campaign in place.
        if (received == null || (onlyVideo && received.getContentUrl("video") == null)) {
            MRGSLog.vp("MRGSAdvert " + index + " has no campaign to take from " + response);
            return;
        }
        MRGSLog.vp("MRGSAdvert " + index + " got campaign " + received.getId() + (isRoller ? " (roller)" : ""));
        // Without caching, the campaign is ready at once, before any content is downloaded.
        if (!cacheContent) {
            campaign = received;
            return;
        }
        MRGSThreadUtil.invokeInBackground(new Runnable() {
            @Override
            public void run() {
                for (String kind : MRGSAdvertisingCampaign.CONTENT) {
                    File file = MRGSAdvertisingUtils.getContentFile(received, appContext.getCacheDir(), kind);
                    // A null file skips that kind. The first failed download stops the loop,
                    // reports the campaign and leaves the field unchanged, so isReady keeps its
                    // earlier answer.
                    if (file != null && !download(received.getContentUrl(kind), file)) {
                        AdvertisingMetrics.contentLoadingError(received.getId());
                        return;
                    }
                }
                campaign = received;
                MRGSLog.vp("MRGSAdvert " + index + " campaign " + received.getId() + " is cached");
            }
        });
    }

    private static boolean download(String url, File file) {
        // The file's parent folders are created first; if that fails, opening the file throws and
        // the method returns false.
        file.getParentFile().mkdirs();
        try (InputStream in = new URL(url).openStream(); OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[16384];
            // Copies in 16 KiB chunks until read returns -1; any exception, from opening the URL
            // to the last write, is logged and turns into false.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return true;
        } catch (Exception e) {
            MRGSLog.error("MRGSAdvert cannot cache " + url, e);
            return false;
        }
    }
}
