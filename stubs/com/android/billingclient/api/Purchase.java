// Stand-in for Purchase of Google Play Billing, which no registry serves.
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

/** A completed purchase. Only a test store (BillingClient.testCatalog) ever makes one. */
public final class Purchase {
    private final String productId;
    private final String productType;
    private final String purchaseToken;
    private final String obfuscatedAccountId;

    Purchase(String productId, String productType, String purchaseToken, String obfuscatedAccountId) {
        this.productId = productId;
        this.productType = productType;
        this.purchaseToken = purchaseToken;
        this.obfuscatedAccountId = obfuscatedAccountId;
    }

    List<String> getProducts() {
        return Collections.singletonList(productId);
    }

    String getProductType() {
        return productType;
    }

    @Override
    public String toString() {
        return "Purchase. product: " + productId + ", token: " + purchaseToken + ", account: " + obfuscatedAccountId;
    }
}
