// Stand-in for Purchase of Google Play Billing, which no registry serves.
package com.android.billingclient.api;

/** A completed purchase. This store never makes one; only a test's store does. */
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

    @Override
    public String toString() {
        return "Purchase. product: " + productId + ", token: " + purchaseToken + ", account: " + obfuscatedAccountId;
    }
}
