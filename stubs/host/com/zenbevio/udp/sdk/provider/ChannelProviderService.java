// Stand-in for the host store SDK (not in this repo): only the members the provider calls.
package com.zenbevio.udp.sdk.provider;

import android.app.Activity;
import android.os.Handler;

import com.zenbevio.udp.sdk.AppInfo;
import com.zenbevio.udp.sdk.InitCallback;
import com.zenbevio.udp.sdk.LicenseCheckCallback;
import com.zenbevio.udp.sdk.PurchaseCallback;
import com.zenbevio.udp.sdk.PurchaseInfo;
import com.zenbevio.udp.sdk.internal.ChannelHandler;

import java.util.List;

public abstract class ChannelProviderService {

    public abstract String getProviderName();

    public abstract String getProviderDisplayName();

    public abstract void init(Activity activity, AppInfo appInfo, ChannelHandler handler, InitCallback callback);

    public abstract void licenseCheck(Activity activity, Handler handler, LicenseCheckCallback callback);

    public abstract void handlePremiseValidationError(Activity activity, int errorCode);

    public abstract void purchase(Activity activity, PurchaseInfo purchaseInfo, PurchaseCallback callback);

    public abstract void queryInventory(String[] productIdArray, PurchaseCallback callback);

    public abstract void consumePurchase(PurchaseInfo purchaseInfo, PurchaseCallback callback);

    public abstract void consumePurchases(List<PurchaseInfo> purchases, PurchaseCallback callback);

    public abstract ChannelProviderHelper getHelper();
}
