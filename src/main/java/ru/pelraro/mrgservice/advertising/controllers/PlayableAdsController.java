/*
 * Runs a playable HTML ad shown in PlayableAdsFragment. showAds turns the campaign into JSON in
 * the fragment arguments, and the constructor parses it back, closing with an error flag when that
 * fails. onViewCreated sets up the WebView with two JavaScript bridges that open the campaign
 * link, loads the cached HTML file and an optional background image, and builds two countdown
 * timers. One timer unlocks the close button after skipSeconds, and the other sends the show event
 * after part of that time. Pause cancels both timers and resume rebuilds them from the saved
 * remaining seconds. The fragment is held weakly, so each UI call first checks that it still
 * exists.
 */
package ru.pelraro.mrgservice.advertising.controllers;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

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
import ru.pelraro.mrgservice.advertising.PlayableAdsFragment;
import ru.pelraro.mrgservice.utils.MRGSAction;
import ru.pelraro.mrgservice.utils.MRGSImageUtils;
import ru.pelraro.mrgservice.utils.optional.Optional;

public class PlayableAdsController {

    private static final String CAMPAIGN_KEY = "campaign";
    private static final String PAYLOAD_KEY = "payload";

    /**
     * Weak, so the controller does not keep a dismissed fragment alive; each use checks get() for
     * null.
     */
    private WeakReference<PlayableAdsFragment> weakFragment;
    private MRGSAdvertisingCampaign campaign;
    private CountDownTimer closeButtonTimer;
    private CountDownTimer sendCampaignShowEventTimer;
    /**
     * Starts empty so close() still works when the constructor exits before reading the payload.
     */
    private Optional<String> payload = Optional.empty();
    private int skipSeconds;
    /**
     * Updated on each close-timer tick, so onResume can restart the close countdown from the time
     * still left.
     */
    private int secondsLeft;
    /**
     * First the delay before the show event, then the seconds still left on that timer, kept
     * across pause and resume.
     */
    private int sendingShowEventCountdown;
    /**
     * Stays false until the close timer finishes, so both the close button and the back key do
     * nothing during the countdown.
     */
    private boolean closeButtonEnabled;
    private MRGSAdvertisingLifeCycle advertisingLifeCycle;
    private String url;

    public PlayableAdsController(PlayableAdsFragment fragment, Bundle data) {
        // Kept first, so that an ad without a campaign can still be closed.
        weakFragment = new WeakReference<>(fragment);
        // data must not be null; only a missing campaign string is handled.
        String campaignJson = data.getString(CAMPAIGN_KEY);
        if (campaignJson == null) {
            MRGSLog.vp("PlayableAdsController can not extract campaign from intent");
            close(true);
        } else {
            payload = Optional.ofNullable(data.getString(PAYLOAD_KEY));
            final MRGSMap campaignData = MRGSJson.mapWithString(campaignJson);
            campaign = MRGSAdvertisingCampaign.fromMRGSMap(campaignData);
            advertisingLifeCycle = new MRGSAdvertisingLifeCycle(campaign, payload);
            if (campaign != null) {
                skipSeconds = campaign.getSkipSeconds();
                // The product is truncated by the int cast, so skipSeconds 10 with a send time of
                // 0.35 gives 3 seconds.
                sendingShowEventCountdown = (int)(skipSeconds * campaign.getSendTime());
                url = campaign.getLink();
            } else {
                MRGSLog.vp("PlayableAdsController can not extract campaign from json");
                close(true);
            }
        }
    }

    /**
     * The campaign travels through the Bundle as JSON, so a recreated fragment gets it back from
     * its arguments. The fragment tag is this class's simple name.
     */
    public static void showAds(Activity activity, MRGSAdvertisingCampaign campaign, String payload) {
        FragmentManager fm = activity.getFragmentManager();
        PlayableAdsFragment fragment = new PlayableAdsFragment();
        Bundle argumens = new Bundle();
        MRGSMap campaignData = campaign.toMRGSMap();
        String campaignJson = campaignData.asJsonString();
        argumens.putString(CAMPAIGN_KEY, campaignJson);
        // The payload may be null; the constructor turns that into an empty Optional.
        argumens.putString(PAYLOAD_KEY, payload);
        fragment.setArguments(argumens);
        fragment.show(fm, PlayableAdsController.class.getSimpleName());
    }


    public void onViewCreated() {
        PlayableAdsFragment fragment = weakFragment.get();
        // Without a campaign the ad is already closed.
        if (fragment != null && campaign != null) {
            WebView webView = fragment.getWebView();
            webView.setBackgroundColor(Color.BLACK);
            webView.setWebChromeClient(new ChromeClient());
            // One bridge class is exposed under two names, so ads written for either interface
            // reach openStoreLink. Only the @JavascriptInterface methods can be called from
            // script.
            webView.addJavascriptInterface(new JavaScriptInterface(), "FbPlayableAd");
            webView.addJavascriptInterface(new JavaScriptInterface(), "mraid");
            webView.setWebChromeClient(new ChromeClient());
            webView.setWebViewClient(new PlayableAdsWebViewClient());
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setDomStorageEnabled(true);

            // The close countdown starts from the full skip time.
            this.secondsLeft = skipSeconds;
            // The close timer is only built here; onPageFinished starts it. The show-event timer
            // starts as soon as it is created.
            createCloseButtonTimer(secondsLeft);
            createSendShowEventTimer(sendingShowEventCountdown);
            loadBackgroud();
            showProgressBar();
            loadData();
            // The close button stays hidden until the page has finished loading.
            hideCloseButton();
        }
    }


    private void createCloseButtonTimer(int timeSeconds) {
        // An existing timer is kept; onResume depends on onPause having set the field back to
        // null.
        if (closeButtonTimer == null) {
            long time = TimeUnit.SECONDS.toMillis(timeSeconds);
            // Ticks every 16 ms, about once per frame, so the progress ring moves smoothly.
            closeButtonTimer = new CountDownTimer(time, 16L) {
                @Override
                public void onTick(long millisUntilFinished) {
                    setCloseButtonCountdown(millisUntilFinished);
                }

                @Override
                public void onFinish() {
                    setCloseButtonBackground();
                }
            };
        }
    }

    private void cancelCloseButtonTimer() {
        if (closeButtonTimer != null) {
            closeButtonTimer.cancel();
            closeButtonTimer = null;
        }
    }

    private void createSendShowEventTimer(int timeSeconds) {
        long time =  TimeUnit.SECONDS.toMillis(timeSeconds);
        if (sendCampaignShowEventTimer == null) {
            sendCampaignShowEventTimer = new CountDownTimer(time, TimeUnit.SECONDS.toMillis(1)) {
                @Override
                public void onTick(long millisUntilFinished) {
                    // Stored as whole seconds, truncated, so a resume restarts from the floor of
                    // the last tick's remaining time.
                    sendingShowEventCountdown = (int)TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished);
                }

                @Override
                public void onFinish() {
                    sendingShowEventCountdown = 0;
                    advertisingLifeCycle.sendShowCampaignEvent();
                }
            };
            // Calling start() on a CountDownTimer that is already running restarts it from its
            // full duration.
            sendCampaignShowEventTimer.start();
        }
    }

    private void cancelSendShowEventTimer() {
        if (sendCampaignShowEventTimer != null) {
            sendCampaignShowEventTimer.cancel();
            sendCampaignShowEventTimer = null;
        }
    }

    private void loadData() {
        PlayableAdsFragment fragment = weakFragment.get();
        if (fragment != null) {
            File cacheDir = fragment.getActivity().getCacheDir();
            // The ad HTML is read from a path under the activity cache directory; the fragment
            // must still be attached to an activity.
            String path = MRGSAdvertisingUtils.getPlayableAdsLocalFilePath(campaign, cacheDir);
            fragment.showAdsFromFilePath(path);
        }
    }

    private void loadBackgroud() {
        PlayableAdsFragment fragment = weakFragment.get();
        if (fragment != null) {
            File cacheDir = fragment.getActivity().getCacheDir();
            // The background image is optional; when it is missing, that is only logged.
            Optional<String> imageBannerFilePath = MRGSAdvertisingUtils.getPlayableAdsBackground(campaign, cacheDir);
            if (imageBannerFilePath.isPresent()) {
                loadImageBannerFromPath(imageBannerFilePath.get());
            }
            MRGSLog.vp("PlayableAdsController show campaign id: " + campaign.getId() + " image path: " + imageBannerFilePath.orElse("none"));
        }
    }

    /**
     * The result is null when the image size is empty, the fragment is gone or detached, or
     * scaling fails. The bitmap is scaled from its own size toward the screen size.
     */
    private Callable<BitmapDrawable> createLoadingImageTask(final String path) {
        return new Callable<BitmapDrawable>() {
            @Override
            public BitmapDrawable call() {
                PlayableAdsFragment fragment = weakFragment.get();
                Rect imageSize = MRGSImageUtils.getBitmapSize(path);
                if (!imageSize.isEmpty() && fragment != null && !fragment.isDetached()) {
                    int dstWidth = MRGSDevice.instance().getScreenWidth();
                    int dstHeight = MRGSDevice.instance().getScreenHeight();
                    Optional<Bitmap> bitmap = MRGSImageUtils.loadScaledBitmapFromFilePath(path, imageSize.width(), imageSize.height(), dstWidth, dstHeight);
                    if (bitmap.isPresent()) {
                        return new BitmapDrawable(fragment.getActivity().getResources(), bitmap.get());
                    }
                }
                return null;
            }
        };
    }

    private void loadImageBannerFromPath(String path) {
        Callable<BitmapDrawable> task = createLoadingImageTask(path);
        MRGSAction<BitmapDrawable> action = new MRGSAction<BitmapDrawable>() {
            @Override
            public void execute(Optional<BitmapDrawable> object) {
                // Only a present result is shown, and only if the fragment still exists when the
                // action runs.
                if (object.isPresent()) {
                    PlayableAdsFragment fragment = weakFragment.get();
                    if (object.isPresent() && fragment != null) {
                        fragment.showImageBackground(object.get());
                    }
                }
            }
        };

        // MRGSThreadUtil receives both the decoding task and the action that handles its result.
        MRGSThreadUtil.invokeInBackground(task, action);
    }

    public void onPause() {
        // Both timers are cancelled and set to null, so onResume rebuilds them from the saved
        // seconds instead of their full lengths.
        cancelCloseButtonTimer();
        cancelSendShowEventTimer();
    }

    public void onResume() {
        // Without a campaign the constructor has already closed the ad, so there is nothing to
        // restart.
        if (campaign == null) {
            return;
        }
        // On the first resume the timers built in onViewCreated still exist and are skipped. After
        // a pause both are null and are rebuilt with the time left, for example 3 of 5 seconds.
        if (this.closeButtonTimer == null) {
            createCloseButtonTimer(this.secondsLeft);
            closeButtonTimer.start();
        }

        if (sendCampaignShowEventTimer == null) {
            createSendShowEventTimer(sendingShowEventCountdown);
            sendCampaignShowEventTimer.start();
        }
    }

    /**
     * The back key goes through the same enabled check as the close button.
     */
    public void onBackPressed() {
        onCloseButtonClick();
    }

    public void onCloseButtonClick() {
        if (closeButtonEnabled) {
            close(false);
        }
    }

    /**
     * error is sent as the uncompleted extra, skipped is always false, and campaign_id is null
     * when no campaign was parsed.
     */
    private void close(boolean error) {
        PlayableAdsFragment fragment = weakFragment.get();
        if (fragment != null) {
            fragment.dismiss();
            if (campaign != null) {
                // The show event is sent when the ad closes, including after an error.
                advertisingLifeCycle.sendShowCampaignEvent();
            }
            // Delivered through LocalBroadcastManager, so only receivers registered for this
            // action in the same process get it.
            Intent broadcast = new Intent("ru.pelraro.mrgs.advertising.callback");
            if (payload.isPresent()) {
                broadcast.putExtra("ru.pelraro.mrgs.advertising.callback.payload", payload.get());
            }
            broadcast.putExtra("ru.pelraro.mrgs.advertising.callback.skipped", false);
            broadcast.putExtra("ru.pelraro.mrgs.advertising.callback.uncompleted", error);
            broadcast.putExtra("campaign_id", campaign == null ? null : campaign.getId());
            LocalBroadcastManager.getInstance(fragment.getActivity()).sendBroadcast(broadcast);
        }
    }

    private void hideProgressBar() {
        PlayableAdsFragment fragment = weakFragment.get();
        if (fragment != null) {
            fragment.hideProgressBar();
        }
    }

    private void showProgressBar() {
        PlayableAdsFragment fragment = weakFragment.get();
        if (fragment != null) {
            fragment.showProgressBar();
        }
    }

    private void hideBackground() {
        PlayableAdsFragment fragment = weakFragment.get();
        if (fragment != null) {
            fragment.hideImageBackground();
        }
    }

    private void setCloseButtonCountdown(long countdown) {
        // toSeconds truncates and the label shows one more, so 2500 ms reads "3" and 400 ms reads
        // "1"; "0" is never shown while ticking.
        long seconds = TimeUnit.MILLISECONDS.toSeconds(countdown);

        secondsLeft = (int) seconds;

        // Measured against the full skip time, so after resuming with 3000 ms of a 5 s skip left
        // the ring continues from 100 - 60 = 40.
        int closeProgress = 100 - (int) ((float) countdown / (float) TimeUnit.SECONDS.toMillis(skipSeconds) * 100f);
        // Set false on every tick; only onFinish, through setCloseButtonBackground, sets it true.
        closeButtonEnabled = false;

        setCloseButtonText("" + (seconds + 1L));
        setCloseButtonProgress(closeProgress);
    }

    private void setCloseButtonText(String text){
        PlayableAdsFragment fragment = weakFragment.get();
        if (fragment != null) {
            fragment.setCloseButtonText(text);
        }
    }

    private void setCloseButtonProgress(int progress){
        PlayableAdsFragment fragment = weakFragment.get();
        if (fragment != null) {
            fragment.setCloseButtonProgress(progress);
        }
    }

    private void setCloseButtonBackground(){
        // Enabled before the fragment check, so closing works even if the fragment is gone.
        closeButtonEnabled = true;
        PlayableAdsFragment fragment = weakFragment.get();
        if (fragment != null) {
            fragment.setCloseButtonBackground();
        }
    }

    private void showCloseButton(){
        PlayableAdsFragment fragment = weakFragment.get();
        if (fragment != null) {
            fragment.showCloseButton();
        }
    }

    private void hideCloseButton(){
        PlayableAdsFragment fragment = weakFragment.get();
        if (fragment != null) {
            fragment.hideCloseButton();
        }
    }

    /**
     * The click is reported before the campaign link is opened with ACTION_VIEW. If no activity
     * can handle the link, startActivity throws ActivityNotFoundException.
     */
    private void openStoreLink() {
        PlayableAdsFragment fragment = weakFragment.get();
        if (fragment != null) {
            advertisingLifeCycle.sendAdvertisingClicked(fragment.getActivity());
            Intent show = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            fragment.startActivity(show);
        }
    }


    private class PlayableAdsWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Once the page has loaded, the spinner and background are removed, the close button
            // appears, and both timers are started or restarted from their full lengths.
            hideProgressBar();
            hideBackground();
            showCloseButton();
            closeButtonTimer.start();
            sendCampaignShowEventTimer.start();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // The loading error is reported to the metrics and the ad closes with error true, so
            // the callback says it was uncompleted.
            AdvertisingMetrics.contentLoadingError(campaign.getId());
            close(true);
        }
    }

    private class JavaScriptInterface {

        /**
         * WebView calls bridge methods on its own background thread, not the main thread.
         */
        @JavascriptInterface
        public void openStoreUrl() {
            MRGSLog.d("JavaScriptInterface openStoreUrl");
            openStoreLink();
        }

        @JavascriptInterface
        public void onCTAClick() {
            MRGSLog.d("JavaScriptInterface onCTAClick");
            openStoreLink();
        }
    }

    private class ChromeClient extends WebChromeClient {
        @Override
        public boolean onConsoleMessage(ConsoleMessage msg) {
            // Each page console message is logged together with its level.
            String value = String.format("%s - %s",msg.messageLevel(),msg.message());
            MRGSLog.vp("PlayableAdsController WebView Console: " + value);
            return super.onConsoleMessage(msg);
        }
    }
}
