package com.elvavan.elvavan_culinaryresearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import backoffice.BackOfficeServer;
import com.shopify.buy.dataprovider.Payments;
import com.elvavan.elvavan_culinaryresearch.shopify.application.HelperShopifyBuy;
import com.elvavan.elvavan_culinaryresearch.shopify.utils.StoragePreferences;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the back-office stand-in for each test, resets the app's static state (it outlives a
 * test in the same class loader) and drives the app from MainActivity.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected MainActivity activity;

    @Before
    public void startBackOffice() {
        BackOfficeServer.start();
        Payments.accept(false);
        HelperShopifyBuy._isFault = false;
        HelperShopifyBuy._error = "";
        HelperShopifyBuy._needToWait = false;
        HelperShopifyBuy._isConnectedToInternet = true;
        HelperShopifyBuy._cart = null;
        HelperShopifyBuy._checkout = null;
        HelperShopifyBuy._buyClient = null;
        HelperShopifyBuy._shippingRates = null;
        HelperShopifyBuy.PayToken = null;
        HelperShopifyBuy.IsRequireShipment = false;
        HelperCart.OrdersUser = null;
        HelperCart.TmpCourseCart = new ArrayList<>();
        HelperCart.resetMappingPrIdToImg();
        CartFragment.sItems = null;
        CreditCardFragment.NameCC = "";
        MainActivity.m_menu = null;
        MainActivity._isPurchaseFragment = false;
        MainActivity.addressType = "shipping";
    }

    @After
    public void stopBackOffice() {
        BackOfficeServer.stop();
        ImageLoader.getInstance().destroy();
    }

    /** Stores a preference as the app would have before this launch. */
    protected static void pref(String key, String value) {
        StoragePreferences.setPreference(RuntimeEnvironment.getApplication(), key, value);
    }

    protected static String pref(String key) {
        return StoragePreferences.getPreferences(RuntimeEnvironment.getApplication(), key);
    }

    /** A launch after the first run: the course list comes first. */
    protected MainActivity launch() {
        pref("seeinit", "1");
        return launchAsIs();
    }

    protected MainActivity launchAsIs() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    protected void signedInAs(String username) {
        pref("username", username);
        pref("islogged", "true");
    }

    /** Moves the main looper (and its fake clock) until the condition holds, for at most 20 s. */
    protected static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        assertTrue("timed out waiting for " + what, condition.getAsBoolean());
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected Fragment shown() {
        idle();
        return activity.getFragmentManager().findFragmentById(R.id.content_frame);
    }

    protected <T extends Fragment> T waitForScreen(final Class<T> type) {
        waitFor(type.getSimpleName(), () -> type.isInstance(shown()));
        return type.cast(shown());
    }

    protected void menu(int itemId) {
        assertTrue(shadowOf(activity).clickMenuItem(itemId));
        idle();
    }

    protected View view(int id) {
        View v = shown().getView().findViewById(id);
        assertTrue("no view " + activity.getResources().getResourceEntryName(id), v != null);
        return v;
    }

    protected void type(int id, String text) {
        ((EditText) view(id)).setText(text);
    }

    protected void click(int id) {
        assertTrue(view(id).performClick());
        idle();
    }

    protected String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /** Clicks the view that shows this text (the layouts' android:onClick buttons have no id). */
    protected void clickButton(int stringId) {
        View button = find(shown().getView(), activity.getString(stringId));
        assertTrue("no button " + activity.getString(stringId), button != null && button.performClick());
        idle();
    }

    protected static View find(View v, String label) {
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(label)) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), label);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    protected ListView list() {
        return (ListView) view(android.R.id.list);
    }

    /** Waits for the shown list to hold this many rows. */
    protected void waitForRows(final int count) {
        waitFor(count + " rows", () -> list().getAdapter().getCount() >= count);
        assertEquals(count, list().getAdapter().getCount());
    }

    protected void tapRow(int position) {
        list().performItemClick(null, position, position);
        idle();
    }

    /** Waits until the view shows the string resource. */
    protected void waitForText(final int id, int stringId) {
        final String expected = activity.getString(stringId);
        waitFor(expected, () -> view(id).getVisibility() == View.VISIBLE && text(id).equals(expected));
    }
}
