/*
 * Wraps a BillingClient for three product ids taken from AdIds and reports every result to the one
 * listener set through the builder. Connections are made on demand: queryPurchases and purchase
 * start one when the client is not ready and then carry on. Purchase outcomes arrive later through
 * onPurchasesUpdated, never as return values. release ends the connection.
 */
package billing;

import android.app.Activity;
import android.content.Intent;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import core.AdIds;
import helpers.ProductDetails;

/**
 * The app's in-app purchases (remove ads, paid premium, promo premium) through Play Billing.
 */
public class BillingManager {

    public interface BillingListener {
        void onQueryFinished(boolean success);

        void onPurchaseUpdated(String productId, boolean purchased);

        /** The store says a product is already owned: the purchases should be checked again. */
        void onCheckRequested();

        void onProductDetails(ProductDetails productDetails);
    }

    public static class BillingManagerBuilder {
        private final Activity activity;
        private final AdIds adIds;
        private BillingListener listener;

        public BillingManagerBuilder(Activity activity, AdIds adIds) {
            this.activity = activity;
            this.adIds = adIds;
        }

        public BillingManagerBuilder setListener(BillingListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingManager build() {
            return new BillingManager(this);
        }
    }

    private final BillingClient client;
    private final BillingListener listener;
    private final AdIds adIds;
    private final List<String> productIds;

    private BillingManager(BillingManagerBuilder builder) {
        listener = builder.listener;
        adIds = builder.adIds;
        // Fixed order: remove ads, paid, promo. queryPurchases reports ownership in this order.
        productIds = Arrays.asList(adIds.getRemoveAdsId(), adIds.getPaidId(), adIds.getPromoId());
        client = new BillingClient(builder.activity, this::onPurchasesUpdated);
    }

    /**
     * OK reports each purchased id as owned, and ITEM_ALREADY_OWNED asks the listener to check
     * again. Any other code is ignored.
     */
    private void onPurchasesUpdated(int responseCode, List<String> purchased) {
        if (responseCode == BillingResponseCode.OK) {
            for (String productId : purchased) {
                listener.onPurchaseUpdated(productId, true);
            }
        } else if (responseCode == BillingResponseCode.ITEM_ALREADY_OWNED) {
            listener.onCheckRequested();
        }
    }

    /** Connects to the store unless connected. */
    public void prepare() {
        if (!client.isReady()) {
            // The connection result is ignored; later calls check isReady again.
            client.startConnection(code -> {
            });
        }
    }

    /** Reports every product's details and whether it is owned, then the end of the query. */
    public void queryPurchases() {
        // When not connected, it connects and then runs the whole query again on OK, or reports
        // failure.
        if (!client.isReady()) {
            client.startConnection(code -> {
                if (code == BillingResponseCode.OK) {
                    queryPurchases();
                } else {
                    listener.onQueryFinished(false);
                }
            });
            return;
        }
        // Details are reported whatever detailsCode says, one for each returned id-to-price pair.
        // Purchases are queried only after the details come back.
        client.queryProductDetailsAsync(productIds, (detailsCode, prices) -> {
            for (Map.Entry<String, String> price : prices.entrySet()) {
                listener.onProductDetails(new ProductDetails(price.getKey(), price.getValue()));
            }
            client.queryPurchasesAsync((code, owned) -> {
                if (code == BillingResponseCode.OK) {
                    // Every known id gets a report, so ids missing from owned are reported as not
                    // purchased. E.g. owned holding only the paid id gives false, true, false.
                    for (String productId : productIds) {
                        listener.onPurchaseUpdated(productId, owned.contains(productId));
                    }
                }
                // Always called last. On failure it passes false and no ownership was reported
                // before it.
                listener.onQueryFinished(code == BillingResponseCode.OK);
            });
        });
    }

    public void purchaseRemoveAds(Activity activity) {
        purchase(activity, adIds.getRemoveAdsId());
    }

    public void purchasePaid(Activity activity) {
        purchase(activity, adIds.getPaidId());
    }

    private void purchase(Activity activity, String productId) {
        if (client.isReady()) {
            client.launchBillingFlow(activity, productId);
        } else {
            // The flow is launched whatever code the connection returns.
            client.startConnection(code -> client.launchBillingFlow(activity, productId));
        }
    }

    public void release() {
        client.endConnection();
    }

    /** Play Billing reports purchases to its listener, not through activity results. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }
}
