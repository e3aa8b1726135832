package ru.pelraro.mrgservice;

/**
 * Hears whether a rewarded sku was loaded: the store's response code, or an error when the sku is
 * unknown.
 */
public interface BillingRewardListener {
    void onRewardResponse(int responseCode);

    void onRewardResponseError();
}
