/*
 * Holds one shipping rate: a title, a price kept as text rather than a number, and an int id, all
 * fixed at construction.
 */
package com.elvavan.elvavan_culinaryresearch.dummy;

/**
 * A dummy item representing a piece of content.
 */
public class ShippingRatesContent {

    private String price;
    private int id;
    private String title;

    public ShippingRatesContent(String title, String price, int id){
        this.id = id;
        this.price = price;
        this.title = title;
    }
    public String getTitle(){
        return this.title;
    }
    public String getPrice(){
        return this.price;
    }
    public int getId(){return this.id;}

}
