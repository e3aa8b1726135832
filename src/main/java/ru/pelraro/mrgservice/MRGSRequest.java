/*
 * Each builder keeps separate maps for the query (GET), the body (POST) and the sending flags. The
 * setters may be called in any order and later calls overwrite earlier keys. build assembles the
 * request map that MRGSTransferManager.addToSendingBuffer expects.
 */
package ru.pelraro.mrgservice;

/**
 * Builders of the service's server requests.
 */
public class MRGSRequest {
    /**
     * The receipt check of a purchase (action BankCheckReceipt), sent at once over the secure
     * channel; the sku is echoed back as sq.
     */
    public static class BankCheckReceipt {
        private final MRGSMap get = new MRGSMap().addObject("action", "BankCheckReceipt");
        private final MRGSMap post = new MRGSMap().addObject("platform", "Android");
        private final MRGSMap product = new MRGSMap();
        /**
         * MRGSTransferManager.send puts only GET and POST on the wire; these flags travel inside
         * the request map for whoever reads it.
         */
        private final MRGSMap sendingParams = new MRGSMap().addObject("SEND_NOW", true).addObject("SECURE", true);

        /** paymentStatOnly: the answer is statistics only, and no purchase waits for it. */
        public BankCheckReceipt(boolean paymentStatOnly) {
            sendingParams.put("PAYMENT_STAT_ONLY", paymentStatOnly);
        }

        public BankCheckReceipt setGooglePurchaseInfo(String skuDetails, String purchaseData, String signature) {
            // The sku details go with the sending flags rather than the body, so they are not
            // posted; purchaseData and signature are posted.
            sendingParams.put("GOOGLE_ITEM", skuDetails);
            post.put("purchaseData", purchaseData);
            post.put("signature", signature);
            return this;
        }

        /**
         * This overload also sets the currency; the String overload leaves an earlier currency in
         * place, so using both keeps the first currency with the later price.
         */
        public BankCheckReceipt setPrice(double price, String currency) {
            product.put("price", price);
            product.put("currency", currency);
            return this;
        }

        public BankCheckReceipt setPrice(String price) {
            product.put("price", price);
            return this;
        }

        public BankCheckReceipt addOfferPrice(double price, String currency) {
            product.put("offerPrice", price);
            product.put("offerCurrency", currency);
            return this;
        }

        public BankCheckReceipt addOfferPrice(String price) {
            product.put("offerPrice", price);
            return this;
        }

        public BankCheckReceipt setProductDescription(String description) {
            product.put("localizedDescription", description);
            return this;
        }

        public BankCheckReceipt setProductTitle(String title) {
            product.put("localizedTitle", title);
            return this;
        }

        public BankCheckReceipt setProductSku(String sku) {
            // The same sku is written three times: into the product, into the body as
            // transactionIdentifier and into the query.
            product.put("productIdentifier", sku);
            post.put("transactionIdentifier", sku);
            get.put("sq", sku);
            return this;
        }

        public BankCheckReceipt setProductType(String type) {
            product.put("type", type);
            return this;
        }

        public BankCheckReceipt setTransactionReceipt(String receipt) {
            post.put("transactionReceipt", receipt);
            return this;
        }

        public BankCheckReceipt setTransactionId(String transactionId) {
            post.put("transactionId", transactionId);
            return this;
        }

        public BankCheckReceipt setDeveloperPayload(String developerPayload) {
            post.put("developerPayload", developerPayload);
            return this;
        }

        public BankCheckReceipt setBilling(String billing) {
            post.put("billing", billing);
            return this;
        }

        public BankCheckReceipt setUserId(String userId) {
            post.put("userId", userId);
            return this;
        }

        public BankCheckReceipt setPromoFlag(boolean promo) {
            post.put("promo", promo);
            return this;
        }

        public MRGSMap build() {
            // Each call builds a fresh body: the posted fields are copied flat and the product map
            // is nested under "product", which MRGSTransferManager.form then sends as a single
            // JSON-valued field.
            MRGSMap body = new MRGSMap();
            body.putAll(post);
            body.put("product", product);
            return new MRGSMap().addObject("GET", get).addObject("POST", body).addObject("SENDING_PARAMS", sendingParams);
        }
    }
}
