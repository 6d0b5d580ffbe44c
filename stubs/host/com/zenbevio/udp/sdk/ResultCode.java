// Stand-in for the host store SDK (not in this repo): only the members the provider calls.
package com.zenbevio.udp.sdk;

public class ResultCode {
    public static final int SDK_INIT_SUCCESS = 0;
    public static final int SDK_NOT_INIT = 1;
    public static final int SDK_QUERY_INVENTORY_SUCCESS = 10;
    public static final int SDK_QUERY_INVENTORY_FAILED = 11;
    public static final int SDK_PURCHASE_SUCCESS = 20;
    public static final int SDK_PURCHASE_FAILED = 21;
    public static final int SDK_PURCHASE_CANCEL = 22;
    public static final int SDK_CONSUME_PURCHASE_SUCCESS = 30;
    public static final int SDK_CONSUME_PURCHASE_FAILED = 31;
}
