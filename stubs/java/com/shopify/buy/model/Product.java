// Stand-in for the Shopify Buy SDK's Product: a shop product with its images and variants.
package com.shopify.buy.model;

import java.util.List;

/**
 * Built by a plain constructor and lacking vendor, product type, tags and options, unlike the
 * SDK's Product.
 */
public class Product {
    private final long id;
    private final String title, handle, bodyHtml;
    private final List<Image> images;
    private final List<ProductVariant> variants;

    public Product(long id, String title, String handle, String bodyHtml, List<Image> images, List<ProductVariant> variants) {
        this.id = id;
        this.title = title;
        this.handle = handle;
        this.bodyHtml = bodyHtml;
        this.images = images;
        this.variants = variants;
    }

    public long getId() { return id; }
    public String getTitle() { return title; }
    public String getHandle() { return handle; }
    public String getBodyHtml() { return bodyHtml; }
    public List<Image> getImages() { return images; }
    public List<ProductVariant> getVariants() { return variants; }
}
