/*
 * Holds one cart entry: a title, image address, id, price as text, a quantity, the Shopify
 * ProductVariant it refers to and a type string.
 */
package com.elvavan.elvavan_culinaryresearch.dummy;

import com.shopify.buy.model.ProductVariant;

/**
 * A dummy item representing a piece of content.
 */
public class CartItemContent {

    private String imgUrl;
    private String title;
    private String id;
    private String price;
    private ProductVariant pVariant;
    private long quantity;
    private String type;

    /**
     * Argument order differs from field order: title comes before imgUrl, and quantity before the
     * variant.
     */
    public CartItemContent(String title, String imgUrl, String id, String price, long quantity, ProductVariant variant, String type){
        this.imgUrl = imgUrl;
        this.id = id;
        this.title = title;
        this.price=price;
        this.quantity=quantity;
        this.pVariant = variant;
        this.type = type;
    }
    public String getImgUrl(){
        return this.imgUrl;
    }
    public String getTitle(){
        return this.title;
    }
    public String getId(){return this.id;}
    public String getPrice(){return this.price;}
    public ProductVariant getVariant(){
        return this.pVariant;
    }
    public long getQuantity() { return this.quantity;}
    /**
     * Quantity is the only mutable field; any value, including zero or negative, is stored
     * unchecked.
     */
    public void setQuantity(long q) { this.quantity = q; }
    public String getType() {return this.type;}

}
