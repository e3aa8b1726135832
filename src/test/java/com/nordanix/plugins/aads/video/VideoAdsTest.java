/*
 * Drives the video-ads menu screen end to end. VideoAds is initialised with callbacks whose
 * messages start with "Ads", then one ad network is configured. launch() opens VideoAdsActivity
 * from the Intent the game activity started. Buttons are found by resource name and pressed, with
 * the main looper advanced three seconds per press. Each test then checks the ordered
 * UnityMessages list, and VideoAds and the recorder are torn down after it.
 */
package com.nordanix.plugins.aads.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import com.nordanix.UnityMessages;
import com.nordanix.plugins.AUnityInstaller.UnityLauncher;
import com.nordanix.plugins.aads.unity.UnityPlatformEnvironment;
import com.nordanix.plugins.aads.unity.UnityPlayHavenCallbacks;
import com.nordanix.plugins.aads.unity.UnityVideoAdsCallbacks;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class VideoAdsTest {
    private UnityLauncher game;
    private UnityMessages unity;

    @Before
    public void startGame() {
        game = Robolectric.buildActivity(UnityLauncher.class).setup().get();
        unity = new UnityMessages();
        // The "Ads" name given here becomes the first word of every message these tests expect.
        VideoAds.init(new UnityPlatformEnvironment(), new UnityVideoAdsCallbacks("Ads"));
    }

    @After
    public void stop() {
        VideoAds.destroy();
        unity.close();
    }

    /**
     * Robolectric records started activities without running them, so the Intent that
     * VideoAds.launch made the game activity start is replayed into a newly built
     * VideoAdsActivity.
     */
    private ActivityController<VideoAdsActivity> launch() {
        VideoAds.initInvite();
        VideoAds.launch();
        Intent screen = shadowOf(game).getNextStartedActivity();
        return Robolectric.buildActivity(VideoAdsActivity.class, screen).setup();
    }

    private static Button button(VideoAdsActivity screen, String name) {
        // The id is looked up by name at run time, so one helper serves every button in the
        // screen's layout.
        return screen.findViewById(screen.getResources().getIdentifier(name, "id", screen.getPackageName()));
    }

    private static void press(Button button) {
        button.performClick();
        // Three seconds of looper time lets callbacks delayed after a click run before the test
        // checks results.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    @Test
    public void flurryWithoutAnAdFailsThenInviteIsLaunchedAndClosingIsReported() {
        VideoAds.initFlurry("space", 5);
        ActivityController<VideoAdsActivity> controller = launch();
        VideoAdsActivity screen = controller.get();
        Button watch = button(screen, "video_ads_button_watch_video");
        assertEquals("EARN GEMS WITH OFFERS", button(screen, "video_ads_button_tapjoy_offerwall").getText().toString());
        assertEquals("WATCH A VIDEO FOR 5 GEMS", watch.getText().toString());
        assertEquals("INVITE FRIENDS AND EARN GEMS", button(screen, "video_ads_button_invite_and_earn").getText().toString());

        // The watch button is hidden only after queued work runs, because no ad is found for the
        // configured placement.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, watch.getVisibility());
        press(button(screen, "video_ads_button_invite_and_earn"));
        assertTrue(screen.isFinishing());
        // Runs the rest of the lifecycle, so the closing report, the last expected message, can be
        // sent.
        controller.pause().stop().destroy();

        assertEquals(Arrays.asList("Ads OnVideoAdsFailed flurry|space", "Ads OnVideoAdsNoMore ",
                "Ads OnVideoAdsLaunchingInvite ", "Ads OnVideoAdsClosed "), unity.all());
    }

    @Test
    public void watchingWithNoVideoLeftSaysSoAndTheOfferWallIsLaunched() {
        VideoAds.initAdColony("app", "1.0", new String[] {"zone"});
        VideoAdsActivity screen = launch().get();
        press(button(screen, "video_ads_button_watch_video"));
        press(button(screen, "video_ads_button_tapjoy_offerwall"));

        assertTrue(screen.isFinishing());
        assertEquals(Arrays.asList("Ads OnVideoAdsNoMore ", "Ads OnVideoAdsNoMore ",
                "Ads OnVideoAdsLaunchingOfferWall "), unity.all());
    }

    @Test
    public void purchaseRequestIsRelayedToUnity() {
        // Calls the purchase callback directly, with no screen involved; the "Shop" name becomes
        // the message's first word.
        new UnityPlayHavenCallbacks("Shop").onPlayHavenShouldMakePurchase("com.nordanix.epicheroes.huge_hard_pack");

        assertEquals(Collections.singletonList("Shop onPlayHavenShouldMakePurchase com.nordanix.epicheroes.huge_hard_pack"),
                unity.all());
    }
}
