/*
 * A plain holder with public fields. Only createWithPurchaseInfo fills any of them here; the rest
 * stay as callers set them.
 */
package ru.pelraro.mrgservice;

/**
 * A product of the store, and a purchase of it.
 */
public class MRGSPurchaseItem {
    public String sku;
    public String type;
    public String title;
    public String description;
    public String price;
    public String priceMicros;
    public String currency;
    public String originalPrice;
    public String originalPriceMicros;
    public String introductoryPrice;
    public String introductoryPeriod;
    public String introductoryPriceCycles;
    public String introductoryPriceMicros;
    public String developerPayload;
    public String rawPurchaseInfo;
    public MRGSMap dictionary;
    public String purchaseToken;
    public String userId;
    public String rewardToken;
    public String transactionId;
    public String transactionReceipt;
    public int resultCode;

    public MRGSPurchaseItem() {
    }

    /** The product of its store description (the JSON of its details). */
    public static MRGSPurchaseItem createWithPurchaseInfo(String purchaseInfo) {
        MRGSPurchaseItem item = new MRGSPurchaseItem();
        // Unparsable JSON gives an item with every field null rather than a null item. A listed
        // key holding a non-string value makes its cast throw ClassCastException. Only five string
        // fields are read; priceMicros and the other price fields stay unset.
        MRGSMap details = MRGSJson.mapWithString(purchaseInfo);
        if (details != null) {
            item.rawPurchaseInfo = purchaseInfo;
            item.dictionary = details;
            item.sku = (String) details.get("productId");
            item.type = (String) details.get("type");
            item.title = (String) details.get("title");
            item.description = (String) details.get("description");
            item.price = (String) details.get("price");
        }
        return item;
    }
}
