/*
 * Immutable holder of the three in-app purchase product ids, as AppConfig reads them from
 * remove_ads_id, paid_id and promo_id; each is empty when its key is missing.
 */
package core;

/**
 * Product ids of the in-app purchases.
 */
public class AdIds {
    private final String removeAdsId;
    private final String paidId;
    private final String promoId;

    public AdIds(String removeAdsId, String paidId, String promoId) {
        this.removeAdsId = removeAdsId;
        this.paidId = paidId;
        this.promoId = promoId;
    }

    public String getRemoveAdsId() {
        return removeAdsId;
    }

    public String getPaidId() {
        return paidId;
    }

    public String getPromoId() {
        return promoId;
    }
}
