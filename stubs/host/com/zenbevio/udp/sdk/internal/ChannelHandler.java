// Stand-in for the host store SDK (not in this repo): only the members the provider calls.
package com.zenbevio.udp.sdk.internal;

import com.zenbevio.udp.sdk.AppInfo;
import com.zenbevio.udp.sdk.ProductInfo;
import com.zenbevio.udp.sdk.provider.ChannelProviderService;

import java.util.Map;

public class ChannelHandler {
    private final ChannelProviderService providerService;
    private final AppInfo appInfo;
    private final Map<String, ProductInfo> catalog;

    public ChannelHandler(ChannelProviderService providerService, AppInfo appInfo, Map<String, ProductInfo> catalog) {
        this.providerService = providerService;
        this.appInfo = appInfo;
        this.catalog = catalog;
    }

    public ChannelProviderService getProviderService() {
        return providerService;
    }

    public AppInfo getAppInfo() {
        return appInfo;
    }

    public Map<String, ProductInfo> getCatalog() {
        return catalog;
    }
}
