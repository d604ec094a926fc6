package com.shopify.buy.dataprovider;

/** Test-only switch of the billing stand-in: main code can't reach it, so the app stays unpaid. */
public class Payments {
    public static void accept(boolean on) {
        BuyClient.acceptPayments = on;
    }
}
