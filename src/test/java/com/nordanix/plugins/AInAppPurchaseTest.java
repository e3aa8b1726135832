/*
 * Tests AInAppPurchase, driven through static calls, for each store name it is initialised with.
 * The google store is tried with a stub billing service that sells nothing, with no service at
 * all, and with a scripted service. The amazon store is tried with nothing to sell, and the none
 * store with a sandboxed flow. Answers are read in order as the messages sent to Store, the object
 * name given as init's first argument. destroy runs after each test, before standard output is
 * restored.
 */
package com.nordanix.plugins;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;
import com.android.vending.billing.InAppBillingService;
import com.nordanix.UnityMessages;
import com.nordanix.plugins.AUnityInstaller.UnityLauncher;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AInAppPurchaseTest {
    /**
     * The single product id every test asks for.
     */
    private static final String SKU = "com.nordanix.epicheroes.xl_hard_pack";

    private UnityLauncher game;
    private UnityMessages unity;

    @Before
    public void startGame() {
        game = Robolectric.buildActivity(UnityLauncher.class).setup().get();
        unity = new UnityMessages();
    }

    @After
    public void stop() {
        AInAppPurchase.destroy();
        unity.close();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Pumps the looper first, so that answers posted to it are captured, then keeps only the
     * messages whose object is Store and strips that name.
     */
    private List<String> messages() {
        idle();
        List<String> all = unity.all();
        List<String> store = new ArrayList<>();
        for (String message : all) {
            if (message.startsWith("Store ")) {
                store.add(message.substring("Store ".length()));
            }
        }
        return store;
    }

    /**
     * Registers the binder that Robolectric returns when the app binds the billing intent for that
     * package, so init connects to the given stub; without it, no service is found.
     */
    private void playStore(IBinder store) {
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(game.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                bind, new ComponentName("com.android.vending", "InAppBillingService"), store);
    }

    /**
     * Counts the rows of the unconsumed table; a purchase stays there until its confirm succeeds
     * at the store.
     */
    private long unconsumed() {
        return DatabaseUtils.queryNumEntries(AInAppPurchase.getDatabase(), "unconsumed");
    }

    @Test
    public void googleStoreThatSellsNothingAnswersEachCall() {
        // init accepts the store name in either case: Google here, google in the other tests.
        playStore(new InAppBillingService().onBind(null));
        AInAppPurchase.init("Store", "Google", true, "", "");
        idle();
        AInAppPurchase.queryStoreItems(true, new String[] {SKU});
        AInAppPurchase.requestPurchase(SKU, 1, "payload");
        AInAppPurchase.confirm("token", SKU, 1);
        AInAppPurchase.queryOwnedItems();

        // Each call gets one answer: the query finds no items, the purchase gets response 4 and
        // the confirm consume response 8, and queryOwnedItems adds nothing. After the status come
        // the token or error text, sku, payload, data, signature, type and a last flag. The flag
        // is 0 here, 1 for a rejected purchase and 2 for a sandboxed one.
        assertEquals(Arrays.asList(
                "onBillingSupported true",
                "onSubscriptionSupported true",
                "onQueryStoreItemsResponse success|",
                "onPurchaseResponse error|response 4|" + SKU + "||||1|0",
                "onPurchaseResponse error|consume response 8|" + SKU + "||||1|0"), messages());
        // With no details returned, the price of the sku is the empty string.
        assertEquals("", AInAppPurchase.getPrice(SKU));
    }

    @Test
    public void googleWithoutTheStoreServiceConfirmsNothingAndKeepsTheUnconsumedPurchase() {
        // No binder is registered, so the service never connects and both support checks answer
        // false.
        AInAppPurchase.init("Store", "google", true, "", "");
        idle();
        // A purchase awaiting confirmation is written straight into the unconsumed table.
        ContentValues row = new ContentValues();
        row.put("token", "tok-1");
        AInAppPurchase.getDatabase().insert("unconsumed", null, row);
        AInAppPurchase.confirm("tok-1", SKU, 1);

        // Confirm fails with the not-connected error and the row stays, so the purchase can still
        // be confirmed later.
        assertEquals(1, unconsumed());
        assertEquals(Arrays.asList("onBillingSupported false", "onSubscriptionSupported false",
                "onPurchaseResponse error|billing service not connected|" + SKU + "||||1|0"), messages());
    }

    @Test
    public void googlePurchasePaidInTheStoreIsVerifiedKeptUntilConfirmedAndForgedOnesRejected() throws Exception {
        // A fresh RSA key pair signs the purchase data with SHA1withRSA; its public key goes to
        // init as Base64, so that this signature verifies on the purchase path.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        KeyPair keys = generator.generateKeyPair();
        String data = "{\"productId\":\"" + SKU + "\",\"developerPayload\":\"payload\",\"purchaseToken\":\"tok-1\"}";
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(keys.getPrivate());
        signer.update(data.getBytes("UTF-8"));
        String signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
        List<String> consumed = new ArrayList<>();
        // Every call returns 0 for success; details and purchases are returned only for inapp
        // queries, and the buy intent is a pending intent to an arbitrary action.
        playStore(new IInAppBillingService.Stub() {
            public int isBillingSupported(int apiVersion, String packageName, String type) {
                return 0;
            }

            public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skus) {
                Bundle answer = new Bundle();
                answer.putStringArrayList("DETAILS_LIST", new ArrayList<>(type.equals("inapp") ? Collections.singletonList(
                        "{\"productId\":\"" + SKU + "\",\"type\":\"inapp\",\"price\":\"$1.99\",\"title\":\"XL\",\"description\":\"d\"}")
                        : Collections.emptyList()));
                return answer;
            }

            public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) {
                Bundle answer = new Bundle();
                answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(game, 0, new Intent("buy"), 0));
                return answer;
            }

            public Bundle getPurchases(int apiVersion, String packageName, String type, String token) {
                Bundle answer = new Bundle();
                answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(type.equals("inapp")
                        ? Collections.singletonList(data) : Collections.emptyList()));
                // This signature does not verify against the key, so the owned-items query reports
                // the purchase as reject with flag 1.
                answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<>(type.equals("inapp")
                        ? Collections.singletonList("Zm9yZ2Vk") : Collections.emptyList()));
                return answer;
            }

            // Records each consumed token, so the test can check that confirm consumed exactly
            // tok-1.
            public int consumePurchase(int apiVersion, String packageName, String token) {
                consumed.add(token);
                return 0;
            }
        });
        AInAppPurchase.init("Store", "google", true,
                Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP), "");
        idle();
        AInAppPurchase.queryStoreItems(true, new String[] {SKU});
        // getType is read after the store query; the success line shows it as 1.
        AInAppPurchase.requestPurchase(SKU, AInAppPurchase.getType(SKU), "payload");
        // The buy is started for result with request code 1001, and its result comes back under
        // the same code carrying the signed data and signature.
        assertEquals(1001, shadowOf(game).getLastIntentSenderRequest().requestCode);
        shadowOf(game).callOnActivityResult(1001, Activity.RESULT_OK, new Intent()
                .putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", data).putExtra("INAPP_DATA_SIGNATURE", signature));

        // The verified purchase sits in the unconsumed table until confirm consumes its token at
        // the store, which removes the row.
        assertEquals("$1.99", AInAppPurchase.getPrice(SKU));
        assertEquals(1, unconsumed());
        AInAppPurchase.confirm("tok-1", SKU, 1);
        assertEquals(Collections.singletonList("tok-1"), consumed);
        assertEquals(0, unconsumed());
        // Owned items are read from getPurchases, whose mismatched signature makes the last
        // message a reject.
        AInAppPurchase.queryOwnedItems();

        assertEquals(Arrays.asList(
                "onBillingSupported true",
                "onSubscriptionSupported true",
                "onQueryStoreItemsResponse success|" + SKU,
                "onPurchaseResponse success|tok-1|" + SKU + "|payload|" + data + "|" + signature + "|1|0",
                "onPurchaseResponse reject|tok-1|" + SKU + "|payload|" + data + "|Zm9yZ2Vk|1|1"), messages());
    }

    @Test
    public void amazonStoreThatSellsNothingAnswersEachCall() {
        // The amazon store needs no binder; it first reports a user id and a successful
        // connection, both built as local- plus the package name.
        AInAppPurchase.init("Store", "amazon", true, "", "");
        idle();
        AInAppPurchase.queryStoreItems(true, new String[] {SKU});
        idle();
        AInAppPurchase.requestPurchase(SKU, 5, "payload");
        idle();
        AInAppPurchase.confirm("receipt", SKU, 5);
        AInAppPurchase.queryOwnedItems();

        String user = "local-" + game.getPackageName();
        // The purchase fails with FAILED, echoing type 5; confirm and the owned-items query add no
        // messages.
        assertEquals(Arrays.asList(
                "onGetUserIdResponse " + user,
                "onConnectionStatusChanged SUCCESSFUL|true|" + user,
                "onBillingSupported true",
                "onQueryStoreItemsResponse success|",
                "onPurchaseResponse error|FAILED|" + SKU + "||||5|0"), messages());
    }

    /**
     * Runs one sandboxed purchase with the none store: the request starts
     * SandboxedPurchaseActivity for result, the named button is pressed, and the activity's result
     * code and intent are handed back to the game. Returns the last Store message.
     */
    private String sandboxed(boolean debug, String button) {
        AInAppPurchase.init("Store", "none", debug, "", "");
        AInAppPurchase.requestSandboxedPurchase(SKU, 1, "payload");
        ShadowActivity.IntentForResult request = shadowOf(game).getNextStartedActivityForResult();
        SandboxedPurchaseActivity sandbox = Robolectric.buildActivity(SandboxedPurchaseActivity.class, request.intent).setup().get();
        // Buttons are looked up by resource name, with the id resolved at run time from the
        // package's resources.
        sandbox.findViewById(sandbox.getResources().getIdentifier(button, "id", sandbox.getPackageName())).performClick();
        // receiveResult matches the result to the pending request by its intent.
        shadowOf(game).receiveResult(request.intent, shadowOf(sandbox).getResultCode(), shadowOf(sandbox).getResultIntent());
        List<String> store = messages();
        return store.get(store.size() - 1);
    }

    @Test
    public void sandboxedBuyCancelAndErrorReachUnityFlaggedAsSandboxed() {
        // Buy yields a fixed purchase with a fixed signature string, an empty token field and flag
        // 2.
        assertEquals("onPurchaseResponse success||" + SKU + "|payload|{ \"orderId\": \"123456789.987654321\", "
                + "\"packageName\": \"com.nordanix.test\", \"productId\": \"" + SKU + "\", \"purchaseTime\": 1352756432000, "
                + "\"purchaseState\": 0, \"developerPayload\": \"payload\", \"purchaseToken\": \"sandbox.12345-67890-ABCDE\" }"
                + "|signature|1|2", sandboxed(true, "sandbox_purchase_buy_button"));
        // Capture is restarted between runs, so each sandboxed call is read from a fresh buffer.
        unity.close();
        unity = new UnityMessages();
        assertEquals("onPurchaseResponse cancel||" + SKU + "||||1|2", sandboxed(true, "sandbox_purchase_cancel_button"));
        unity.close();
        unity = new UnityMessages();
        assertEquals("onPurchaseResponse error||" + SKU + "||||1|2", sandboxed(true, "sandbox_purchase_error_button"));
    }

    @Test
    public void sandboxedPurchaseIsRejectedInRelease() {
        // With debug false, the sandboxed buy is refused with an error that still carries flag 2.
        assertEquals("onPurchaseResponse error|Sandboxed item in release|" + SKU + "||||1|2",
                sandboxed(false, "sandbox_purchase_buy_button"));
    }
}
