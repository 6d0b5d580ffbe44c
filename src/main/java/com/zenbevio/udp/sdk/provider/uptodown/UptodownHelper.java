/*
 * Converts between the store SDK's Product and ReceiptInfo models and the SDK's ProductInfo and
 * PurchaseInfo. It also builds the server-side order-check payload. A single shared instance is
 * used by UptodownCallback while handling query results and by UptodownProviderService.getHelper.
 * Building a PurchaseInfo reads the payload cache owned by the provider service, so the service
 * must be initialized first.
 */
package com.zenbevio.udp.sdk.provider.uptodown;

import android.text.TextUtils;

import com.zenbevio.udp.sdk.ProductInfo;
import com.zenbevio.udp.sdk.PurchaseInfo;
import com.zenbevio.udp.sdk.common.Logger;
import com.zenbevio.udp.sdk.internal.ChannelHandler;
import com.zenbevio.udp.sdk.internal.Utils;
import com.zenbevio.udp.sdk.provider.ChannelProviderHelper;
import com.zenbevio.udp.sdk.rest.OrderCheckRequest;
import com.zenbevio.udp.sdk.rest.OrderQueryToken;
import com.zenbevio.udp.uptodown.ReceiptInfo;
import com.syleria.sdk.models.Product;

import org.json.JSONException;
import org.json.JSONObject;

public class UptodownHelper implements ChannelProviderHelper<ReceiptInfo, Product> {

    private static final String CHANNEL = "UPTODOWN";
    private static UptodownHelper instance;

    /**
     * The instance is created lazily on the first call and reused afterwards.
     */
    public static UptodownHelper getInstance() {
        if (instance == null) {
            instance = new UptodownHelper();
        }
        return instance;
    }

    @Override
    public PurchaseInfo purchase2PurchaseInfo(ChannelHandler handler, ReceiptInfo purchase) {

        OrderQueryToken orderQueryToken = new OrderQueryToken();
        orderQueryToken.setChannelProductId(purchase.getProductId());
        orderQueryToken.setChannelType(CHANNEL);

        String cpOrderId = purchase.getCpOrderId();
        // The handler's provider service must be an UptodownProviderService whose init has already
        // created the cache. Otherwise the cast or the cache access fails. A missing entry gives
        // an empty payload.
        String developPayLoad = ((UptodownProviderService)handler.getProviderService())
                .cache.getDevelopPayLoad(cpOrderId);

        orderQueryToken.setPackageName(Utils.getPackageName());
        orderQueryToken.setClientId(handler.getAppInfo().getClientId());
        orderQueryToken.setCpOrderId(cpOrderId);

        PurchaseInfo.Builder builder = new PurchaseInfo.Builder(purchase.getProductId(),
                cpOrderId);
        // storePurchaseJsonString holds receipt.toString(). purchaseInfo2Purchase parses this
        // string back, so toString must keep producing JSON.
        builder.store(CHANNEL)
                .developerPayload(developPayLoad)
                .storePurchaseJsonString(purchase.toString())
                .orderQueryToken(orderQueryToken.genOrderQueryToken());
        return builder.build();
    }

    @Override
    public ReceiptInfo purchaseInfo2Purchase(PurchaseInfo purchaseInfo) {
        return jsonString2Purchase(purchaseInfo.getStorePurchaseJsonString());
    }

    @Override
    public String purchase2JsonString(ReceiptInfo purchase) {
        if (purchase != null) {
            return purchase.toString();
        } else {
            return "";
        }
    }

    @Override
    public ReceiptInfo jsonString2Purchase(String json) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            // Returns null when the text is not valid JSON, and callers receive that null.
            return (ReceiptInfo)ReceiptInfo.fromJsonObject(ReceiptInfo.class, jsonObject);
        } catch (JSONException e) {
            Logger.logError("JSONException: " + e.getMessage());
            return null;
        }
    }

    @Override
    public ProductInfo product2ProductInfo(ChannelHandler handler, Product oriProduct) {

        ProductInfo productInfo = new ProductInfo();
        productInfo.setProductId(oriProduct.getProductId())
                .setTitle(oriProduct.getTitle())
                .setItemType("iap")
                .setPrice(oriProduct.getPrice() + oriProduct.getCurrency())
                .setCurrency(oriProduct.getCurrency())
                .setDescription(oriProduct.getDescription())
                .setConsumable(oriProduct.getConsumable() != 0)
                .setPriceAmountMicros(calculatePriceAmountMicros(oriProduct.getPrice()));
        return productInfo;
    }

    /**
     * Parses the decimal price and scales it to millionths, truncating toward zero on the cast.
     * For example, "1.25" gives 1250000. An empty, null or unparseable price gives 0.
     */
    private long calculatePriceAmountMicros(String price) {
        double priceAmount = 0d;
        try {
            if (!TextUtils.isEmpty(price)) {
                priceAmount = Double.parseDouble(price);
            }
        } catch (NumberFormatException e) {
            Logger.logError("Price parsing error: " + e.getMessage());
        }
        return (long)(priceAmount * 1000000);
    }

    @Override
    public void setOrderCheckRequest(PurchaseInfo purchaseInfo, OrderCheckRequest request) {

        ReceiptInfo receiptInfo = purchaseInfo2Purchase(purchaseInfo);
        JSONObject jsonObject = new JSONObject();
        try {
            // The check data uses a fixed response code of 0 and puts the receipt's JSON string
            // under INAPP_PURCHASE_DATA.
            jsonObject.put("RESPONSE_CODE", 0);
            jsonObject.put("INAPP_PURCHASE_DATA", receiptInfo.toString());
        } catch (JSONException e) {
            Logger.logError("Assemble orderCheckRequest JSON error: " + e.getMessage());
        }
        // This runs even if building the object failed, so the request may then carry a partial
        // object.
        request.setCheckData(jsonObject.toString());
    }
}
