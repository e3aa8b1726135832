/*
 * Checks which messages reach the game side when the activity's static InCommand entry point is
 * called under Robolectric. Each test sets up the activity, sends one command, drains the main
 * looper, and compares the list recorded by UnityMessages. The recorder is closed after each test.
 */
package com.nordanix.plugins.AUnityInstaller;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.nordanix.UnityMessages;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class UnityLauncherTest {
    private UnityMessages unity;

    @Before
    public void startGame() {
        Robolectric.buildActivity(UnityLauncher.class).setup();
        unity = new UnityMessages();
    }

    @After
    public void stop() {
        unity.close();
    }

    @Test
    public void carrierPurchaseThatIsNotPaidReachesUnityAsFailed() {
        UnityLauncher.InCommand("BuyProduct", "com.nordanix.epicheroes.medium_hard_pack");
        // Runs the work the command queued on the main thread, so its reply is recorded before the
        // list is compared.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Collections.singletonList(
                "UIManager/UICamera/IAPDialog(Clone) BuyFailed com.nordanix.epicheroes.medium_hard_pack"),
                unity.all());
    }

    @Test
    public void moreGameAsksForTheMusicSetting() {
        UnityLauncher.InCommand("MoreGame", "");
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Collections.singletonList("Globals CheckSDKBeginMusicSeting 1"), unity.all());
    }
}
