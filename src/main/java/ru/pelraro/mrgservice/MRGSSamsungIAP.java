/*
 * Connects the billing layer to the Samsung in-app purchase helper: it loads the product
 * catalogue, starts payments, restores owned items and queues each completed purchase for server
 * verification. `init` must run first, because every store call goes through the `iapHelper` it
 * creates. A successful `onGetProducts` fills the `purchaseItems` cache, which purchase, payment
 * and restore callbacks all look items up in. `currentProduct` holds the purchase in flight from
 * `buyItem` or restore until `requestSuccess` consumes it on the store and clears it. Results
 * reach the optional delegate, mostly through runnables posted to the UI thread.
 */
package ru.pelraro.mrgservice;

import android.content.Context;
import android.util.Pair;

import com.samsung.android.sdk.iap.lib.helper.HelperDefine;
import com.samsung.android.sdk.iap.lib.helper.HelperUtil;
import com.samsung.android.sdk.iap.lib.helper.IapHelper;
import com.samsung.android.sdk.iap.lib.listener.OnConsumePurchasedItemsListener;
import com.samsung.android.sdk.iap.lib.listener.OnGetOwnedListListener;
import com.samsung.android.sdk.iap.lib.listener.OnGetProductsDetailsListener;
import com.samsung.android.sdk.iap.lib.listener.OnPaymentListener;
import com.samsung.android.sdk.iap.lib.vo.ConsumeVo;
import com.samsung.android.sdk.iap.lib.vo.ErrorVo;
import com.samsung.android.sdk.iap.lib.vo.OwnedProductVo;
import com.samsung.android.sdk.iap.lib.vo.ProductVo;
import com.samsung.android.sdk.iap.lib.vo.PurchaseVo;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import ru.pelraro.mrgservice.utils.MRGSStringUtils;
import ru.pelraro.mrgservice.utils.optional.Optional;

public class MRGSSamsungIAP extends MRGSBilling implements OnGetProductsDetailsListener, OnPaymentListener,
    OnGetOwnedListListener, OnConsumePurchasedItemsListener {
  static final String PAYLOG_TAG = "MRGSSamsungBilling";
  static String NAME = "samsung";

  /**
   * When true, every successful product load is followed by `restoreTransaction`, so owned items
   * are matched against the freshly built cache.
   */
  private boolean autoRestorTransactions;

  private static MRGSSamsungIAP instance;

  IapHelper iapHelper;

  /**
   * Keyed by SKU and rebuilt on each successful product load. The items are shared objects that
   * the buy and payment paths change in place.
   */
  Map<String, MRGSPurchaseItem> purchaseItems = new TreeMap<>();

  Optional<MRGSBillingDelegate> delegate = Optional.empty();

  /**
   * Set by `buyItem`, by `onPayment` when no purchase was started here, and by each restored item;
   * emptied by `requestSuccess` once its receipt has been sent for consumption.
   */
  private Optional<MRGSPurchaseItem> currentProduct = Optional.empty();

  private MRGSSamsungIAP() {}

  /**
   * Any mode other than exactly "test" selects production mode, so "Test" or "sandbox" also mean
   * production.
   */
  void init(Context context, String billingMode) {
    MRGSLog.v("MRGSSamsungBilling init with mode: " + billingMode);
    iapHelper = IapHelper.getInstance(context);
    if (billingMode.equals("test")) {
      iapHelper.setOperationMode(HelperDefine.OperationMode.OPERATION_MODE_TEST);
    } else {
      iapHelper.setOperationMode(HelperDefine.OperationMode.OPERATION_MODE_PRODUCTION);
    }
  }

  /**
   * Created lazily on the first call, and the same object is returned afterwards.
   */
  public static MRGSSamsungIAP instance() {
    if (instance == null) {
      instance = new MRGSSamsungIAP();
    }
    return instance;
  }

  /**
   * Устанавливает делегата
   *
   * @param delegate Делегат, который будет вызываться по результату работы.
   * @see MRGSBillingDelegate
   */
  @Override
  public void setDelegate(MRGSBillingDelegate delegate) {
    this.delegate = Optional.ofNullable(delegate);
  }

  @Override
  public MRGSPurchaseItem getProductInfo(String sku) {
    return purchaseItems.get(sku);
  }

  @Override
  public void getProductsInfoWithTypes(ArrayList<Pair<String, String>> productIdentifiers) {
    // The SKU list is not used; the full product request is sent and its answer arrives in
    // `onGetProducts`.
    getProductsInfoInternal();
  }

  @Override
  public void getProductsInfoFromPurchaseInfo(ArrayList<MRGSPurchaseItem> productsInfo) {
    // As with the typed variant, the given items are ignored and the same full catalogue request
    // is sent.
    getProductsInfoInternal();
  }

  private void getProductsInfoInternal() {
    MRGSLog.v("MRGSSamsungBilling getProductsInfoInternal");
    iapHelper.getProductsDetails("", this);
  }

  @Override
  public void loadRewardedSku(String sku, BillingRewardListener receiver) {
    // Not supported
  }

  @Override
  public void buyItem(String sku) {
    // Purchases without an explicit type are treated as consumable ("cons").
    buyItem(sku, "cons");
  }

  @Override
  public void buyItem(String sku, String type) {
    buyItem(sku, type, null);
  }

  @Override
  public void buyItem(String sku, String type, String developerPayload) {
    // The cached item is changed in place, so its SKU, type and payload stay on it for later
    // lookups of the same SKU.
    MRGSPurchaseItem purchase = getProductInfo(sku);
    if (purchase == null) {
      // An SKU missing from the cache, for example before the catalogue has loaded, is reported as
      // a failure with an empty product id.
      requestFail("[MRGS] Ошибка при покупке, purchase null", "", null);
    }
    else {
      purchase.sku = sku;
      purchase.type = type;
      purchase.developerPayload = developerPayload;
      buyItem(purchase);
    }
  }

  @Override
  public void buyItem(final MRGSPurchaseItem purchase) {
    // Payment needs a known user, because the user id is written into the payload sent to the
    // store.
    Optional<String> currentUserId = MRGSUsers.instance().getCurrentUserIdOptional();
    if (!currentUserId.isPresent()) {
      requestFail("[MRGS] BuyItem: Current user is unknown! Payment is not avalable!", "", null);
    } else if (purchase == null) {
      requestFail("[MRGS] Ошибка при покупке, purchase null", "", null);
    } else {
      // The caller's payload is wrapped in a JSON object: userId "u1" with payload "x" gives keys
      // userId and developerPayload, and without a payload only userId is set.
      MRGSMap developerPayload = new MRGSMap();
      developerPayload.setObject("userId", currentUserId.get());
      if (purchase.developerPayload != null) {
        developerPayload.setObject("developerPayload", purchase.developerPayload);
      }
      final String payload = developerPayload.asJsonString();
      // The wrapped JSON replaces the caller's payload on the item, so calling again with the same
      // item wraps the already wrapped value.
      purchase.developerPayload = payload;
      // Stored before the payment starts so that `onPayment` reports against this item instead of
      // looking it up by id.
      currentProduct = Optional.of(purchase);
      // The store's payment flow is started from the UI thread; its result comes back through
      // `onPayment`.
      MRGSThreadUtil.invokeInUiThread(new Runnable() {
        @Override
        public void run() {
          iapHelper.startPayment(purchase.sku, payload, false, MRGSSamsungIAP.this);
        }
      });
    }
  }

  @Override
  public void changeItem(String newSKUItem, String oldSKUItem, String type) {
    // Not supported
  }

  @Override
  public void changeItem(String newSKUItem, String oldSKUItem, String type, String developerPayload) {
    // Not supported
  }

  @Override
  public void changeItem(MRGSPurchaseItem newPurchase, MRGSPurchaseItem oldPurchase) {
    // Not supported
  }

  @Override
  public void redeemPromoCode(String promoCode) {
    // Not supported
  }

  @Override
  public void restoreTransaction() {
    // Owned items arrive in `onGetOwnedProducts`, which reports each consumable one for
    // verification.
    iapHelper.getOwnedList("all", this);
  }

  @Override
  public void autoRestoreTransactions(boolean autoRestore) {
    this.autoRestorTransactions = autoRestore;
  }

  @Override
  public void onResume() {
    // Ignore
  }

  @Override
  public void onPause() {
  }

  @Override
  void requestSuccess(final String data, final String productIdentifier, MRGSMap originalParams) {
    MRGSThreadUtil.invokeInUiThread(new Runnable() {
      @Override
      public void run() {
        MRGSPayLog.log(PAYLOG_TAG, "request success for item: " + productIdentifier);
        MRGSPurchaseItem item = MRGSSamsungIAP.this.getProductInfo(productIdentifier);
        if (delegate.isPresent()) {
          delegate.get().purchaseComplete(MRGSSamsungIAP.this, item, data);
        }
        MRGSPayLog.instance().clear();
        // After the delegate is told, the in-flight item's `transactionReceipt` (the store
        // purchase id) is sent for consumption. Clearing the field afterwards stops a later
        // success from consuming it again.
        if (MRGSSamsungIAP.this.currentProduct.isPresent()) {
          iapHelper.consumePurchasedItems(MRGSSamsungIAP.this.currentProduct.get().transactionReceipt, MRGSSamsungIAP.this);
          MRGSSamsungIAP.this.currentProduct = Optional.empty();
        }
      }
    });
  }

  @Override
  void requestFail(final String data, final String productIdentifier, MRGSMap originalParams) {
    MRGSThreadUtil.invokeInUiThread(new Runnable() {
      @Override
      public void run() {
        MRGSPayLog.log(PAYLOG_TAG, "request fail for item: " + productIdentifier);
        // A null id leaves a blank item. Any other id, including the empty one that `buyItem`
        // passes, goes through the cache lookup, which returns null for SKUs not in it.
        MRGSPurchaseItem item = new MRGSPurchaseItem();
        if (productIdentifier != null) {
          item = MRGSSamsungIAP.this.getProductInfo(productIdentifier);
        }
        // On failure the payment log is sent to the server; the success path clears it instead.
        MRGSPayLog.instance().sendToServer(data);
        if (delegate.isPresent()) {
          delegate.get().purchaseFail(MRGSSamsungIAP.this, item, data);
        }
      }
    });
  }

  @Override
  public String getBillingName() {
    return NAME;
  }

  @Override
  public boolean isBillingAvailable(Context context) {
    return HelperUtil.checkAppsPackage(context) == 0;
  }

  @Override
  public void onGetProducts(ErrorVo errorVo, ArrayList<ProductVo> products) {
    MRGSLog.v("MRGSSamsungBilling onGetProducts " + errorVo);
    // A null error object counts as failure: the delegate gets an empty list and the existing
    // cache stays as it was.
    if (errorVo == null) {
      MRGSLog.error("Unknown error loading products info from Samsung Store");
      if (delegate.isPresent()) {
        delegate.get().loadProductsDidFinished(this, new ArrayList<>());
      }
    } else if (errorVo.getErrorCode() != 0) {
      MRGSLog.error(String.format(Locale.US,"Error %s loading products info from Samsung Store. %d", errorVo.getErrorString(), errorVo.getErrorCode()));
      if (delegate.isPresent()) {
        delegate.get().loadProductsDidFinished(this, new ArrayList<>());
      }
    } else {
      if (delegate.isPresent()) {
        delegate.get().loadProductsDidFinished(this, mrgsPurchaseItemsFromSamsungProducts(products));
      }
      // Restore runs only after a successful load, since owned items are matched by SKU against
      // the rebuilt cache.
      if (autoRestorTransactions) {
        restoreTransaction();
      }
    }
  }

  @Override
  public void onPayment(ErrorVo errorVo, PurchaseVo purchaseVo) {
    if (errorVo == null || purchaseVo == null) {
      MRGSLog.error("Unknown error onPayment from Samsung Store");
      if (delegate.isPresent()) {
        delegate.get().purchaseFail(this, currentProduct.get(), "Unknown error onPayment from Samsung Store");
      }
      return;
    }
    if (errorVo.getErrorCode() != 0) {
      String errorMessage = String.format(Locale.US, "Error %s loading products info from Samsung Store. %d", errorVo.getErrorString(), errorVo.getErrorCode());
      MRGSLog.error(errorMessage);
      if (delegate.isPresent()) {
        delegate.get().purchaseFail(this, currentProduct.get(), errorMessage);
      }
      return;
    }

    // A payment that arrives while no purchase is in flight is matched to the cached item by its
    // store id, and that item gets the payment and purchase ids.
    if (!currentProduct.isPresent()) {
      MRGSPurchaseItem item = getProductInfo(purchaseVo.getItemId());
      if (item == null) {
        if (delegate.isPresent()) {
          // No current product here, so there is no item to report
          delegate.get().purchaseFail(this, null, "Samsung onPayment item is null");
        }
        return;
      }
      item.transactionId = purchaseVo.getPaymentId();
      item.transactionReceipt = purchaseVo.getPurchaseId();
      currentProduct = Optional.of(item);
    }
    reportPurchase(purchaseVo, currentProduct.get());
  }

  /**
   * Builds one verification request: GET parameters carry the action and SKU, and POST parameters
   * carry the receipt, ids and product details. It also writes the payment and purchase ids onto
   * the item.
   */
  private void reportPurchase(String paymentId, String purchaseId, MRGSPurchaseItem purchaseItem, Optional<String> verifyUrlOptional) {
    MRGSPayLog.log(PAYLOG_TAG, "verify purchase on server");
    MRGSMap productInfo = new MRGSMap();
    productInfo.put("localizedDescription", purchaseItem.description);
    productInfo.put("localizedTitle", purchaseItem.title);
    productInfo.put("price", purchaseItem.price);
    productInfo.put("productIdentifier", purchaseItem.sku);
    MRGSMap params2Send = new MRGSMap();

    MRGSMap GETParams = new MRGSMap();
    GETParams.put("action", "BankCheckReceipt");
    GETParams.put("sq", purchaseItem.sku);
    params2Send.put("GET", GETParams);

    purchaseItem.transactionId = paymentId;
    purchaseItem.transactionReceipt = purchaseId;

    MRGSMap params = new MRGSMap();
    params.put("transactionReceipt", purchaseId);
    // `transactionIdentifier` carries the SKU, while `transactionId` carries the store payment id
    // set just above.
    params.put("transactionIdentifier", purchaseItem.sku);
    params.put("transactionId", purchaseItem.transactionId);
    params.put("product", productInfo);
    params.put("platform", "Android");
    params.put("billing", "samsung");

    // A verify URL is sent only when the store returned a non-empty one; restored purchases never
    // carry one.
    if (verifyUrlOptional.isPresent() && !MRGSStringUtils.isEmpty(verifyUrlOptional.get())) {
      params.put("verifyUrl", verifyUrlOptional.get());
    }

    params2Send.put("POST", params);
    // The settings ask the transfer manager to send immediately and securely instead of waiting in
    // the buffer.
    MRGSMap setting = new MRGSMap();
    setting.put("SEND_NOW", true);
    setting.put("SECURE", true);
    params2Send.put("SENDING_PARAMS", setting);

    MRGSTransferManager.addToSendingBuffer(params2Send);
  }

  private void reportPurchase(PurchaseVo purchaseVo, MRGSPurchaseItem purchaseItem) {
    // Checks run in order and the first one that fails ends the report: a missing response or
    // payment id reports the `paymentId` message, and a missing purchase id reports the
    // `purchaseId` message.
    if (purchaseVo == null) {
      requestFail("[Billing] Ответ сервера Samsung не содержал поля 'paymentId'", purchaseItem.sku, null);
      return;
    }
    if (MRGSStringUtils.isEmpty(purchaseVo.getPaymentId())) {
      requestFail("[Billing] Ответ сервера Samsung не содержал поля 'paymentId'", purchaseItem.sku, null);
      return;
    }
    if (MRGSStringUtils.isEmpty(purchaseVo.getPurchaseId())) {
      requestFail("[Billing] Ответ сервера Samsung не содержал поля 'purchaseId'", purchaseItem.sku, null);
      return;
    }
    reportPurchase(purchaseVo.getPaymentId(), purchaseVo.getPurchaseId(), purchaseItem, Optional.ofNullable(purchaseVo.getVerifyUrl()));
  }

  private MRGSPurchaseItem mrgsPurchaseItemFromSamsungProduct(ProductVo product) {
    MRGSPurchaseItem purchaseItem = new MRGSPurchaseItem();
    purchaseItem.sku = product.getItemId();
    purchaseItem.title = product.getItemName();
    purchaseItem.description = product.getItemDesc();
    purchaseItem.price = product.getItemPriceString();
    purchaseItem.currency = product.getCurrencyCode();
    // Converts the decimal price to micros with rounding: a price of 0.99 becomes 990000 and is
    // stored as the string "990000".
    purchaseItem.priceMicros = String.valueOf(Math.round(product.getItemPrice() * 1000000));
    // Only the store type "subscription" maps to "subs"; every other type becomes "cons".
    purchaseItem.type = product.getType().equals("subscription") ? "subs" : "cons";
    return purchaseItem;
  }

  private ArrayList<MRGSPurchaseItem> mrgsPurchaseItemsFromSamsungProducts(ArrayList<ProductVo> products) {
    // The cache is emptied first, so SKUs missing from the new list disappear. If two products
    // share an SKU, the later one wins in the cache but both stay in the returned list.
    ArrayList<MRGSPurchaseItem> purchaseItems = new ArrayList<>(products.size());
    this.purchaseItems.clear();
    for (ProductVo productVo : products) {
      MRGSPurchaseItem item = mrgsPurchaseItemFromSamsungProduct(productVo);
      this.purchaseItems.put(item.sku, item);
      purchaseItems.add(item);
    }
    return purchaseItems;
  }

  @Override
  public void onGetOwnedProducts(ErrorVo errorVo, ArrayList<OwnedProductVo> ownedProducts) {
    // With a null error object the owned list is dropped without any log or callback.
    if (errorVo == null) {
      return;
    }
    // A non-zero error code is only logged; the loop below still runs over the list it was given.
    if (errorVo.getErrorCode() != 0) {
      String errorMessage = String.format(Locale.US, "Error %s onGetOwnedProducts. %d", errorVo.getErrorString(), errorVo.getErrorCode());
      MRGSLog.error(errorMessage);
    }

    for (OwnedProductVo productVo : ownedProducts) {
      // Only consumable products of type "item" are reported; subscriptions and non-consumables
      // are skipped.
      if (!productVo.getType().equals("item") || !productVo.getIsConsumable()) continue;
      MRGSPurchaseItem item = getProductInfo(productVo.getItemId());
      if (item != null) {
        item.transactionReceipt = productVo.getPurchaseId();
        item.transactionId = productVo.getPaymentId();
        // Each matched item in turn becomes the in-flight purchase, so after the loop it holds the
        // last one reported.
        currentProduct = Optional.of(item);
        reportPurchase(productVo.getPaymentId(), productVo.getPurchaseId(), item, Optional.empty());
      } else {
        MRGSLog.error("onGetOwnedProducts MRGSPurchaseItem is empty for productId " + productVo.getItemId());
      }
    }
  }

  @Override
  public void onConsumePurchasedItems(ErrorVo errorVo, ArrayList<ConsumeVo> consumeVoList) {
    // Consumption results are only logged: the error code on failure, or a dump of each consumed
    // item.
    if (errorVo == null) return;

    if (errorVo.getErrorCode() != 0) {
      MRGSLog.error("Samsung billing onConsumePurchasedItems eror " + errorVo.getErrorCode());
    } else {
      for (ConsumeVo consumeVo : consumeVoList) {
        MRGSLog.v("Samsung billing Consumed item " + consumeVo.dump());
      }
    }
  }
}
