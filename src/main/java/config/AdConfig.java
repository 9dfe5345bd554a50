/*
 * Immutable value holding one ad source's network, type, unit id and load timeout, as AppConfig
 * builds it from the bundled config.
 */
package config;

/**
 * Where an ad comes from: network ("AM" for AdMob), type ("BN" banner, "IN" interstitial), unit
 * id and load timeout in ms.
 */
public class AdConfig {
    public final String network;
    public final String type;
    public final String unitId;
    /**
     * Comes from ad_timeout, or is 10000 when that key is missing or not a number.
     */
    public final long timeout;

    public AdConfig(String network, String type, String unitId, long timeout) {
        this.network = network;
        this.type = type;
        this.unitId = unitId;
        this.timeout = timeout;
    }
}
