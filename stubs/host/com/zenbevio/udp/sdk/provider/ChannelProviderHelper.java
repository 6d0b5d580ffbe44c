// Stand-in for the host store SDK (not in this repo): only the members the provider calls.
package com.zenbevio.udp.sdk.provider;

import com.zenbevio.udp.sdk.ProductInfo;
import com.zenbevio.udp.sdk.PurchaseInfo;
import com.zenbevio.udp.sdk.internal.ChannelHandler;
import com.zenbevio.udp.sdk.rest.OrderCheckRequest;

/**
 * P is the store's purchase type, Q its product type.
 */
public interface ChannelProviderHelper<P, Q> {

    PurchaseInfo purchase2PurchaseInfo(ChannelHandler handler, P purchase);

    P purchaseInfo2Purchase(PurchaseInfo purchaseInfo);

    String purchase2JsonString(P purchase);

    P jsonString2Purchase(String json);

    ProductInfo product2ProductInfo(ChannelHandler handler, Q product);

    void setOrderCheckRequest(PurchaseInfo purchaseInfo, OrderCheckRequest request);
}
