/*
 * Tests the billing layer using a local MRGSServer for receipt checks and a delegate that records
 * each store callback as one line in heard. Google Play billing is created with createInstance and
 * awaited until available. One test puts PaidStore in place of the client by reflection to
 * simulate a paid purchase. Samsung billing goes through MRGSBillingModule.init with test-mode
 * options, and store answers are fed by calling its IAP callbacks directly. Outcomes are checked
 * on heard's exact order, and on the request lines the server received.
 */
package ru.pelraro.mrgservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.util.Pair;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.RewardLoadParams;
import com.android.billingclient.api.RewardResponseListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.nordanix.MainLooper;
import com.nordanix.plugins.AUnityInstaller.UnityLauncher;
import com.samsung.android.sdk.iap.lib.vo.ErrorVo;
import com.samsung.android.sdk.iap.lib.vo.ProductVo;
import com.samsung.android.sdk.iap.lib.vo.PurchaseVo;

import mrgsserver.MRGSServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

@RunWith(RobolectricTestRunner.class)
public class MRGSBillingTest {
    private static final String SKU = "com.nordanix.epicheroes.huge_hard_pack";

    private UnityLauncher game;
    /**
     * A synchronized list, since delegate callbacks add to it while the test polls it.
     */
    private final List<String> heard = Collections.synchronizedList(new ArrayList<>());

    private final MRGSBillingDelegate delegate = new MRGSBillingDelegate() {
        // Each delegate method adds exactly one line; fail lines print null when no item is known,
        // and the expected strings rely on that.
        public void loadProductsDidFinished(MRGSBilling billing, ArrayList<MRGSPurchaseItem> products) {
            heard.add("loaded " + products.size());
        }

        public void purchaseIsPending(MRGSBilling billing, MRGSPurchaseItem item) {
            heard.add("pending " + item.sku);
        }

        public void purchaseComplete(MRGSBilling billing, MRGSPurchaseItem item, String answer) {
            heard.add("complete " + item.sku + " " + answer);
        }

        public void purchaseFail(MRGSBilling billing, MRGSPurchaseItem item, String answer) {
            heard.add("fail " + (item == null ? null : item.sku) + " " + answer);
        }
    };

    @Before
    public void startGame() throws Exception {
        game = Robolectric.buildActivity(UnityLauncher.class).setup().get();
        MRGSServer.start(MRGService.instance().getServerUrl(), "stubs/mrgs_campaigns.json");
        MRGSUsers.instance().setUserId("user-1");
    }

    private void await(BooleanSupplier done) throws InterruptedException {
        MainLooper.idleUntil(done);
        // Passing heard as the message shows every callback recorded so far when a wait ends
        // unfulfilled.
        assertTrue(heard.toString(), done.getAsBoolean());
    }

    private MRGSBilling google() throws InterruptedException {
        MRGSBilling billing = MRGSBilling.createInstance("google");
        billing.setDelegate(delegate);
        // The wait ensures the store connection has finished before any billing call is made.
        await(() -> billing.isBillingAvailable(game));
        return billing;
    }

    private static ArrayList<Pair<String, String>> products() {
        // Each pair holds a sku and its type "cons". It is wrapped in an ArrayList because the
        // billing API takes one, and a new list is built per call.
        return new ArrayList<>(List.of(new Pair<>(SKU, "cons")));
    }

    @Test
    public void googleStoreThatSellsNothingAnswersEachCallUnpaid() throws Exception {
        MRGSBilling billing = google();
        billing.getProductsInfoWithTypes(products());
        // The store under Robolectric knows no products, so the load ends with zero and no info
        // exists for the sku.
        await(() -> heard.contains("loaded 0"));
        assertNull(billing.getProductInfo(SKU));

        // Without a product, buyItem and changeItem each add a fail line with a null item. The
        // reward load calls its error callback once. Redeeming a promo code opens a redeem link
        // instead of calling the delegate, so heard stops at three lines.
        billing.buyItem(SKU);
        billing.changeItem(SKU, "com.nordanix.epicheroes.xl_hard_pack", "subs");
        // A one-element array lets the anonymous listener count errors, because a captured local
        // must be effectively final.
        final int[] reward = {0};
        billing.loadRewardedSku(SKU, new BillingRewardListener() {
            public void onRewardResponse(int responseCode) {
            }

            public void onRewardResponseError() {
                reward[0]++;
            }
        });
        billing.redeemPromoCode("GIFT42");
        await(() -> heard.size() == 3);

        assertEquals(List.of("loaded 0", "fail null MRGSGooglePurchaseItem is null",
                "fail null [MRGS] changeItem: purchase null"), heard);
        assertEquals(1, reward[0]);
        assertEquals("https://play.google.com/redeem?code=GIFT42", shadowOf(game).getNextStartedActivity().getDataString());
    }

    /** The Play store after the user paid: it sells the sku, reports the purchase and consumes it. */
    private static class PaidStore extends BillingClient {
        /**
         * The sku details this store returns for in-app queries: 4.99 USD, which is 4990000 price
         * micros.
         */
        private final String skuDetails = "{\"productId\":\"" + SKU + "\",\"type\":\"inapp\",\"price\":\"$4.99\","
                + "\"price_amount_micros\":4990000,\"price_currency_code\":\"USD\",\"title\":\"Huge pack\",\"description\":\"Gems\"}";
        /**
         * Records the purchase tokens passed to consumeAsync, so the test can check that exactly
         * one purchase was consumed.
         */
        private final List<String> consumed = new ArrayList<>();
        /**
         * Stays null until launchBillingFlow runs, so queryPurchases returns nothing before a
         * purchase.
         */
        private Purchase purchase;

        private static BillingResult ok() {
            return BillingResult.newBuilder().setResponseCode(BillingResponseCode.OK).build();
        }

        public void startConnection(BillingClientStateListener listener) {
            // Setup answers OK at once, on the calling thread.
            listener.onBillingSetupFinished(ok());
        }

        public boolean isReady() {
            return true;
        }

        public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
            try {
                // Only in-app queries get the product and other types get an empty list; a parse
                // exception becomes an AssertionError that fails the test.
                listener.onSkuDetailsResponse(ok(), params.getSkuType().equals(SkuType.INAPP)
                        ? List.of(new SkuDetails(skuDetails)) : List.of());
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }

        public void loadRewardedSku(RewardLoadParams params, RewardResponseListener listener) {
        }

        public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
            try {
                purchase = new Purchase("{\"orderId\":\"GPA.1\",\"productId\":\"" + SKU + "\",\"purchaseTime\":1,"
                        + "\"purchaseState\":0,\"purchaseToken\":\"token-1\"}", "signature-1");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            // Delivers the new purchase to the billing singleton's update listener before
            // returning, so the purchase flow continues within this call.
            MRGSGoogleBillingV2.instance().onPurchasesUpdated(ok(), List.of(purchase));
            return ok();
        }

        public Purchase.PurchasesResult queryPurchases(String skuType) {
            // After a purchase, in-app queries return it; before one, or for other types, the list
            // is empty.
            return new Purchase.PurchasesResult(ok(), skuType.equals(SkuType.INAPP) && purchase != null
                    ? List.of(purchase) : List.of());
        }

        public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
            consumed.add(params.getPurchaseToken());
            // Consumption succeeds at once and echoes the token.
            listener.onConsumeResponse(ok(), params.getPurchaseToken());
        }

        public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        }
    }

    @Test
    public void googlePurchasePaidInTheStoreIsCheckedByTheServerThenConsumedAndCompleted() throws Exception {
        MRGSBilling billing = google();
        PaidStore store = new PaidStore();
        // Replaces the private billingClient field on the billing object; the set succeeds only if
        // that object is an MRGSGoogleBillingV2.
        Field client = MRGSGoogleBillingV2.class.getDeclaredField("billingClient");
        client.setAccessible(true);
        client.set(billing, store);
        billing.getProductsInfoWithTypes(products());
        // Only the in-app query returns the sku, so one product loads.
        await(() -> heard.contains("loaded 1"));

        // The store's check, seen through the server, finds the purchase paid.
        Function<Map<String, String>, JSONObject> refusing = MRGSServer.receiptCheck;
        // The check answers ok and echoes the receipt's transactionId; the previous function is
        // put back in finally so later tests get the original check again.
        MRGSServer.receiptCheck = receipt -> new JSONObject(Map.of("status", "ok", "transactionId", receipt.get("transactionId")));
        try {
            billing.buyItem(SKU, "cons", "payload-1");
            // Two lines are expected: the product load, then the purchase outcome.
            await(() -> heard.size() == 2);
        } finally {
            MRGSServer.receiptCheck = refusing;
        }

        assertTrue(heard.get(1), heard.get(1).startsWith("complete " + SKU) && heard.get(1).contains("transactionId=GPA.1"));
        assertEquals(List.of("token-1"), store.consumed);
        // The receipt sent to the server carries the order id as transactionId and the payload
        // given to buyItem.
        assertTrue(MRGSServer.received.stream().anyMatch(request -> request.startsWith("BankCheckReceipt ")
                && request.contains("transactionId=GPA.1") && request.contains("developerPayload=payload-1")));
    }

    private MRGSSamsungIAP samsung() throws InterruptedException {
        // "billing" selects the Samsung store, and the nested SamsungSDK bundle enables it in test
        // mode.
        Bundle options = new Bundle();
        options.putString("billing", "samsung");
        Bundle samsungOptions = new Bundle();
        samsungOptions.putString("enable", "true");
        samsungOptions.putString("mode", "test");
        Bundle sdkOptions = new Bundle();
        sdkOptions.putBundle("SamsungSDK", samsungOptions);
        assertTrue(new MRGSBillingModule().init(MRGService.instance(), options, sdkOptions));
        // The cast succeeds only if init made the Samsung billing the current instance.
        MRGSSamsungIAP billing = (MRGSSamsungIAP) MRGSBilling.instance();
        billing.setDelegate(delegate);
        billing.getProductsInfoWithTypes(products());
        // The first load ends with no products; the product arrives later through onGetProducts
        // and adds a second load line.
        await(() -> heard.contains("loaded 0"));
        // The store puts the product on sale.
        billing.onGetProducts(new ErrorVo(0, ""), new ArrayList<>(List.of(
                new ProductVo(SKU, "Huge pack", "Gems", 4.99, "$4.99", "USD", "item"))));
        assertEquals(List.of("loaded 0", "loaded 1"), heard);
        return billing;
    }

    @Test
    public void samsungPaymentThatIsNotPaidFailsAndNothingIsRestored() throws Exception {
        MRGSSamsungIAP billing = samsung();
        // In test mode the payment is not paid and adds one fail line; restoreTransaction is
        // expected to add nothing.
        billing.buyItem(SKU);
        billing.restoreTransaction();
        await(() -> heard.size() == 3);
        // Sleeping, then draining the looper, lets a late callback land, so the exact three-line
        // check would catch an extra line.
        Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of("loaded 0", "loaded 1", "fail " + SKU + " Unknown error onPayment from Samsung Store"), heard);
    }

    @Test
    public void samsungPaymentTheStoreReportsIsFoundByItsItemAndAMadeUpReceiptIsRefusedByTheServer() throws Exception {
        MRGSSamsungIAP billing = samsung();
        // A payment the store reports with no purchase in flight is found by its item.
        billing.onPayment(new ErrorVo(0, ""), new PurchaseVo(SKU, "payment-1", "purchase-1", null));
        // The payment id goes to the server as transactionId; the server refuses the receipt, so
        // the item gets a fail line carrying the server's answer.
        await(() -> heard.size() == 3);

        assertEquals("fail " + SKU + " [SrvAns]receipt not paid", heard.get(2));
        assertTrue(MRGSServer.received.stream().anyMatch(request -> request.startsWith("BankCheckReceipt ")
                && request.contains("transactionId=payment-1")));
    }
}
