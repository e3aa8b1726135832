/*
 * Connects the app's billing layer to the Play Billing Library client, from loading product
 * details through launching purchases to confirming them with the store. init builds the client
 * with this object as its purchase listener, restores the persisted per-sku payload map, creates a
 * main-thread handler and starts connecting. Every store call goes through executeServiceRequest,
 * which runs it on the UI thread when connected or queues it until the connection callback drains
 * the queue. Products loaded by SkuDetailsCollector fill a cache that every buy, change and
 * restore path looks up by sku. Store results reach onPurchasesUpdated, are sent to the server in
 * the background, and come back through requestSuccess, which consumes or acknowledges before the
 * delegate hears of success through the handler.
 */
package ru.pelraro.mrgservice;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Pair;

import androidx.annotation.Nullable;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.RewardLoadParams;
import com.android.billingclient.api.RewardResponseListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import ru.pelraro.mrgservice.utils.MRGSPair;
import ru.pelraro.mrgservice.utils.MRGSStringUtils;
import ru.pelraro.mrgservice.utils.optional.Optional;

/**
 * A single shared instance, reached through instance(); as the client's PurchasesUpdatedListener
 * it receives the outcome of every billing flow it launches in onPurchasesUpdated.
 */
public class MRGSGoogleBillingV2 extends MRGSBilling implements PurchasesUpdatedListener
{
    /**
     * Created lazily by instance() and passed as the billing argument of every delegate callback
     * in the handler.
     */
    private static MRGSGoogleBillingV2 self;
    /**
     * Returned by getBillingName and also written as the billing name on each receipt request
     * built in sendRequestToServer.
     */
    static String NAME = "google";

    /**
     * App-level product types compared with item.type: CONS and REWARDED items are consumed after
     * server success, every other type is acknowledged, and SUBS alone selects the subscription
     * query type.
     */
    static String CONS = "cons";
    static String REWARDED = "rewarded";
    static String NONCONS = "noncons";
    static String SUBS = "subs";

    /**
     * Stays empty until setDelegate gets a non-null value; while empty the handler only logs each
     * result instead of dropping the message silently.
     */
    private Optional<MRGSBillingDelegate> delegate = Optional.empty();

    /**
     * Set by buyItemInternal and changeItemInternal; the cancel and error paths fall back to it
     * when the client reports no purchase list, so they can still name the item that failed. Empty
     * becomes "", which finds no product and yields a null item.
     */
    private Optional<String> currentSku = Optional.empty();

    /**
     * Built once in init; every other method assumes init has already run.
     */
    private BillingClient billingClient;
    /**
     * True only after a setup callback with response OK; cleared by a disconnect callback and by a
     * SERVICE_DISCONNECTED result in changeItemInternal.
     */
    private boolean connected;
    /**
     * Guards startConnection so that only one connection attempt is in flight at a time.
     */
    private boolean connecting;

    /**
     * Product cache keyed by sku, filled by addProductInfo. Lookups return the stored objects
     * themselves, so the buy and change methods that assign sku, developerPayload or purchaseToken
     * change the cached entry that later lookups see.
     */
    private final Map<String, MRGSGooglePurchaseItem> products = new ConcurrentHashMap<String, MRGSGooglePurchaseItem>();
    /**
     * Records non-consumable transaction ids per user in requestSuccess; purchaseComplete checks
     * it so a purchase already confirmed is not sent to the server a second time.
     */
    private MRGSBillingTransactions transactions;
    /**
     * Maps sku to a JSON string holding the user id and developer payload captured when the
     * purchase started; every change is written to the payload file.
     */
    private MRGSMap developerPayload;

    /**
     * Store requests waiting for a connection; proceedRequestQueue drains it once a setup attempt
     * finishes.
     */
    private ConcurrentLinkedQueue<Runnable> googleRequestQueue = new ConcurrentLinkedQueue<Runnable>();


    /**
     * Synchronized so that concurrent first calls still create one instance; the caller must run
     * init before any store call, since the client and the handler are null until then.
     */
    synchronized public static MRGSGoogleBillingV2 instance()
    {
        if (self == null)
        {
            self = new MRGSGoogleBillingV2();
        }
        return self;
    }

    /**
     * The client must exist before connectToService uses it, and the handler must exist before the
     * setup callback drains queued tasks that post messages to it.
     */
    void init(Context context)
    {
        MRGSLog.v("MRGSGoogleBillingV2 init");
        // Pending purchases are enabled, so purchases can arrive in the PENDING state, which
        // proceedPurchase routes to purchasePending.
        billingClient = BillingClient.newBuilder(context)
                .enablePendingPurchases()
                .setListener(this)
                .build();

        // A missing or undecodable payload file leaves an empty map, so putDeveloperPayload always
        // has a map to write into.
        Optional<MRGSMap> developerPayload = loadSkuDeveloperPayload();
        this.developerPayload = developerPayload.isPresent()?developerPayload.get():new MRGSMap();

        transactions = new MRGSBillingTransactions();
        initHandler();

        connectToService();
    }

    private void connectToService()
    {
        MRGSLog.d("MRGSGoogleBilling connectToService: connected="+connected+" connecting="+connecting);
        // Does nothing when already connected or while an attempt is still running, so repeated
        // calls from executeServiceRequest and onResume share a single attempt.
        if(!connected && ! connecting)
        {
            connecting = true;
            billingClient.startConnection(new BillingClientStateListener()
            {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult)
                {
                    // The connecting flag is cleared before connected is set, so a later call can
                    // retry after a failed setup.
                    connecting = false;
                    connected = billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK;
                    if(!connected)
                    {
                        MRGSLog.vp("MRGSGoogleBilling can not connect to billing service " + billingResult.getDebugMessage());
                    }
                    // The queue is drained whether or not setup succeeded, so tasks queued before
                    // a failure still run instead of waiting for the next attempt.
                    proceedRequestQueue();
                }

                @Override
                public void onBillingServiceDisconnected()
                {
                    MRGSLog.d("MRGSGoogleBilling onBillingServiceDisconnected");
                    // Only the flags are reset; a new connection starts with the next
                    // executeServiceRequest or onResume.
                    connecting = false;
                    connected = false;
                }
            });
        }
    }


    /**
     * Bound to the main looper, so every delegate callback runs on the main thread, whichever
     * thread posted the message.
     */
    private Handler handler;
    /////////////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////MRGSBilling imp//////////////////////////////////
    /////////////////////////////////////////////////////////////////////////////////////
    private static final int HANDLER_TYPE_LOAD_PRODUCTS = 1000;
    /**
     * Message kinds travel in msg.arg1 rather than msg.what; the callback switches on arg1.
     */
    private static final int HANDLER_TYPE_PURCHASE_PENDING = 1001;
    private static final int HANDLER_TYPE_PURCHASE_COMPLETE = 1002;
    private static final int HANDLER_TYPE_PURCHASE_FAIL = 1003;

    private void initHandler()
    {
        Handler.Callback callback = new Handler.Callback()
        {
            @Override
            public boolean handleMessage(Message msg)
            {
                // Returns true only when a case found the payload shape it expects; anything else
                // falls through to false, and the delegate is not called.
                switch (msg.arg1)
                {
                    case HANDLER_TYPE_LOAD_PRODUCTS:
                    {
                        Object obj = msg.obj;
                        // A null payload comes from the empty-input paths of the product loaders.
                        // The delegate gets an empty list and no auto-restore runs, because
                        // restoreTransaction needs a filled cache.
                        if(obj == null)
                        {
                            if(delegate.isPresent())
                            {
                                delegate.get().loadProductsDidFinished(MRGSGoogleBillingV2.self, new ArrayList<MRGSPurchaseItem>());
                            }
                            else
                            {
                                MRGSLog.v("MRGSGoogleBillingV2.handleMessage delegate not present");
                            }
                            break;
                        }
                        else if(obj instanceof ArrayList)
                        {
                            // The collector's result list holds MRGSGooglePurchaseItem objects,
                            // which requestFail also accepts as MRGSPurchaseItem, so the unchecked
                            // cast holds for lists posted by getProductsInfoWithTypes.
                            ArrayList<MRGSPurchaseItem> purchaseList = (ArrayList<MRGSPurchaseItem>)obj;
                            if(delegate.isPresent())
                            {
                                delegate.get().loadProductsDidFinished(MRGSGoogleBillingV2.self, purchaseList);
                            }
                            else
                            {
                                MRGSLog.v("MRGSGoogleBillingV2.handleMessage delegate not present");
                            }
                            // Restore runs after the delegate has seen the products, because
                            // restoreTransaction returns early while the product cache is empty.
                            if(autoRestoreTransactions)
                            {
                                restoreTransaction();
                            }
                            return true;
                        }
                    } break;
                    case HANDLER_TYPE_PURCHASE_PENDING:
                    {
                        Object obj = msg.obj;
                        if(obj instanceof MRGSPurchaseItem)
                        {
                            MRGSPurchaseItem item = (MRGSPurchaseItem)obj;
                            if(delegate.isPresent())
                            {
                                delegate.get().purchaseIsPending(MRGSGoogleBillingV2.self, item);
                            }
                            else
                            {
                                MRGSLog.v("MRGSGoogleBillingV2.handleMessage delegate not present");
                            }
                            return true;
                        }
                    } break;
                    case HANDLER_TYPE_PURCHASE_COMPLETE:
                    {
                        Object obj = msg.obj;
                        Bundle bundle = msg.getData();

                        // The delivered item and the "answer" bundle key must both be present;
                        // callDelegateSuccess always sets both.
                        if (obj instanceof MRGSPurchaseItem && bundle != null && bundle.containsKey("answer"))
                        {
                            MRGSPurchaseItem item = (MRGSPurchaseItem) obj;
                            String answer = bundle.getString("answer");
                            if(delegate.isPresent())
                            {
                                delegate.get().purchaseComplete(MRGSGoogleBillingV2.self, item, answer);
                            }
                            else
                            {
                                MRGSLog.v("MRGSGoogleBillingV2.handleMessage delegate not present");
                            }
                            return true;
                        }
                    } break;
                    case HANDLER_TYPE_PURCHASE_FAIL:
                    {
                        Object obj = msg.obj;
                        Bundle bundle = msg.getData();

                        // A null item is accepted here because the unknown-sku paths post failures
                        // without one; only the "answer" text is required.
                        if ((obj == null || obj instanceof MRGSPurchaseItem)
                                && bundle != null && bundle.containsKey("answer"))
                        {
                            MRGSPurchaseItem item = (MRGSPurchaseItem) obj;
                            String answer = bundle.getString("answer");
                            if(delegate.isPresent())
                            {
                                delegate.get().purchaseFail(MRGSGoogleBillingV2.self, item, answer);
                            }
                            else
                            {
                                MRGSLog.v("MRGSGoogleBillingV2.handleMessage delegate not present");
                            }
                            return true;
                        }
                    } break;
                }
                return false;
            }
        };
        handler = new Handler(Looper.getMainLooper(), callback);
    }

    private void proceedRequestQueue()
    {
        // A snapshot is taken and exactly those tasks are removed, so a task added concurrently
        // stays queued for the next drain rather than being lost.
        LinkedList<Runnable> listOfTasks = new LinkedList<>(googleRequestQueue);
        googleRequestQueue.removeAll(listOfTasks);
        while(!listOfTasks.isEmpty())
        {
            // Tasks are posted to the UI thread in the order they were queued.
            Runnable task = listOfTasks.poll();
            MRGSThreadUtil.invokeInUiThread(task);
        }
    }

    @Override
    public void setDelegate(MRGSBillingDelegate delegate)
    {
        MRGSLog.function();
        // Passing null empties the delegate, after which the handler only logs results.
        this.delegate = Optional.ofNullable(delegate);
    }

    @Override
    public MRGSPurchaseItem getProductInfo(String sku)
    {
        // An unknown sku has no product: null.
        return getProductInfoInternal(sku).orElse(null);

    }

    /**
     * Looks up by the item's sku and copies the caller's developerPayload onto the cached item, so
     * buyItemInternal persists that payload. A null item or sku, or an uncached sku, yields empty.
     */
    private Optional<MRGSGooglePurchaseItem> getProductInfoInternal(MRGSPurchaseItem purchaseItem)
    {
        MRGSLog.function();
        Optional<MRGSGooglePurchaseItem> item;
        if(purchaseItem!=null && purchaseItem.sku != null && products.containsKey(purchaseItem.sku))
        {
            item = getProductInfoInternal(purchaseItem.sku);
            if(item.isPresent())
            {
                item.get().developerPayload = purchaseItem.developerPayload;
                return item;
            }
        }
        MRGSLog.d("getProductInfoInternal purchaseItem is: " + null);
        item = Optional.empty();
        return item;
    }

    private Optional<MRGSGooglePurchaseItem> getProductInfoInternal(String sku)
    {
        MRGSLog.function();
        MRGSGooglePurchaseItem item;
        // A null or uncached sku yields empty, and public callers turn that into a null item or a
        // failure.
        if(sku!=null && products.containsKey(sku))
        {
            item = products.get(sku);
            MRGSLog.d("getProductInfoInternal item is: " + item);
            return Optional.ofNullable(item);
        }
        else
        {
            MRGSLog.d("getProductInfoInternal item is: " + null);
            return Optional.empty();
        }

    }

    private void addProductInfo(MRGSGooglePurchaseItem skuDetails)
    {
        MRGSLog.function();
        MRGSLog.d("add item sku: " + skuDetails.sku + "; item: "+ skuDetails);
        // Replaces any earlier entry for the same sku, so reloading products refreshes the details
        // and drops per-purchase fields written onto the old object.
        products.put(skuDetails.sku, skuDetails);
        MRGSLog.d("size: " + products.size());
    }

    @Override
    public void getProductsInfoWithTypes(final ArrayList<Pair<String, String>> idList)
    {
        MRGSLog.function();
        // The integration flag is set before the input is checked, so an empty call still counts
        // as a load attempt.
        MRGSIntegrationCheck.getInstance().setBankLoadProductsCalled();
        // A null or empty list posts LOAD_PRODUCTS with no payload, and the delegate receives an
        // empty list. Otherwise the query waits for a connection if needed.
        if(idList!=null && !idList.isEmpty())
        {
            executeServiceRequest(new Runnable()
            {
                @Override
                public void run()
                {
                    // For example, [("gold","cons"),("vip","subs")] leads to two queries, INAPP
                    // for gold and then SUBS for vip; each returned item is cached before the
                    // whole list is posted.
                    SkuDetailsCollector collector = new SkuDetailsCollector(idList, billingClient, new SkuDetailsCollector.MRGSSkuDetailsListener()
                    {
                        @Override
                        public void onSkuDetailsResponse(List<MRGSGooglePurchaseItem> items)
                        {
                            for (MRGSGooglePurchaseItem item: items)
                            {
                                addProductInfo(item);
                            }
                            MRGSLog.v("onSkuDetailsResponse");
                            Message msg = new Message();
                            msg.arg1 = HANDLER_TYPE_LOAD_PRODUCTS;
                            msg.obj = items;
                            handler.sendMessage(msg);
                        }
                    });
                    // Starts the chain of queries; the listener fires once, after the last query
                    // answers OK.
                    collector.collect();
                }
            });
        }
        else
        {
            Message msg = new Message();
            msg.arg1 = HANDLER_TYPE_LOAD_PRODUCTS;
            handler.sendMessage(msg);
        }
    }

    @Override
    public void getProductsInfoFromPurchaseInfo(final ArrayList<MRGSPurchaseItem> items)
    {
        MRGSLog.function();
        if(items!=null && !items.isEmpty())
        {
            // Keeps the order of the items and pairs each sku with its app type, the input
            // getProductsInfoWithTypes expects.
            ArrayList<Pair<String, String>> itemsWithTypes = new ArrayList<>(items.size());
            for (MRGSPurchaseItem item : items)
            {
                itemsWithTypes.add(new Pair<>(item.sku, item.type));
            }
            getProductsInfoWithTypes(itemsWithTypes);
        }
        else    //null or empty items
        {
            MRGSLog.error("getProductsInfoFromPurchaseInfo called with empty list");
            Message msg = new Message();
            msg.arg1 = HANDLER_TYPE_LOAD_PRODUCTS;
            handler.sendMessage(msg);
        }
    }

    /**
     * Runs up to two product detail queries one after another, one per store SkuType, and collects
     * their results into one list for a single listener call.
     */
    private static class SkuDetailsCollector implements SkuDetailsResponseListener
    {

        private BillingClient client;
        private ArrayList<MRGSGooglePurchaseItem> result;
        /**
         * Maps each requested sku to its app type, since store details only carry the store type;
         * fillResult uses it to restore types such as "cons" or "rewarded".
         */
        private TreeMap<String, String> mrgsProductTypes = new TreeMap<>();

        public interface MRGSSkuDetailsListener {
            void onSkuDetailsResponse(List<MRGSGooglePurchaseItem> items);
        }

        /**
         * Each pending query pairs a store SkuType with the skus to ask for; collect polls one at
         * a time.
         */
        private Queue<MRGSPair<String, List<String>>> items = new LinkedList<>();
        private MRGSSkuDetailsListener listener;

        SkuDetailsCollector(ArrayList<Pair<String, String>> items, BillingClient client, MRGSSkuDetailsListener listener)
        {
            this.client = client;
            this.listener = listener;
            result = new ArrayList<>(items.size());
            ArrayList<String> inapp = new ArrayList<>();
            ArrayList<String> subs = new ArrayList<>();
            // Skus must not be null, because TreeMap rejects null keys. Only the SUBS type goes to
            // the subscription query; every other type, null included, is queried as INAPP.
            for(Pair<String, String> item : items)
            {
                mrgsProductTypes.put(item.first, item.second);
                if(SUBS.equals(item.second))
                {
                    subs.add(item.first);
                }
                else
                {
                    inapp.add(item.first);
                }
            }
            // INAPP is queued before SUBS, so in-app results come first in the result list.
            if(inapp.size()>0)
            {
                this.items.add(new MRGSPair<String, List<String>>(BillingClient.SkuType.INAPP, inapp));
            }
            if(subs.size()>0)
            {
                this.items.add(new MRGSPair<String, List<String>>(BillingClient.SkuType.SUBS, subs));
            }
        }

        void collect()
        {
            // With no queries left, the accumulated result goes to the listener; each OK response
            // calls collect again to move to the next query.
            MRGSPair<String, List<String>> skus = items.poll();
            if(skus != null)
            {
                SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                params.setSkusList(skus.second).setType(skus.first);
                client.querySkuDetailsAsync(params.build(), this);
            }
            else
            {
                listener.onSkuDetailsResponse(result);
            }
        }

        @Override
        public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
            // Only an OK response adds results and continues the chain.
            if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
            {
                fillResult(skuDetailsList);
                collect();
            }
            else
            {
                MRGSLog.error("Error loading skuDetails. Response code: "+billingResult.getResponseCode());
            }
        }

        private void fillResult(List<SkuDetails> skuDetailsList) {
            for(SkuDetails item : skuDetailsList)
            {
                MRGSGooglePurchaseItem purchaseItem = MRGSGooglePurchaseItem.fromGoogleDetails(item);
                // The app type comes from the request pairs; a sku returned by the store that was
                // not requested gets a null type.
                purchaseItem.type = mrgsProductTypes.get(item.getSku());
                result.add(purchaseItem);
            }
        }
    }

    @Override
    public void loadRewardedSku(String sku, final BillingRewardListener listener)
    {
        MRGSLog.function();

        // The sku must already be in the product cache; if it is not, the listener's error
        // callback runs at once on the caller's thread and no store request is made.
        Optional<MRGSGooglePurchaseItem> optionalItem = getProductInfoInternal(sku);
        if(!optionalItem.isPresent()){
            MRGSLog.error("loadRewardedSku item is null");
            listener.onRewardResponseError();

        }
        else
        {
            final MRGSGooglePurchaseItem item = optionalItem.get();
            executeServiceRequest(new Runnable()
            {
                @Override
                public void run()
                {
                    RewardLoadParams.Builder builder = RewardLoadParams.newBuilder();
                    // Uses the store details kept in the cached item from the last product load.
                    builder.setSkuDetails(item.getSkuDetails());
                    billingClient.loadRewardedSku(builder.build(), new RewardResponseListener()
                    {
                        @Override
                        public void onRewardResponse(BillingResult billingResult)
                        {
                            // The raw response code goes to the listener unchanged; it decides
                            // what counts as success.
                            listener.onRewardResponse(billingResult.getResponseCode());
                        }
                    });
                }
            });
        }
    }

    @Override
    public void buyItem(String sku)
    {
        MRGSLog.function();
        // Every buyItem variant resolves the sku through the product cache, so products must be
        // loaded first. An unknown sku posts a failure with a null item and sends the pay log,
        // since byUser is false.
        Optional<MRGSGooglePurchaseItem> item = getProductInfoInternal(sku);
        if(!item.isPresent())
        {
            requestFail("MRGSGooglePurchaseItem is null", (MRGSPurchaseItem) null, false);
        }
        else
        {
            buyItemInternal(item.get());
        }
    }

    @Override
    public void buyItem(String sku, String type)
    {
        MRGSLog.function();
        Optional<MRGSGooglePurchaseItem> itemOptional = getProductInfoInternal(sku);
        if (!itemOptional.isPresent())
        {
            requestFail("MRGSGooglePurchaseItem is null", (MRGSPurchaseItem)null, false);
        }
        else
        {
            MRGSGooglePurchaseItem item = itemOptional.get();
            // Writes the sku onto the cached item that already has this sku as its cache key.
            item.sku = sku;
            buyItemInternal(item);
        }
    }

    @Override
    public void buyItem(String sku, String type, String developerPayload)
    {
        MRGSLog.function();
        Optional<MRGSGooglePurchaseItem> itemOptional = getProductInfoInternal(sku);
        if(!itemOptional.isPresent())
        {
            requestFail("MRGSGooglePurchaseItem is null", (MRGSPurchaseItem)null, false);
        }
        else
        {
            MRGSGooglePurchaseItem item = itemOptional.get();
            item.sku = sku;
            // The payload is stored on the shared cached item and persisted by buyItemInternal
            // before the flow starts.
            item.developerPayload = developerPayload;
            buyItemInternal(item);
        }
    }

    @Override
    public void buyItem(MRGSPurchaseItem purchase)
    {
        MRGSLog.function();
        Optional<MRGSGooglePurchaseItem> itemOptional = getProductInfoInternal(purchase);
        if(!itemOptional.isPresent())
        {
            requestFail("MRGSGooglePurchaseItem is null", (MRGSPurchaseItem)null, false);
        }
        else
        {
            MRGSGooglePurchaseItem item = itemOptional.get();
            item.developerPayload = purchase.developerPayload;
            buyItemInternal(item);
        }
    }

    private void buyItemInternal(final MRGSGooglePurchaseItem purchaseItem)
    {
        MRGSLog.function();
        MRGSIntegrationCheck.getInstance().setBankBuyProductCalled();
        // The activity is captured now and used later by the runnable, which may run only after a
        // connection is made.
        final Activity activity = MRGService.instance().getCurrentActivity();
        if(purchaseItem==null)
        {
            requestFail("[MRGS] BuyItem: purchase null", "", (MRGSMap)null);
        }
        else
        {
            // Set before the activity and user checks, so a later cancel that carries no purchase
            // list refers to this sku even if this attempt stopped early.
            currentSku = Optional.of(purchaseItem.sku);
            if(activity==null)
            {
                requestFail("[MRGS] BuyItem: activity is null", purchaseItem, false);
            }
            else
            {
                // The payload record stores this user id, and sendRequestToServer later uses it to
                // credit consumables to the user who started the purchase.
                final Optional<String> userId = MRGSUsers.instance().getCurrentUserIdOptional();
                if(!userId.isPresent()) //if current user is unknown - we can't continue the process of purchasing
                {
                    requestFail("[MRGS] BuyItem: current user is unknown! Payment is not available!", purchaseItem, false);
                }
                else
                {
                    //Сохраняем developerPayload вместе с ID пользователя локально по ID покупаемого товара.
                    putDeveloperPayload(purchaseItem.sku, purchaseItem.developerPayload);

                    executeServiceRequest(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            MRGSMetrics.addMetric(-2, 1, 2, 2);
                            BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                                    .setSkuDetails(purchaseItem.getSkuDetails())
                                    .build();
                            // Called in a runnable that executeServiceRequest runs on the UI
                            // thread.
                            final BillingResult result = billingClient.launchBillingFlow(activity, flowParams);
                            // OK only means the purchase UI opened; the outcome arrives later in
                            // onPurchasesUpdated.
                            if (result.getResponseCode() == BillingClient.BillingResponseCode.OK)
                            {
                                //Успешно запустили покупку. окно открыто и ждет действий от пользователя
                            } else
                            {
                                requestFail("Can not start purchase flow: " + result.getResponseCode(), purchaseItem, false);
                            }
                        }
                    });
                }
            }
        }
    }

    @Override
    public void changeItem(String newId, String oldId, String type)
    {
        MRGSLog.function();
        Optional<MRGSGooglePurchaseItem> newItemOptional = getProductInfoInternal(newId);
        Optional<MRGSGooglePurchaseItem> oldItemOptional = getProductInfoInternal(oldId);
        // Both skus must be in the product cache; if either is missing, a failure with no item is
        // posted and nothing is launched.
        if(!newItemOptional.isPresent() || !oldItemOptional.isPresent()){
            requestFail("[MRGS] changeItem: purchase null", "", (MRGSMap)null);
        }
        else
        {
            MRGSGooglePurchaseItem newItem = newItemOptional.get();
            MRGSGooglePurchaseItem oldItem = oldItemOptional.get();
            newItem.sku = newId;
            oldItem.sku = oldId;
            changeItemInternal(newItem, oldItem);
        }

    }

    @Override
    public void changeItem(String newId, String oldId, String type, String developerPayload)
    {
        MRGSLog.function();
        Optional<MRGSGooglePurchaseItem> newItemOptional = getProductInfoInternal(newId);
        Optional<MRGSGooglePurchaseItem> oldItemOptional = getProductInfoInternal(oldId);
        if(!newItemOptional.isPresent() || !oldItemOptional.isPresent()){
            requestFail("[MRGS] changeItem: purchase null", "", (MRGSMap)null);
        }
        else
        {
            MRGSGooglePurchaseItem newItem = newItemOptional.get();
            MRGSGooglePurchaseItem oldItem = oldItemOptional.get();
            newItem.developerPayload = developerPayload;
            changeItemInternal(newItem, oldItem);
        }

    }

    @Override
    public void changeItem(MRGSPurchaseItem newPurchase, MRGSPurchaseItem oldPurchase)
    {
        MRGSLog.function();
        Optional<MRGSGooglePurchaseItem> newItemOptional = getProductInfoInternal(newPurchase);
        Optional<MRGSGooglePurchaseItem> oldItemOptional = getProductInfoInternal(oldPurchase);
        if(!newItemOptional.isPresent() || !oldItemOptional.isPresent()){
            requestFail("[MRGS] changeItem: purchase null", "", (MRGSMap)null);
        }
        else
        {
            changeItemInternal(newItemOptional.get(), oldItemOptional.get());
        }

    }

    @Override
    public void redeemPromoCode(String promoCode)
    {
        Activity activity = MRGService.instance().getCurrentActivity();
        // The promo code is appended to the redeem address and opened with ACTION_VIEW.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/redeem?code=" + promoCode));
        // With no current activity nothing is launched, and no delegate callback follows.
        if (activity != null) {
            activity.startActivity(intent);
        }
    }

    /**
     * Follows the same checks and payload saving as buyItemInternal, but the flow also names the
     * old sku through setOldSku, so the store replaces the old purchase with the new one.
     */
    private void changeItemInternal(final MRGSGooglePurchaseItem newPurchase,final MRGSGooglePurchaseItem oldPurchase)
    {
        final Activity activity = MRGService.instance().getCurrentActivity();
        if(activity==null)
        {
            requestFail("[MRGS] changeItem: activity is null", newPurchase, false);
        }
        else
        {
            currentSku = Optional.of(newPurchase.sku);
            final Optional<String> userId = MRGSUsers.instance().getCurrentUserIdOptional();
            if(!userId.isPresent()) //if current user is unknown - we can't continue the process of purchasing
            {
                requestFail("[MRGS] changeItem: current user is unknown! Payment is not available!", newPurchase, false);
            }
            else
            {
                //Сохраняем developerPayload вместе с ID пользователя локально по ID покупаемого товара.
                putDeveloperPayload(newPurchase.sku, newPurchase.developerPayload);

                executeServiceRequest(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                                .setSkuDetails(newPurchase.getSkuDetails())
                                .setOldSku(oldPurchase.sku)
                                .build();
                        final BillingResult result = billingClient.launchBillingFlow(activity, flowParams);
                        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK)
                        {
                            //Успешно запустили покупку. окно открыто и ждет действий от пользователя
                        } else
                        {
                            // SERVICE_DISCONNECTED clears the connected flag, so the next
                            // executeServiceRequest queues its task and reconnects instead of
                            // calling an unconnected client.
                            if (result.getResponseCode() == BillingClient.BillingResponseCode.SERVICE_DISCONNECTED)
                            {
                                connected = false;
                            }
                            requestFail("Can not start changeItem: "+result.getResponseCode(), newPurchase, false);
                        }
                    }
                });
            }
        }
    }

    private void executeServiceRequest(Runnable runnable)
    {
        // Runs the request at once only when the connected flag is set and the client reports
        // ready.
        if(isBillingAvailable())
        {
            MRGSThreadUtil.invokeInUiThread(runnable);
        }
        else
        {
            // Queues before connecting, so if setup completes quickly its drain still finds this
            // task.
            googleRequestQueue.add(runnable);
            connectToService();
        }
    }

    /**
     * Off by default; when true, each product load that returns a list also runs
     * restoreTransaction.
     */
    private boolean autoRestoreTransactions = false;

    @Override
    public void autoRestoreTransactions(boolean value)
    {
        MRGSLog.v("autoRestoreTransactions is " + (value ? "enabled" : "disabled"));
        autoRestoreTransactions = value;
    }

    @Override
    public void restoreTransaction()
    {
        MRGSLog.function();
        MRGSIntegrationCheck.getInstance().setBankRestoreProductsCalled();
        // Restore needs a filled product cache, because purchaseComplete drops purchases whose sku
        // is not cached; with an empty cache it only logs.
        if(products.size()>0)
        {
            executeServiceRequest(new Runnable() {
                @Override
                public void run() {

                    LinkedList<Purchase> purchases = new LinkedList<>();
                    // Both in-app and subscription purchases are gathered; a failed query for one
                    // type is logged and the other type's purchases are still processed.
                    for(String purchaseType : new String[]{BillingClient.SkuType.INAPP, BillingClient.SkuType.SUBS})
                    {
                        // The call returns its result directly, so both types are gathered in this
                        // runnable before any processing starts.
                        Purchase.PurchasesResult purchasesResult = billingClient.queryPurchases(purchaseType);
                        if(purchasesResult.getBillingResult().getResponseCode() == BillingClient.BillingResponseCode.OK)
                        {
                            purchases.addAll(purchasesResult.getPurchasesList());
                        }
                        else
                        {
                            MRGSLog.v("restoreTransaction: "+purchasesResult.getBillingResult().getDebugMessage());
                        }
                    }
                    // With nothing owned, no delegate callback follows; the delegate hears only
                    // about purchases that were found.
                    if(purchases.isEmpty())
                    {
                        MRGSLog.v("restoreTransaction list is empty");
                    }
                    else
                    {
                        proceedPurchasesAsync(purchases);
                    }

                }
            });
        }
        else
        {
            MRGSLog.v("restoreTransaction called but products list is empty");
        }
    }

    @Override
    public void onResume()
    {
        // Restores the connection if it dropped while the app was away; it does nothing when
        // already connected or connecting.
        connectToService();
    }
    @Override
    public void onPause()
    {
        // Only logs; the client connection is kept while paused.
        MRGSLog.function();
    }
    ////////////////////////////////payment//////////////////////////////////
    @Override
    void requestSuccess(final String answer, final String googleItemSku, MRGSMap _package)
    {
        // Called with the server's answer to a sent receipt. When no sku is given, it is recovered
        // from the GOOGLE_ITEM entry of the SENDING_PARAMS map in _package, which is read without
        // a null check and so must not be null.
        MRGSLog.function(true);
        MRGSLog.v("MRGSGoogleBilling requestSuccess answer: " + answer);
        String itemId = googleItemSku;
        MRGSMap sendingParams = (MRGSMap) _package.get("SENDING_PARAMS");
        if (MRGSStringUtils.isEmpty(itemId) && sendingParams != null)
        {
            String googleItem = (String) sendingParams.get("GOOGLE_ITEM");
            if (!MRGSStringUtils.isEmpty(googleItem))
            {
                //Если itemId не передан, вытаскиваем его из сохраненной информации о покупке.
                MRGSPurchaseItem item = MRGSPurchaseItem.createWithPurchaseInfo(googleItem);
                itemId = item.sku;
            }
        }
        // An sku missing from the cache fails with an empty item id, so the delegate gets a null
        // item.
        Optional<MRGSGooglePurchaseItem> item = getProductInfoInternal(itemId);
        if (item.isPresent())
        {
            requestSuccess(answer, item.get());
        } else
        {
            requestFail("[MRGS] requestSuccess: purchase null", "", (MRGSMap)null);
        }
    }

    private void requestSuccess(final String answer, final MRGSGooglePurchaseItem item)
    {
        MRGSLog.function(true);
        if (item != null)
        {
            // Consumables and rewarded items are consumed so they can be bought again; the item
            // type must be set, since equals is called on it.
            if (item.type.equals(CONS) || item.type.equals(REWARDED))
            {
                consumeBuyedItemAsync(answer, item);
            }
            else
            {
                // The transaction is recorded, under the current user or "", before acknowledging,
                // so a later redelivery of this purchase is reported as already bought without
                // being resent.
                transactions.saveTransaction(item.transactionId, MRGSUsers.instance().getCurrentUserIdOptional().orElse(""));
                acknowladgeBoughtItemAsync(answer, item);
            }
        }
    }

    private void callDelegateSuccess(final String answer, final MRGSGooglePurchaseItem item)
    {
        MRGSLog.function(true);
        Bundle bundle = new Bundle();
        bundle.putString("answer", answer);

        Message msg = new Message();
        msg.arg1 = HANDLER_TYPE_PURCHASE_COMPLETE;
        msg.obj = item;
        msg.setData(bundle);

        // The pay log is cleared because this purchase has finished successfully.
        MRGSPayLog.instance().clear();
        handler.sendMessage(msg);
    }

    @Override
    void requestFail(final String answer, final String itemId, MRGSMap _package)
    {
        // A null or empty item id fails with a null item; a known sku fails with its cached item.
        if(itemId==null || itemId.length() == 0)
        {
            requestFail(answer, (MRGSPurchaseItem) null, false);
        }
        else
        {
            // An unknown sku gets a new empty MRGSPurchaseItem, so the delegate receives an object
            // rather than null.
            Optional<MRGSGooglePurchaseItem> item = getProductInfoInternal(itemId);
            requestFail(answer, item.isPresent() ? item.get() : new MRGSPurchaseItem(), false);
        }
    }

    /**
     *
     * @param answer описание ошибки
     * @param item покупка
     * @param byUser - признак отмены пользователем
     */
    private void requestFail(final String answer, final MRGSPurchaseItem item, boolean byUser)
    {
        // Logs the failure, adds it to the pay log, sends the log to the server unless the user
        // cancelled, and posts a FAIL message to the main-thread handler.
        MRGSLog.function(true);
        MRGSLog.error("Billing " + answer);
        MRGSPayLog.log("requestFail", "Answer from server " + answer, item);

        Bundle bundle = new Bundle();
        bundle.putString("answer", answer);

        if (!byUser)
        {
            MRGSPayLog.instance().sendToServer(answer);
        }

        Message msg = new Message();
        msg.arg1 = HANDLER_TYPE_PURCHASE_FAIL;
        msg.obj = item;
        msg.setData(bundle);

        handler.sendMessage(msg);
    }

    @Override
    public String getBillingName() {
        return NAME;
    }

    @Override
    public boolean isBillingAvailable(Context context)
    {
        MRGSLog.function();
        return isBillingAvailable();
    }
    private boolean isBillingAvailable()
    {
        // Both must hold, so a client that stopped being ready without a disconnect callback still
        // counts as unavailable.
        boolean result = connected && billingClient.isReady();
        MRGSLog.v("isBillingAvailable: "+result);
        return result;
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, @Nullable List<Purchase> purchases)
    {
        MRGSLog.function();
        // OK with a list processes the purchases; an OK result with a null list falls through to
        // the error branch and is reported as a failure.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null)
        {
            MRGSMetrics.addMetric(-2, 1, 1, 3);
            proceedPurchasesAsync(purchases);
        }
        else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED)
        {
            // A cancel goes through userCanceledPurchases, whose failures are flagged as user-made
            // so the pay log is not sent.
            MRGSMetrics.addMetric(-2, 1, 2, 12);
            userCanceledPurchases(Optional.ofNullable(purchases));
        }
        else
        {
            // Any other code is passed on as text and appears in each failure message.
            MRGSMetrics.addMetric(-2, 1, 2, 4);
            proceedPurchasesError(Optional.ofNullable(purchases), "" + billingResult.getResponseCode());
        }
    }

    private void userCanceledPurchases(Optional<List<Purchase>> purchases)
    {
        MRGSLog.function();
        // Posts one failure for each purchase in the list; without a list, one failure for
        // currentSku. Uncached skus give a null item.
        if(purchases.isPresent())
        {
            for (Purchase purchase : purchases.get())
            {
                requestFail("[User] Пользователь отказался от покупки RESPONSE_CODE = BILLING_RESPONSE_RESULT_USER_CANCELED",
                        getProductInfo(purchase.getSku()), true);
            }
        }
        else
        {
            // Reached when the client gives no purchase list, which is why currentSku is kept.
            requestFail("[User] Пользователь отказался от покупки RESPONSE_CODE = BILLING_RESPONSE_RESULT_USER_CANCELED",
                    getProductInfo(currentSku.orElse("")), true);
        }
    }

    private void proceedPurchasesError(Optional<List<Purchase>> purchases, String errorCode)
    {
        MRGSLog.function();
        MRGSLog.error("proceedPurchasesError: " + errorCode);
        // Same shape as userCanceledPurchases, but byUser is false, so each failure also sends the
        // pay log.
        if(purchases.isPresent())
        {
            for (Purchase purchase : purchases.get())
            {
                requestFail("[Billing] Ошибка при покупке RESPONSE_CODE  = " + errorCode,
                        getProductInfo(purchase.getSku()), false);
            }
        }
        else
        {
            requestFail("[Billing] Ошибка при покупке RESPONSE_CODE  = " + errorCode,
                    getProductInfo(currentSku.orElse("")), false);
        }
    }

    private void proceedPurchasesAsync(List<Purchase> purchases)
    {
        MRGSLog.function();
        // Copied before handing off, so changes the caller makes to its list later do not affect
        // the background loop.
        final LinkedList<Purchase> purchaseCopy = new LinkedList<>(purchases);
        // Purchases are handled one by one on a background thread; their results reach the
        // delegate through the handler.
        MRGSThreadUtil.invokeInBackground(new Runnable() {
            @Override
            public void run() {

                for(Purchase purchase : purchaseCopy)
                {
                    proceedPurchase(purchase);
                }
            }
        });
    }


    private void proceedPurchase(Purchase purchase) {
        MRGSLog.function();
        // Only the three listed states are handled; any other state value is skipped without a
        // callback.
        switch (purchase.getPurchaseState())
        {
            case Purchase.PurchaseState.UNSPECIFIED_STATE:
                requestFail("proceedPurchase UNSPECIFIED_STATE",
                        getProductInfo(purchase.getSku()), false);
                break;

            case Purchase.PurchaseState.PURCHASED:
                purchaseComplete(purchase);
                break;

            case Purchase.PurchaseState.PENDING:
                purchasePending(purchase);
                break;
        }
    }

    private void purchaseComplete(final Purchase purchase)
    {
        MRGSLog.function();
        String productId = purchase.getSku();
        // The purchase is logged and tracked even when the sku is not cached; only the server step
        // needs the cached item.
        Optional<MRGSGooglePurchaseItem> optionalItem = getProductInfoInternal(productId);

        String rawPurchaseInfo = "";
        if(optionalItem.isPresent())
        {
            rawPurchaseInfo = optionalItem.get().rawPurchaseInfo;
        }

        final String purchaseData = purchase.getOriginalJson();
        String dataSignature = purchase.getSignature();
        // The payload saved at purchase time is sent as the original payload, or "" if none was
        // stored for this sku.
        String developerPayload = getOriginalDeveloperPayload(purchase.getSku()).orElse("");
        logPurchase(rawPurchaseInfo, purchaseData, dataSignature, developerPayload);
        sendPurchaseToTracker(rawPurchaseInfo, purchaseData, dataSignature);

        if (optionalItem.isPresent()) {
            MRGSGooglePurchaseItem item = optionalItem.get();
            item.purchaseToken = purchase.getPurchaseToken();
            String transactionId = getTransactionId(item.sku, purchase);
            // A transaction already recorded for this user is reported as a success with no
            // consume, acknowledge or server request.
            if (transactions.isTransactionSent(transactionId, MRGSUsers.instance().getCurrentUserIdOptional().orElse("")))
            {
                callDelegateSuccess("[MRGS] Item already bought", item);
            } else {
                // The server answer arrives later through the requestSuccess or requestFail
                // override.
                sendRequestToServer(purchase, item, developerPayload);
            }
        } else {
            // Passing the sku lets the requestFail override look it up again; it misses and posts
            // an empty MRGSPurchaseItem.
            requestFail("[MRGS] purchaseComplete. Ошибка при покупке item is null",
                    purchase.getSku(), null);
        }
    }

    private void logPurchase(String rawPurchaseInfo, String purchaseData, String dataSignature, String developerPayload)
    {
        MRGSLog.vp("purchaseData = " + purchaseData);
        MRGSLog.vp("dataSignature = " + dataSignature);
        MRGSLog.vp("purchaseInfo = " + rawPurchaseInfo);
        MRGSLog.vp("payload = " + developerPayload);
    }

    private void sendPurchaseToTracker(String rawPurchaseInfo, String purchaseData, String dataSignature)
    {
        //Генерируем событие покупки для MyTracker
        if (MRGSMyTracker.getInstance() != null && MRGSMyTracker.getInstance().isEnable()) {
            // Runs only when the tracker instance exists and is enabled.
            MRGSMyTracker.getInstance().trackPurchaseEvent(rawPurchaseInfo, purchaseData, dataSignature);
        }
    }

    private void sendRequestToServer(Purchase purchase, MRGSGooglePurchaseItem purchaseItem, String originalDeveloperPayload)
    {
        // The receipt is a JSON object holding the store signature and the original purchase JSON.
        String receipt = MRGSJson.stringWithMap(new MRGSMap()
                .addObject("signature", purchase.getSignature())
                .addObject("data", purchase.getOriginalJson()));

        // Stored on the item, so the later requestSuccess records this id for non-consumables.
        purchaseItem.transactionId = getTransactionId(purchaseItem.sku, purchase);
        purchaseItem.resultCode = purchase.getPurchaseState();
        MRGSRequest.BankCheckReceipt request = new MRGSRequest.BankCheckReceipt(false);
        request.setGooglePurchaseInfo(purchaseItem.rawPurchaseInfo, purchase.getOriginalJson(), purchase.getSignature());
        // The price in micros is used when it is positive and a currency code exists; otherwise
        // the item's price field is used.
        if(purchaseItem.getSkuDetails().getPriceAmountMicros() > 0
                && !MRGSStringUtils.isEmpty(purchaseItem.getSkuDetails().getPriceCurrencyCode()))
        {
            // Micros are millionths of the currency unit, so 1990000 micros becomes 1.99.
            double price = purchaseItem.getSkuDetails().getPriceAmountMicros() * 1e-6;
            request.setPrice(price, purchaseItem.getSkuDetails().getPriceCurrencyCode());
        }
        else
        {
            request.setPrice(purchaseItem.price);
        }
        if(purchaseItem.type.equals(REWARDED))
        {
            // Rewarded items always report zero USD, overriding whichever price was set above.
            request.setPrice(0.0, "USD");
        }
        request
                .setProductDescription(purchaseItem.description)
                .setProductTitle(purchaseItem.title)
                .setProductSku(purchaseItem.sku)
                .setTransactionReceipt(receipt)
                .setTransactionId(purchaseItem.transactionId)
                .setDeveloperPayload(originalDeveloperPayload)
                .setBilling(NAME);

        if(purchaseItem.type.equals(CONS) || purchaseItem.type.equals(REWARDED))
        {

            // Consumables are credited to the user saved with the payload when the purchase began,
            // falling back to the current user and then "", so a purchase delivered after a user
            // switch goes to its buyer.
            request.setUserId(getUserFromDeveloperPayload(purchase.getSku()).orElse(MRGSUsers.instance().getCurrentUserIdOptional().orElse("")));
        }
        else
        {
            request.setUserId(MRGSUsers.instance().getCurrentUserIdOptional().orElse(""));
        }
        // An empty order id marks the purchase as promotional; the same condition makes
        // getTransactionId build a hash instead of using the order id.
        if(MRGSStringUtils.isEmpty(purchase.getOrderId()))
        {
            request.setPromoFlag(true);
        }
        if(purchaseItem.hasIntroductoryPrice())
        {
            // The introductory price follows the same rule as the main price: micros with a
            // currency code when positive, otherwise the details' price string.
            if(purchaseItem.getSkuDetails().getIntroductoryPriceAmountMicros() > 0
                    && !MRGSStringUtils.isEmpty(purchaseItem.getSkuDetails().getPriceCurrencyCode()))
            {
                double price = purchaseItem.getSkuDetails().getIntroductoryPriceAmountMicros() * 1e-6;
                request.addOfferPrice(price, purchaseItem.getSkuDetails().getPriceCurrencyCode());
            }
            else
            {
                request.addOfferPrice(purchaseItem.getSkuDetails().getIntroductoryPrice());
            }
        }
        request.setProductType(purchaseItem.type);
        MRGSLog.vp("billing params2Send = " + request.build());
        // Queued for sending; the server's reply comes back through requestSuccess or requestFail.
        MRGSTransferManager.addToSendingBuffer(request.build());

        MRGSLog.v("информация о товаре отправлена");
    }

    private void purchasePending(final Purchase purchase)
    {
        MRGSLog.function();
        Message msg = new Message();
        msg.arg1 = HANDLER_TYPE_PURCHASE_PENDING;
        // An uncached sku gives a null item, and the PENDING case in the handler needs an
        // MRGSPurchaseItem, so such a message never reaches the delegate.
        msg.obj = getProductInfo(purchase.getSku());

        handler.sendMessage(msg);
    }

    private void consumeBuyedItemAsync(final String answer, final MRGSGooglePurchaseItem item)
    {
        MRGSLog.function();
        MRGSThreadUtil.invokeInBackground(new Runnable()
        {
            @Override
            public void run()
            {
                // Always queries in-app purchases, since only CONS and REWARDED items are
                // consumed.
                Purchase.PurchasesResult purchasesResult = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
                if(purchasesResult.getBillingResult().getResponseCode() == BillingClient.BillingResponseCode.OK)
                {
                    List<Purchase> purchases = purchasesResult.getPurchasesList();
                    for(Purchase purchase : purchases)
                    {
                        // Every owned purchase with a matching sku is consumed, and each consume
                        // posts its own success or failure, so two matches produce two delegate
                        // callbacks.
                        if(purchase.getSku().equals(item.sku))
                        {
                            ConsumeParams consumeParams = ConsumeParams.newBuilder()
                                    .setPurchaseToken(purchase.getPurchaseToken())
                                    .build();
                            billingClient.consumeAsync(consumeParams, new ConsumeResponseListener()
                            {
                                @Override
                                public void onConsumeResponse(BillingResult billingResult, String purchaseToken)
                                {
                                    if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
                                    {
                                        callDelegateSuccess(answer, item);
                                    }
                                    else
                                    {
                                        requestFail("[MRGS] consumeBuyedItemAsync error: "+billingResult.getDebugMessage(), item, false);
                                    }
                                }
                            });

                        }
                    }
                }
                else
                {
                    requestFail("[MRGS] consumeBuyedItemAsync get purchases error: "+purchasesResult.getBillingResult().getDebugMessage(), item, false);
                }
            }
        });
    }

    private void acknowladgeBoughtItemAsync(final String answer, final MRGSGooglePurchaseItem item)
    {
        MRGSLog.function();

        MRGSThreadUtil.invokeInBackground(new Runnable()
        {
            @Override
            public void run()
            {
                // The query type follows the item: SUBS for subscriptions, INAPP for the rest.
                Purchase.PurchasesResult purchasesResult = billingClient.queryPurchases(item.type.equals(SUBS) ? BillingClient.SkuType.SUBS : BillingClient.SkuType.INAPP);
                if(purchasesResult.getBillingResult().getResponseCode() == BillingClient.BillingResponseCode.OK)
                {
                    List<Purchase> purchases = purchasesResult.getPurchasesList();
                    for(Purchase purchase : purchases)
                    {
                        if(purchase.getSku().equals(item.sku))
                        {
                            // A purchase that is already acknowledged is reported as a success at
                            // once, without calling the store again.
                            if(purchase.isAcknowledged())
                            {
                                callDelegateSuccess(answer, item);
                            }
                            else
                            {
                                AcknowledgePurchaseParams acknowledgePurchaseParams =
                                        AcknowledgePurchaseParams.newBuilder()
                                                .setPurchaseToken(purchase.getPurchaseToken())
                                                .build();
                                billingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener()
                                {
                                    @Override
                                    public void onAcknowledgePurchaseResponse(BillingResult billingResult)
                                    {
                                        if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
                                        {
                                            callDelegateSuccess(answer, item);
                                        }
                                        else
                                        {
                                            requestFail("[MRGS] acknowladgeBoughtItemAsync error: "+billingResult.getResponseCode()+" "+billingResult.getDebugMessage(), item, false);
                                        }
                                    }
                                });
                            }
                        }
                    }
                }
                else
                {
                    requestFail("[MRGS] acknowladgeBoughtItemAsync get purchases error: "+purchasesResult.getBillingResult().getDebugMessage(), item, false);
                }
            }
        });
    }

    private Optional<String> getPurchaseToken(MRGSGooglePurchaseItem item)
    {
        MRGSLog.v("getPurchaseToken for sku: " + item.sku + " and type: " + item.type);
        if(!MRGSStringUtils.isEmpty(item.purchaseToken))
        {
            return Optional.of(item.purchaseToken);
        }
        else
        {
            Purchase.PurchasesResult purchasesResult = billingClient.queryPurchases(item.type.equals(SUBS) ? BillingClient.SkuType.SUBS : BillingClient.SkuType.INAPP);
            if(purchasesResult.getBillingResult().getResponseCode() == BillingClient.BillingResponseCode.OK)
            {
                List<Purchase> purchases = purchasesResult.getPurchasesList();
                for(Purchase purchase : purchases)
                {
                    if(purchase.getSku().equals(item.sku))
                    {
                        return Optional.ofNullable(purchase.getPurchaseToken());
                    }
                }
            }
            else
            {
                MRGSLog.error("getPurchaseToken: "+purchasesResult.getBillingResult().getDebugMessage());
            }
            return Optional.empty();
        }
    }
    ///////////////////// DeveloperPayload /////////////////////////////////
    private boolean putDeveloperPayload(String sku, String payLoad)
    {
        // Needs a known current user and a non-null sku, and returns false otherwise. Stores
        // {userId, developerPayload} as JSON, with a null payload saved as "".
        boolean result = false;
        Optional<String> userId = MRGSUsers.instance().getCurrentUserIdOptional();
        if(userId.isPresent() && sku!=null)
        {
            MRGSMap developerPayloadMap = new MRGSMap();
            developerPayloadMap.setObject("userId", userId.get());
            developerPayloadMap.setObject("developerPayload", payLoad==null?"":payLoad);
            final String developerPayload = developerPayloadMap.asJsonString();
            // Overwrites any earlier entry for the sku, so only the latest attempt's payload is
            // kept.
            this.developerPayload.put(sku, developerPayload);
            // The whole map is written on each put, replacing the file's previous contents.
            saveSkuDeveloperPayload(this.developerPayload);
            result = true;
        }

        return result;
    }

    private Optional<String> getDeveloperPayload(String sku)
    {
        // Reloads from the file when the map is null; a missing file gives an empty map.
        if(developerPayload == null)
        {
            Optional<MRGSMap> optionalPayload = loadSkuDeveloperPayload();
            developerPayload = optionalPayload.isPresent() ? optionalPayload.get() : new MRGSMap();
        }
        // Returns the stored JSON text, not a parsed map; a null or unknown sku gives empty.
        return (sku != null) ? Optional.ofNullable((String)developerPayload.get(sku)) : Optional.empty();
    }

    private Optional<String> getUserFromDeveloperPayload(String sku)
    {
        Optional<String> payloadString = getDeveloperPayload(sku);
        if(payloadString.isPresent())
        {
            // Reads the userId field from the stored JSON; sendRequestToServer uses it to credit
            // consumables.
            MRGSMap payload = MRGSJson.mapWithString(payloadString.get());
            if(payload!=null)
            {
                payloadString = Optional.ofNullable((String)payload.get("userId"));
            }
        }

        return payloadString;
    }

    private Optional<String> getOriginalDeveloperPayload(String sku)
    {
        Optional<String> payloadString = getDeveloperPayload(sku);
        if(payloadString.isPresent())
        {
            // Reads the developerPayload field from the stored JSON; purchaseComplete sends it as
            // the original payload.
            MRGSMap payload = MRGSJson.mapWithString(payloadString.get());
            if(payload!=null)
            {
                payloadString = Optional.ofNullable((String)payload.get("developerPayload"));
            }
        }
        return payloadString;
    }

    private void saveSkuDeveloperPayload(MRGSMap payloads)
    {
        if(payloads!=null)
        {
            String json = payloads.asJsonString();
            // The map is written as UTF-8 JSON and encoded with MRGS.encode, using the key
            // MRGSDefine provides.
            byte[] encryptData = MRGS.encode(json.getBytes(Charset.forName("utf-8")), MRGSDefine.show_encript_string(MRGSDefine.PASTEBOARD_ENCRYPT_USERS).getBytes());
            MRGSFileManager.writeFile(encryptData, getPayloadPath());
        }
    }

    private Optional<MRGSMap> loadSkuDeveloperPayload()
    {
        MRGSLog.function();
        byte[] encryptData = MRGSFileManager.readFile(getPayloadPath());
        // A missing file gives empty, and init then starts from an empty map.
        if (encryptData == null)
        {
            return Optional.empty();
        }
        else
        {
            byte[] decryptData = MRGS.decode(encryptData, MRGSDefine.show_encript_string(MRGSDefine.PASTEBOARD_ENCRYPT_USERS).getBytes());
            // Decoding uses the same key as saveSkuDeveloperPayload; a failure is logged and gives
            // empty.
            if (decryptData == null)
            {
                MRGSLog.error("loadSkuDeveloperPayload can not decode payload");
                return Optional.empty();
            }
            else
            {
                String jsonPayload = new String(decryptData, Charset.forName("utf-8"));
                MRGSMap payload = MRGSJson.mapWithString(jsonPayload);
                // JSON that cannot be parsed gives a null map, which becomes empty here.
                return Optional.ofNullable(payload);
            }
        }
    }

    public String getPayloadPath()
    {
        // Both the save and load paths use this one file in the pasteboard directory.
        return MRGSFileManager.getPastboardPath() + "developerPayload.dat";
    }

    ///////////////////// Utils /////////////////////////////////
    private static String getTransactionId(String sku, Purchase purchase)
    {
        // The two test skus get a new id each time, a unique id plus the Unix time, so they never
        // match a recorded transaction and the calls in purchaseComplete and sendRequestToServer
        // differ. Other skus use the order id, or an md5 of sku, purchase time and token when the
        // order id is empty.
        return !"android.test.purchased".equals(sku) && !"android.test.reward".equals(sku) ? MRGSStringUtils.isEmpty(purchase.getOrderId()) ? MRGS.md5(purchase.getSku() + purchase.getPurchaseTime() + purchase.getPurchaseToken()) : purchase.getOrderId() : MRGS.generateUniqueId() + MRGS.timeUnix();
    }

}
