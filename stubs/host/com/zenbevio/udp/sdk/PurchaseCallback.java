// Stand-in for the host store SDK (not in this repo): only the members the provider calls.
package com.zenbevio.udp.sdk;

public interface PurchaseCallback {
    void onQueryInventoryFinished(int resultCode, String message, InventoryInfo inventoryInfo);

    void onPurchaseFinished(int resultCode, String message, String purchaseJson);

    void onConsumeFinished(int resultCode, String message, String purchaseJson);
}
