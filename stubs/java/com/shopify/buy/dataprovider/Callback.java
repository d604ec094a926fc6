// Stand-in for the Shopify Buy SDK's Callback: receives a BuyClient call's result on the main thread.
package com.shopify.buy.dataprovider;

public interface Callback<T> {
    void success(T body);

    void failure(BuyClientError error);
}
