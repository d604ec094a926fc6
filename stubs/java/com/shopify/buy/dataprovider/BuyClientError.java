// Stand-in for the Shopify Buy SDK's BuyClientError: a failed BuyClient call, with a JSON error body
// shaped {"errors":{...}}.
package com.shopify.buy.dataprovider;

public class BuyClientError extends Exception {
    private final String body;

    BuyClientError(String message, String body) {
        super(message);
        this.body = body;
    }

    public String getRetrofitErrorBody() { return body; }

    @Override
    public String toString() { return "BuyClientError: " + getMessage() + " " + body; }
}
