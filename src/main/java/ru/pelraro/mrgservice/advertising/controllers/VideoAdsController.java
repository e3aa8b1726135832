/*
 * Plays a cached video ad in a dialog fragment and can swap to an image banner once playback ends.
 * Campaign data reaches the controller through the fragment arguments, as JSON built by showAds.
 * Two CountDownTimers run alongside the video: one counts down the close button, which is usable
 * only once that timer finishes or the video completes, and one sends the show event after a share
 * of the skip time. The fragment forwards its lifecycle: onViewCreated sets up the show timer,
 * audio and content, and onVideoPrepared seeks to the saved position, with playback starting in
 * onSeekComplete, and starts the timers. onPause cancels both timers and saves the position,
 * onResume rebuilds the timers from the remaining seconds, and muting changes the music stream
 * volume, which close restores.
 */
package ru.pelraro.mrgservice.advertising.controllers;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;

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
import ru.pelraro.mrgservice.advertising.VideoAdsFragment;
import ru.pelraro.mrgservice.utils.MRGSAction;
import ru.pelraro.mrgservice.utils.MRGSImageUtils;
import ru.pelraro.mrgservice.utils.optional.Optional;

public class VideoAdsController implements MediaPlayer.OnSeekCompleteListener {
    private static final String CAMPAIGN_KEY = "campaign";
    private static final String PAYLOAD_KEY = "payload";
    private static final int ROUND_CORNER_RADIUS = 10;

    private Optional<String> payload = Optional.empty();
    private WeakReference<VideoAdsFragment> weakFragment;
    private MRGSAdvertisingCampaign campaign;
    private MRGSAdvertisingLifeCycle advertisingLifeCycle;
    private String url;
    private Optional<BitmapDrawable> imageBanner = Optional.empty();

    /**
     * Taken from the campaign. If it is 0, onVideoPrepared replaces it with the video length in
     * whole seconds.
     */
    private int skipSeconds;
    /**
     * Gates onCloseButtonClick, and so the back button too. Each countdown tick sets it false, and
     * only setCloseButtonBackground sets it true.
     */
    private boolean closeButtonEnabled;
    private boolean videoComplete;
    private long disableClicksUntil;
    /**
     * Seconds left until the show event. Each tick updates it so a resumed timer continues from
     * there, and it is 0 once the event has fired.
     */
    private int sendingShowEventCountdown;

    private CountDownTimer closeButtonTimer;
    private CountDownTimer sendCampaignShowEventTimer;
    private AudioManager audioManager;
    /**
     * The music stream volume captured when audio is set up and again just before muting;
     * unMuteAudio restores it.
     */
    private int volume = 0;
    /**
     * Remaining close countdown in seconds, rounded up. 0 means the countdown has either not
     * started or has finished.
     */
    private int secondsLeft;
    private MediaPlayer mediaPlayer;
    /**
     * Playback position in milliseconds, saved on pause and used for the seek after the next
     * prepare. Completion resets it to 0.
     */
    private int stopPosition = 0;

    public static void showAds(Activity activity, MRGSAdvertisingCampaign campaign, String payload) {
        FragmentManager fm = activity.getFragmentManager();
        VideoAdsFragment fragment = new VideoAdsFragment();
        Bundle argumens = new Bundle();
        MRGSMap campaignData = campaign.toMRGSMap();
        String campaignJson = campaignData.asJsonString();
        argumens.putString(CAMPAIGN_KEY, campaignJson);
        argumens.putString(PAYLOAD_KEY, payload);
        fragment.setArguments(argumens);

        fragment.show(fm, VideoAdsController.class.getSimpleName());
    }

    public VideoAdsController(VideoAdsFragment fragment, Bundle data) {
        // Kept first, so that an ad without a campaign can still be closed.
        weakFragment = new WeakReference<>(fragment);
        String campaignJson = data.getString(CAMPAIGN_KEY);
        if (campaignJson == null) {
            MRGSLog.vp("VideoAdsController can not extract campaign from intent");
            close(true);
            return;
        }
        payload = Optional.ofNullable(data.getString(PAYLOAD_KEY));
        MRGSMap campaignData = MRGSJson.mapWithString(campaignJson);
        campaign = MRGSAdvertisingCampaign.fromMRGSMap(campaignData);
        advertisingLifeCycle = new MRGSAdvertisingLifeCycle(campaign, payload);

        if (campaign != null) {
            skipSeconds = campaign.getSkipSeconds();
            // The product is truncated. For example, 5 skip seconds with a send time of 0.3 gives
            // 1.5, which becomes 1. With skipSeconds still 0 here, the countdown is 0 and
            // onViewCreated creates no show timer.
            sendingShowEventCountdown = (int) (skipSeconds * campaign.getSendTime());
            disableClicksUntil = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(campaign.getClickInSeconds());
            url = campaign.getLink();
        } else {
            MRGSLog.vp("VideoAdsController can not extract campaign from json");
            close(true);
        }
    }

    private void initAudio() {
        VideoAdsFragment fragment = weakFragment.get();
        if (fragment != null) {
            audioManager = (AudioManager) fragment.getActivity().getSystemService(Context.AUDIO_SERVICE);
            if (audioManager != null) {
                volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            }
        }
    }

    public void onViewCreated() {
        VideoAdsFragment fragment = weakFragment.get();
        // Without a campaign the ad is already closed.
        if (fragment == null || campaign == null) {
            return;
        }
        // createSendShowEventTimer starts the timer itself, so the show countdown begins before
        // the video is prepared.
        if (sendingShowEventCountdown > 0) {
            createSendShowEventTimer(sendingShowEventCountdown);
        }
        initAudio();
        // The mute button reflects the stream volume as it is when the ad opens.
        if (isMuted()) {
            fragment.showMuteddButton();
        } else {
            fragment.showUnmutedButton();
        }
        loadData();
    }

    /**
     * Creates the timer but does not start it, and does nothing if a timer already exists. Callers
     * call start(). The 16 ms tick keeps the progress ring moving smoothly.
     */
    private void createCloseButtonTimer(int timeSeconds) {
        if (closeButtonTimer == null) {
            long time = TimeUnit.SECONDS.toMillis(timeSeconds);
            closeButtonTimer = new CountDownTimer(time, 16) {
                @Override
                public void onTick(long millisUntilFinished) {
                    setCloseButtonCountdown(millisUntilFinished);
                }
                @Override
                public void onFinish() {
                    secondsLeft = 0;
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

    /**
     * Starts the timer as soon as it is created. One-second ticks store the remaining whole
     * seconds, and toSeconds truncates, so 3400 ms left becomes 3.
     */
    private void createSendShowEventTimer(int timeSeconds) {
        long time = TimeUnit.SECONDS.toMillis(timeSeconds);
        if (sendCampaignShowEventTimer == null) {
            sendCampaignShowEventTimer = new CountDownTimer(time, TimeUnit.SECONDS.toMillis(1)) {
                @Override
                public void onTick(long millisUntilFinished) {
                    sendingShowEventCountdown = (int)TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished);
                }
                @Override
                public void onFinish() {
                    sendingShowEventCountdown = 0;
                    advertisingLifeCycle.sendShowCampaignEvent();
                }
            }.start();
        }
    }

    /**
     * Nulling the field lets onResume see that a new timer is needed.
     */
    private void cancelSendShowEventTimer() {
        if (sendCampaignShowEventTimer != null) {
            sendCampaignShowEventTimer.cancel();
            sendCampaignShowEventTimer = null;
        }
    }

    private void loadData() {
        VideoAdsFragment fragment = weakFragment.get();
        if (fragment == null) return;

        File cacheDir = fragment.getActivity().getCacheDir();
        // The video path goes straight to the fragment, while the banner image loads in parallel
        // on a background thread.
        String videoPath = MRGSAdvertisingUtils.getVideoLocalFilePath(campaign, cacheDir);
        Optional<String> imageBannerFilePath = Optional.ofNullable(MRGSAdvertisingUtils.getImageLocalFilePath(campaign, cacheDir));
        if (imageBannerFilePath.isPresent()) {
            loadImageBannerFromPath(imageBannerFilePath.get());
        }
        MRGSLog.vp("VideoAdsController show campaign id: " + campaign.getId() + " video path: " + videoPath);
        MRGSLog.vp("VideoAdsController show campaign id: " + campaign.getId() + " image path: " + imageBannerFilePath.orElse("none"));

        fragment.showVideoAdFromPath(videoPath);
    }

    private Callable<Optional<BitmapDrawable>> createLoadingImageTask(final String path) {
        return new Callable<Optional<BitmapDrawable>>() {
            @Override
            public Optional<BitmapDrawable> call() throws Exception {
                VideoAdsFragment fragment = weakFragment.get();
                Rect imageSize = MRGSImageUtils.getBitmapSize(path);
                // An empty size or a cleared fragment gives an empty result; the fragment's
                // detached state is not checked here.
                if (!imageSize.isEmpty() && fragment != null) {
                    int dstWidth = MRGSDevice.instance().getScreenWidth();
                    int dstHeight = MRGSDevice.instance().getScreenHeight();
                    Optional<Bitmap> bitmap = MRGSImageUtils.loadScaledBitmapFromFilePath(path, imageSize.width(), imageSize.height(), dstWidth, dstHeight);
                    if (bitmap.isPresent()) {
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
                // The banner is stored and set on the fragment here but swapped in only when the
                // video completes. An empty outer result counts as a content loading error.
                if (result.isPresent()) {
                    imageBanner = result.get();
                    VideoAdsFragment fragment = weakFragment.get();
                    if (imageBanner.isPresent() && fragment != null) {
                        fragment.showImageAdDrawable(imageBanner.get());
                    }
                } else {
                    AdvertisingMetrics.contentLoadingError(campaign.getId());
                }
            }
        });
    }

    /**
     * Rebuilds what onPause cancelled. The close countdown restarts from secondsLeft only while it
     * was still running (secondsLeft > 0). The show timer is recreated with the stored countdown
     * whenever none exists, including a countdown of 0.
     */
    public void onResume() {
        if (campaign == null) {
            return;
        }
        if (closeButtonTimer == null && secondsLeft > 0) {
            createCloseButtonTimer(secondsLeft);
            closeButtonTimer.start();
        }
        if (sendCampaignShowEventTimer == null) {
            createSendShowEventTimer(sendingShowEventCountdown);
            sendCampaignShowEventTimer.start();
        }
    }

    /**
     * Both timers are cancelled and nulled so onResume rebuilds them. The position is saved so the
     * next prepare can seek back to it.
     */
    public void onPause() {
        cancelCloseButtonTimer();
        cancelSendShowEventTimer();
        saveCurrentPosition();
    }

    public void onBackPressed() {
        onCloseButtonClick();
    }

    public void onCloseButtonClick() {
        // Close and back taps do nothing until the countdown has finished or the video has
        // completed.
        if (closeButtonEnabled) {
            close(false);
        }
    }

    public void onVideoTouch() {
        // Taps on the video honour the click delay, but taps on the image banner open the link at
        // once.
        if (System.currentTimeMillis() >= disableClicksUntil) {
            openStoreLink();
        }
    }

    public void onImageClick() {
        openStoreLink();
    }

    public void onMuteButtonClick() {
        // Toggles based on the actual stream volume, not on a stored flag.
        if (isMuted()) {
            unMuteAudio();
        } else {
            muteAudio();
        }
    }

    /**
     * The banner replaces the video only when an image was decoded. The close button is enabled at
     * once whatever the countdown shows. The player is dropped so a later pause saves no position,
     * and stopPosition 0 makes a new prepare start from the beginning.
     */
    public void onVideoComplete(MediaPlayer mediaPlayer) {
        videoComplete = true;
        if (isCampaignHasImageBanner()) {
            hideMuteButton();
            showImageBanner();
            hideVideoView();
        }
        showCloseButton();
        cancelCloseButtonTimer();
        secondsLeft = 0;
        setCloseButtonBackground();
        this.mediaPlayer = null;
        stopPosition = 0;
    }

    /**
     * The seek to stopPosition comes first, and onSeekComplete then starts playback. A skip time
     * of 0 falls back to the duration rounded up, so 12300 ms gives 13 s. The close countdown is
     * started only while the button is not yet enabled, the video is not complete and the skip
     * time is positive; it resumes from secondsLeft after a pause.
     */
    public void onVideoPrepared(MediaPlayer mediaPlayer) {
        this.mediaPlayer = mediaPlayer;
        this.mediaPlayer.setOnSeekCompleteListener(this);
        startVideo();
        showMuteButton();
        if (skipSeconds == 0) {
            skipSeconds = (int)Math.ceil(mediaPlayer.getDuration() / 1000f);
        }
        if (!closeButtonEnabled && !videoComplete && skipSeconds > 0) {
            createCloseButtonTimer(secondsLeft > 0 ? secondsLeft : skipSeconds);
            showCloseButton();
            closeButtonTimer.start();
        }
        if (sendCampaignShowEventTimer != null) {
            // Calling start() on an existing CountDownTimer restarts it from its full length.
            sendCampaignShowEventTimer.start();
        }
    }

    /**
     * The error flag is true only when the constructor could not read the campaign. When a
     * campaign exists, the show event is sent on close as well.
     */
    private void close(boolean error) {
        // Restores the volume first, so a mute made during the ad does not outlast it. Without a
        // campaign nothing was played or shown.
        if (campaign != null) {
            unMuteAudio();
        }
        VideoAdsFragment fragment = weakFragment.get();
        if (fragment != null) {
            fragment.dismiss();
            if (campaign != null) {
                advertisingLifeCycle.sendShowCampaignEvent();
            }
            Intent broadcast = new Intent("ru.pelraro.mrgs.advertising.callback");
            if (payload.isPresent()) {
                broadcast.putExtra("ru.pelraro.mrgs.advertising.callback.payload", payload.get());
            }
            broadcast.putExtra("ru.pelraro.mrgs.advertising.callback.skipped", false);
            broadcast.putExtra("ru.pelraro.mrgs.advertising.callback.uncompleted", error);
            // The campaign_id extra is null when no campaign was parsed; skipped is always false.
            broadcast.putExtra("campaign_id", campaign == null ? null : campaign.getId());
            LocalBroadcastManager.getInstance(fragment.getActivity()).sendBroadcast(broadcast);
        }
    }

    /**
     * Example with 5 skip seconds and 3400 ms left: seconds is 3, the label shows 4, secondsLeft
     * becomes 4 and progress is 3400 / 5000 * 100 = 68. The progress therefore falls toward 0.
     */
    private void setCloseButtonCountdown(long countdown) {
        long seconds = TimeUnit.MILLISECONDS.toSeconds(countdown);
        // Rounded up as the label shows, so a pause in the last second still resumes the countdown.
        secondsLeft = (int)seconds + 1;
        int closeProgress = (int) ((float)countdown / TimeUnit.SECONDS.toMillis(skipSeconds) * 100);
        closeButtonEnabled = false;
        setCloseButtonText("" + (seconds + 1L));
        setCloseButtonProgress(closeProgress);
    }

    private void setCloseButtonText(String text) {
        VideoAdsFragment fragment = weakFragment.get();
        if (fragment != null) {
            fragment.setCloseButtonText(text);
        }
    }

    private void setCloseButtonProgress(int progress) {
        VideoAdsFragment fragment = weakFragment.get();
        if (fragment != null) {
            fragment.setCloseButtonProgress(progress);
        }
    }

    /**
     * Reached from the timer's onFinish and from onVideoComplete; this is the only place that
     * enables the close button.
     */
    private void setCloseButtonBackground() {
        closeButtonEnabled = true;
        VideoAdsFragment fragment = weakFragment.get();
        if (fragment != null) {
            fragment.setCloseButtonBackground();
        }
    }

    private void showCloseButton() {
        VideoAdsFragment fragment = weakFragment.get();
        if (fragment != null) {
            fragment.showCloseButton();
        }
    }

    private void hideCloseButton() {
        VideoAdsFragment fragment = weakFragment.get();
        if (fragment != null) {
            fragment.hideCloseButton();
        }
    }

    private void showMuteButton() {
        VideoAdsFragment fragment = weakFragment.get();
        if (fragment != null) {
            fragment.showMuteButton();
        }
    }

    private void hideMuteButton() {
        VideoAdsFragment fragment = weakFragment.get();
        if (fragment != null) {
            fragment.hideMuteButton();
        }
    }

    private void showImageBanner() {
        VideoAdsFragment fragment = weakFragment.get();
        // The banner view is shown only when a decoded image was stored.
        if (fragment != null && imageBanner.isPresent()) {
            fragment.showImageBanner();
        }
    }

    private void hideVideoView() {
        VideoAdsFragment fragment = weakFragment.get();
        if (fragment != null) {
            fragment.hideVideoView();
        }
    }

    private void showVideoView() {
        VideoAdsFragment fragment = weakFragment.get();
        if (fragment != null) {
            fragment.showVideoView();
        }
    }

    private void hideImageBanner() {
        VideoAdsFragment fragment = weakFragment.get();
        if (fragment != null) {
            fragment.hideImageBanner();
        }
    }

    /**
     * The click event is sent before the campaign link is opened with a view intent.
     */
    private void openStoreLink() {
        VideoAdsFragment fragment = weakFragment.get();
        if(fragment != null) {
            advertisingLifeCycle.sendAdvertisingClicked(fragment.getActivity());
            Intent show = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            fragment.startActivity(show);
        }
    }

    /**
     * MediaPlayer throws in some states. Such failures are logged and stopPosition keeps its
     * previous value.
     */
    private void saveCurrentPosition() {
        if (mediaPlayer != null) {
            try {
                stopPosition = mediaPlayer.getCurrentPosition();
            } catch (Exception e) {
                MRGSLog.vp("saveCurrentPosition: " + e.getMessage());
            }
        }
    }

    /**
     * Only seeks; playback starts in onSeekComplete once the seek has finished.
     */
    private void startVideo() {
        if (mediaPlayer != null) {
            try {
                mediaPlayer.seekTo(stopPosition);
            } catch (Exception e) {
                MRGSLog.vp("seekTo: " + e.getMessage());
            }
        }
    }

    private boolean isMuted() {
        // Muting is judged by the stream volume, so a volume set to 0 outside the ad also counts
        // as muted. Without an audio manager the ad counts as unmuted.
        return audioManager != null && audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) == 0;
    }

    private void muteAudio() {
        if (audioManager != null) {
            // The current volume is saved before it is set to 0 so unMuteAudio can put it back.
            volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        }
        VideoAdsFragment fragment = weakFragment.get();
        if (fragment != null) {
            fragment.showMuteddButton();
        }
    }

    private void unMuteAudio() {
        // A saved volume of 0 leaves the stream as it is, but the button still switches to the
        // unmuted state.
        if (audioManager != null && volume > 0) {
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
        }
        VideoAdsFragment fragment = weakFragment.get();
        if (fragment != null) {
            fragment.showUnmutedButton();
        }
    }

    private boolean isCampaignHasImageBanner() {
        return imageBanner.isPresent();
    }

    @Override
    public void onSeekComplete(MediaPlayer mediaPlayer) {
        try {
            mediaPlayer.start();
        } catch (Exception e) {
            MRGSLog.vp("startVideo: " + e.getMessage());
        }
    }
}
