// Stand-in for the Shopify Buy SDK's ProductVariant: one purchasable variant of a product.
package com.shopify.buy.model;

/**
 * Lacks the SDK variant's own title, SKU and availability; only productTitle, price and
 * requiresShipping are kept.
 */
public class ProductVariant {
    private final long id, productId;
    private final String productTitle, price;
    private final boolean requiresShipping;

    public ProductVariant(long id, long productId, String productTitle, String price, boolean requiresShipping) {
        this.id = id;
        this.productId = productId;
        this.productTitle = productTitle;
        this.price = price;
        this.requiresShipping = requiresShipping;
    }

    public long getId() { return id; }
    public long getProductId() { return productId; }
    public String getProductTitle() { return productTitle; }
    public String getPrice() { return price; }
    public boolean isRequiresShipping() { return requiresShipping; }
}
