/*
 * Covers the off-site course screens and the equipment screens, each reached from its list by a
 * menu pick and a row tap. Reservations go through reserve(), which sets the spot count before
 * sending. The spots left on the server carry over between visits: eight at first, five after
 * three are taken. The equipment tests check image toggling, the cart, the share intents, row
 * pictures after fast scrolling, and a rebuilt page that cannot reach the shop.
 */
package com.elvavan.elvavan_culinaryresearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import backoffice.BackOfficeServer;
import com.elvavan.elvavan_culinaryresearch.shopify.application.HelperShopifyBuy;

import org.junit.Test;

/** Jobs 13 and 14: the off-site course and equipment screens, reached through their lists. */
public class OffSiteAndEquipmentTest extends AppTestBase {

    private void reserve(int spots) {
        ((NumberPicker) view(R.id.number_spot)).setValue(spots);
        // Hides the earlier message so a message left from a previous reservation cannot satisfy
        // the wait that follows this click.
        view(R.id.errorMessage).setVisibility(View.GONE);
        clickButton(R.string.reserve_button);
    }

    /**
     * Row 0 of the five off-site rows is the course with a video and no image.
     */
    private void openTheFirstOffSiteCourse() {
        launch();
        menu(R.id.action_offsite);
        waitForScreen(OffSiteCoursesFragment.class);
        waitForRows(5);
        tapRow(0);
        waitForScreen(OffSiteSingleCourseFragment.class);
        // The scroll view appears once the course details have loaded.
        waitFor("course", () -> view(R.id.scrollView1).getVisibility() == View.VISIBLE);
    }

    private void fillTheReservation() {
        type(R.id.offsitecourse_name, "Julia Child");
        type(R.id.offsitecourse_email, "chef@example.com");
        type(R.id.offsitecourse_phone, "555-0100");
    }

    @Test
    public void offSiteCourseShowsItsVideoAndReservesSpots() {
        openTheFirstOffSiteCourse();
        assertEquals("Tuscan Cooking Weekend", text(R.id.titleSingleCourse));
        assertEquals("350.00", text(R.id.productPrice));
        assertEquals("2026-05-09 - 2026-05-10", text(R.id.textDate));
        assertEquals("Florence, Italy", text(R.id.textLocation));
        assertEquals("8", text(R.id.textAvailability));
        // On this course the video takes the image's place.
        assertEquals(View.GONE, view(R.id.imageSingleCourse).getVisibility());
        // Waits until find locates the video's label inside the video view.
        waitFor("video", () -> find(view(R.id.youtube_view), "YouTube video: M7lc1UVf-VE") != null);
        // The picker starts at one spot.
        assertEquals(1, ((NumberPicker) view(R.id.number_spot)).getValue());

        fillTheReservation();
        reserve(3);
        waitForText(R.id.errorMessage, R.string.contactus_success);
        // Eight spots less the three just reserved leaves five, so six is refused.
        reserve(6);
        waitForText(R.id.errorMessage, R.string.contactus_error202);

        menu(R.id.action_offsite);
        waitForRows(5);
        tapRow(1);
        waitForScreen(OffSiteSingleCourseFragment.class);
        waitFor("course", () -> view(R.id.scrollView1).getVisibility() == View.VISIBLE);
        // Row 1 has an image and no video, the reverse of row 0.
        assertEquals(View.VISIBLE, view(R.id.imageSingleCourse).getVisibility());
        assertEquals(View.GONE, view(R.id.youtube_view).getVisibility());
    }

    @Test
    public void reservingWhenTheBackOfficeIsDownSaysSo() {
        openTheFirstOffSiteCourse();
        fillTheReservation();
        BackOfficeServer.stop();
        reserve(3);
        // With no answer from the back office, the form itself shows the no-internet message.
        waitForText(R.id.errorMessage, R.string.nointernet_message);
    }

    @Test
    public void leavingRightAfterReservingKeepsTheAppAndTheReservation() {
        openTheFirstOffSiteCourse();
        fillTheReservation();
        ((NumberPicker) view(R.id.number_spot)).setValue(3);
        // Found by its label before Back, while the course page is still the shown screen.
        View reserveButton = find(shown().getView(), activity.getString(R.string.reserve_button));
        // Back is queued first, so the page is gone before the answer comes.
        activity.onBackPressed();
        assertTrue(reserveButton.performClick());
        waitForScreen(OffSiteCoursesFragment.class);
        waitForRows(5);
        tapRow(0);
        waitForScreen(OffSiteSingleCourseFragment.class);
        // Eight less the three reserved is five: the reservation went through even though its
        // screen had gone.
        waitFor("spots left", () -> text(R.id.textAvailability).equals("5"));
    }

    @Test
    public void equipmentImageToggleBuyAndShare() {
        launch();
        menu(R.id.action_equipment);
        waitForScreen(ShopifyEquipmentFragment.class);
        // Nine equipment rows; row 6 is the chef's knife at 89.00.
        waitForRows(9);
        tapRow(6);
        waitForScreen(ShopifySingleEquipmentFragment.class);
        waitFor("product", () -> view(R.id.scrollView1).getVisibility() == View.VISIBLE);
        assertEquals("Chef's Knife", text(R.id.titleSingleCourse));
        assertEquals("$ 89.00", text(R.id.productPrice));

        View image = view(R.id.imageSingleCourse);
        int height = image.getLayoutParams().height;
        // Each click toggles the picture between its height and twice that height.
        image.performClick();
        assertEquals(2 * height, image.getLayoutParams().height);
        image.performClick();
        assertEquals(height, image.getLayoutParams().height);

        clickButton(R.string.add_to_cart);
        // Once the shop calls are done, the cart holds one line for product 1101.
        waitFor("cart", () -> !HelperShopifyBuy._needToWait);
        assertEquals(1, HelperShopifyBuy._cart.getLineItems().size());
        assertEquals(1101L, (long) HelperShopifyBuy._cart.getLineItems().get(0).getVariant().getProductId());

        clickButton(R.string.share_button);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        Intent send = share.getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared text is the share_equipment string followed by the product handle.
        assertEquals(activity.getString(R.string.share_equipment) + "chefs-knife", send.getStringExtra(Intent.EXTRA_TEXT));

        clickButton(R.string.share_facebook);
        Intent facebook = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, facebook.getAction());
        send = facebook.getParcelableExtra(Intent.EXTRA_INTENT);
        // The second share button shares the product's page link, which ends with the handle path.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("/products/chefs-knife"));
    }

    /**
     * Tells whether the row at this list position shows the given drawable. It compares constant
     * states, which drawables loaded from the same resource share.
     */
    private boolean shows(int position, int drawable) {
        // Children are numbered from the first visible row, so the list position is shifted by it.
        View row = list().getChildAt(position - list().getFirstVisiblePosition());
        return ((ImageView) row.findViewById(R.id.shopifylistcourseimage1)).getDrawable().getConstantState()
                == activity.getResources().getDrawable(drawable).getConstantState();
    }

    /** Two quick flicks down the equipment list: rows are drawn again before their pictures arrive. */
    @Test
    public void equipmentListRowWithoutAPictureKeepsItsOwnAfterScrolling() {
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        launch();
        menu(R.id.action_equipment);
        waitForRows(9);
        ListView products = list();
        // 146 px rows, 414 px shown: the first flick draws row 3, the second moves it off and
        // draws row 5 ("Plating Basics", no picture) in its place.
        products.scrollListBy(250);
        // 250 plus 350 is 600 px, which puts row 4 at the top (4 × 146 = 584) with rows 5 and 6
        // below, so rows 4 to 6 are the ones checked.
        products.scrollListBy(350);
        assertEquals("Plating Basics", ((TextView) products.getChildAt(5 - products.getFirstVisiblePosition())
                .findViewById(R.id.shopifylistcoursetext1)).getText().toString());
        waitFor("pictures", () -> !shows(4, R.drawable.lecreabgloading) && !shows(6, R.drawable.lecreabgloading));
        // Row 5 keeps its no-picture drawable after its neighbours get their pictures.
        assertTrue(shows(5, R.drawable.noimagecourses));
    }

    @Test
    public void equipmentPageThatCannotReachTheShopShowsTheNoInternetScreen() {
        launch();
        menu(R.id.action_equipment);
        waitForRows(9);
        tapRow(6);
        waitFor("product", () -> view(R.id.scrollView1).getVisibility() == View.VISIBLE);
        // Stopped after the product has shown, so only the request made by the rebuilt page fails.
        BackOfficeServer.stop();
        // Turning the phone builds the page again, and it asks the shop for the product again.
        activity.recreate();
        idle();
        // recreate() makes a new MainActivity; _main points to it, so the test follows the new
        // instance.
        activity = MainActivity._main;
        waitForScreen(NoInternetFragment.class);
    }
}
