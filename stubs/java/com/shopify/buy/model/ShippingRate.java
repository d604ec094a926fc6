// Stand-in for the Shopify Buy SDK's ShippingRate: one way of shipping and its price.
package com.shopify.buy.model;

public class ShippingRate {
    private final String id, title, price;

    public ShippingRate(String id, String title, String price) { this.id = id; this.title = title; this.price = price; }

    public String getId() { return id; }
    public String getTitle() { return title; }
    public String getPrice() { return price; }
}
