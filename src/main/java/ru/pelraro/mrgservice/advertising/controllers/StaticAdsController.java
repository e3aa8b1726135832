/*
 * Shows a static image ad in a dialog fragment and handles taps and closing for it. showAds puts
 * the campaign into the fragment's arguments as a JSON string, and the fragment builds the
 * controller from that bundle. The constructor parses the campaign back and sets the click delay
 * and link. onViewCreated loads the cached banner image in the background; when it arrives, the
 * fragment sizes and shows it, reveals the close button and sends the show event. Taps open the
 * campaign link once the click delay has passed, and closing dismisses the fragment and sends a
 * local broadcast with the payload, campaign id and an uncompleted flag.
 */
package ru.pelraro.mrgservice.advertising.controllers;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import ru.pelraro.mrgservice.MRGSDevice;
import ru.pelraro.mrgservice.MRGSJson;
import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.MRGSMap;
import ru.pelraro.mrgservice.MRGSThreadUtil;
import ru.pelraro.mrgservice.advertising.AdvertisingMetrics;
import ru.pelraro.mrgservice.advertising.MRGSAdvertisingCampaign;
import ru.pelraro.mrgservice.advertising.MRGSAdvertisingLifeCycle;
import ru.pelraro.mrgservice.advertising.MRGSAdvertisingUtils;
import ru.pelraro.mrgservice.advertising.StaticAdsFragment;
import ru.pelraro.mrgservice.utils.MRGSAction;
import ru.pelraro.mrgservice.utils.MRGSImageUtils;
import ru.pelraro.mrgservice.utils.optional.Optional;

public class StaticAdsController {
    private static final String CAMPAIGN_KEY = "campaign";
    private static final String PAYLOAD_KEY = "payload";
    private static final int ROUND_CORNER_RADIUS = 10;

    /**
     * Sent back in the close broadcast when present; stays empty when the bundle had no payload.
     */
    private Optional<String> payload = Optional.empty();
    /**
     * Held weakly so the controller does not keep the fragment alive; each use reads it again and
     * skips the work when it is gone.
     */
    private WeakReference<StaticAdsFragment> weakFragment;
    private MRGSAdvertisingCampaign campaign;
    private MRGSAdvertisingLifeCycle advertisingLifeCycle;
    private String url;
    /**
     * Set only by the background load result; empty until then, and also when no bitmap could be
     * decoded.
     */
    private Optional<BitmapDrawable> imageBanner = Optional.empty();
    /**
     * Wall-clock time in milliseconds before which image taps are ignored. For example, 3 click
     * seconds at time T means taps count from T + 3000. It stays 0, so no delay, when no campaign
     * was parsed.
     */
    private long disableClicksUntil;

    /**
     * The campaign travels as a JSON string in the fragment arguments so the fragment can rebuild
     * the controller from its arguments alone. The class's simple name is used as the fragment
     * tag.
     */
    public static void showAds(Activity activity, MRGSAdvertisingCampaign campaign, String payload) {
        FragmentManager fm = activity.getFragmentManager();
        StaticAdsFragment fragment = new StaticAdsFragment();
        Bundle argumens = new Bundle();
        MRGSMap campaignData = campaign.toMRGSMap();
        String campaignJson = campaignData.asJsonString();
        argumens.putString(CAMPAIGN_KEY, campaignJson);
        argumens.putString(PAYLOAD_KEY, payload);
        fragment.setArguments(argumens);

        fragment.show(fm, StaticAdsController.class.getSimpleName());
    }

    public StaticAdsController(StaticAdsFragment fragment, Bundle data) {
        // Kept first, so that an ad without a campaign can still be closed.
        weakFragment = new WeakReference<>(fragment);
        // Both failure paths close with error = true and leave campaign null, and later methods
        // check for that null.
        String campaignJson = data.getString(CAMPAIGN_KEY);
        if (campaignJson == null) {
            MRGSLog.vp("StaticAdsController can not extract campaign from intent");
            close(true);
            return;
        }
        // A missing payload becomes an empty Optional, so close() leaves that extra out of the
        // broadcast.
        payload = Optional.ofNullable(data.getString(PAYLOAD_KEY));
        MRGSMap campaignData = MRGSJson.mapWithString(campaignJson);
        campaign = MRGSAdvertisingCampaign.fromMRGSMap(campaignData);
        // The lifecycle is built before the null check, so it exists even when the campaign could
        // not be parsed.
        advertisingLifeCycle = new MRGSAdvertisingLifeCycle(campaign, payload);
        if (campaign != null) {
            disableClicksUntil = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(campaign.getClickInSeconds());
            url = campaign.getLink();
        } else {
            MRGSLog.vp("StaticAdsController can not extract campaign from json");
            close(true);
        }
    }

    public void onViewCreated() {
        StaticAdsFragment fragment = weakFragment.get();
        // Without a campaign the ad is already closed.
        if (fragment == null || campaign == null) {
            return;
        }
        loadData();
    }

    public void onBackPressed() {
        onCloseButtonClick();
    }

    public void onCloseButtonClick() {
        close(false);
    }

    public void onImageClick() {
        // The comparison is >=, so a tap exactly at the deadline already opens the link.
        if (System.currentTimeMillis() >= disableClicksUntil) {
            openStoreLink();
        }
    }

    /**
     * Static ads keep no timers or playback, so resume and pause do nothing.
     */
    public void onResume() {}

    public void onPause() {}

    private void loadData() {
        StaticAdsFragment fragment = weakFragment.get();
        if (fragment == null) {
            return;
        }
        File cacheDir = fragment.getActivity().getCacheDir();
        // A null path means the campaign has no cached image. Then nothing is loaded, the close
        // button is not shown and no show event is sent.
        Optional<String> imageBannerFilePath = Optional.ofNullable(MRGSAdvertisingUtils.getImageLocalFilePath(campaign, cacheDir));
        if (imageBannerFilePath.isPresent()) {
            loadImageBannerFromPath(imageBannerFilePath.get());
        }
        MRGSLog.vp("StaticAdsController show campaign id: " + campaign.getId() + " image path: " + imageBannerFilePath.orElse("none"));
    }

    private Callable<Optional<BitmapDrawable>> createLoadingImageTask(final String path) {
        return new Callable<Optional<BitmapDrawable>>() {
            @Override
            public Optional<BitmapDrawable> call() throws Exception {
                StaticAdsFragment fragment = weakFragment.get();
                Rect imageSize = MRGSImageUtils.getBitmapSize(path);
                // The fragment is read on the background thread. An empty size, a cleared
                // reference or a detached fragment all give an empty result.
                if (!imageSize.isEmpty() && fragment != null && !fragment.isDetached()) {
                    int dstWidth = MRGSDevice.instance().getScreenWidth();
                    int dstHeight = MRGSDevice.instance().getScreenHeight();
                    // The image is scaled from its file dimensions toward the device screen size.
                    Optional<Bitmap> bitmap = MRGSImageUtils.loadScaledBitmapFromFilePath(path, imageSize.width(), imageSize.height(), dstWidth, dstHeight);
                    if (bitmap.isPresent()) {
                        Thread.sleep(100);
                        return Optional.of(new BitmapDrawable(fragment.getActivity().getResources(), bitmap.get()));
                    }
                }
                return Optional.empty();
            }
        };
    }

    private void loadImageBannerFromPath(String path) {
        Callable<Optional<BitmapDrawable>> task = createLoadingImageTask(path);
        MRGSThreadUtil.invokeInBackground(task, new MRGSAction<Optional<BitmapDrawable>>() {
            @Override
            public void execute(Optional<Optional<BitmapDrawable>> result) {
                // An empty outer Optional is counted as a content loading error. An empty inner
                // one, meaning nothing was decoded, is stored and shows nothing.
                if (result.isPresent()) {
                    imageBanner = result.get();
                    StaticAdsFragment fragment = weakFragment.get();
                    if (imageBanner.isPresent() && fragment != null) {
                        // The view is positioned from the bitmap's pixel size before the drawable
                        // is set. The close button and show event follow only after a successful
                        // display.
                        fragment.positionImageView(imageBanner.get().getBitmap().getWidth(),
                                imageBanner.get().getBitmap().getHeight());
                        fragment.showImageAdDrawable(imageBanner.get());
                        fragment.showCloseButton();
                        advertisingLifeCycle.sendShowCampaignEvent();
                    }
                } else {
                    AdvertisingMetrics.contentLoadingError(campaign.getId());
                }
            }
        });
    }

    /**
     * If the fragment is already gone, nothing is dismissed and no broadcast is sent. The skipped
     * extra is always false here, and error is true only when the constructor failed.
     */
    private void close(boolean error) {
        StaticAdsFragment fragment = weakFragment.get();
        if (fragment != null) {
            fragment.dismiss();
            Intent broadcast = new Intent("ru.pelraro.mrgs.advertising.callback");
            if (payload.isPresent()) {
                broadcast.putExtra("ru.pelraro.mrgs.advertising.callback.payload", payload.get());
            }
            broadcast.putExtra("ru.pelraro.mrgs.advertising.callback.skipped", false);
            broadcast.putExtra("ru.pelraro.mrgs.advertising.callback.uncompleted", error);
            // The campaign_id extra is null when the campaign could not be parsed.
            broadcast.putExtra("campaign_id", campaign == null ? null : campaign.getId());
            LocalBroadcastManager.getInstance(fragment.getActivity()).sendBroadcast(broadcast);
        }
    }

    /**
     * The click event is sent before the link is opened with a view intent built from the campaign
     * link.
     */
    private void openStoreLink() {
        StaticAdsFragment fragment = weakFragment.get();
        if(fragment != null) {
            advertisingLifeCycle.sendAdvertisingClicked(fragment.getActivity());
            Intent show = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            fragment.startActivity(show);
        }
    }
}
