// Stand-in for the Shopify Buy SDK's CartLineItem: a variant and how many of it are in the cart.
package com.shopify.buy.model;

public class CartLineItem {
    private final ProductVariant variant;
    long quantity;

    CartLineItem(ProductVariant variant, long quantity) { this.variant = variant; this.quantity = quantity; }

    public ProductVariant getVariant() { return variant; }
    public long getQuantity() { return quantity; }
    /** Unit price of the variant, e.g. "40.00". */
    public String getPrice() { return variant.getPrice(); }
    public String getTitle() { return variant.getProductTitle(); }
}
