/*
 * Turns the store SDK's init, query, purchase and consume results into the SDK-wide messages that
 * Utils sends through the shared ChannelHandler, tagged with the UPTODOWN channel. A new instance
 * is built for each request and carries only the caller's callback for that request. Query results
 * are converted into an InventoryInfo through the UptodownHelper singleton. Receipts are
 * serialized to JSON strings by the same helper before they are sent.
 */
package com.zenbevio.udp.sdk.provider.uptodown;

import com.zenbevio.udp.sdk.InitCallback;
import com.zenbevio.udp.sdk.InventoryInfo;
import com.zenbevio.udp.sdk.ProductInfo;
import com.zenbevio.udp.sdk.PurchaseCallback;
import com.zenbevio.udp.sdk.PurchaseInfo;
import com.zenbevio.udp.sdk.ResultCode;
import com.zenbevio.udp.sdk.common.Logger;
import com.zenbevio.udp.sdk.internal.ChannelHandler;
import com.zenbevio.udp.sdk.internal.Utils;
import com.zenbevio.udp.uptodown.Inventory;
import com.zenbevio.udp.uptodown.ReceiptInfo;
import com.syleria.sdk.models.Product;
import com.syleria.sdk.models.Receipt;

public class UptodownCallback implements UptodownListener.ConsumeListener, UptodownListener.InitListener,
        UptodownListener.PurchaseListener, UptodownListener.QueryListener {

    private static final String CHANNEL = "UPTODOWN";
    private ChannelHandler handler;
    private InitCallback initCallback;
    private PurchaseCallback purchaseCallback;

    /**
     * Used for init only: purchaseCallback stays null, so the query, purchase and consume methods
     * on this instance would pass null on.
     */
    public UptodownCallback(ChannelHandler handler, InitCallback callback) {
        this.handler = handler;
        this.initCallback = callback;
    }

    /**
     * Used for query, purchase and consume requests: initCallback stays null here.
     */
    public UptodownCallback(ChannelHandler handler, PurchaseCallback purchaseCallback) {
        this.handler = handler;
        this.purchaseCallback = purchaseCallback;
    }

    @Override
    public void initSuccess(String clientId) {
        Logger.logDebug("This is uptodown, sdk init success");
        // On success the clientId reported by the store is passed on in the client-id slot, and
        // the error text is empty.
        Utils.sendInitMessage(handler, CHANNEL, ResultCode.SDK_INIT_SUCCESS, "", clientId, "",initCallback);
    }

    @Override
    public void initFailure(int code, String errorMsg) {
        Logger.logDebug("This is uptodown, sdk init failed. errorMsg = " + errorMsg);
        Utils.sendInitMessage(handler, CHANNEL, ResultCode.SDK_NOT_INIT, errorMsg, "", "", initCallback);
    }

    @Override
    public void querySuccess(Inventory inventory) {

        Logger.logDebug("This is uptodown, query success, Inventory=" + inventory.toString());

        InventoryInfo inventoryInfo = new InventoryInfo();
        // Each list is checked for null separately, so a query that returns neither list still
        // reports success, with an empty InventoryInfo.
        if (inventory.getProductList() != null) {

            for (Product product : inventory.getProductList()) {

                ProductInfo productInfo = UptodownHelper.getInstance().product2ProductInfo(handler, product);
                inventoryInfo.addProductInfo(productInfo);
            }
        }

        if (inventory.getPurchaseList() != null) {

            for (Receipt receipt : inventory.getPurchaseList()) {

                // Only receipts whose status equals "SUCCESS", ignoring case, are added as
                // purchases; others are dropped from the inventory. Each receipt is first
                // converted to a ReceiptInfo so the helper can build the PurchaseInfo, which
                // includes the cached developer payload.
                if (receipt.getStatus().equalsIgnoreCase("SUCCESS")) {
                    ReceiptInfo receiptInfo = ReceiptInfo.receiptToReceiptInfo(receipt);
                    PurchaseInfo purchaseInfo = UptodownHelper.getInstance()
                            .purchase2PurchaseInfo(handler, receiptInfo);
                    inventoryInfo.addPurchaseInfo(purchaseInfo);
                }
            }
        }
        Utils.sendQueryInventoryMessage(handler, CHANNEL, ResultCode.SDK_QUERY_INVENTORY_SUCCESS,
                inventoryInfo, "", purchaseCallback);
    }

    @Override
    public void queryFailure(int code, String errorMsg) {
        Logger.logDebug("This is uptodown, query failure. errorMsg = " + errorMsg);
        // The inventory is null on failure, so receivers must read the error message instead.
        Utils.sendQueryInventoryMessage(handler, CHANNEL, ResultCode.SDK_QUERY_INVENTORY_FAILED, null,
                errorMsg, purchaseCallback);
    }

    @Override
    public void purchaseSuccess(ReceiptInfo receipt) {

        Logger.logDebug("This is uptodown, purchase success, ReceiptInfo=" + receipt.toString());

        // The full receipt goes to the caller as a JSON string and the error text is left empty.
        Utils.sendPurchaseMessage(handler, CHANNEL, ResultCode.SDK_PURCHASE_SUCCESS,
               UptodownHelper.getInstance().purchase2JsonString(receipt), "", purchaseCallback);
    }

    @Override
    public void purchaseFailure(int code, String errorMsg) {
        Logger.logDebug("This is uptodown, purchase failure. errorMsg = " + errorMsg);
        // Code -1000 is reported as a cancel and every other code as a failure. For example, code
        // -1000 gives SDK_PURCHASE_CANCEL, while code 3 gives SDK_PURCHASE_FAILED.
        if (code == -1000) {
            Utils.sendPurchaseMessage(handler, CHANNEL, ResultCode.SDK_PURCHASE_CANCEL, "", errorMsg,
                    purchaseCallback);
        } else {
            Utils.sendPurchaseMessage(handler, CHANNEL, ResultCode.SDK_PURCHASE_FAILED, "", errorMsg,
                    purchaseCallback);
        }
    }

    @Override
    public void consumeSuccess(ReceiptInfo receipt) {

        Logger.logDebug("This is uptodown, consume success, ReceiptInfo=" + receipt.toString());

        // The consumed receipt is passed on in the same JSON form used for purchases.
        Utils.sendConsumeMessage(handler, CHANNEL, ResultCode.SDK_CONSUME_PURCHASE_SUCCESS,
                UptodownHelper.getInstance().purchase2JsonString(receipt), "", purchaseCallback);
    }

    @Override
    public void consumeFailure(int code, String msg) {
        Logger.logDebug("This is uptodown, consume failed. errorMsg = " + msg);
        Utils.sendConsumeMessage(handler, CHANNEL, ResultCode.SDK_CONSUME_PURCHASE_FAILED,
                "", msg, purchaseCallback);
    }
}
