// Stand-in for Google Play Billing's BillingClient (not served here): connects at once and reports ready; its
// queries answer from a process-wide store that starts empty and that only tests fill (addTestProduct,
// addTestPurchase); a billing flow it launches never completes a purchase. Callbacks are called directly,
// on the caller's thread.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {
    private static final String TAG = "BillingClient";

    private static final List<ProductDetails> storeProducts = new ArrayList<>();
    private static final List<Purchase> storePurchases = new ArrayList<>();

    private int connectionState = ConnectionState.DISCONNECTED;

    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
    }

    public static final class ProductType {
        public static final String SUBS = "subs";
    }

    public static final class ConnectionState {
        public static final int DISCONNECTED = 0;
        public static final int CONNECTED = 2;
    }

    private BillingClient() {
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public void startConnection(BillingClientStateListener listener) {
        connectionState = ConnectionState.CONNECTED;
        listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
    }

    public void endConnection() {
        connectionState = ConnectionState.DISCONNECTED;
    }

    public boolean isReady() {
        return connectionState == ConnectionState.CONNECTED;
    }

    public int getConnectionState() {
        return connectionState;
    }

    /** Answers the store's subscriptions among the products asked for. */
    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        List<ProductDetails> found = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.getProductList()) {
            if (!ProductType.SUBS.equals(product.getProductType())) {
                continue;
            }
            for (ProductDetails details : storeProducts) {
                if (details.getProductId().equals(product.getProductId())) {
                    found.add(details);
                }
            }
        }
        listener.onProductDetailsResponse(new BillingResult(BillingResponseCode.OK), found);
    }

    /** Answers the store's purchases; every one of them is a subscription. */
    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        List<Purchase> found = new ArrayList<>();
        if (ProductType.SUBS.equals(params.getProductType())) {
            found.addAll(storePurchases);
        }
        listener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK), found);
    }

    /** Logs the products asked for and reports the flow launched; no purchase ever follows. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        for (BillingFlowParams.ProductDetailsParams item : params.getProductDetailsParamsList()) {
            Log.d(TAG, "launchBillingFlow: " + item.getProductDetails().getProductId());
        }
        return new BillingResult(BillingResponseCode.OK);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        for (Purchase purchase : storePurchases) {
            if (purchase.getPurchaseToken().equals(params.getPurchaseToken())) {
                purchase.setAcknowledged();
            }
        }
        listener.onAcknowledgePurchaseResponse(new BillingResult(BillingResponseCode.OK));
    }

    /** For tests only: adds a subscription that product queries then answer. */
    public static void addTestProduct(String productId, String title, String formattedPrice) {
        storeProducts.add(new ProductDetails(productId, title, formattedPrice));
    }

    /** For tests only: adds a bought, not yet acknowledged subscription that purchase queries then answer. */
    public static void addTestPurchase(String productId) {
        storePurchases.add(new Purchase(productId, "token-" + productId + "-" + storePurchases.size()));
    }

    /** For tests only: empties the store again. */
    public static void clearTestStore() {
        storeProducts.clear();
        storePurchases.clear();
    }

    public static class Builder {
        private Builder() {
        }

        /** The listener is kept nowhere: this stand-in never reports a purchase. */
        public Builder setListener(PurchasesUpdatedListener listener) {
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient();
        }
    }
}
