package ru.pelraro.mrgservice;

import java.util.ArrayList;

/**
 * Hears the billing results, on the main thread.
 */
public interface MRGSBillingDelegate {
    void loadProductsDidFinished(MRGSBilling billing, ArrayList<MRGSPurchaseItem> products);

    void purchaseIsPending(MRGSBilling billing, MRGSPurchaseItem item);

    void purchaseComplete(MRGSBilling billing, MRGSPurchaseItem item, String answer);

    /** item may be null. */
    void purchaseFail(MRGSBilling billing, MRGSPurchaseItem item, String answer);
}
