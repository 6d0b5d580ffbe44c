// Stand-in for the host store SDK (not in this repo): only the members the provider calls.
package com.zenbevio.udp.sdk;

import java.util.ArrayList;
import java.util.List;

public class InventoryInfo {
    private final List<ProductInfo> productInfoList = new ArrayList<>();
    private final List<PurchaseInfo> purchaseInfoList = new ArrayList<>();

    public void addProductInfo(ProductInfo productInfo) {
        productInfoList.add(productInfo);
    }

    public void addPurchaseInfo(PurchaseInfo purchaseInfo) {
        purchaseInfoList.add(purchaseInfo);
    }

    public List<ProductInfo> getProductInfoList() {
        return productInfoList;
    }

    public List<PurchaseInfo> getPurchaseInfoList() {
        return purchaseInfoList;
    }
}
