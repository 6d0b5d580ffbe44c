/*
 * Groups the four callback contracts that UptodownPurchasing passes to IapHelper. Each contract
 * pairs a success call with a failure call that carries a numeric code and a message.
 * UptodownCallback implements all four.
 */
package com.zenbevio.udp.sdk.provider.uptodown;

import com.zenbevio.udp.uptodown.Inventory;
import com.zenbevio.udp.uptodown.ReceiptInfo;

public class UptodownListener {

    public interface InitListener {

        void initSuccess(String clientId);

        void initFailure(int code, String errorMsg);
    }

    public interface QueryListener {

        void querySuccess(Inventory inventory);

        void queryFailure(int code, String errorMsg);
    }

    public interface PurchaseListener {

        void purchaseSuccess(ReceiptInfo receiptInfo);

        void purchaseFailure(int code, String errorMsg);
    }

    public interface ConsumeListener {

        void consumeSuccess(ReceiptInfo receiptInfo);

        void consumeFailure(int code, String errorMsg);
    }
}
