/*
 * Keeps products and purchase receipts in two hash maps keyed by product id, filled by IapHelper's
 * product and inventory queries and handed to the query listener. Adding an entry whose id is
 * already present replaces the earlier one.
 */
package com.zenbevio.udp.uptodown;

import com.syleria.sdk.models.Product;
import com.syleria.sdk.models.Receipt;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Inventory {
    private Map<String, Product> productMap = new HashMap<>();
    private Map<String, Receipt> purchaseMap = new HashMap<>();


    public Product getProduct(String sku) {
        return productMap.get(sku);
    }

    public Receipt getReceipt(String productId) {
        return purchaseMap.get(productId);
    }

    public boolean hasProduct(String productId) {
        return productMap.containsKey(productId);
    }

    public boolean hasPurchase(String productId) {
        return purchaseMap.containsKey(productId);
    }

    public void addProduct(Product product) {
        productMap.put(product.getProductId(), product);
    }

    public void addProducts(List<Product> productList) {
        if (productList != null) {
            for (Product product : productList) {
                addProduct(product);
            }
        }
    }

    public void addPurchase(Receipt receipt) {
        purchaseMap.put(receipt.getProductId(), receipt);
    }

    /**
     * A null list is ignored; with two receipts for the same product the one later in the list
     * overwrites the earlier, so only one receipt per product is kept.
     */
    public void addPurchases(List<Receipt> receiptList) {
        if (receiptList != null) {
            for (Receipt receipt : receiptList) {
                addPurchase(receipt);
            }
        }
    }

    /**
     * Returns the map's live values view, so it also shows entries added after the call.
     */
    public Collection<Product> getProductList() {
        return productMap.values();
    }

    public Collection<Receipt> getPurchaseList() {
        return purchaseMap.values();
    }
}
