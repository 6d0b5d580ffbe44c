/*
 * Plain holder for the purchase fields reported to purchase and consume listeners, built from an
 * SDK Receipt by receiptToReceiptInfo. Each setter returns this so the conversion can chain all
 * the copies in one expression.
 */
package com.zenbevio.udp.uptodown;

import com.zenbevio.udp.sdk.common.rest.BaseModel;
import com.syleria.sdk.models.Receipt;

public class ReceiptInfo extends BaseModel {
    private String productId;
    private String uid;
    private String currency;
    private String amount;
    private String country;
    private String cpOrderId;
    private String developerPayload;
    private String payTime;
    /**
     * Holds the SDK's status string as given; IapHelper compares it case-insensitively against
     * SUCCESS, CANCELED, UNCONFIRMED, FAILED and REFUNDED to choose the listener call.
     */
    private String status;

    public String getStatus() {
        return status;
    }

    public ReceiptInfo setStatus(String status) {
        this.status = status;
        return this;
    }

    public String getProductId() {
        return productId;
    }

    public ReceiptInfo setProductId(String productId) {
        this.productId = productId;
        return this;
    }

    public String getPayTime() {
        return payTime;
    }

    public ReceiptInfo setPayTime(String payTime) {
        this.payTime = payTime;
        return this;
    }

    public String getCpOrderId() {
        return cpOrderId;
    }

    public ReceiptInfo setCpOrderId(String cpOrderId) {
        this.cpOrderId = cpOrderId;
        return this;
    }

    public String getUid() {
        return uid;
    }

    public ReceiptInfo setUid(String uid) {
        this.uid = uid;
        return this;
    }

    public String getCurrency() {
        return currency;
    }

    public ReceiptInfo setCurrency(String currency) {
        this.currency = currency;
        return this;
    }

    public String getCountry() {
        return country;
    }

    public ReceiptInfo setCountry(String country) {
        this.country = country;
        return this;
    }

    public String getAmount() {
        return amount;
    }

    public ReceiptInfo setAmount(String amount) {
        this.amount = amount;
        return this;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    public ReceiptInfo setDeveloperPayload(String developerPayload) {
        this.developerPayload = developerPayload;
        return this;
    }

    /**
     * A null receipt still yields a new instance, with every field left null, rather than a null
     * result.
     */
    public static ReceiptInfo receiptToReceiptInfo(Receipt receipt) {
        ReceiptInfo receiptInfo = new ReceiptInfo();
        if (receipt != null) {
            // Each field is copied from the Receipt getter of the same name with no conversion, so
            // amount and payTime stay strings here.
            receiptInfo.setStatus(receipt.getStatus()).setProductId(receipt.getProductId())
                    .setCurrency(receipt.getCurrency()).setCpOrderId(receipt.getCpOrderId())
                    .setCountry(receipt.getCountry()).setAmount(receipt.getAmount())
                    .setDeveloperPayload(receipt.getDeveloperPayload()).setPayTime(receipt.getPayTime())
                    .setUid(receipt.getUid());

        }
        return receiptInfo;
    }
}
