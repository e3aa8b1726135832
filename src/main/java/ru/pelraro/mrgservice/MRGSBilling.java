package ru.pelraro.mrgservice;

import android.content.Context;
import android.util.Pair;

import java.util.ArrayList;

/**
 * The billing API of the game: one backend, chosen by the option "billing" ("google" or
 * "samsung"), answers through the MRGSBillingDelegate.
 */
public abstract class MRGSBilling {
    private static MRGSBilling instance;

    public static MRGSBilling instance() {
        return instance;
    }

    public static boolean isInstantiated() {
        return instance != null;
    }

    /** The backend's own singleton, the one its module initialises. */
    public static MRGSBilling createInstance(String billingName) {
        if (MRGSGoogleBillingV2.NAME.equals(billingName)) {
            instance = MRGSGoogleBillingV2.instance();
        } else if (MRGSSamsungIAP.NAME.equals(billingName)) {
            instance = MRGSSamsungIAP.instance();
        } else {
            MRGSLog.error("MRGSBilling has no billing " + billingName);
        }
        return instance;
    }

    public abstract void setDelegate(MRGSBillingDelegate delegate);

    public abstract MRGSPurchaseItem getProductInfo(String sku);

    public abstract void getProductsInfoWithTypes(ArrayList<Pair<String, String>> productIdentifiers);

    public abstract void getProductsInfoFromPurchaseInfo(ArrayList<MRGSPurchaseItem> productsInfo);

    public abstract void loadRewardedSku(String sku, BillingRewardListener listener);

    public abstract void buyItem(String sku);

    public abstract void buyItem(String sku, String type);

    public abstract void buyItem(String sku, String type, String developerPayload);

    public abstract void buyItem(MRGSPurchaseItem purchase);

    public abstract void changeItem(String newSku, String oldSku, String type);

    public abstract void changeItem(String newSku, String oldSku, String type, String developerPayload);

    public abstract void changeItem(MRGSPurchaseItem newPurchase, MRGSPurchaseItem oldPurchase);

    public abstract void redeemPromoCode(String promoCode);

    public abstract void autoRestoreTransactions(boolean autoRestore);

    public abstract void restoreTransaction();

    public abstract void onResume();

    public abstract void onPause();

    public abstract String getBillingName();

    public abstract boolean isBillingAvailable(Context context);

    /** The server accepted the receipt of the sku. */
    abstract void requestSuccess(String answer, String sku, MRGSMap _package);

    /** The server refused the receipt of the sku, or could not be asked. */
    abstract void requestFail(String answer, String sku, MRGSMap _package);
}
