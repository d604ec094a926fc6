// Stand-in for the Shopify Buy SDK's Discount: the discount applied to a checkout.
package com.shopify.buy.model;

public class Discount {
    private final String amount;

    /** amount: money taken off ("5.00"), the percent for percentage codes ("10"), or the shipping saved. */
    public Discount(String amount) { this.amount = amount; }

    public String getAmount() { return amount; }
}
