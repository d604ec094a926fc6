/*
 * Runs a Shopify purchase through shared static state: a client built from string resources, a
 * cart, a checkout and a payment token, all in public static fields that every method reads and
 * overwrites. Most network steps set _needToWait to true and start an asynchronous client call.
 * The callback then stores the server's checkout, records the outcome in _isFault and _error, and
 * clears the flag, and _checkCallingShopify shows how a thread waits on that flag. The usual order
 * is _initBuyClient, _prepareCheckout, shipping or billing information (which can chain rate
 * fetching and rate selection), an optional discount code, _setCreditCard, _completeCheckout and
 * then pollCheckoutCompletionStatus. The getters format values from the stored checkout with a
 * currency symbol.
 */
package com.elvavan.elvavan_culinaryresearch.shopify.application;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import com.elvavan.elvavan_culinaryresearch.MainActivity;
import com.elvavan.elvavan_culinaryresearch.R;
import com.elvavan.elvavan_culinaryresearch.shopify.utils.StoragePreferences;
import com.shopify.buy.dataprovider.BuyClient;
import com.shopify.buy.dataprovider.BuyClientBuilder;
import com.shopify.buy.dataprovider.BuyClientError;
import com.shopify.buy.dataprovider.Callback;
import com.shopify.buy.model.Address;
import com.shopify.buy.model.Cart;
import com.shopify.buy.model.CartLineItem;
import com.shopify.buy.model.Checkout;
import com.shopify.buy.model.CreditCard;
import com.shopify.buy.model.PaymentToken;
import com.shopify.buy.model.Product;
import com.shopify.buy.model.ProductVariant;
import com.shopify.buy.model.ShippingRate;
import com.shopify.buy.model.Shop;

import java.net.InetAddress;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class HelperShopifyBuy {
    /**
     * The callback that finishes last overwrites _isFault and _error: success stores false and "",
     * failure stores true and the client's error text, which _getErrorMessage later parses.
     */
    public static boolean _isFault = false;
    public static String _error = "";
    /**
     * One busy flag is shared by every request. It is volatile so that a thread polling it in
     * _checkCallingShopify sees the write made on the callback's thread.
     */
    public static volatile boolean _needToWait = false;
    public static boolean _isConnectedToInternet = true;
    /**
     * Subtotal recorded when a shipping rate is applied, before any discount; getDiscountType and
     * getProductPrice use it as the baseline.
     */
    public static double _precProductPrice = 0.0;
    /**
     * Subtotal after the latest checkout update, compared with the baseline to infer the discount
     * kind.
     */
    public static double _actualProductPrice = 0.0;
    /**
     * Parsed discount amount, updated only when the server's checkout carries a discount.
     */
    public static double _discountAmount = 0.0;

    /**
     * Null until _prepareCheckout first creates it; later calls keep adding to the same cart.
     */
    public static Cart _cart = null; //cart
    /**
     * Replaced by the server's copy after each successful create or update, so local edits made
     * before a request are superseded.
     */
    public static Checkout _checkout = null; //checkout
    public static BuyClient _buyClient = null; //client
    /**
     * Must be set before _initBuyClient and _setShippingInformation, which read string resources
     * and preferences through it.
     */
    public static Context _context = null;
    public static Shop _shop = null;
    public static List<ShippingRate> _shippingRates = null;
    /**
     * Filled by _setCreditCard and passed to _completeCheckout, so the card must be stored first.
     */
    public static PaymentToken PayToken = null;
    /**
     * Gates every shipping step: the shipping address, rate fetching, and the rate chain after
     * _setShippingInformation.
     */
    public static boolean IsRequireShipment = false;

    /**
     * Returns the last result recorded by _isInternetAvailable; it is true until a check says
     * otherwise.
     */
    public static boolean isInternetAvailable() {
        return HelperShopifyBuy._isConnectedToInternet;
    }

    /**
     * Resolves a host name on a new thread because Android rejects network calls on the main
     * thread. _needToWait covers the lookup, so a waiting thread can read the result once the flag
     * clears.
     */
    public static void _isInternetAvailable () {
        HelperShopifyBuy._needToWait = true;
        new Thread(new Runnable() {
            public void run() {
                try{
                    final InetAddress ipAddr = InetAddress.getByName("google.com");
                    if (ipAddr.equals("")) {
                        Log.e("INTERNETCHECK", "false" + ipAddr.toString());
                        HelperShopifyBuy._isConnectedToInternet = false;
                    } else {
                        Log.e("INTERNETCHECK", "true" + ipAddr.toString());
                        HelperShopifyBuy._isConnectedToInternet = true;
                    }
                } catch (final Exception e) {
                    Log.e("INTERNETCHECK", "false");
                    e.printStackTrace();
                    HelperShopifyBuy._isConnectedToInternet = false;
                }
                // Cleared after both outcomes, so waiters are released even when the lookup
                // throws.
                HelperShopifyBuy._needToWait = false;
            }
        }).start();
    }

    /**
     * Builds the client from three string resources and a fixed application name. The shop request
     * does not touch _needToWait, so _shop can still be null right after this returns.
     */
    public static void _initBuyClient() {
        //helper to call Shopify api and configure payment and shipment with others utilities
        final String shopDomain = _context.getString(R.string.shop_url);
        final String apiKey = _context.getString(R.string.shopify_api_key);
        final String appId = _context.getString(R.string.app_id);
        final String applicationName = "com.elvavan.elvavan_culinaryresearch";
        HelperShopifyBuy._buyClient  = new BuyClientBuilder()
                .shopDomain(shopDomain)
                .apiKey(apiKey)
                .appId(appId)
                .applicationName(applicationName)
                .build();

        //getting shop details
        HelperShopifyBuy._buyClient.getShop(new Callback<Shop>() {
            @Override
            public void success(Shop shop) {
                HelperShopifyBuy._isFault = false;
                HelperShopifyBuy._error = "";
                HelperShopifyBuy._shop = shop;
                Log.e("RETRIEVESHOP", shop.toString());
            }

            @Override
            public void failure(BuyClientError error) {
                HelperShopifyBuy._isFault = true;
                HelperShopifyBuy._error = error.toString();

                Log.e("ERRGETSHOP", error.getRetrofitErrorBody());
            }
        });
    }

    /**
     * Builds a checkout from the cart locally and asks the server to create it; on success the
     * server's copy, with its token, replaces _checkout.
     */
    public static void InitCheckout() {
        //creo nuovo checkout
        HelperShopifyBuy._needToWait = true;

        HelperShopifyBuy._checkout = new Checkout(HelperShopifyBuy._cart);
        // With no cart, no request is sent and _checkout keeps the local object built from null.
        if(HelperShopifyBuy._cart != null) {
            Log.e("INIT CHECKOUT", "UPDATE checkout " + HelperShopifyBuy._checkout.getToken());

            HelperShopifyBuy._buyClient.createCheckout(HelperShopifyBuy._checkout, new Callback<Checkout>() {
                @Override
                public void success(Checkout checkout) {
                    Log.e("INIT CHECKOUT", "TUTTO OK");
                    HelperShopifyBuy._isFault = false;
                    HelperShopifyBuy._error = "";
                    HelperShopifyBuy._checkout = checkout;
                    HelperShopifyBuy._needToWait = false;
                }

                @Override
                public void failure(BuyClientError retrofitError) {
                    Log.e("INIT CHECKOUT", "ERR " + retrofitError.getRetrofitErrorBody());

                    HelperShopifyBuy._isFault = true;
                    HelperShopifyBuy._error = retrofitError.getRetrofitErrorBody();
                    HelperShopifyBuy._needToWait = false;
                }
            });
        }
    }

    /**
     * Lazily creates the cart, adds the product's first variant, then creates a new checkout from
     * the whole cart. A second call adds another item to the existing cart and replaces the
     * checkout.
     */
    public static void _prepareCheckout(Product product) {
        Log.e("HELPER-SHOPIFY", "_prepareCheckout");
        HelperShopifyBuy._needToWait = true;

        //controllo se il carrello è vuoto
        if(HelperShopifyBuy._cart == null) {
            Log.e("CART VUOTO", "Creo nuovo carrello");
            //cart empty, so create new cart
            HelperShopifyBuy._cart = new Cart();
        }

        // The product needs at least one variant; List.get(0) on an empty list throws
        // IndexOutOfBoundsException.
        ProductVariant pv = product.getVariants().get(0);
        //aggiungo variante al carrello
        HelperShopifyBuy._cart.addVariant(pv);
        HelperShopifyBuy.InitCheckout();
    }

    /**
     * Applies the email, applies the address only when shipping is required, and sends one update.
     * When the "shipping-billing" preference is "1", the same address also becomes the billing
     * address and is saved under billing keys.
     */
    public static void _setShippingInformation(Address ct, String email) {
        Log.e("HELPER-SHOPIFY", "_setAddressInformation Shipping " + ct.getFirstName());
        HelperShopifyBuy._needToWait = true;

        if(IsRequireShipment) {
            //applico indirizzo di spedizione
            HelperShopifyBuy._checkout.setShippingAddress(ct);
        }
        //setto email
        HelperShopifyBuy._checkout.setEmail(email);

        //verifico se indirizzo è uguale a quello di fatturazione
        if(StoragePreferences.getPreferences(_context, "shipping-billing").equals("1")) {
            Log.e("HELPER-SHOPIFY", "shipping address uguale al billing.. configuro anche questo");
            HelperShopifyBuy._checkout.setBillingAddress(ct);
            // The prefix gives stored keys such as "billing-firstname" and "billing-zipcode".
            String _fieldName = "billing";
            StoragePreferences.setPreference(_context, _fieldName + "-firstname", ct.getFirstName());
            StoragePreferences.setPreference(_context, _fieldName + "-lastname", ct.getLastName());
            StoragePreferences.setPreference(_context, _fieldName + "-address1", ct.getAddress1());
            StoragePreferences.setPreference(_context, _fieldName + "-city", ct.getCity());
            StoragePreferences.setPreference(_context, _fieldName + "-province", ct.getProvince());
            StoragePreferences.setPreference(_context, _fieldName + "-zipcode", ct.getZip());
            StoragePreferences.setPreference(_context, _fieldName + "-countrycode", ct.getCountryCode());
        }
        // One update sends the email, shipping address and billing address together, and the
        // callback replaces _checkout with the server's result.
        HelperShopifyBuy._buyClient.updateCheckout(HelperShopifyBuy._checkout, new Callback<Checkout>() {
            @Override
            public void success(Checkout checkout) {
                Log.e("HELPER-SHOPIFY", "_setShippingAddress OK");
                HelperShopifyBuy._isFault = false;
                HelperShopifyBuy._error = "";
                HelperShopifyBuy._checkout = checkout;
                // When shipping is required, success chains to _fetchShippingRates and then to
                // _setShippingRate, and _needToWait is left set so that waiting covers the whole
                // chain; otherwise there is nothing more to wait for.
                if (IsRequireShipment) {
                    HelperShopifyBuy._fetchShippingRates();
                } else {
                    HelperShopifyBuy._needToWait = false;
                }
            }

            @Override
            public void failure(BuyClientError retrofitError) {
                Log.e("HELPER-SHOPIFY", "_setShippingAddress ERR " + retrofitError.getRetrofitErrorBody());

                HelperShopifyBuy._isFault = true;
                HelperShopifyBuy._error = retrofitError.getRetrofitErrorBody();
                HelperShopifyBuy._needToWait = false;
            }
        });
    }

    /**
     * Sets the billing address and email and sends them in one update; unlike the shipping path it
     * writes no preferences and chains no further calls.
     */
    public static void _setBillingInformation(Address ct, String email) {
        Log.e("HELPER-SHOPIFY", "_setAddressInformation Billing");
        HelperShopifyBuy._needToWait = true;

        //applico indirizzo di fatturazione
        HelperShopifyBuy._checkout.setBillingAddress(ct);

        //setto email
        HelperShopifyBuy._checkout.setEmail(email);

        HelperShopifyBuy._buyClient.updateCheckout(HelperShopifyBuy._checkout, new Callback<Checkout>() {
            @Override
            public void success(Checkout checkout) {
                Log.e("HELPER-SHOPIFY", "_setBillingAddress OK");
                HelperShopifyBuy._isFault = false;
                HelperShopifyBuy._error = "";
                HelperShopifyBuy._checkout = checkout;
                HelperShopifyBuy._needToWait = false;
            }

            @Override
            public void failure(BuyClientError retrofitError) {
                Log.e("HELPER-SHOPIFY", "_setShippingAddress ERROR " + retrofitError.getRetrofitErrorBody());

                HelperShopifyBuy._isFault = true;
                HelperShopifyBuy._error = retrofitError.getRetrofitErrorBody();
                HelperShopifyBuy._needToWait = false;
            }
        });
    }

    /**
     * Does nothing, and leaves _needToWait untouched, when shipping is not required. The rate list
     * needs the checkout token, so the checkout must already exist on the server.
     */
    public static void _fetchShippingRates() {
        if(IsRequireShipment) {
            Log.e("HELPER-SHOPIFY", "_fetchShippingRates");
            HelperShopifyBuy._needToWait = true;

            HelperShopifyBuy._buyClient.getShippingRates(HelperShopifyBuy._checkout.getToken(), new Callback<List<ShippingRate>>() {
                @Override
                public void success(List<ShippingRate> shippingRates) {
                    Log.e("HELPER-SHOPIFY", "_fetchShippingRates response ");
                    Log.e("RETURN_SHIPPING", "NO SHIPPING");

                    // An empty list ends the chain and keeps the rates from any earlier fetch in
                    // _shippingRates.
                    if(shippingRates.size() != 0) {
                        HelperShopifyBuy._shippingRates = shippingRates;
                        for(int counter = 0; counter < HelperShopifyBuy._shippingRates.size(); counter++) {
                            Log.e("LOG_SHIPPING", HelperShopifyBuy._shippingRates.get(counter).getTitle());
                        }

                        // The first rate the server returns is applied as the default choice;
                        // _setShippingRate's callbacks clear _needToWait once it is applied.
                        ShippingRate firstShippingRate = HelperShopifyBuy._shippingRates.get(0);
                        HelperShopifyBuy._setShippingRate(firstShippingRate);
                    } else {
                        HelperShopifyBuy._needToWait = false;
                    }
                }

                @Override
                public void failure(BuyClientError retrofitError) {
                    Log.e("HELPER-SHOPIFY", "_fetchShippingRates response " + retrofitError.getRetrofitErrorBody());
                    HelperShopifyBuy._isFault = true;
                    HelperShopifyBuy._error = retrofitError.getRetrofitErrorBody();
                    HelperShopifyBuy._needToWait = false;
                }
            });
        }
    }

    /**
     * Sends the code with the whole checkout. On success the discounted subtotal goes to
     * _actualProductPrice while _precProductPrice keeps the baseline, which lets getDiscountType
     * compare the two.
     */
    public static void _setDiscountCode(String code) {
        HelperShopifyBuy._needToWait = true;

        HelperShopifyBuy._checkout.setDiscountCode(code);
        HelperShopifyBuy._buyClient.updateCheckout(HelperShopifyBuy._checkout, new Callback<Checkout>() {
            @Override
            public void success(Checkout checkout) {
                HelperShopifyBuy._isFault = false;
                HelperShopifyBuy._error = "";
                HelperShopifyBuy._checkout = checkout;
                HelperShopifyBuy._needToWait = false;

                // With no discount in the response, _discountAmount keeps its previous value.
                if(HelperShopifyBuy._checkout.getDiscount() != null) {
                    HelperShopifyBuy._discountAmount = Double.parseDouble(HelperShopifyBuy._checkout.getDiscount().getAmount());
                }
                // The server sends prices as strings, so a subtotal of "40.00" becomes 40.0 here.
                HelperShopifyBuy._actualProductPrice = Double.parseDouble(HelperShopifyBuy._checkout.getSubtotalPrice());
            }

            @Override
            public void failure(BuyClientError retrofitError) {
                HelperShopifyBuy._isFault = true;
                HelperShopifyBuy._error = retrofitError.getRetrofitErrorBody();
                HelperShopifyBuy._needToWait = false;
            }
        });
    }

    /**
     * Applies the rate and sends the whole checkout. On success the subtotal is stored in both
     * price fields, so a subtotal of "50.00" sets prec and actual to 50.0, the baseline before any
     * discount.
     */
    public static void _setShippingRate(final ShippingRate selectedShippingRate) {
        Log.e("HELPER-SHOPIFY", "_setShippingRate");
        HelperShopifyBuy._needToWait = true;

        HelperShopifyBuy._checkout.setShippingRate(selectedShippingRate);
        HelperShopifyBuy._buyClient.updateCheckout(HelperShopifyBuy._checkout, new Callback<Checkout>() {
            @Override
            public void success(Checkout checkout) {
                Log.e("HELPER-SHOPIFY", "_setShippingRate tutto ok...");
                HelperShopifyBuy._isFault = false;
                HelperShopifyBuy._error = "";
                HelperShopifyBuy._checkout = checkout;
                HelperShopifyBuy._needToWait = false;

                HelperShopifyBuy._actualProductPrice = Double.parseDouble(checkout.getSubtotalPrice());
                HelperShopifyBuy._precProductPrice = HelperShopifyBuy._actualProductPrice;
            }

            @Override
            public void failure(BuyClientError retrofitError) {
                Log.e("HELPER-SHOPIFY", "_setShippingRate ERR " + retrofitError.getRetrofitErrorBody());

                HelperShopifyBuy._isFault = true;
                HelperShopifyBuy._error = retrofitError.getRetrofitErrorBody();
                HelperShopifyBuy._needToWait = false;
            }
        });
    }

    /**
     * Reads the first line item, so the cart must exist and hold at least one item.
     */
    public static String getProductTitle() {
        return HelperShopifyBuy._cart.getLineItems().get(0).getVariant().getProductTitle();
    }

    /**
     * Shows the undiscounted baseline, concatenated as a double: 50.0 gives "$ 50.0" for a USD
     * checkout.
     */
    public static String getProductPrice() {
        return HelperShopifyBuy.getSymbolCurrency() + " " + HelperShopifyBuy._precProductPrice;
    }

    /**
     * Both rate getters need a shipping rate already applied to the checkout.
     */
    public static String getShipmentRateTitle() {
        return HelperShopifyBuy._checkout.getShippingRate().getTitle();
    }

    public static String getShipmentRatePrice() {
        return HelperShopifyBuy.getSymbolCurrency() + " " + HelperShopifyBuy._checkout.getShippingRate().getPrice();
    }

    /**
     * Uses the total as the server's string, after shipping, tax and discount.
     */
    public static String getCartTotal() {
        Log.e("CHECKOUT TOTAL: ", HelperShopifyBuy._checkout.getTotalPrice());
        return HelperShopifyBuy.getSymbolCurrency() + " " + HelperShopifyBuy._checkout.getTotalPrice();
    }

    public static String getCartTax() {
        return HelperShopifyBuy.getSymbolCurrency() + " " + HelperShopifyBuy._checkout.getTotalTax();
    }

    /**
     * Computes the total locally from the cart, with no server call, as quantity times unit price
     * summed over items. For 2 × "12.50" and 1 × "5.00" this gives 30.0, shown as "$ 30.0"; a null
     * cart gives 0.0.
     */
    public static String getCartRAMTotal() {
        double price = 0.0;
        if(HelperShopifyBuy._cart != null) {
            for (int k = 0; k < HelperShopifyBuy._cart.getLineItems().size(); k++) {
                CartLineItem li = HelperShopifyBuy._cart.getLineItems().get(k);
                price = price + (li.getQuantity() * Double.parseDouble(li.getPrice()));
            }
        }

        return HelperShopifyBuy.getSymbolCurrency() + " " + price;
    }

    /**
     * Returns "none" with no discount. Fixed and shipping discounts show a negative currency
     * amount, and any other discount shows the amount as a percent, so "10.00" becomes "-10.00%".
     */
    public static String getCartDiscount() {
        return HelperShopifyBuy._checkout.getDiscount() == null
                ? "none"
                : HelperShopifyBuy.getDiscountType().equals("fixed_amount")
                ? HelperShopifyBuy.getSymbolCurrency() + " -" + HelperShopifyBuy._checkout.getDiscount().getAmount()
                : HelperShopifyBuy.getDiscountType().equals("shipping")
                ? HelperShopifyBuy.getSymbolCurrency() + " -" + HelperShopifyBuy._checkout.getDiscount().getAmount()
                : "-" +  HelperShopifyBuy._checkout.getDiscount().getAmount() + "%";
    }

    /**
     * Maps USD to "$" and EUR to "€", and any other currency to "$". Any exception, such as a null
     * checkout or currency, also falls back to "$".
     */
    public static String getSymbolCurrency() {
        String symbol = "$";
        try {
            symbol = HelperShopifyBuy._checkout.getCurrency().equals("USD")
                    ? "$"
                    : HelperShopifyBuy._checkout.getCurrency().equals("EUR")
                    ? "€"
                    : "$";
        } catch (Exception ex) {

        }

        return symbol;
    }

    /**
     * Works out the discount kind from the stored prices. With prec 50.0, discount 10.0 and actual
     * 40.0, the result is "fixed_amount". If actual still equals prec, the code took off no money
     * from the subtotal and the result is "shipping". Any other case gives "percentage". The
     * fixed_amount check allows for the binary rounding of cent amounts, under half a cent.
     */
    public static String getDiscountType() {
        // The fixed check runs first, so a discount of 0.0 with an unchanged subtotal of 50.0
        // gives a difference of 0 and counts as "fixed_amount", not "shipping".
        return HelperShopifyBuy._checkout.getDiscount() == null
                ? "none"
                : Math.abs(HelperShopifyBuy._precProductPrice - HelperShopifyBuy._discountAmount - HelperShopifyBuy._actualProductPrice) < 0.005
                    ? "fixed_amount"
                    : HelperShopifyBuy._actualProductPrice == HelperShopifyBuy._precProductPrice
                    ? "shipping"
                    : "percentage";
    }

    /**
     * Sends the card with the current checkout to get a payment token, which _completeCheckout
     * needs; a failure leaves PayToken at its earlier value.
     */
    public static void _setCreditCard(CreditCard creditCard) {
        Log.e("HELPER-SHOPIFY", "_setCreditCard");
        HelperShopifyBuy._needToWait = true;

        HelperShopifyBuy._buyClient.storeCreditCard(creditCard, HelperShopifyBuy._checkout, new Callback<PaymentToken>() {
            @Override
            public void success(PaymentToken paymentToken) {
                HelperShopifyBuy._isFault = false;
                HelperShopifyBuy._error = "";
                HelperShopifyBuy.PayToken = paymentToken;
                Log.e("PAYTOKEN", "received");
                HelperShopifyBuy._needToWait = false;
            }

            @Override
            public void failure(BuyClientError error) {
                HelperShopifyBuy._isFault = true;
                HelperShopifyBuy._error = error.getRetrofitErrorBody();
                Log.e("ERRORE PAYTOKEN", HelperShopifyBuy._error);
                HelperShopifyBuy._needToWait = false;
            }
        });
    }

    /**
     * Completes the purchase with the stored payment token and the checkout token, then stores the
     * server's final checkout.
     */
    public static void _completeCheckout() {
        Log.e("HELPER-SHOPIFY", "_completeCheckout");
        HelperShopifyBuy._needToWait = true;

        HelperShopifyBuy._buyClient.completeCheckout(HelperShopifyBuy.PayToken, HelperShopifyBuy._checkout.getToken(), new Callback<Checkout>() {
            @Override
            public void success(Checkout returnedCheckout) {
                Log.e("CHECKOUT COMLETE", "yes");
                HelperShopifyBuy._isFault = false;
                HelperShopifyBuy._error = "";
                HelperShopifyBuy._checkout = returnedCheckout;
                HelperShopifyBuy._needToWait = false;
            }

            @Override
            public void failure(BuyClientError retrofitError) {
                Log.e("CHECKOUT COMLETE", "ERRRRRRRRR " + retrofitError.getRetrofitErrorBody());
                HelperShopifyBuy._isFault = true;
                HelperShopifyBuy._error = retrofitError.getRetrofitErrorBody();
                HelperShopifyBuy._needToWait = false;
            }
        });
    }

    /**
     * Asks whether the checkout is complete and, while the server says no, asks again every 250
     * ms. _needToWait stays true across rounds and clears only on completion or failure.
     */
    public static void pollCheckoutCompletionStatus() {
        HelperShopifyBuy._needToWait = true;

        HelperShopifyBuy._buyClient.getCheckoutCompletionStatus(HelperShopifyBuy._checkout.getToken(), new Callback<Boolean>() {
            @Override
            public void success(Boolean complete) {
                if (complete) {
                    HelperShopifyBuy._isFault = false;
                    HelperShopifyBuy._error = "";
                    HelperShopifyBuy._needToWait = false;
                } else {
                    // A Handler built with no arguments uses the current thread's Looper, so the
                    // delayed retry runs on the thread that delivered this callback.
                    final Handler mPollingHandler = new Handler();
                    mPollingHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            pollCheckoutCompletionStatus();
                        }
                    }, 250);
                }
            }

            @Override
            public void failure(BuyClientError retrofitError) {
                HelperShopifyBuy._isFault = true;
                HelperShopifyBuy._error = retrofitError.getRetrofitErrorBody();
                HelperShopifyBuy._needToWait = false;
            }
        });
    }

    /**
     * Sends only the shipping address, and only when shipping is required. Unlike
     * _setShippingInformation it sets no email or billing address and fetches no rates.
     */
    public static void _setShippingAddress(Address ct) {
        if(IsRequireShipment) {
            Log.e("HELPER-SHOPIFY", "_setShippingAddress");
            HelperShopifyBuy._needToWait = true;
            HelperShopifyBuy._checkout.setShippingAddress(ct);
            HelperShopifyBuy._buyClient.updateCheckout(HelperShopifyBuy._checkout, new Callback<Checkout>() {
                @Override
                public void success(Checkout checkout) {
                    Log.e("HELPER-SHOPIFY", "_setShippingAddress OK");
                    HelperShopifyBuy._isFault = false;
                    HelperShopifyBuy._error = "";
                    HelperShopifyBuy._checkout = checkout;
                    HelperShopifyBuy._needToWait = false;
                }

                @Override
                public void failure(BuyClientError retrofitError) {
                    Log.e("HELPER-SHOPIFY", "_setShippingAddress ERROR");
                    HelperShopifyBuy._isFault = true;
                    HelperShopifyBuy._error = retrofitError.getRetrofitErrorBody();
                    HelperShopifyBuy._needToWait = false;
                }
            });
        }
    }

    /**
     * Reads errors.checkout.payment_gateway[0].code from the stored error, so
     * {"errors":{"checkout":{"payment_gateway":[{"code":"X"}]}}} gives "X". Text that is not JSON,
     * such as an empty _error, or any missing key, throws JSONException and gives "".
     */
    public static String _getErrorMessage() {
        try {
            JSONObject obj = new JSONObject(HelperShopifyBuy._error);
            Log.e("CHECKOUTERR", obj.getJSONObject("errors").getJSONObject("checkout").getJSONArray("payment_gateway").getJSONObject(0).getString("code"));
            return obj.getJSONObject("errors").getJSONObject("checkout").getJSONArray("payment_gateway").getJSONObject(0).getString("code");
        } catch (JSONException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * In the background, reads the connectivity flag without using the result, then blocks until
     * _needToWait clears; the post-execute step does nothing.
     */
    private static class CheckInternetTask extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... params) {
            HelperShopifyBuy.isInternetAvailable();
            HelperShopifyBuy._checkCallingShopify();
            return null;
        }

        @Override
        protected void onPostExecute(String result) {}
    }

    /**
     * Hides the action bar held in a static field of MainActivity, which must be set first.
     */
    public static void setFullscreen() {
        MainActivity.m_myActionBar.hide();
    }

    public static void exitFullscreen() {
        MainActivity.m_myActionBar.show();
    }

    /**
     * These two setters change the local checkout only. They reach the server with the next update
     * that sends the whole checkout, such as _setShippingRate or _setDiscountCode.
     */
    public static void _setBillingAddress(Address ct) {
        HelperShopifyBuy._checkout.setBillingAddress(ct);
    }

    public static void _setEmailAddress(String email) {
        HelperShopifyBuy._checkout.setEmail(email);
    }

    /**
     * Blocks the calling thread until _needToWait clears, checking every 150 ms, so it suits
     * background threads such as CheckInternetTask's and not the main thread.
     */
    private static void _checkCallingShopify() {
        while(HelperShopifyBuy._needToWait) {
            try {
                Thread.sleep(150);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
}
