// Stand-in for the Shopify Buy SDK's BuyClient: reads the shop's data (GET shopDomain + "shop.json") and keeps
// checkouts in memory, computing their totals. Work runs on one background thread in call order; callbacks run
// on the main thread. Payment is billing, so completeCheckout declines every card unless acceptPayments is on.
package com.shopify.buy.dataprovider;

import android.os.Handler;
import android.os.Looper;

import com.shopify.buy.model.CartLineItem;
import com.shopify.buy.model.Checkout;
import com.shopify.buy.model.CreditCard;
import com.shopify.buy.model.Discount;
import com.shopify.buy.model.Image;
import com.shopify.buy.model.PaymentToken;
import com.shopify.buy.model.Product;
import com.shopify.buy.model.ProductVariant;
import com.shopify.buy.model.ShippingRate;
import com.shopify.buy.model.Shop;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BuyClient {
    /** Off: every payment is declined. No app code sets it. */
    static boolean acceptPayments = false;

    private static final int PAGE_SIZE = 20;
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "buy-client");
        t.setDaemon(true);
        return t;
    });
    // The "server" state, shared by all clients and touched only on the worker thread.
    private static final Map<String, Checkout> CHECKOUTS = new HashMap<>();
    private static final Set<String> COMPLETED = new HashSet<>();
    private static final Set<String> PAYMENT_TOKENS = new HashSet<>();

    private final String shopDomain;

    /**
     * Unlike the SDK's client, this one takes only a shop domain, with no API key or app id, and
     * reads everything from shop.json under that domain.
     */
    BuyClient(String shopDomain) {
        this.shopDomain = shopDomain.endsWith("/") ? shopDomain : shopDomain + "/";
    }

    public void getShop(Callback<Shop> callback) {
        run(callback, () -> {
            JSONObject shop = fetchShop();
            return new Shop(shop.getString("name"), shop.getString("currency"));
        });
    }

    public void getProduct(final long id, Callback<Product> callback) {
        run(callback, () -> {
            for (Product p : products(fetchShop())) if (p.getId() == id) return p;
            throw error("not_found", "No product with id " + id, "product");
        });
    }

    /** Page from 1, PAGE_SIZE products a page in data order; [] past the end. */
    public void getProducts(final int page, Callback<List<Product>> callback) {
        run(callback, () -> {
            if (page < 1) throw error("invalid", "Pages start at 1", "page");
            List<Product> all = products(fetchShop());
            int from = (int) Math.min((long) (page - 1) * PAGE_SIZE, all.size());
            return new ArrayList<>(all.subList(from, Math.min(from + PAGE_SIZE, all.size())));
        });
    }

    /**
     * Checkouts live only in the static map of this process, under a random UUID token without
     * dashes, so they are lost when the process ends rather than kept by Shopify's servers.
     */
    public void createCheckout(Checkout checkout, Callback<Checkout> callback) {
        final Checkout snapshot = checkout.copy();
        run(callback, () -> {
            String token = UUID.randomUUID().toString().replace("-", "");
            price(snapshot, token, fetchShop());
            CHECKOUTS.put(token, snapshot);
            return snapshot.copy();
        });
    }

    /** Replaces the stored checkout with the given one; on any failure the stored one is left as it was. */
    public void updateCheckout(Checkout checkout, Callback<Checkout> callback) {
        final Checkout snapshot = checkout.copy();
        run(callback, () -> {
            String token = snapshot.getToken();
            stored(token);
            if (COMPLETED.contains(token)) throw error("already_completed", "The checkout is already completed", "checkout", "token");
            price(snapshot, token, fetchShop());
            CHECKOUTS.put(token, snapshot);
            return snapshot.copy();
        });
    }

    public void getShippingRates(final String checkoutToken, Callback<List<ShippingRate>> callback) {
        run(callback, () -> {
            Checkout c = stored(checkoutToken);
            if (!c.isRequiresShipping()) throw error("not_required", "The checkout does not require shipping", "checkout", "shipping_rates");
            if (c.getShippingAddress() == null) throw error("blank", "The checkout has no shipping address", "checkout", "shipping_address");
            return rates(fetchShop(), c.getShippingAddress().getCountryCode());
        });
    }

    /** Checks the card and exchanges it for a payment token. */
    public void storeCreditCard(CreditCard card, Checkout checkout, Callback<PaymentToken> callback) {
        // The card is checked here for digit count, Luhn sum, month, expiry against the device
        // clock, verification value and names, and it never leaves the process, whereas the SDK
        // sends it to Shopify's card vault.
        final String number = card == null ? null : card.getNumber(), month = card == null ? null : card.getMonth(),
                year = card == null ? null : card.getYear(), cvv = card == null ? null : card.getVerificationValue(),
                first = card == null ? null : card.getFirstName(), last = card == null ? null : card.getLastName();
        run(callback, () -> {
            JSONObject errors = new JSONObject();
            String digits = number == null ? "" : number.replace(" ", "");
            if (!digits.matches("\\d{12,19}") || !luhn(digits)) fieldError(errors, "number", "invalid_number", "The card number is not valid");
            int m = month != null && month.matches("\\d{1,2}") ? Integer.parseInt(month) : 0;
            if (m < 1 || m > 12) fieldError(errors, "month", "invalid", "The month is not valid");
            int y = year != null && year.matches("\\d{2}|\\d{4}") ? Integer.parseInt(year) : -1;
            if (y >= 0 && y < 100) y += 2000;
            Calendar now = Calendar.getInstance();
            int thisYear = now.get(Calendar.YEAR), thisMonth = now.get(Calendar.MONTH) + 1;
            if (y < 0) fieldError(errors, "year", "invalid", "The year is not valid");
            else if (y < thisYear || (y == thisYear && m >= 1 && m <= 12 && m < thisMonth)) fieldError(errors, "year", "expired", "The card has expired");
            if (cvv == null || !cvv.matches("\\d{3,4}")) fieldError(errors, "verification_value", "invalid", "The verification value is not valid");
            if (first == null || first.trim().isEmpty()) fieldError(errors, "first_name", "blank", "The first name is missing");
            if (last == null || last.trim().isEmpty()) fieldError(errors, "last_name", "blank", "The last name is missing");
            if (errors.length() > 0) {
                throw new BuyClientError("The credit card is not valid", new JSONObject().put("errors", new JSONObject().put("credit_card", errors)).toString());
            }
            String token = UUID.randomUUID().toString();
            PAYMENT_TOKENS.add(token);
            return new PaymentToken(token);
        });
    }

    public void completeCheckout(PaymentToken paymentToken, final String checkoutToken, Callback<Checkout> callback) {
        final String payment = paymentToken == null ? null : paymentToken.getToken();
        run(callback, () -> {
            // Nothing is charged, and a declined payment leaves its token in PAYMENT_TOKENS, so
            // the same token can be tried again; only a completed checkout uses it up.
            if (payment == null || !PAYMENT_TOKENS.contains(payment)) throw error("invalid", "The payment token is missing or unknown", "checkout", "payment_token");
            Checkout c = stored(checkoutToken);
            if (!acceptPayments) throw error("card_declined", "Your card was declined.", "checkout", "payment_gateway");
            PAYMENT_TOKENS.remove(payment);
            COMPLETED.add(checkoutToken);
            return c.copy();
        });
    }

    public void getCheckoutCompletionStatus(final String checkoutToken, Callback<Boolean> callback) {
        run(callback, () -> {
            stored(checkoutToken);
            return COMPLETED.contains(checkoutToken);
        });
    }

    private interface Work<T> {
        T run() throws Exception;
    }

    /** Runs work on the worker thread and hands its result or error to the callback on the main thread. */
    private static <T> void run(final Callback<T> callback, final Work<T> work) {
        // Any exception other than BuyClientError, such as a missing JSON field, reaches the
        // callback as a BuyClientError with code error under client.
        WORKER.execute(() -> {
            T result = null;
            BuyClientError failure = null;
            try {
                result = work.run();
            } catch (BuyClientError e) {
                failure = e;
            } catch (Exception e) {
                failure = error("error", String.valueOf(e), "client");
            }
            final T r = result;
            final BuyClientError f = failure;
            new Handler(Looper.getMainLooper()).post(() -> {
                if (f != null) callback.failure(f);
                else callback.success(r);
            });
        });
    }

    /** An error whose body is {"errors":{path[0]:{...:[{"code":code,"message":message}]}}}. */
    private static BuyClientError error(String code, String message, String... path) {
        try {
            Object node = new JSONArray().put(new JSONObject().put("code", code).put("message", message));
            for (int i = path.length - 1; i >= 0; i--) node = new JSONObject().put(path[i], node);
            return new BuyClientError(message, new JSONObject().put("errors", node).toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void fieldError(JSONObject errors, String field, String code, String message) throws JSONException {
        errors.put(field, new JSONArray().put(new JSONObject().put("code", code).put("message", message)));
    }

    private JSONObject fetchShop() throws BuyClientError {
        String url = shopDomain + "shop.json";
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(10000);
            int status = conn.getResponseCode();
            if (status != 200) throw error("http_" + status, "The shop answered HTTP " + status + " for " + url, "shop");
            try (InputStream in = conn.getInputStream()) {
                return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            throw error("unreachable", "The shop at " + url + " could not be reached: " + e, "shop");
        } catch (JSONException e) {
            throw error("bad_data", "The shop's data is not valid JSON: " + e.getMessage(), "shop");
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    private static Checkout stored(String token) throws BuyClientError {
        Checkout c = token == null ? null : CHECKOUTS.get(token);
        if (c == null) throw error("not_found", "No checkout with token " + token, "checkout", "token");
        return c;
    }

    private static List<Product> products(JSONObject shop) throws JSONException {
        List<Product> out = new ArrayList<>();
        JSONArray all = shop.getJSONArray("products");
        for (int i = 0; i < all.length(); i++) {
            JSONObject p = all.getJSONObject(i);
            long id = p.getLong("id");
            String title = p.getString("title");
            List<Image> images = new ArrayList<>();
            JSONArray imgs = p.optJSONArray("images");
            for (int j = 0; imgs != null && j < imgs.length(); j++) images.add(new Image(imgs.getJSONObject(j).getString("src")));
            List<ProductVariant> variants = new ArrayList<>();
            JSONArray vars = p.getJSONArray("variants");
            for (int j = 0; j < vars.length(); j++) {
                JSONObject v = vars.getJSONObject(j);
                variants.add(new ProductVariant(v.getLong("id"), id, title, v.getString("price"), v.optBoolean("requires_shipping")));
            }
            out.add(new Product(id, title, p.optString("handle"), p.optString("body_html"), images, variants));
        }
        return out;
    }

    /** The shop's rates; with a country, only those whose "countries" (when given) hold it: [] where the shop does not ship. */
    private static List<ShippingRate> rates(JSONObject shop, String country) throws JSONException {
        List<ShippingRate> out = new ArrayList<>();
        JSONArray all = shop.getJSONArray("shipping_rates");
        for (int i = 0; i < all.length(); i++) {
            JSONObject r = all.getJSONObject(i);
            if (country != null && r.has("countries") && !r.getJSONArray("countries").toString().contains("\"" + country + "\"")) continue;
            out.add(new ShippingRate(r.getString("id"), r.getString("title"), r.getString("price")));
        }
        return out;
    }

    /** Computes the checkout's totals from its line items, shipping rate and discount code, under the shop's terms. */
    private void price(Checkout c, String token, JSONObject shop) throws Exception {
        // Tax is the shop's flat tax_rate times the subtotal after the discount, with shipping
        // untaxed, instead of Shopify's own calculation. For example, lines of 10.00 with a 15
        // percentage code and tax_rate 0.1 give a discount of 1.50, a subtotal of 8.50 and tax of
        // 0.85; with a 5.00 shipping rate the total is 14.35.
        BigDecimal lines = BigDecimal.ZERO;
        boolean requiresShipping = false;
        for (CartLineItem line : c.getLineItems()) {
            lines = lines.add(new BigDecimal(line.getPrice()).multiply(BigDecimal.valueOf(line.getQuantity())));
            requiresShipping |= line.getVariant().isRequiresShipping();
        }
        lines = round(lines);
        ShippingRate rate = null;
        if (c.getShippingRate() != null) {
            for (ShippingRate r : rates(shop, null)) if (r.getId().equals(c.getShippingRate().getId())) rate = r;
            if (rate == null) throw error("not_found", "Unknown shipping rate " + c.getShippingRate().getId(), "checkout", "shipping_rate");
        }
        BigDecimal shipping = requiresShipping && rate != null ? round(new BigDecimal(rate.getPrice())) : round(BigDecimal.ZERO);
        BigDecimal money = BigDecimal.ZERO;
        Discount discount = null;
        String code = c.getDiscountCode();
        if (code != null && !code.isEmpty()) {
            JSONObject found = null;
            JSONArray codes = shop.getJSONArray("discount_codes");
            for (int i = 0; i < codes.length(); i++) if (codes.getJSONObject(i).getString("code").equalsIgnoreCase(code)) found = codes.getJSONObject(i);
            if (found == null) throw error("discount_not_found", "Unable to find a valid discount matching the code entered", "checkout", "discount", "code");
            BigDecimal value = new BigDecimal(found.getString("value"));
            String type = found.getString("type");
            if (type.equals("fixed_amount")) {
                money = round(value.min(lines));
                discount = new Discount(money.toPlainString());
            } else if (type.equals("percentage")) {
                money = round(lines.multiply(value).divide(BigDecimal.valueOf(100)));
                discount = new Discount(value.toPlainString());
            } else if (type.equals("shipping")) {
                discount = new Discount(shipping.toPlainString());
                shipping = round(BigDecimal.ZERO);
            } else {
                throw new JSONException("Unknown discount type " + type);
            }
        }
        c.setShippingRate(rate);
        BigDecimal subtotal = lines.subtract(money);
        BigDecimal tax = round(subtotal.multiply(new BigDecimal(shop.getString("tax_rate"))));
        c.setTotals(token, shop.getString("currency"), requiresShipping, discount, subtotal.toPlainString(),
                tax.toPlainString(), subtotal.add(shipping).add(tax).toPlainString(), shopDomain + "checkouts/" + token);
    }

    private static BigDecimal round(BigDecimal v) {
        return v.setScale(2, RoundingMode.HALF_UP);
    }

    private static boolean luhn(String digits) {
        int sum = 0;
        for (int i = 0; i < digits.length(); i++) {
            int d = digits.charAt(digits.length() - 1 - i) - '0';
            if (i % 2 == 1) d = d * 2 > 9 ? d * 2 - 9 : d * 2;
            sum += d;
        }
        return sum % 10 == 0;
    }
}
