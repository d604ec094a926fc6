// Stand-in for the Shopify Buy SDK's BuyClientBuilder: collects the shop settings and builds a BuyClient.
package com.shopify.buy.dataprovider;

public class BuyClientBuilder {
    private String shopDomain;

    /** Base address of the shop's data, e.g. http://127.0.0.1:18080/shop/. */
    public BuyClientBuilder shopDomain(String v) { shopDomain = v; return this; }

    // The stand-in shop needs no credentials: these are accepted and not used.
    public BuyClientBuilder apiKey(String v) { return this; }
    public BuyClientBuilder appId(String v) { return this; }
    public BuyClientBuilder applicationName(String v) { return this; }

    public BuyClient build() {
        if (shopDomain == null || shopDomain.isEmpty()) throw new IllegalArgumentException("shopDomain is required");
        return new BuyClient(shopDomain);
    }
}
