// Stand-in for the Shopify Buy SDK's PaymentToken: the token a stored credit card is exchanged for.
package com.shopify.buy.model;

public class PaymentToken {
    private final String token;

    public PaymentToken(String token) { this.token = token; }

    public String getToken() { return token; }
}
