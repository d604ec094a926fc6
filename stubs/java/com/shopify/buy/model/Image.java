// Stand-in for the Shopify Buy SDK's Image: a product image address.
package com.shopify.buy.model;

public class Image {
    private final String src;

    public Image(String src) { this.src = src; }

    public String getSrc() { return src; }
}
