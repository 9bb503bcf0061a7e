/*
 * Keeps one billing client for the whole process. onCreate connects it, and a successful setup
 * queries the product details into a public list. buyInApp reads that list to start a purchase.
 * Its outcome comes back through onPurchasesUpdated, while runOnResume asks the store for
 * purchases already owned. Both answers meet in handlePurchases, which records the flag and then
 * calls the one registered screen listener.
 */
package com.jalsanex.kids.coloring.book;

import android.app.Activity;
import android.app.Application;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.Collections;
import java.util.List;

import coloring.book.engine.util.SettingsHelper;

/**
 * The application: connects to billing, looks up the remove_ads product and buys it. A purchased
 * remove_ads is stored with SettingsHelper under its id, the key every isItemPurchased reads, and
 * the screen's listener is told.
 */
public class ColoringBookApp extends Application implements PurchasesUpdatedListener {

    /**
     * Only one listener is held: each call to setOnPurchaseUpdated replaces the previous one.
     */
    public interface OnPurchaseUpdated {
        void update();
    }

    /**
     * Serves both as the product id queried from the store and as the SettingsHelper key the
     * purchase flag is stored under.
     */
    public static final String REMOVE_ADS = "remove_ads";

    /**
     * Stays null until the product query answers OK, and each OK answer replaces it as given,
     * possibly with an empty list.
     */
    public List<ProductDetails> productDetailsInAppList;

    private BillingClient billingClient;
    private OnPurchaseUpdated onPurchaseUpdated;

    @Override
    public void onCreate() {
        super.onCreate();
        // Registers this application object as the listener, so results of every launched purchase
        // flow arrive in onPurchasesUpdated.
        billingClient = BillingClient.newBuilder(this).setListener(this).enablePendingPurchases().build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // Products are queried only after a successful connection; with any other code the
                // list keeps its previous value.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    queryProducts();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }

    private void queryProducts() {
        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
                .setProductList(Collections.singletonList(QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(REMOVE_ADS)
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build()))
                .build();
        billingClient.queryProductDetailsAsync(params, new ProductDetailsResponseListener() {
            @Override
            public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> list) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    productDetailsInAppList = list;
                }
            }
        });
    }

    /**
     * Precondition: the product query must already have returned at least one entry, because entry
     * 0 is what gets bought. The outcome arrives later through onPurchasesUpdated, not as a return
     * value.
     */
    public void buyInApp(Activity activity) {
        BillingFlowParams params = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(Collections.singletonList(BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(productDetailsInAppList.get(0))
                        .build()))
                .build();
        billingClient.launchBillingFlow(activity, params);
    }

    public void setOnPurchaseUpdated(OnPurchaseUpdated onPurchaseUpdated) {
        this.onPurchaseUpdated = onPurchaseUpdated;
    }

    /** Reads the purchases the store holds, as a screen comes back. */
    public void runOnResume() {
        // Re-reads owned in-app purchases, so a purchase made while no flow was running here is
        // still recorded when a screen resumes.
        billingClient.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(),
                new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
                        handlePurchases(billingResult, purchases);
                    }
                });
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        handlePurchases(billingResult, purchases);
    }

    private void handlePurchases(BillingResult billingResult, List<Purchase> purchases) {
        // Only an OK answer with a list is examined; a cancelled or failed flow skips straight to
        // the listener call.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (Purchase purchase : purchases) {
                // Pending purchases are skipped. The flag is only ever set to true here and never
                // cleared.
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED
                        && purchase.getProducts().contains(REMOVE_ADS)) {
                    SettingsHelper.setBoolean(this, REMOVE_ADS, true);
                }
            }
        }
        // The listener is called after every answer, successful or not, so the screen can re-read
        // the stored flag each time.
        if (onPurchaseUpdated != null) {
            onPurchaseUpdated.update();
        }
    }
}
