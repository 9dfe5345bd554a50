// Stand-in for Google Play Billing (not served here). It knows the app's three products with a
// price each, reports none of them bought and ends every purchase flow unpaid, unless a test's own
// call has recorded a purchase (setPurchased). Answers come later on the main looper.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class BillingClient {
    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_ALREADY_OWNED = 7;
    }

    public interface BillingClientStateListener {
        void onBillingSetupFinished(int responseCode);
    }

    public interface PurchasesUpdatedListener {
        void onPurchasesUpdated(int responseCode, List<String> purchasedProductIds);
    }

    public interface ProductDetailsResponseListener {
        /** prices: product id to formatted price, for the asked products the store knows. */
        void onProductDetailsResponse(int responseCode, Map<String, String> prices);
    }

    public interface PurchasesResponseListener {
        void onQueryPurchasesResponse(int responseCode, List<String> ownedProductIds);
    }

    private static final Map<String, String> CATALOG = new LinkedHashMap<>();
    private static final Set<String> OWNED = new HashSet<>();

    static {
        CATALOG.put("laserlevel_remove_ads", "9,99 zł");
        CATALOG.put("laserlevel_premium", "19,99 zł");
        CATALOG.put("laserlevel_premium_promo", "14,99 zł");
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener listener;
    private boolean ready;

    /**
     * The context is ignored and the listener taken directly, whereas Play Billing's BillingClient
     * has no public constructor and is built with
     * newBuilder(context).setListener(listener).build().
     */
    public BillingClient(Context context, PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /** For tests only: records (or revokes) a purchase of the product in the store. */
    public static synchronized void setPurchased(String productId, boolean purchased) {
        if (purchased) {
            OWNED.add(productId);
        } else {
            OWNED.remove(productId);
        }
    }

    private static synchronized List<String> owned() {
        return new ArrayList<>(OWNED);
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Setup always ends with OK on the next main-looper turn, whereas Play Billing can report
     * errors such as an unavailable billing service.
     */
    public void startConnection(BillingClientStateListener stateListener) {
        handler.post(() -> {
            ready = true;
            stateListener.onBillingSetupFinished(BillingResponseCode.OK);
        });
    }

    public void endConnection() {
        ready = false;
    }

    public void queryProductDetailsAsync(List<String> productIds, ProductDetailsResponseListener responseListener) {
        Map<String, String> prices = new LinkedHashMap<>();
        for (String id : productIds) {
            if (CATALOG.containsKey(id)) {
                prices.put(id, CATALOG.get(id));
            }
        }
        handler.post(() -> responseListener.onProductDetailsResponse(
                ready ? BillingResponseCode.OK : BillingResponseCode.SERVICE_DISCONNECTED, prices));
    }

    public void queryPurchasesAsync(PurchasesResponseListener responseListener) {
        List<String> owned = owned();
        handler.post(() -> responseListener.onQueryPurchasesResponse(
                ready ? BillingResponseCode.OK : BillingResponseCode.SERVICE_DISCONNECTED, owned));
    }

    /** The user never pays here: the flow ends cancelled, or "already owned" for a recorded purchase. */
    public int launchBillingFlow(Activity activity, String productId) {
        if (!ready || !CATALOG.containsKey(productId)) {
            return BillingResponseCode.SERVICE_DISCONNECTED;
        }
        int code = owned().contains(productId) ? BillingResponseCode.ITEM_ALREADY_OWNED : BillingResponseCode.USER_CANCELED;
        handler.post(() -> listener.onPurchasesUpdated(code, new ArrayList<>()));
        return BillingResponseCode.OK;
    }
}
