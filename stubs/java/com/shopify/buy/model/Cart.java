// Stand-in for the Shopify Buy SDK's Cart: the local list of variants the buyer picked.
package com.shopify.buy.model;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Cart {
    private final List<CartLineItem> lineItems = new ArrayList<>();

    /** Adds a line for the variant, or one more of it when it is already in the cart. */
    public void addVariant(ProductVariant variant) {
        CartLineItem line = find(variant);
        if (line == null) lineItems.add(new CartLineItem(variant, 1));
        else line.quantity++;
    }

    /** Sets the variant's quantity; zero or less removes its line. */
    public void setVariantQuantity(ProductVariant variant, int quantity) {
        CartLineItem line = find(variant);
        if (quantity <= 0) {
            if (line != null) lineItems.remove(line);
        } else if (line == null) {
            lineItems.add(new CartLineItem(variant, quantity));
        } else {
            line.quantity = quantity;
        }
    }

    public void clear() { lineItems.clear(); }

    public List<CartLineItem> getLineItems() { return Collections.unmodifiableList(lineItems); }

    /** Number of items: the sum of the quantities. */
    public long getSize() {
        long n = 0;
        for (CartLineItem line : lineItems) n += line.quantity;
        return n;
    }

    /** Sum of price × quantity, e.g. "35.00". */
    public String getSubtotal() {
        BigDecimal sum = BigDecimal.ZERO;
        for (CartLineItem line : lineItems) sum = sum.add(new BigDecimal(line.getPrice()).multiply(BigDecimal.valueOf(line.quantity)));
        return sum.setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    private CartLineItem find(ProductVariant variant) {
        for (CartLineItem line : lineItems) if (line.getVariant().getId() == variant.getId()) return line;
        return null;
    }
}
