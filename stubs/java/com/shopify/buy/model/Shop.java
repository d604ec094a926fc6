// Stand-in for the Shopify Buy SDK's Shop: the shop's name and currency.
package com.shopify.buy.model;

public class Shop {
    private final String name, currency;

    public Shop(String name, String currency) { this.name = name; this.currency = currency; }

    public String getName() { return name; }
    public String getCurrency() { return currency; }

    @Override
    public String toString() { return "Shop{name=" + name + ", currency=" + currency + "}"; }
}
