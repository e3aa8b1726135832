package com.nordanix.android.glucn.WebRequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.nordanix.MainLooper;
import com.nordanix.UnityMessages;
import com.nordanix.plugins.AUnityInstaller.UnityLauncher;
import com.nordanix.servlet.All_ActivityCode_Servlet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WebActivityTest {
    private UnityLauncher game;
    private UnityMessages unity;

    @Before
    public void startGameAndServer() throws Exception {
        game = Robolectric.buildActivity(UnityLauncher.class).setup().get();
        // Grants phone-state access and fixes the device id, so the phone service reports the same
        // id in every run.
        shadowOf(game.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) game.getSystemService(Context.TELEPHONY_SERVICE))
                .setDeviceId("865000000000001");
        All_ActivityCode_Servlet.start(game.GetProperty("GOODS_SERVER"), "stubs/activity_codes.properties");
        // Capture starts after the server, so only output from the tests themselves is recorded.
        unity = new UnityMessages();
    }

    @After
    public void stop() {
        // Restores standard output; without this, the next test's capture would wrap this test's
        // stream and keep writing into its buffer.
        unity.close();
    }

    /** Opens the redemption screen from Unity, types the code, presses OK and waits for the toast. */
    private WebActivity redeem(String code, String toast) throws InterruptedException {
        UnityLauncher.InCommand("StartSendGoods", "");
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(game).getNextStartedActivity();
        WebActivity screen = Robolectric.buildActivity(WebActivity.class, next).setup().get();
        // The layout is found by position: the first child is the code field, and the second is a
        // group whose first child is the OK button. Reordering the layout breaks this helper.
        ViewGroup root = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) root.getChildAt(0)).setText(code);
        ((Button) ((ViewGroup) root.getChildAt(1)).getChildAt(0)).performClick();
        // The redemption answer arrives off the main thread, so the looper is pumped for up to 5 s
        // until the wanted toast shows. A timeout then surfaces as a mismatch in the assert below.
        MainLooper.idleUntil(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
        return screen;
    }

    @Test
    public void aCodeBringsItsGoodsOnceThenShowsItWasUsed() throws Exception {
        List<String> goods = Arrays.asList(
                "Globals GoodsComplete com.nordanix.epicheroes.medium_hard_pack",
                "Globals GoodsComplete com.nordanix.epicheroes.large_soft_stack");

        redeem("20261217", "兑换码成功");
        assertEquals(goods, unity.all());

        // A second use of the same code shows the failure toast, and the list of goods is
        // unchanged, so nothing is delivered twice.
        redeem("20261217", "兑换失败");
        assertEquals(goods, unity.all());
    }

    @Test
    public void anUnknownCodeIsRefusedAndAnEmptyOneAskedFor() throws Exception {
        redeem("99999999", "兑换失败");
        WebActivity screen = redeem("", "请填入兑换码");

        // An empty code leaves the screen open, and neither refusal sends anything to Unity.
        assertFalse(screen.isFinishing());
        assertEquals(0, unity.all().size());
    }
}
