/*
 * Tests the advertising module against a local MRGSServer that serves a campaign stub. The same
 * stub is parsed into a campaign object, which gives the expected cache paths. A local broadcast
 * receiver collects every advertising callback Intent into results, and assertClosed reads the
 * last one. Ads appear as dialog fragments on the game activity and are looked up by controller
 * tag once pending transactions and looper work are flushed. Effects on the server side are
 * checked by polling its received request lines through await.
 */
package ru.pelraro.mrgservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.VideoView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.nordanix.MainLooper;
import com.nordanix.plugins.AUnityInstaller.UnityLauncher;

import mrgsserver.MRGSServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import ru.pelraro.mrgservice.advertising.MRGSAdvert;
import ru.pelraro.mrgservice.advertising.MRGSAdvertImpl;
import ru.pelraro.mrgservice.advertising.MRGSAdvertisingCampaign;
import ru.pelraro.mrgservice.advertising.MRGSAdvertisingUtils;
import ru.pelraro.mrgservice.advertising.PlayableAdsFragment;
import ru.pelraro.mrgservice.advertising.StaticAdsFragment;
import ru.pelraro.mrgservice.advertising.VideoAdsFragment;
import ru.pelraro.mrgservice.advertising.controllers.PlayableAdsController;
import ru.pelraro.mrgservice.advertising.controllers.StaticAdsController;

@RunWith(RobolectricTestRunner.class)
public class MRGSAdvertisingTest {
    private static final String LINK = "https://example.invalid/epic-heroes";

    private UnityLauncher game;
    private MRGSAdvertisingCampaign campaign;
    private final List<Intent> results = new ArrayList<>();

    @Before
    public void startGame() throws Exception {
        game = Robolectric.buildActivity(UnityLauncher.class).setup().get();
        // Starts the stub server at the URL the service contacts, so campaign loads and click and
        // completion reports reach it.
        MRGSServer.start(MRGService.instance().getServerUrl(), "stubs/mrgs_campaigns.json");
        // Parses the same file the server serves and takes its "response" map, so paths computed
        // from campaign match the files the advert caches.
        campaign = MRGSAdvertisingCampaign.fromMRGSMap((MRGSMap) MRGSJson.mapWithString(
                new String(Files.readAllBytes(Paths.get("stubs/mrgs_campaigns.json")))).get("response"));
        // Registering on the game activity's local broadcaster collects every Intent with this
        // action, in arrival order.
        LocalBroadcastManager.getInstance(game).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent);
            }
        }, new IntentFilter("ru.pelraro.mrgs.advertising.callback"));
    }

    /**
     * However idleUntil returns, the assertion re-checks the condition, so a wait that ends
     * unfulfilled fails the test instead of passing.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        MainLooper.idleUntil(done);
        assertTrue(done.getAsBoolean());
    }

    /** Caches a creative where the ad screens look for it, as the advert does. */
    private void cache(String path, String creative) throws Exception {
        // Parent folders are created first because Files.copy does not create missing directories.
        // REPLACE_EXISTING overwrites a copy left by an earlier test.
        new File(path).getParentFile().mkdirs();
        Files.copy(Paths.get("stubs/creatives", creative), Paths.get(path), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * executePendingTransactions makes a just-committed show() visible to findFragmentByTag, and
     * the idle runs the fragment's queued setup. The result is null when no fragment has that tag,
     * and the unchecked cast relies on the caller naming the right type.
     */
    private <T extends DialogFragment> T shown(String tag) {
        game.getFragmentManager().executePendingTransactions();
        shadowOf(Looper.getMainLooper()).idle();
        @SuppressWarnings("unchecked")
        T fragment = (T) game.getFragmentManager().findFragmentByTag(tag);
        return fragment;
    }

    private void assertClosed(boolean uncompleted) {
        // Only the last Intent is read, so earlier callbacks are ignored. The default is the
        // opposite of the expected value, so a missing extra fails instead of matching by chance:
        // expecting false with the extra absent reads true.
        Intent result = results.get(results.size() - 1);
        assertEquals(uncompleted, result.getBooleanExtra("ru.pelraro.mrgs.advertising.callback.uncompleted", !uncompleted));
        assertEquals("payload", result.getStringExtra("ru.pelraro.mrgs.advertising.callback.payload"));
        assertEquals("42", result.getStringExtra("campaign_id"));
    }

    private static boolean serverGot(String line) {
        // Matches by prefix, so a request line beginning with the given name counts whatever
        // parameters follow it.
        return MRGSServer.received.stream().anyMatch(request -> request.startsWith(line));
    }

    @Test
    public void theGamesAdvertLoadsACampaignThenShowsItsVideoWhichClosesOnlyOnceItHasEnded() throws Exception {
        MRGSAdvert advert = MRGSAdvertisingFactory.createMRGSAdvertising(false);
        File cacheDir = MRGService.getAppContext().getCacheDir();
        File banner = new File(MRGSAdvertisingUtils.getImageLocalFilePath(campaign, cacheDir));
        // Deleting the cached banner first makes the later length check show that load() fetched
        // it again.
        banner.delete();
        // Calling show before load exercises the not-ready path, which must leave the fragment
        // manager empty.
        advert.show("payload");
        game.getFragmentManager().executePendingTransactions();
        assertFalse(advert.isReady());
        assertTrue(game.getFragmentManager().getFragments().isEmpty());

        advert.load();
        await(advert::isReady);
        // An equal byte length with the stub creative is taken as proof that the banner was
        // fetched into the cache.
        assertEquals(new File("stubs/creatives/banner.png").length(), banner.length());
        advert.show("payload");
        VideoAdsFragment ad = shown("VideoAdsController");
        VideoView player = ad.getView().findViewById(ru.pelraro.mrgservice.advertising.R.id.video);
        // The player is given the cached copy under the app cache directory, whose path
        // MRGSAdvertisingUtils derives from the campaign.
        assertEquals(MRGSAdvertisingUtils.getVideoLocalFilePath(campaign, game.getCacheDir()), shadowOf(player).getVideoPath());

        // Robolectric's MediaPlayer needs registered info for a path before prepare; here the clip
        // lasts 1500 ms with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(shadowOf(player).getVideoPath()), new MediaInfo(1500, 0));
        MediaPlayer media = new MediaPlayer();
        media.setDataSource(shadowOf(player).getVideoPath());
        media.prepare();
        // Fires the view's own prepared listener by hand with a prepared player, which starts the
        // playback logic and its skip countdown.
        shadowOf(player).getOnPreparedListener().onPrepared(media);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // One second in, the video has neither ended nor reached its skip time, so back must not
        // close the ad and nothing is broadcast.
        ad.getDialog().onBackPressed();
        assertTrue(results.isEmpty());
        // Ends before its 5 s skip time: the countdown must not lock close again.
        shadowOf(player).getOnCompletionListener().onCompletion(null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // After completion, back closes the ad and broadcasts a completed result.
        ad.getDialog().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();

        assertClosed(false);
        // The completion report to the server can arrive after the broadcast, hence the wait.
        await(() -> serverGot("iuas_complete_campaign"));
    }

    @Test
    public void aCampaignWithoutVideoShowsAsPlayableOneWithOnlyAnImageAsStaticAndAVideoOnlyAdvertTakesNeither() {
        // Working on the campaign as a map lets the test drop fields to control which ad kinds the
        // content allows.
        MRGSMap data = campaign.toMRGSMap();
        data.remove("video");
        // This differs from advert below only in the second constructor argument; with it true, a
        // campaign without video leaves the advert not ready.
        MRGSAdvertImpl videoOnly = new MRGSAdvertImpl(game, true, false, 0);
        videoOnly.processContentCheck(data, false);
        assertFalse(videoOnly.isReady());

        MRGSAdvertImpl advert = new MRGSAdvertImpl(game, false, false, 0);
        // Each processContentCheck re-evaluates the content: with a playable the playable screen
        // shows, and once that is removed the same advert shows the static one.
        advert.processContentCheck(data, false);
        advert.show("payload");
        assertNotNull(shown("PlayableAdsController"));
        data.remove("playable");
        advert.processContentCheck(data, false);
        advert.show("payload");
        assertNotNull(shown("StaticAdsController"));
    }

    @Test
    public void theStaticAdShowsItsBannerAClickOpensTheLinkAndClosingReportsTheResult() throws Exception {
        // Copying the banner to the path the static screen reads means no download is needed.
        cache(MRGSAdvertisingUtils.getImageLocalFilePath(campaign, game.getCacheDir()), "banner.png");
        StaticAdsController.showAds(game, campaign, "payload");
        StaticAdsFragment ad = shown("StaticAdsController");
        ImageView image = ad.getView().findViewById(ru.pelraro.mrgservice.advertising.R.id.image);
        // The drawable is set only after looper work, so the test waits for it before checking the
        // close button.
        await(() -> image.getDrawable() != null);
        assertEquals(View.VISIBLE, ad.getView().findViewById(ru.pelraro.mrgservice.advertising.R.id.close_button).getVisibility());

        // Clicking the image container starts an activity whose data is the campaign link.
        ad.getView().findViewById(ru.pelraro.mrgservice.advertising.R.id.image_container).performClick();
        assertEquals(LINK, shadowOf(game).getNextStartedActivity().getDataString());
        ad.getView().findViewById(ru.pelraro.mrgservice.advertising.R.id.close_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertClosed(false);
        // Both the click and the completion are reported to the server.
        await(() -> serverGot("iuas_click_campaign") && serverGot("iuas_complete_campaign"));
    }

    @Test
    public void thePlayableAdLoadsItsPageAClickOpensTheLinkAndAPageErrorClosesItUncompleted() throws Exception {
        String page = MRGSAdvertisingUtils.getPlayableAdsLocalFilePath(campaign, game.getCacheDir());
        cache(page, "playable.html");
        PlayableAdsController.showAds(game, campaign, "payload");
        PlayableAdsFragment ad = shown("PlayableAdsController");
        WebView webView = ad.getWebView();
        // The page is loaded from the cached local file as a file URL.
        assertEquals("file://" + page, shadowOf(webView).getLastLoadedUrl());

        // The bridge registered under "mraid" is reached by reflection because its type is not
        // visible here; setAccessible allows calling onCTAClick even when the class is not public.
        Object bridge = shadowOf(webView).getJavascriptInterface("mraid");
        java.lang.reflect.Method click = bridge.getClass().getMethod("onCTAClick");
        click.setAccessible(true);
        click.invoke(bridge);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(LINK, shadowOf(game).getNextStartedActivity().getDataString());
        // A load error for the page itself closes the ad as uncompleted.
        shadowOf(webView).getWebViewClient().onReceivedError(webView, -6, "refused", "file://" + page);
        shadowOf(Looper.getMainLooper()).idle();

        assertClosed(true);
        // The click is still reported to the server even though the ad ended uncompleted.
        await(() -> serverGot("iuas_click_campaign"));
    }

    @Test
    public void adsWithoutACampaignOrWithAnUnreadableOneCloseUncompleted() {
        // Each of the three fragment kinds is shown twice: indexes 0 to 2 get empty arguments, and
        // 3 to 5 get a campaign string that is not valid JSON.
        List<DialogFragment> ads = List.of(new StaticAdsFragment(), new VideoAdsFragment(), new PlayableAdsFragment(),
                new StaticAdsFragment(), new VideoAdsFragment(), new PlayableAdsFragment());
        for (int i = 0; i < ads.size(); i++) {
            Bundle arguments = new Bundle();
            if (i >= 3) {
                arguments.putString("campaign", "{not json");
            }
            ads.get(i).setArguments(arguments);
            ads.get(i).show(game.getFragmentManager(), "ad" + i);
            game.getFragmentManager().executePendingTransactions();
            // Flushing before the next show gives each fragment time to broadcast, so results
            // gains one Intent per fragment.
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertEquals(6, results.size());
        // No result carries a payload, because none of the fragments was given one.
        for (Intent result : results) {
            assertTrue(result.getBooleanExtra("ru.pelraro.mrgs.advertising.callback.uncompleted", false));
            assertFalse(result.hasExtra("ru.pelraro.mrgs.advertising.callback.payload"));
        }
    }
}
