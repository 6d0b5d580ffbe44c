// Stand-in for the host store SDK (not in this repo): only the members the provider calls.
package com.zenbevio.udp.sdk.internal;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.zenbevio.udp.sdk.InitCallback;
import com.zenbevio.udp.sdk.InventoryInfo;
import com.zenbevio.udp.sdk.PurchaseCallback;

public class Utils {
    private static String packageName;

    public static void sendInitMessage(ChannelHandler handler, String store, int resultCode, String message,
                                       String clientId, String extra, InitCallback callback) {
        callback.onInitFinished(resultCode, message, clientId);
    }

    public static void sendQueryInventoryMessage(ChannelHandler handler, String store, int resultCode,
                                                 InventoryInfo inventoryInfo, String message, PurchaseCallback callback) {
        callback.onQueryInventoryFinished(resultCode, message, inventoryInfo);
    }

    public static void sendPurchaseMessage(ChannelHandler handler, String store, int resultCode, String purchaseJson,
                                           String message, PurchaseCallback callback) {
        callback.onPurchaseFinished(resultCode, message, purchaseJson);
    }

    public static void sendConsumeMessage(ChannelHandler handler, String store, int resultCode, String purchaseJson,
                                          String message, PurchaseCallback callback) {
        callback.onConsumeFinished(resultCode, message, purchaseJson);
    }

    /**
     * The app's package, as learnt when its manifest meta-data was first read.
     */
    public static String getPackageName() {
        return packageName;
    }

    public static String getAndroidMetadata(Context context, String key) throws PackageManager.NameNotFoundException {
        packageName = context.getPackageName();
        Bundle metaData = context.getPackageManager()
                .getApplicationInfo(packageName, PackageManager.GET_META_DATA).metaData;
        Object value = metaData == null ? null : metaData.get(key);
        return value == null ? null : value.toString();
    }
}
