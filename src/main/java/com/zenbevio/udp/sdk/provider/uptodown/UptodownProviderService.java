/*
 * Acts as the channel provider for the UPTODOWN store. It receives the SDK's init, purchase, query
 * and consume requests and forwards them to the UptodownPurchasing singleton, each with a fresh
 * UptodownCallback that wraps the caller's callback. init must run first, because it sets the
 * handler, the client id and the payload cache that the later calls and UptodownHelper rely on.
 * purchase saves the developer payload under the game order id so that receipts can be matched to
 * it later.
 */
package com.zenbevio.udp.sdk.provider.uptodown;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Handler;

import com.zenbevio.udp.sdk.AppInfo;
import com.zenbevio.udp.sdk.InitCallback;
import com.zenbevio.udp.sdk.LicenseCheckCallback;
import com.zenbevio.udp.sdk.ProductInfo;
import com.zenbevio.udp.sdk.PurchaseCallback;
import com.zenbevio.udp.sdk.PurchaseInfo;
import com.zenbevio.udp.sdk.internal.ChannelHandler;
import com.zenbevio.udp.sdk.internal.Utils;
import com.zenbevio.udp.sdk.provider.ChannelProviderHelper;
import com.zenbevio.udp.sdk.provider.ChannelProviderService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UptodownProviderService extends ChannelProviderService {

    private String clientId;
    /**
     * Package-private so that UptodownHelper can read payloads through the handler's provider
     * service. It is null until init runs.
     */
    DevelopPayLoadCache cache;
    private static final String CHANNEL = "UPTODOWN";

    private ChannelHandler handler;

    @Override
    public String getProviderName() {
        return "UPTODOWN";
    }

    @Override
    public String getProviderDisplayName() {
        return "Uptodown";
    }

    @Override
    public void init(Activity activity, AppInfo appInfo, ChannelHandler handler,
                     final InitCallback callback) {
        this.handler = handler;
        this.clientId = appInfo.getClientId();
        // The application context keeps the preferences file independent of this activity's
        // lifecycle.
        cache = new DevelopPayLoadCache(activity.getApplicationContext());
        try {
            // The store app id is read from the manifest metadata entry "appId".
            String appId = Utils.getAndroidMetadata(activity, "appId");
            String rsa = appInfo.getRSAPublicKey();
            if (rsa != null) {
                // A single trailing space is removed so the footer sits at the very end for the
                // slicing below.
                if (rsa.substring(rsa.length() - 1).equals(" ")) {
                    rsa = rsa.substring(0, rsa.length() - 1);
                }
                String header = "-----BEGIN PUBLIC KEY-----";
                String footer = "-----END PUBLIC KEY-----";
                // The key arrives on one line with spaces in place of line breaks. The body
                // between the PEM header and footer is cut out and its spaces are turned back into
                // newlines. For example, header + "AB CD" + footer becomes header + "AB\nCD" +
                // footer + "\n".
                String content = rsa.substring(header.length(), rsa.length() - footer.length());
                StringBuffer sb = new StringBuffer();
                sb.append(header);
                sb.append(content.replace(" ", "\n"));
                sb.append(footer);
                sb.append("\n");

                // The store SDK is initialized only when a key is present. With a null key,
                // nothing is started and the init callback is not called from here.
                UptodownPurchasing.getInstance().init(activity, Md5.toMd5(sb.toString()), appId,
                        new UptodownCallback(handler, callback));
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void licenseCheck(Activity activity, Handler handler, LicenseCheckCallback callback) {
    }

    @Override
    public void handlePremiseValidationError(Activity activity, int errorCode) {
    }

    @Override
    public void purchase(Activity activity, PurchaseInfo purchaseInfo, PurchaseCallback callback) {
        String cpOrderid = purchaseInfo.getGameOrderId();
        String developPayLoad = purchaseInfo.getDeveloperPayload();
        String productId = purchaseInfo.getProductId();

        // The payload is cached before the purchase starts, keyed by the game order id that is
        // sent as cpOrderId. UptodownHelper later looks it up by the receipt's cpOrderId.
        cache.saveDevelopPayLoad(cpOrderid, developPayLoad);
        UptodownPurchasing.getInstance().purchase(clientId, cpOrderid,
                developPayLoad, productId, activity, new UptodownCallback(handler, callback));
    }

    @Override
    public void queryInventory(String[] productIdArray, PurchaseCallback callback) {
        List<String> productIdList = new ArrayList<>();
        // A null array becomes an empty product list rather than being passed through.
        if (productIdArray != null) {
            for (String one : productIdArray) {
                productIdList.add(one);
            }
        }

        UptodownPurchasing.getInstance().query(productIdList,
                new UptodownCallback(handler, callback));
    }

    @Override
    public void consumePurchase(PurchaseInfo purchaseInfo, PurchaseCallback callback) {
        List<String> productIdList = new ArrayList<>();
        Map<String, Boolean> consumes = new HashMap<>();
        if (purchaseInfo != null) {
            productIdList.add(purchaseInfo.getProductId());

            // The consumable flag comes from the handler's catalog entry for the product, so the
            // product must be in the catalog. A null purchaseInfo sends empty collections.
            ProductInfo productInfo = handler.getCatalog().get(purchaseInfo.getProductId());
            consumes.put(purchaseInfo.getProductId(), productInfo.isConsumable());
        }
        UptodownPurchasing.getInstance().consume(productIdList, consumes,
                new UptodownCallback(handler, callback));
    }

    @Override
    public void consumePurchases(List<PurchaseInfo> purchases, PurchaseCallback callback) {
        List<String> productIdList = new ArrayList<>();
        Map<String, Boolean> consumes = new HashMap<>();
        if (purchases != null) {
            for (PurchaseInfo purInfo : purchases) {
                productIdList.add(purInfo.getProductId());

                ProductInfo productInfo = handler.getCatalog().get(purInfo.getProductId());
                // If a product id appears more than once, it is listed each time in the product
                // list but keeps only one entry in the map.
                consumes.put(purInfo.getProductId(), productInfo.isConsumable());
            }
        }
        UptodownPurchasing.getInstance().consume(productIdList, consumes,
                new UptodownCallback(handler, callback));
    }

    @Override
    public ChannelProviderHelper getHelper() {
        return UptodownHelper.getInstance();
    }
}
