/*
 * Builds a purchase item from a Google Play SkuDetails, either given directly or recreated from
 * its JSON, and copies prices, type, title and description into the inherited fields. It also
 * parses the raw JSON for an optional purchase token, reward token and developer payload. The
 * developer payload is a nested JSON string that carries the payload and the user id.
 */
package ru.pelraro.mrgservice;

import com.android.billingclient.api.SkuDetails;

import org.json.JSONException;

import ru.pelraro.mrgservice.utils.MRGSStringUtils;

class MRGSGooglePurchaseItem extends MRGSPurchaseItem {

    private final SkuDetails skuDetails;

    private MRGSGooglePurchaseItem(SkuDetails skuDetails) {
        this.skuDetails = skuDetails;
        this.rawPurchaseInfo = skuDetails.getOriginalJson();
        this.dictionary = MRGSJson.mapWithString(rawPurchaseInfo);

        this.sku = skuDetails.getSku();
        this.originalPrice = skuDetails.getOriginalPrice();
        // Micro amounts are stored as decimal strings; for example, a price of 0.99 is 990000
        // micros and is kept as "990000".
        this.originalPriceMicros = Long.toString(skuDetails.getOriginalPriceAmountMicros());
        this.introductoryPrice = skuDetails.getIntroductoryPrice();
        this.introductoryPeriod = skuDetails.getIntroductoryPricePeriod();
        this.introductoryPriceCycles = skuDetails.getIntroductoryPriceCycles();
        this.introductoryPriceMicros = Long.toString(skuDetails.getIntroductoryPriceAmountMicros());
        
        this.price = skuDetails.getPrice();
        this.type = skuDetails.getType();
        this.title = skuDetails.getTitle();
        this.description = skuDetails.getDescription();

        if (dictionary != null && dictionary.containsKey("purchaseToken")) {
            this.purchaseToken = (String) dictionary.valueForKey("purchaseToken");
        }

        if (dictionary != null && dictionary.containsKey("developerPayload")) {
            String payloadObject = (String) dictionary.valueForKey("developerPayload");
            // If the nested string does not yield a map, developerPayload and userId stay unset.
            MRGSMap dict = MRGSJson.mapWithString(payloadObject);
            if (dict != null) {
                this.developerPayload = (String) dict.objectForKey("developerPayload");
                this.userId = (String) dict.objectForKey("userId");
            }
        }

        if (dictionary != null && dictionary.containsKey("rewardToken")) {
            this.rewardToken = (String) dictionary.objectForKey("rewardToken");
        }
    }

    SkuDetails getSkuDetails() {
        return skuDetails;
    }

    /**
     * Reports an introductory offer only when its price, period and micros strings are all
     * non-empty.
     */
    public boolean hasIntroductoryPrice() {
        return !MRGSStringUtils.isEmpty(introductoryPrice)
                && !MRGSStringUtils.isEmpty(introductoryPeriod)
                && !MRGSStringUtils.isEmpty(introductoryPriceMicros);
    }

    static MRGSGooglePurchaseItem fromGoogleDetails(SkuDetails skuDetails) {
        return new MRGSGooglePurchaseItem(skuDetails);
    }

    /**
     * Returns null rather than throwing when SkuDetails rejects the JSON, so callers must check
     * for null.
     */
    static MRGSGooglePurchaseItem fromJson(String json) {
        try {
            SkuDetails skuDetails = new SkuDetails(json);
            return new MRGSGooglePurchaseItem(skuDetails);
        } catch (JSONException e) {
            MRGSLog.error("Can not create MRGSGooglePurchaseItem from json", e);
            return null;
        }
    }
}
