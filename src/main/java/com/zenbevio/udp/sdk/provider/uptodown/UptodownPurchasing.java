/*
 * Acts as a thin singleton facade over IapHelper. Each method logs the step and forwards its
 * arguments and listener unchanged. Results reach the caller only through the listener, never
 * through a return value.
 */
package com.zenbevio.udp.sdk.provider.uptodown;

import android.app.Activity;
import android.content.Context;

import com.zenbevio.udp.sdk.common.Logger;
import com.zenbevio.udp.uptodown.IapHelper;

import java.util.List;
import java.util.Map;

public class UptodownPurchasing {

    private static UptodownPurchasing instance = null;

    /**
     * The instance is created on the first call and reused afterwards.
     */
    public static UptodownPurchasing getInstance() {
        if (null == instance) {
            instance = new UptodownPurchasing();
        }
        return instance;
    }

    public void init(Context context, String key, String appId, UptodownListener.InitListener listener) {

        Logger.logDebug("This is uptodown, start init");

        IapHelper.getInstance().init(context, key, appId, listener);
    }

    public void purchase(String clientId, String cpOrderId, String developerPayload,
                         String productId, Activity activity, UptodownListener.PurchaseListener listener) {

        Logger.logDebug("This is uptodown, start purchase");

        // The purchase runs through IapHelper.goPurchaseActivity rather than directly, and the
        // outcome is reported to the listener.
        IapHelper.getInstance().goPurchaseActivity(clientId, cpOrderId, developerPayload,
                productId, activity, listener);
    }

    public void consume(List<String> products, Map<String, Boolean> consumes,
                        UptodownListener.ConsumeListener listener) {

        Logger.logDebug("This is uptodown, start consume");

        // The consumes map gives each product's consumable flag, as built from the catalog by
        // UptodownProviderService.
        IapHelper.getInstance().queryAndConsume(products, consumes, listener);
    }

    public void query(List<String> products, UptodownListener.QueryListener listener) {

        Logger.logDebug("This is uptodown, start query");

        IapHelper.getInstance().queryProducts(products, listener);
    }
}
