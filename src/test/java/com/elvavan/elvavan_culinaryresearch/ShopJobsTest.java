/*
 * Runs the shop flows against the Shopify buy classes: adding a course or equipment to the cart,
 * editing quantities, promo codes, the address and card forms, and paying. Helpers build state in
 * order: items into the cart, then the checkout, the addresses and the card. Each helper waits for
 * HelperShopifyBuy._needToWait to clear before the next step, because the cart, the checkout and
 * the discount live in static fields of HelperShopifyBuy that the asserts read.
 * Payments.accept(true) lets a payment pass, and BackOfficeServer.stop() makes recording the order
 * fail. Many tests press Back right after an action to check that the late answer leaves the shown
 * screen as it is.
 */
package com.elvavan.elvavan_culinaryresearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import backoffice.BackOfficeServer;
import com.elvavan.elvavan_culinaryresearch.shopify.application.HelperShopifyBuy;
import com.shopify.buy.dataprovider.Payments;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 7, 9 and 10: buy a course, the cart, the checkout and payment, against the Shopify stand-in. */
public class ShopJobsTest extends AppTestBase {
    /**
     * Equipment list rows used by the tests: row 6 holds the chef's knife at 89.00, and row 8 the
     * whetstone at 29.50.
     */
    private static final int CHEFS_KNIFE = 6;
    private static final int WHETSTONE = 8;

    private void waitForShop() {
        // _needToWait stays set while shop calls are in flight, so asserts on the cart or checkout
        // must come after it clears.
        waitFor("shop calls", () -> !HelperShopifyBuy._needToWait);
    }

    private void closeAddedDialog() {
        // The latest dialog is the one confirming the addition; it must be showing, and closing it
        // is followed by a wait for the shop.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.dismiss).performClick();
        waitForShop();
    }

    /**
     * Course list row 1 is "Fresh Pasta" (discounted to 45.00). On a screen where the whole first
     * page shows, the list asks for the second one at once, so at least the first page is awaited.
     */
    private void buyCourse() {
        menu(R.id.action_lwcourses);
        waitFor("course rows", () -> list().getAdapter().getCount() >= 4);
        tapRow(1);
        waitForScreen(LWSingleCourseFragment.class);
        waitFor("product", () -> view(R.id.scrollView1).getVisibility() == View.VISIBLE);
        click(R.id.btnPurchaseOnlineCourses);
        closeAddedDialog();
    }

    private void buyChefsKnife() {
        buyEquipment(CHEFS_KNIFE);
    }

    private void buyEquipment(int row) {
        menu(R.id.action_equipment);
        waitForScreen(ShopifyEquipmentFragment.class);
        waitForRows(9);
        tapRow(row);
        waitForScreen(ShopifySingleEquipmentFragment.class);
        waitFor("product", () -> view(R.id.scrollView1).getVisibility() == View.VISIBLE);
        clickButton(R.string.add_to_cart);
        closeAddedDialog();
    }

    private boolean cartIconIs(int drawable) {
        // Menu item 0 is the cart. Its icon turns red while the cart holds items and goes back to
        // plain once the cart is emptied.
        return MainActivity.m_menu.getItem(0).getIcon().getConstantState()
                == activity.getResources().getDrawable(drawable).getConstantState();
    }

    @Test
    public void buyingACourseShowsTheDialogRedCartAndHidesTheButton() {
        launch();
        assertTrue(cartIconIs(R.drawable.ic_shopping_cart));
        buyCourse();
        // A course already in the cart loses its Buy button.
        assertEquals(View.GONE, view(R.id.btnPurchaseOnlineCourses).getVisibility());
        assertTrue(cartIconIs(R.drawable.ic_shopping_cart_red));
        // The checkout subtotal is the course's 45.00 discount price.
        assertEquals("45.00", HelperShopifyBuy._checkout.getSubtotalPrice());
    }

    @Test
    public void cartEditsQuantitiesAppliesPromoCodesAndShowsThePolicy() {
        launch();
        buyCourse();
        buyChefsKnife();
        menu(R.id.action_cart);
        waitForScreen(CartFragment.class);
        waitForRows(2);
        // 45.00 for the course plus 89.00 for the knife.
        assertEquals("$ 134.0", text(R.id.subtotal));

        click(R.id.cart_edit_btn);
        assertEquals(activity.getString(R.string.cart_edit_done), text(R.id.cart_edit_btn));
        View courseRow = list().getChildAt(0);
        View knifeRow = list().getChildAt(1);
        // The course row has no plus or minus; only the knife row does.
        assertEquals(View.GONE, courseRow.findViewById(R.id.layerBtnUp).getVisibility());
        knifeRow.findViewById(R.id.cart_edit_quantity_increase).performClick();
        knifeRow.findViewById(R.id.cart_edit_quantity_increase).performClick();
        knifeRow.findViewById(R.id.cart_edit_quantity_decrease).performClick();
        click(R.id.cart_edit_btn);
        // Plus, plus, minus leaves two knives: 45 + 2 × 89 = 223.
        assertEquals("$ 223.0", text(R.id.subtotal));

        click(R.id.cart_edit_btn);
        // Deleting row 0 removes the course.
        list().getChildAt(0).findViewById(R.id.cart_edit_quantity_delete).performClick();
        // The knife moves up into the row that showed the course, without plus and minus.
        assertEquals(View.VISIBLE, list().getChildAt(0).findViewById(R.id.layerBtnUp).getVisibility());
        click(R.id.cart_edit_btn);
        waitForRows(1);
        // Two knives alone: 2 × 89 = 178.
        assertEquals("$ 178.0", text(R.id.subtotal));

        promo("NOSUCHCODE");
        waitFor("discount error", () -> view(R.id.rLayouErr).getVisibility() == View.VISIBLE);
        assertEquals(activity.getString(R.string.discount_error), text(R.id.errMessage));
        // A refused code leaves the checkout with no discount.
        assertNull(HelperShopifyBuy._checkout.getDiscount());
        promo("SAVE5");
        waitFor("discount", () -> HelperShopifyBuy._checkout.getDiscount() != null);
        assertEquals(View.GONE, view(R.id.rLayouErr).getVisibility());
        // A good code hides the error and sets a 5.00 discount.
        assertEquals("5.00", HelperShopifyBuy._checkout.getDiscount().getAmount());

        click(R.id.policy);
        waitForScreen(PrivacyPolicyFragment.class);
        activity.onBackPressed();
        waitForScreen(CartFragment.class);
        click(R.id.checkout_credit_card);
        // Not signed in, the checkout button leads to the sign-in choices.
        waitForScreen(NewSignInFragment.class);
    }

    /** The row that shows this position of the cart list. */
    private View row(int position) {
        // Turns a cart position into a child index, since children count from the first visible
        // row.
        return list().getChildAt(position - list().getFirstVisiblePosition());
    }

    /**
     * A dense phone (4 px a dp) held by touch: the cart list, sized for 280 px rows, shows its
     * edit rows only in part, and the user scrolls it.
     */
    @Test
    @Config(qualifiers = "w360dp-h800dp-xxxhdpi")
    public void cartPlusActsOnItsOwnRowAfterTheListScrolls() {
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        launch();
        buyCourse();
        // Equipment rows 5 to 8, ending with the whetstone, so with the course the cart holds five
        // lines.
        for (int product = CHEFS_KNIFE - 1; product < CHEFS_KNIFE + 3; product++) {
            buyEquipment(product);
        }
        menu(R.id.action_cart);
        waitForRows(5);
        // Five lines, one of each, come to 233.50.
        assertEquals("$ 233.5", text(R.id.subtotal));
        click(R.id.cart_edit_btn);
        // Scrolls one pixel past the first row, so that row leaves the screen and its view can be
        // reused for another position.
        list().scrollListBy(list().getChildAt(0).getHeight() + 1);
        View whetstone = row(4);
        assertEquals("Whetstone", ((TextView) whetstone.findViewById(R.id.cart_item_name)).getText().toString());
        // Plus is pressed on the view found for position 4 after the scroll, and the quantity
        // shown in that same view must become the whetstone's 2.
        whetstone.findViewById(R.id.cart_edit_quantity_increase).performClick();
        assertEquals("2", ((TextView) whetstone.findViewById(R.id.cart_item_quantity)).getText().toString());
        click(R.id.cart_edit_btn);
        // One more whetstone: 233.50 + 29.50 = 263.00.
        assertEquals("$ 263.0", text(R.id.subtotal));
    }

    /** Back from the cart while the shop still checks a promo code, then while it creates the checkout. */
    @Test
    public void leavingTheCartBeforeTheShopAnswers() {
        signedInAs("chef");
        launch();
        buyChefsKnife();
        // Contact us is opened first, so Back from the cart lands there.
        menu(R.id.action_contactus);
        menu(R.id.action_cart);
        waitForRows(1);
        click(R.id.promo_button);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.promo_code)).setText("NOSUCHCODE");
        dialog.findViewById(R.id.btn1).performClick();
        activity.onBackPressed();
        waitForScreen(ContactUsFragment.class);
        // The promo answer arrives after the cart has gone and still clears the refused code from
        // the checkout.
        waitFor("rejected code cleared", () -> "".equals(HelperShopifyBuy._checkout.getDiscountCode()));
        waitForShop();

        menu(R.id.action_cart);
        waitForRows(1);
        click(R.id.checkout_credit_card);
        activity.onBackPressed();
        waitForScreen(ContactUsFragment.class);
        waitForShop();
        // The checkout task looks at the shop every 150 ms.
        final long end = System.currentTimeMillis() + 600;
        waitFor("the checkout task", () -> System.currentTimeMillis() > end);
        assertTrue(shown() instanceof ContactUsFragment);
    }

    /**
     * Enters a code in the promo dialog, presses its button, and waits until the shop has answered
     * and the screen has updated.
     */
    private void promo(String code) {
        click(R.id.promo_button);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.promo_code)).setText(code);
        dialog.findViewById(R.id.btn1).performClick();
        waitForShop();
        idle();
    }

    private void address(int country, String first, String last) {
        fillAddress(country, first, last);
        clickButton(R.string.save_address);
    }

    /**
     * The country is chosen before the state because the state list depends on the country; idle()
     * lets each selection's listener run before the next step.
     */
    private void fillAddress(int country, String first, String last) {
        type(R.id.addressfirstname, first);
        type(R.id.addresslastname, last);
        type(R.id.checkoutemail, "chef@example.com");
        type(R.id.addressaddress, "1 Main Street");
        type(R.id.addresscity, "Springfield");
        // Country index 1 ends up as FR and index 2 as CA, as later asserts show.
        type(R.id.addresszip, "12345");
        ((Spinner) view(R.id.spinnerCountries)).setSelection(country);
        idle();
        ((Spinner) view(R.id.spinnerStates)).setSelection(2);
        idle();
    }

    private void card(String name) {
        click(R.id.checkout_edit_creditcard_button);
        waitForScreen(CreditCardFragment.class);
        type(R.id.checkout_edit_creditcard, "4242424242424242");
        // The field groups the sixteen digits in fours.
        assertEquals("4242 4242 4242 4242", text(R.id.checkout_edit_creditcard));
        type(R.id.checkout_edit_creditcard_name, name);
        type(R.id.checkout_edit_creditcard_month, "12");
        type(R.id.checkout_edit_creditcard_year, "2040");
        type(R.id.checkout_edit_creditcard_csv, "123");
        clickButton(R.string.save_card);
    }

    /** Signed in, a course and a knife in the cart, shipping to France, billing in Canada, a card. */
    private void checkoutUpToPayment() {
        // Signed in, so the cart's checkout button opens CheckoutFragment instead of the sign-in
        // choices.
        signedInAs("chef");
        launch();
        buyCourse();
        buyChefsKnife();
        menu(R.id.action_cart);
        waitForRows(2);
        click(R.id.checkout_credit_card);
        waitForScreen(CheckoutFragment.class);
        // Billing starts as the same address as shipping.
        assertTrue(((CheckBox) view(R.id.checkout_edit_billing_address_checkbox)).isChecked());

        click(R.id.checkout_edit_shipping_address_button);
        waitForScreen(CheckoutAddressFragment.class);
        Spinner states = (Spinner) view(R.id.spinnerStates);
        int[] sizes = new int[3];
        // Counts the states of each country. The loop ends on country 0, so choosing country 1 in
        // address() is a real change.
        for (int country = 2; country >= 0; country--) {
            ((Spinner) view(R.id.spinnerCountries)).setSelection(country);
            idle();
            sizes[country] = states.getAdapter().getCount();
        }
        // Country 0 lists 51 states; countries 1 and 2 list 13 each.
        assertEquals("[51, 13, 13]", Arrays.toString(sizes));
        address(1, "Julia", "Child");
        waitForScreen(CheckoutFragment.class);
        waitForShop();
        assertEquals("FR", HelperShopifyBuy._checkout.getShippingAddress().getCountryCode());
        assertEquals("Standard", HelperShopifyBuy.getShipmentRateTitle());
        waitFor("totals", () -> text(R.id.total_to_pay).equals("$ " + HelperShopifyBuy._checkout.getTotalPrice()));
        assertEquals("$ 14.99", text(R.id.shipping_cost));
        // 162.39 is the 134.00 subtotal plus 14.99 shipping plus 13.40 more.
        assertEquals("$ 162.39", text(R.id.total_to_pay));

        ((CheckBox) view(R.id.checkout_edit_billing_address_checkbox)).setChecked(false);
        // Unticking the box stores "0" in shipping-billing at once.
        assertEquals("0", pref("shipping-billing"));
        click(R.id.checkout_edit_billing_address_button);
        waitForScreen(CheckoutAddressFragment.class);
        // MainActivity.addressType tells the address screen which address it edits.
        assertEquals("billing", MainActivity.addressType);
        address(2, "Julia", "Child");
        waitForScreen(CheckoutFragment.class);
        waitForShop();
        assertEquals("CA", pref("billing-countrycode"));

        card("Julia");
        // A card name holding only the first name is declined; the full name below is accepted.
        waitForText(R.id.errorMessage, R.string.card_declined);
        type(R.id.checkout_edit_creditcard_name, "Julia Child");
        clickButton(R.string.save_card);
        waitForScreen(CheckoutFragment.class);
        // The saved card shows masked, with only its last four digits.
        waitFor("card", () -> text(R.id.checkout_edit_creditcard_field).contains("xxxx-xxxx-xxxx-4242"));
    }

    @Test
    public void checkoutWithAddressesAndCardIsDeclinedByTheBillingStandIn() {
        checkoutUpToPayment();
        click(R.id.checkout_final_button);
        // Without Payments.accept(true), paying fails with card_declined and both lines stay in
        // the cart.
        waitForText(R.id.errorMessageCheckout, R.string.card_declined);
        assertEquals("card_declined", HelperShopifyBuy._getErrorMessage());
        assertEquals(2, HelperShopifyBuy._cart.getLineItems().size());

        // Back right after saving the card again leaves the checkout shown.
        click(R.id.checkout_edit_creditcard_button);
        waitForScreen(CreditCardFragment.class);
        type(R.id.checkout_edit_creditcard_csv, "123");
        // Save is clicked by its label and Back follows before the answer, which must not move the
        // app off the checkout.
        assertTrue(find(shown().getView(), activity.getString(R.string.save_card)).performClick());
        activity.onBackPressed();
        waitForCheckoutTotals();
        assertEquals(CheckoutFragment.class, shown().getClass());
    }

    @Test
    public void paidCheckoutWhoseOrderCannotBeRecordedShowsTheNoInternetScreen() {
        checkoutUpToPayment();
        Payments.accept(true);
        // The payment passes, but the order cannot be recorded.
        BackOfficeServer.stop();
        click(R.id.checkout_final_button);
        waitForScreen(NoInternetFragment.class);
    }

    @Test
    public void paidCheckoutCompletesEmptiesTheCartAndRecordsTheOrder() {
        checkoutUpToPayment();
        Payments.accept(true);
        click(R.id.checkout_final_button);
        waitForScreen(PaymentCompleteFragment.class);
        // A completed payment empties the cart and puts the plain cart icon back.
        assertEquals(0, HelperShopifyBuy._cart.getLineItems().size());
        assertTrue(cartIconIs(R.drawable.ic_shopping_cart));

        menu(R.id.action_lwcourses);
        waitForRows(4);
        // The list's own ask may be answered before the order is stored: ask until an answer holds it.
        waitFor("order recorded", () -> {
            // Course id "2", the course on row 1, must be among the user's orders.
            boolean held = HelperCart.OrdersUser != null && Arrays.asList(HelperCart.OrdersUser).contains("2");
            if (!held) {
                MainActivity.retrieveMyInfo();
            }
            return held;
        });
        // Now owned, row 1 offers Follow instead of Buy.
        tapRow(1);
        waitForScreen(LWSingleCourseFragment.class);
        waitFor("follow", () -> view(R.id.btnFollowCourse).getVisibility() == View.VISIBLE);
        assertFalse(view(R.id.btnPurchaseOnlineCourses).getVisibility() == View.VISIBLE);
    }

    @Test
    public void backWhilePayingStillEmptiesTheCartAndStaysBack() {
        checkoutUpToPayment();
        Payments.accept(true);
        // The click result is checked, then Back is pressed without waiting for the payment.
        assertTrue(view(R.id.checkout_final_button).performClick());
        activity.onBackPressed();
        // Whatever Back showed must still be shown after the cart empties.
        Class<?> back = shown().getClass();
        waitFor("cart emptied", () -> HelperShopifyBuy._cart.getLineItems().isEmpty());
        assertEquals(back, shown().getClass());
    }

    /** Signed in, the course (when asked) and this equipment in the cart, on the shipping address form. */
    private void shippingForm(boolean course, int equipmentRow) {
        signedInAs("chef");
        launch();
        if (course) {
            buyCourse();
        }
        buyEquipment(equipmentRow);
        menu(R.id.action_cart);
        // With the course the cart has two lines, otherwise one.
        waitForRows(course ? 2 : 1);
        click(R.id.checkout_credit_card);
        waitForScreen(CheckoutFragment.class);
        click(R.id.checkout_edit_shipping_address_button);
        waitForScreen(CheckoutAddressFragment.class);
    }

    private void waitForCheckoutTotals() {
        waitForScreen(CheckoutFragment.class);
        waitForShop();
        // The shown total must equal the checkout's own total price, so the screen is up to date.
        waitFor("totals", () -> text(R.id.total_to_pay).equals("$ " + HelperShopifyBuy._checkout.getTotalPrice()));
    }

    @Test
    public void shippingAddressSavedAfterTheCartStoppedNeedingShippingGoesOnToCheckout() {
        shippingForm(true, CHEFS_KNIFE);
        menu(R.id.action_cart);
        waitForRows(2);
        click(R.id.cart_edit_btn);
        // Deleting row 1, the knife, leaves only the course, which needs no shipping.
        list().getChildAt(1).findViewById(R.id.cart_edit_quantity_delete).performClick();
        click(R.id.cart_edit_btn);
        waitForRows(1);
        assertFalse(HelperShopifyBuy.IsRequireShipment);
        activity.onBackPressed();
        // Back returns to the address form opened before the cart changed, and saving it still
        // reaches the checkout.
        waitForScreen(CheckoutAddressFragment.class);
        address(1, "Julia", "Child");
        waitForScreen(CheckoutFragment.class);
    }

    @Test
    public void shippingToACountryWithoutRatesGoesOnToCheckout() {
        shippingForm(false, CHEFS_KNIFE);
        address(2, "Julia", "Child");
        waitForCheckoutTotals();
        // No rate exists for country 2, yet the checkout still opens, with no rate set.
        assertNull(HelperShopifyBuy._checkout.getShippingRate());
    }

    @Test
    public void changingTheShippingCountryStartsItsStatesFromTheFirst() {
        shippingForm(false, CHEFS_KNIFE);
        Spinner states = (Spinner) view(R.id.spinnerStates);
        ((Spinner) view(R.id.spinnerCountries)).setSelection(0);
        idle();
        states.setSelection(5);
        idle();
        ((Spinner) view(R.id.spinnerCountries)).setSelection(1);
        idle();
        // Choosing another country resets the state to the first one.
        assertEquals(0, states.getSelectedItemPosition());
    }

    @Test
    public void billingCountryAndStateOfTheShippingFormAreKept() {
        shippingForm(false, CHEFS_KNIFE);
        // The billing box opens a second country and state pair on the same form.
        click(R.id.ckbBilling);
        assertEquals(View.VISIBLE, view(R.id.layoutBilling).getVisibility());
        ((Spinner) view(R.id.spinnerCountries2)).setSelection(2);
        idle();
        ((Spinner) view(R.id.spinnerStates2)).setSelection(1);
        idle();
        address(1, "Julia", "Child");
        waitForCheckoutTotals();
        assertFalse(((CheckBox) view(R.id.checkout_edit_billing_address_checkbox)).isChecked());
        assertEquals("CA", pref("billing-countrycode"));
        // Country 2 with state 1 gives CA and British Columbia.
        assertTrue(text(R.id.checkout_edit_billing_address_field).contains("British Columbia"));
        assertEquals("FR", HelperShopifyBuy._checkout.getShippingAddress().getCountryCode());
    }

    @Test
    public void backWhileTheAddressIsSavedStaysOnCheckout() {
        shippingForm(false, CHEFS_KNIFE);
        fillAddress(1, "Julia", "Child");
        // Save by its label, then Back at once: the save still completes with 14.99 shipping, and
        // a second Back reaches the cart.
        assertTrue(find(shown().getView(), activity.getString(R.string.save_address)).performClick());
        activity.onBackPressed();
        waitForCheckoutTotals();
        assertEquals("$ 14.99", text(R.id.shipping_cost));
        activity.onBackPressed();
        waitForScreen(CartFragment.class);
    }

    /** The summary screen (no menu entry) opened once a shipping rate is set, the whetstone (29.50) in the cart. */
    private void summary() {
        shippingForm(false, WHETSTONE);
        address(1, "Julia", "Child");
        waitForCheckoutTotals();
        // This screen has no menu entry, so the activity opens it directly.
        activity.open(new SummaryCheckoutFragment(), true);
        waitForScreen(SummaryCheckoutFragment.class);
        assertEquals("Standard", text(R.id.summary_shipping_rate_title));
    }

    @Test
    public void summaryShowsAFixedDiscountWithCentsAsMoney() {
        summary();
        type(R.id.discountCode, "SHARP");
        click(R.id.applyDiscount);
        waitFor("discount", () -> view(R.id.layoutDiscount).getVisibility() == View.VISIBLE);
        // SHARP is a fixed 2.99 off, shown as a negative amount of money.
        assertEquals("$ -2.99", text(R.id.summary_cart_discount));
    }

    @Test
    public void backWhileTheSummaryAppliesADiscountStaysOnCheckout() {
        summary();
        type(R.id.discountCode, "SAVE5");
        assertTrue(view(R.id.applyDiscount).performClick());
        activity.onBackPressed();
        waitForCheckoutTotals();
        // The discount requested just before Back is still applied, and shows on the checkout.
        assertEquals("5.00", HelperShopifyBuy._checkout.getDiscount().getAmount());
    }
}
