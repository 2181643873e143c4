/*
 * Replaces three BillingClient calls with answers built from a static catalog and a per-client map
 * of owned purchases. The product query and the purchases query only read that state;
 * launchBillingFlow is the only call that adds to it. Every answer reaches its listener through
 * the main looper instead of during the call, so a test must run the looper before it checks the
 * outcome.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * A store that sells, for tests alone (the billing stand-in itself never does): installed over
 * BillingClient for every test by robolectric.properties, it offers the products of
 * {@link #catalog}, and a purchase flow for one of them completes and is then owned by that
 * client. While the catalog is null (unless a test sets it) it sells nothing.
 */
@Implements(BillingClient.class)
public class TestStore {

    /**
     * Shared by every client; the tests set it and reset it themselves.
     */
    static List<ProductDetails> catalog;

    @RealObject
    private BillingClient client;
    /**
     * Held per shadow, so per BillingClient: a new client owns nothing, and insertion order keeps
     * purchases listed in the order bought.
     */
    private final Map<ProductDetails, Purchase> owned = new LinkedHashMap<>();

    private static List<ProductDetails> offers() {
        return catalog == null ? List.of() : catalog;
    }

    /**
     * The caller returns before its listener runs, as with asynchronous callbacks.
     */
    private static void post(Runnable answer) {
        new Handler(Looper.getMainLooper()).post(answer);
    }

    @Implementation
    protected void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        List<ProductDetails> found = new ArrayList<>();
        // Every wanted product is matched against every offer by both id and type, so a product
        // asked for twice is returned twice; a null catalog yields an empty list, still with code
        // OK.
        for (QueryProductDetailsParams.Product wanted : params.getProductList()) {
            for (ProductDetails offered : offers()) {
                if (offered.getProductId().equals(wanted.getProductId())
                        && offered.getProductType().equals(wanted.getProductType())) {
                    found.add(offered);
                }
            }
        }
        post(() -> listener.onProductDetailsResponse(new BillingResult(BillingClient.BillingResponseCode.OK, ""), found));
    }

    @Implementation
    protected BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        // Only the first product in the flow's list is looked at.
        ProductDetails product = params.getProductDetailsParamsList().get(0).getProductDetails();
        List<Purchase> bought = null;
        int code = BillingClient.BillingResponseCode.ITEM_UNAVAILABLE;
        // Ownership is checked before the catalog, so a second purchase of the same product gives
        // ITEM_ALREADY_OWNED even after the catalog is emptied.
        if (owned.containsKey(product)) {
            code = BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED;
        } else if (offers().contains(product)) {
            code = BillingClient.BillingResponseCode.OK;
            Purchase purchase = new Purchase(product.getProductId(), product.getProductType(),
                    UUID.randomUUID().toString(), params.getObfuscatedAccountId());
            owned.put(product, purchase);
            bought = List.of(purchase);
        }
        BillingResult result = new BillingResult(code, "");
        // Reads the listener from the real client's private field, so the result reaches the
        // listener the app registered.
        PurchasesUpdatedListener listener = ReflectionHelpers.getField(client, "purchasesUpdatedListener");
        // bought is reassigned above and so cannot be captured by the lambda; this copy is never
        // reassigned, so it can.
        List<Purchase> purchases = bought;
        post(() -> listener.onPurchasesUpdated(result, purchases));
        return result;
    }

    @Implementation
    protected void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        List<Purchase> purchases = new ArrayList<>();
        owned.forEach((product, purchase) -> {
            if (product.getProductType().equals(params.getProductType())) {
                purchases.add(purchase);
            }
        });
        post(() -> listener.onQueryPurchasesResponse(new BillingResult(BillingClient.BillingResponseCode.OK, ""), purchases));
    }
}
