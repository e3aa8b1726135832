/*
 * Exercises the payment back ends that GlucnIAP.Init picks by the codes ct, cu, mm, mmsdk and qq,
 * plus the pick it makes from the phone's ids when no code is given. Each test starts the game
 * activity and captures Unity messages. It sends BuyProduct through UnityLauncher.InCommand, pumps
 * the main looper, and follows the screens and dialogs that open. Results are read from toasts,
 * dialogs, Robolectric's SMS shadow, the shared static product field GlucnIAPBase.m_strProduct and
 * the captured messages.
 */
package com.nordanix.android.glucnIAP;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.nordanix.UnityMessages;
import com.nordanix.android.glucn.CT.LogoActivity;
import com.nordanix.android.glucn.CU.GlucnIAP_CU;
import com.nordanix.android.glucn.MMSDK.PurchaseActivity;
import com.nordanix.android.glucn.MMSDK.WaitActivity;
import com.nordanix.android.glucn.QQ.GlucnIAP_QQ;
import com.nordanix.android.glucn.TompayIAPActivity;
import com.nordanix.plugins.AUnityInstaller.UnityLauncher;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class GlucnIAPTest {
    /**
     * The product bought by the ct, cu, mm and mmsdk tests; the qq test uses its own id.
     */
    private static final String PRODUCT = "com.nordanix.epicheroes.large_hard_pack";

    private UnityLauncher game;
    private UnityMessages unity;

    @Before
    public void startGame() {
        game = Robolectric.buildActivity(UnityLauncher.class).setup().get();
        unity = new UnityMessages();
    }

    @After
    public void stop() {
        unity.close();
    }

    /**
     * Runs the tasks already due on the main looper; delayed tasks stay queued, which is why the
     * mmsdk test advances the clock with idleFor instead.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Pops the next intent the game started, asserts that it targets the expected class, then
     * creates and sets up that activity so its views and dialogs exist.
     */
    private <T extends Activity> T nextScreen(Class<T> type) {
        Intent next = shadowOf(game).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(type, next).setup().get();
    }

    /**
     * Depth-first search for a button by its exact label, returning the first match in child order
     * or null. This lets a test press a button without knowing the layout.
     */
    private static Button button(View view, String text) {
        if (view instanceof Button && text.equals(((Button) view).getText().toString())) {
            return (Button) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = button(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void telecomOpensItsSplashAndAnUnpaidFeeCheckReportsNothing() {
        // Init with ct starts its splash screen by itself; the test checks only that the splash's
        // first image has a drawable.
        GlucnIAP.Init(game, "ct");
        LogoActivity splash = nextScreen(LogoActivity.class);
        ViewGroup content = splash.findViewById(android.R.id.content);
        assertNotNull(((ImageView) ((ViewGroup) content.getChildAt(0)).getChildAt(0)).getDrawable());

        UnityLauncher.InCommand("BuyProduct", PRODUCT);
        idle();

        // With ct, BuyProduct leaves no product recorded and sends nothing to Unity.
        assertNull(GlucnIAPBase.m_strProduct);
        assertTrue(unity.all().isEmpty());
    }

    @Test
    public void unicomPaymentFailureIsShownAndNotReported() {
        GlucnIAP.Init(game, "cu");
        UnityLauncher.InCommand("BuyProduct", PRODUCT);
        idle();

        // With cu, the purchase ends in the expected failure toast after one idle, with the
        // product cleared and no message sent.
        assertEquals("支付失败", ShadowToast.getTextOfLatestToast());
        assertNull(GlucnIAPBase.m_strProduct);
        assertTrue(unity.all().isEmpty());
    }

    @Test
    public void mobileSmsPurchaseIsConfirmedSentAndDecidedByTheSentBroadcast() {
        GlucnIAP.Init(game, "mm");
        UnityLauncher.InCommand("BuyProduct", PRODUCT);
        idle();
        // With mm, the buy opens a confirmation screen; pressing its confirm label sends the SMS
        // and finishes that screen.
        TompayIAPActivity dialog = nextScreen(TompayIAPActivity.class);
        button(dialog.getWindow().getDecorView(), "确定").performClick();
        idle();

        assertTrue(dialog.isFinishing());
        // The last text message is read from the SMS shadow; its destination and body are the
        // exact values the mm back end sends for this product.
        ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("18200000000", sms.getDestinationAddress());
        assertEquals("004142#000000#00414201", sms.getText());

        // The purchase is settled only by the result code of the SENT_SMS_ACTION broadcast. An
        // error code gives the failure toast and sends nothing to Unity.
        game.sendOrderedBroadcast(new Intent("SENT_SMS_ACTION"), null, null, null,
                SmsManager.RESULT_ERROR_NO_SERVICE, null, null);
        idle();
        assertEquals("购买失败2", ShadowToast.getTextOfLatestToast());
        assertTrue(unity.all().isEmpty());

        // A later RESULT_OK for the same broadcast delivers BuyComplete with the product to the
        // GameManager object, and that is the only message.
        game.sendOrderedBroadcast(new Intent("SENT_SMS_ACTION"), null, null, null,
                Activity.RESULT_OK, null, null);
        idle();
        assertEquals(Collections.singletonList("GameManager BuyComplete " + PRODUCT), unity.all());
    }

    @Test
    public void mobileSmsPurchaseCancelledClearsTheProduct() {
        // Cleared first, so that the null check at the end proves this test sent no SMS.
        shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
        GlucnIAP.Init(game, "mm");
        UnityLauncher.InCommand("BuyProduct", PRODUCT);
        idle();
        TompayIAPActivity dialog = nextScreen(TompayIAPActivity.class);
        // The product is recorded as soon as the confirmation screen opens, before any answer.
        assertEquals(PRODUCT, GlucnIAPBase.m_strProduct);

        button(dialog.getWindow().getDecorView(), "取消").performClick();
        idle();

        // Cancel clears the recorded product, and no SMS goes out.
        assertNull(GlucnIAPBase.m_strProduct);
        assertNull(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());
    }

    @Test
    public void mobileSdkAsksWaitsAndShowsTheFailedOrder() {
        GlucnIAP.Init(game, "mmsdk");
        UnityLauncher.InCommand("BuyProduct", PRODUCT);
        idle();
        PurchaseActivity purchase = nextScreen(PurchaseActivity.class);
        // The mmsdk back end opens a purchase screen that asks with an alert dialog; its exact
        // message is checked.
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("购买35glu点数,点击确定将会发送一条4元短信,不含信息费.",
                shadowOf(ask).getMessage().toString());

        // Confirming starts WaitActivity from the purchase screen rather than from the game, so
        // its intent is read from the purchase activity's shadow.
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent wait = shadowOf(purchase).getNextStartedActivity();
        assertEquals(WaitActivity.class.getName(), wait.getComponent().getClassName());
        ActivityController<WaitActivity> waiting = Robolectric.buildActivity(WaitActivity.class, wait).setup();
        assertTrue(waiting.get().getProgressDialog().isShowing());
        // Advancing the clock by one second lets the delayed result run: both screens finish, a
        // dialog reports the failed order, and nothing reaches Unity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertTrue(purchase.isFinishing());
        assertTrue(waiting.get().isFinishing());
        assertEquals("订购结果：订购失败！",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(unity.all().isEmpty());
    }

    @Test
    public void qqPurchaseOpensItsPricedDialogThenTheSecondConfirmation() {
        GlucnIAP.Init(game, "qq");
        UnityLauncher.InCommand("BuyProduct", "com.nordanix.wasteland.CREDITS_1");
        idle();

        // With qq, the first dialog's title carries the product's amount and price; confirming it
        // opens a second confirmation dialog.
        AlertDialog priced = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("购买400战争币,(3)", shadowOf(priced).getTitle().toString());
        priced.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        AlertDialog second = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("二次确认是否购买？", shadowOf(second).getTitle().toString());
        second.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        // After both confirmations, the QQ back end holds the product id in its static field, and
        // isclick is false.
        assertEquals("com.nordanix.wasteland.CREDITS_1", GlucnIAP_QQ.produ_ID);
        assertTrue(!GlucnIAP_QQ.isclick);
    }

    @Test
    public void withoutACodeTheSimCarrierPicksTheBackEnd() {
        // With no code, Init's choice follows the phone's ids, so phone-state access is granted
        // and both the subscriber id and the device id are set. For this subscriber id the test
        // expects GlucnIAP_CU.
        shadowOf(game.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        TelephonyManager phone = (TelephonyManager) game.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(phone).setSubscriberId("460011234567890");
        shadowOf(phone).setDeviceId("865000000000001");

        GlucnIAP.Init(game, null);

        assertTrue(GlucnIAP.iap instanceof GlucnIAP_CU);
        // UserSIM.getID is expected to return the device id set above.
        assertEquals("865000000000001", com.nordanix.android.glucn.usersim.UserSIM.getID());
    }
}
