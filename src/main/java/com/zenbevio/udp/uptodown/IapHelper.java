/*
 * Wraps the UptodownSdk billing client behind one shared instance and turns its callbacks into
 * UptodownListener calls for init, purchase, consume and product queries. init has to succeed
 * first, because every other entry point calls checkInit, which throws while isInit is false. A
 * purchase runs in stages: goPurchaseActivity checks the inventory for an owned copy of the
 * product and starts UptodownPurchaseActivity with that flag as an extra. goPurchase takes the
 * same flag as a parameter and starts payment, and handleActivityResult turns the payment result
 * into listener calls. queryProducts fills a fresh Inventory with products, then chains into
 * queryInventory to add receipts before reporting to the stored query listener.
 */
package com.zenbevio.udp.uptodown;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.zenbevio.udp.sdk.common.Logger;
import com.zenbevio.udp.sdk.provider.uptodown.UptodownListener;
import com.zenbevio.udp.sdk.provider.uptodown.UptodownPurchaseActivity;
import com.syleria.sdk.UptodownSdk;
import com.syleria.sdk.activities.IAP;
import com.syleria.sdk.listeners.InitListener;
import com.syleria.sdk.listeners.PurchaseListener;
import com.syleria.sdk.listeners.QueryInventoryListener;
import com.syleria.sdk.listeners.QueryProductsListener;
import com.syleria.sdk.models.PaymentData;
import com.syleria.sdk.models.Product;
import com.syleria.sdk.models.Receipt;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * description: IAP 功能提供类
 */
public class IapHelper {

    /**
     * Set by goPurchaseActivity and kept for the whole purchase flow, since goPurchase and
     * handleActivityResult report through it later; each new purchase replaces it.
     */
    private UptodownListener.PurchaseListener purchaseListener;

    /**
     * Set by queryProducts and read by queryInventory, so a bare queryInventory call reports to
     * whatever listener the last product query left here, or to none.
     */
    private UptodownListener.QueryListener queryListener;
    /**
     * Replaced with an empty Inventory on every queryProducts call, then filled with products and
     * receipts by the chained callbacks.
     */
    private Inventory inventory;
    private UptodownSdk uptodownSdk;

    /**
     * Set only from the init callback, and only when an init listener was given; with a null
     * listener it stays false and checkInit blocks every later operation.
     */
    private boolean isInit = false;
    /**
     * These three keep the outcome of the last product query, so queryInventory's failure branch
     * can still report success when products loaded, or else pass on the product error instead of
     * the inventory error.
     */
    private boolean isQueryProductSuccess = false;
    private int queryErrorCode;
    private String errorMessage;

    /**
     * Lazy holder: the nested class is loaded, and the single instance created, on the first call.
     */
    public static IapHelper getInstance() {
        return IapHelperInstance.instance;
    }

    public static class IapHelperInstance {
        private static IapHelper instance = new IapHelper();
    }

    // uptodownSdk 初始化
    public void init(Context context, String initToken, String appId, final UptodownListener.InitListener initListener) {
        //开启sdk debugger日志
        Logger.enableDebugLog(true);
        Logger.setStore("UPTODOWN");
        // The SDK client is created once and reused, so a later init call re-initialises the same
        // client built from the first context.
        if (uptodownSdk == null) {
            uptodownSdk = new UptodownSdk(context);
        }
        uptodownSdk.init(initToken, appId, "UnityIAP", new InitListener() {
            @Override
            public void onInitialized(String id) {
                if (initListener != null) {
                    isInit = true;
                    initListener.initSuccess(id);
                }
            }

            @Override
            public void onInitializedFailed(int errCode, String errMsg) {
                if (initListener != null) {
                    isInit = false;
                    initListener.initFailure(errCode, errMsg);
                }
            }
        });
    }

    private void purchase(final String clientId, final String cpOrderId, final String developerPayload, final String productId, final Activity activity) {
        checkInit("purchase");
        uptodownSdk.queryInventory(Integer.MAX_VALUE, 0, new QueryInventoryListener() {
            @Override
            public void onQueryInventoryReceived(ArrayList<Receipt> receipts) {
                boolean isExistPurchases = false;
                if (receipts != null && receipts.size() > 0) {
                    // receiptIndex stops at the first SUCCESS receipt for productId, so it equals
                    // the list size only when nothing matched; with three receipts and a match at
                    // index 1 the loop breaks at 1, and 1 != 3 makes isExistPurchases true.
                    int receiptIndex = 0;
                    for (Receipt receipt : receipts) {
                        if (receipt.getStatus().equalsIgnoreCase("SUCCESS") && receipt.getProductId().equals(productId)) {
                            break;
                        }
                        receiptIndex++;
                    }
                    isExistPurchases = receiptIndex != receipts.size();
                }
                // The purchase continues in UptodownPurchaseActivity; these extras carry the order
                // data and the already-owned flag to it.
                Intent purchaseIntent = new Intent(activity, UptodownPurchaseActivity.class);
                purchaseIntent.putExtra("clientId", clientId);
                purchaseIntent.putExtra("cpOrderId", cpOrderId);
                purchaseIntent.putExtra("developerPayload", developerPayload);
                purchaseIntent.putExtra("productId", productId);
                purchaseIntent.putExtra("flag", isExistPurchases);
                activity.startActivity(purchaseIntent);
            }

            @Override
            public void onQueryInventoryFailed(int errorCode, String setupMessage) {
                //查询已购却未消耗的商品失败
                if (purchaseListener != null) {
                    // When the inventory check fails the activity is never started; the caller
                    // gets the generic -201 failure instead.
                    purchaseListener.purchaseFailure(-201, "Purchase failed, please try again later.");
                }
            }
        });
    }

    /**
     * Every failure path here finishes activity, while a started payment returns without finishing
     * it, leaving the activity to receive the payment result. There is no checkInit here, so
     * uptodownSdk must already have been created by init.
     */
    public void goPurchase(final String clientId, final String cpOrderId, final String developerPayload, final String productId, final Activity activity, final boolean isExistPurchases) {
        ArrayList<String> products = new ArrayList<>();
        products.add(productId);
        uptodownSdk.queryProducts(products, products.size(), 0, new QueryProductsListener() {
            @Override
            public void onQueryProductsReceived(ArrayList<Product> productList) {
                if (productList.size() > 0) {
                    // otherProducts counts entries whose id differs, so it equals the list size
                    // only when the product was not found; e.g. two entries, neither matching,
                    // gives 2 == 2 and a -201 failure. A matching entry never counts, so a product
                    // refused as already owned is not reported a second time.
                    int otherProducts = 0;
                    for (Product p : productList) {
                        if (p.getProductId().equals(productId)) {
                            //判断是否是消耗性商品，若改商品为消耗性商品，但已经，则不进行支付
                            if (isExistPurchases && p.getConsumable() == 1) {
                                if (purchaseListener != null) {
                                    purchaseListener.purchaseFailure(-200, "You have already purchased this product, you must consume it before you can buy it again");
                                }
                                if (activity != null) {
                                    activity.finish();
                                }
                            } else {
                                PaymentData payment = new PaymentData(clientId, cpOrderId, p, developerPayload);
                                if (uptodownSdk != null) {
                                    uptodownSdk.startPayment(payment, activity);
                                    // Returning stops the scan once payment has started, so a
                                    // later entry with the same id cannot start a second payment.
                                    return;
                                }
                            }
                            continue;
                        }
                        otherProducts++;
                    }
                    if (otherProducts == productList.size()) {
                        if (purchaseListener != null) {
                            purchaseListener.purchaseFailure(-201, "Purchase failed, please try again later.");
                        }
                        if (activity != null) {
                            activity.finish();
                        }
                    }
                } else {
                    if (purchaseListener != null) {
                        purchaseListener.purchaseFailure(-201, "Purchase failed, please try again later.");
                    }
                    if (activity != null) {
                        activity.finish();
                    }
                }
            }

            @Override
            public void onQueryProductsFailed(int errorCode, String setupMessage) {
                // A failed product query passes the SDK's own error code and message through
                // unchanged.
                if (purchaseListener != null) {
                    purchaseListener.purchaseFailure(errorCode, setupMessage);
                }
                if (activity != null) {
                    activity.finish();
                }
            }
        });
    }

    public void goPurchaseActivity(String clientId, String cpOrderId, String developerPayload, String productId, Activity activity, UptodownListener.PurchaseListener purchaseListener) {
        // Stored before purchase runs, so failures from the inventory check already reach this
        // listener.
        this.purchaseListener = purchaseListener;
        purchase(clientId, cpOrderId, developerPayload, productId, activity);
    }

    /**
     * For each SKU, every SUCCESS receipt with that product id marks the SKU as found and, when
     * isConsume maps it to true, is consumed, so consumeListener hears once per consumed receipt
     * rather than once per call. A found SKU mapped to false gets no callback. The -100 failure is
     * sent when none of the SKUs has a SUCCESS receipt, and also when the inventory query itself
     * fails.
     */
    public void queryAndConsume(final List<String> skusToConsume, final Map<String, Boolean> isConsume, final UptodownListener.ConsumeListener consumeListener) {
        checkInit("consume");
        if (uptodownSdk != null) {
            uptodownSdk.queryInventory(Integer.MAX_VALUE, 0, new QueryInventoryListener() {
                @Override
                public void onQueryInventoryReceived(ArrayList<Receipt> receipts) {
                    boolean isExistSkusToConsume = false;
                    for (String productId : skusToConsume) {
                        for (Receipt receipt : receipts) {
                            if (productId.equals(receipt.getProductId()) && receipt.getStatus().equalsIgnoreCase("SUCCESS")) {
                                isExistSkusToConsume = true;
                                if (isConsume.get(productId)) {
                                    // Converted before the consume call, so the success callback
                                    // reports the receipt as it was queried, not the Receipt the
                                    // SDK hands back.
                                    final ReceiptInfo receiptInfo = ReceiptInfo.receiptToReceiptInfo(receipt);
                                    uptodownSdk.consumePurchase(receipt, new PurchaseListener() {
                                        @Override
                                        public void onPurchaseConsumed(Receipt receipt) {
                                            consumeListener.consumeSuccess(receiptInfo);
                                        }

                                        @Override
                                        public void onPurchaseConsumeFailed(int errorCode, String setupMessage) {
                                            consumeListener.consumeFailure(errorCode, setupMessage);
                                        }
                                    });
                                }
                            }
                        }
                    }
                    if (!isExistSkusToConsume) {
                        consumeListener.consumeFailure(-100, "there are no consumable products");
                    }
                }

                @Override
                public void onQueryInventoryFailed(int errorCode, String setupMessage) {
                    //查询商品失败
                    consumeListener.consumeFailure(-100, "there are no consumable products");
                }
            });
        }
    }

    /**
     * Adds every receipt to the current inventory and reports it. On failure the result depends on
     * the product query that ran first: if products loaded, querySuccess gets a products-only
     * inventory; otherwise the product query's code and message are passed on.
     */
    public void queryInventory() {
        checkInit("queryInventory");
        if (uptodownSdk != null) {
            uptodownSdk.queryInventory(Integer.MAX_VALUE, 0, new QueryInventoryListener() {
                @Override
                public void onQueryInventoryReceived(ArrayList<Receipt> receipts) {
                    inventory.addPurchases(receipts);
                    if (queryListener != null) {
                        queryListener.querySuccess(inventory);
                    }
                }

                @Override
                public void onQueryInventoryFailed(int errorCode, String setupMessage) {
                    //查询商品失败
                    if (queryListener != null) {
                        if (isQueryProductSuccess) {
                            queryListener.querySuccess(inventory);
                        } else {
                            queryListener.queryFailure(queryErrorCode, errorMessage);
                        }
                    }
                }
            });
        }
    }

    /**
     * A null or empty skus list queries every product, any other list only those ids. Both paths
     * end in queryInventory, so the listener is called once, after products and receipts have both
     * been looked up.
     */
    public void queryProducts(List<String> skus, UptodownListener.QueryListener queryListener) {
        checkInit("queryProducts");
        inventory = new Inventory();
        this.queryListener = queryListener;
        if (uptodownSdk != null) {
            if (skus == null || skus.size() == 0) {
                queryAllProducts();
            } else {
                queryProductByIds(skus);
            }
        }
    }

    private void queryAllProducts() {
        // Both outcomes go on to queryInventory; the flag and error fields set here decide what
        // its failure branch reports.
        uptodownSdk.queryProducts(Integer.MAX_VALUE, 0, new QueryProductsListener() {
            @Override
            public void onQueryProductsReceived(ArrayList<Product> productList) {
                inventory.addProducts(productList);
                isQueryProductSuccess = true;
                queryInventory();
            }

            @Override
            public void onQueryProductsFailed(int errorCode, String setupMessage) {
                isQueryProductSuccess = false;
                queryErrorCode = errorCode;
                errorMessage = setupMessage;
                queryInventory();
            }
        });
    }

    private void queryProductByIds(List<String> skus) {
        // Same flow as queryAllProducts but limited to the given ids, with skus.size() as the
        // count.
        uptodownSdk.queryProducts(skus, skus.size(), 0, new QueryProductsListener() {
            @Override
            public void onQueryProductsReceived(ArrayList<Product> productList) {
                inventory.addProducts(productList);
                isQueryProductSuccess = true;
                queryInventory();
            }

            @Override
            public void onQueryProductsFailed(int errorCode, String setupMessage) {
                isQueryProductSuccess = false;
                queryErrorCode = errorCode;
                errorMessage = setupMessage;
                queryInventory();
            }
        });
    }

    /**
     * Logs and then throws, so callers stop before they reach the SDK.
     */
    private void checkInit(String operation) {
        if (!isInit) {
            Logger.logError("Illegal state for operation (" + operation + "): sdk is not init.");
            throw new IllegalStateException("sdk is not init. Can't perform operation: " + operation);
        }
    }

    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Only results for IAP.REQUEST_CODE_IAP are handled; other request codes, and result codes
        // other than OK and ERROR, produce no callback.
        if (requestCode == IAP.REQUEST_CODE_IAP) {
            switch (resultCode) {
                case IAP.RESULT_CODE_IAP_OK:
                    // An OK result with no data, or without a receipt extra, also produces no
                    // callback.
                    if (data != null) {
                        if (data.hasExtra("receipt")) {
                            Receipt receipt = data.getParcelableExtra("receipt");
                            if (purchaseListener != null) {
                                ReceiptInfo receiptInfo = ReceiptInfo.receiptToReceiptInfo(receipt);
                                // Statuses are matched case-insensitively: SUCCESS gives
                                // purchaseSuccess, while CANCELED, UNCONFIRMED, FAILED and
                                // REFUNDED give -1000 to -1003; any other status falls back to
                                // -1002 like FAILED.
                                if (receiptInfo.getStatus().equalsIgnoreCase("SUCCESS")) {
                                    purchaseListener.purchaseSuccess(receiptInfo);
                                } else if (receiptInfo.getStatus().equalsIgnoreCase("CANCELED")) {
                                    purchaseListener.purchaseFailure(-1000, "Payment cancelled");
                                } else if (receiptInfo.getStatus().equalsIgnoreCase("UNCONFIRMED")) {
                                    purchaseListener.purchaseFailure(-1001, "Payment unconfirmed");
                                } else if (receiptInfo.getStatus().equalsIgnoreCase("FAILED")) {
                                    purchaseListener.purchaseFailure(-1002, "Purchase failed");
                                } else if (receiptInfo.getStatus().equalsIgnoreCase("REFUNDED")) {
                                    purchaseListener.purchaseFailure(-1003, "Payment refunded");
                                } else {
                                    purchaseListener.purchaseFailure(-1002, "Purchase failed");
                                }
                            }
                        }
                    }
                    break;
                case IAP.RESULT_CODE_IAP_ERROR:
                    // These defaults are reported when the extras are missing: code 0 and
                    // "purchase failed".
                    int errorCode = 0;
                    String errorMsg = "purchase failed";
                    if (data != null) {
                        if (data.hasExtra("errorCode")) {
                            errorCode = data.getIntExtra("errorCode", 0);
                        }
                        if (data.hasExtra("errorMsg")) {
                            errorMsg = data.getStringExtra("errorMsg");
                        }
                    }
                    if (purchaseListener != null) {
                        purchaseListener.purchaseFailure(errorCode, errorMsg);
                    }
                    break;
            }
        }
    }
}
