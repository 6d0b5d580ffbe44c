// Stand-in for the host store SDK (not in this repo): only the members the provider calls.
package com.zenbevio.udp.sdk;

public class PurchaseInfo {
    private final String productId;
    private final String gameOrderId;
    private String store;
    private String developerPayload;
    private String storePurchaseJsonString;
    private String orderQueryToken;

    private PurchaseInfo(String productId, String gameOrderId) {
        this.productId = productId;
        this.gameOrderId = gameOrderId;
    }

    public String getProductId() {
        return productId;
    }

    public String getGameOrderId() {
        return gameOrderId;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    public String getStorePurchaseJsonString() {
        return storePurchaseJsonString;
    }

    public String getOrderQueryToken() {
        return orderQueryToken;
    }

    public static class Builder {
        private final PurchaseInfo info;

        public Builder(String productId, String gameOrderId) {
            info = new PurchaseInfo(productId, gameOrderId);
        }

        public Builder store(String store) {
            info.store = store;
            return this;
        }

        public Builder developerPayload(String developerPayload) {
            info.developerPayload = developerPayload;
            return this;
        }

        public Builder storePurchaseJsonString(String storePurchaseJsonString) {
            info.storePurchaseJsonString = storePurchaseJsonString;
            return this;
        }

        public Builder orderQueryToken(String orderQueryToken) {
            info.orderQueryToken = orderQueryToken;
            return this;
        }

        public PurchaseInfo build() {
            return info;
        }
    }
}
