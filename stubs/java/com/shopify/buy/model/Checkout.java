// Stand-in for the Shopify Buy SDK's Checkout: what the buyer sends (line items, e-mail, addresses, discount code,
// shipping rate) and the totals BuyClient computes for it.
package com.shopify.buy.model;

import java.util.ArrayList;
import java.util.List;

public class Checkout {
    private final List<CartLineItem> lineItems = new ArrayList<>();
    private String token, email, discountCode, currency, subtotalPrice, totalTax, totalPrice, webUrl;
    private Address shippingAddress, billingAddress;
    private ShippingRate shippingRate;
    private Discount discount;
    private boolean requiresShipping;

    /** Copies the cart's line items (a null cart gives none). The token is set by BuyClient.createCheckout. */
    public Checkout(Cart cart) {
        if (cart != null) for (CartLineItem line : cart.getLineItems()) lineItems.add(new CartLineItem(line.getVariant(), line.getQuantity()));
    }

    /** A copy with its own line items, so later changes to either side do not reach the other. */
    public Checkout copy() {
        Checkout c = new Checkout(null);
        for (CartLineItem line : lineItems) c.lineItems.add(new CartLineItem(line.getVariant(), line.getQuantity()));
        c.token = token; c.email = email; c.discountCode = discountCode; c.currency = currency;
        c.subtotalPrice = subtotalPrice; c.totalTax = totalTax; c.totalPrice = totalPrice; c.webUrl = webUrl;
        c.shippingAddress = shippingAddress; c.billingAddress = billingAddress; c.shippingRate = shippingRate;
        c.discount = discount; c.requiresShipping = requiresShipping;
        return c;
    }

    /** Called by BuyClient with what it computed. */
    public void setTotals(String token, String currency, boolean requiresShipping, Discount discount,
                          String subtotalPrice, String totalTax, String totalPrice, String webUrl) {
        this.token = token; this.currency = currency; this.requiresShipping = requiresShipping; this.discount = discount;
        this.subtotalPrice = subtotalPrice; this.totalTax = totalTax; this.totalPrice = totalPrice; this.webUrl = webUrl;
    }

    public List<CartLineItem> getLineItems() { return lineItems; }
    public String getToken() { return token; }
    public void setEmail(String v) { email = v; }
    public Address getShippingAddress() { return shippingAddress; }
    public void setShippingAddress(Address v) { shippingAddress = v; }
    public void setBillingAddress(Address v) { billingAddress = v; }
    public String getDiscountCode() { return discountCode; }
    public void setDiscountCode(String v) { discountCode = v; }
    public ShippingRate getShippingRate() { return shippingRate; }
    public void setShippingRate(ShippingRate v) { shippingRate = v; }
    public boolean isRequiresShipping() { return requiresShipping; }
    public Discount getDiscount() { return discount; }
    public String getCurrency() { return currency; }
    public String getSubtotalPrice() { return subtotalPrice; }
    public String getTotalTax() { return totalTax; }
    public String getTotalPrice() { return totalPrice; }
    public String getWebUrl() { return webUrl; }

    public long getTotalQuantity() {
        long n = 0;
        for (CartLineItem line : lineItems) n += line.getQuantity();
        return n;
    }
}
