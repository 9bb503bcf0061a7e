// Stand-in for Google Play Billing (not served here). It reaches no store and answers unpaid:
// it knows the products asked for, holds no purchase, and a launched purchase flow ends
// cancelled. Only a test's own call to recordPurchase makes a purchase exist (kept in the app's
// own preferences file "billing_stand_in").
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {
    public static final class ProductType {
        public static final String INAPP = "inapp";
    }

    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
    }

    /** For tests only: makes the store hold a purchase of this product for this app. */
    public static void recordPurchase(Context context, String productId) {
        store(context).edit().putBoolean(productId, true).commit();
    }

    private static SharedPreferences store(Context context) {
        return context.getApplicationContext().getSharedPreferences("billing_stand_in", Context.MODE_PRIVATE);
    }

    private final Context context;
    private final PurchasesUpdatedListener listener;

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    private List<Purchase> recorded() {
        List<Purchase> purchases = new ArrayList<>();
        for (String productId : store(context).getAll().keySet()) {
            purchases.add(new Purchase(productId));
        }
        return purchases;
    }

    public static final class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            // Does nothing here. In the real library this turns on support for pending purchases.
            return this;
        }

        public BillingClient build() {
            return new BillingClient(context, listener);
        }
    }

    public void startConnection(BillingClientStateListener stateListener) {
        // Reports setup finished with OK at once, on the caller's thread. The real client connects
        // to Google Play and calls back later.
        stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener responseListener) {
        List<ProductDetails> details = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.products) {
            details.add(new ProductDetails(product.productId));
        }
        responseListener.onProductDetailsResponse(new BillingResult(BillingResponseCode.OK), details);
    }

    /**
     * Shows no purchase screen. It passes any recorded purchase of the requested product to the
     * listener with OK, and otherwise reports USER_CANCELED. The real client opens the Google Play
     * purchase flow.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        List<Purchase> bought = new ArrayList<>();
        for (Purchase purchase : recorded()) {
            for (BillingFlowParams.ProductDetailsParams p : params.productDetailsParams) {
                if (purchase.getProducts().contains(p.productDetails.getProductId())) bought.add(purchase);
            }
        }
        if (listener != null) {
            if (bought.isEmpty()) {
                listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED), null);
            } else {
                listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK), bought);
            }
        }
        return new BillingResult(BillingResponseCode.OK);
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener responseListener) {
        responseListener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK), recorded());
    }
}
