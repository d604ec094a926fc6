/*
 * Exercises the screens that talk to the back office. Each test calls launch(), then drives the
 * app with menu picks, clicks and typing, and waits on a screen, a row count, a message or a
 * preference before asserting. Several tests call BackOfficeServer.stop() partway, so the next
 * request gets no answer; they check that the screen shows its error or NoInternetFragment, and
 * that an answer arriving after Back leaves the app running. Results the app keeps in static
 * fields are read directly, such as HelperCart.OrdersUser, LWCoursesFragment.pageNum,
 * LWSingleCourseFragment.id and MainActivity.m_menu, each only after a wait or idle() lets the
 * request behind it finish.
 */
package com.elvavan.elvavan_culinaryresearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import backoffice.BackOfficeServer;
import com.elvavan.elvavan_culinaryresearch.shopify.application.HelperShopifyBuy;
import com.koushikdutta.ion.Ion;

import org.junit.Test;

/** The jobs that rest on the back office: register, sign in, skip, lists, course pages, contact. */
public class BackOfficeJobsTest extends AppTestBase {
    /**
     * Start of the links the tests expect the back office to hand out for course pages and
     * materials; the follow and materials tests compare whole links built from it.
     */
    private static final String BASE = "http://127.0.0.1:18080/new/initcp/";

    /**
     * Shared start for the register, sign-in and skip tests: the sign-in choices are reached
     * through the menu item.
     */
    private void openSignInChoices() {
        launch();
        menu(R.id.action_signin);
        waitForScreen(NewSignInFragment.class);
    }

    /**
     * From a course list opened from the menu (so Back has somewhere to go), with the back office
     * down: opens a screen from the menu and goes Back at once, before its failed request answers.
     * The list shown again then fails too.
     */
    private void openAndLeaveAtOnceWhenTheBackOfficeIsDown(int itemId) {
        launch();
        menu(R.id.action_lwcourses);
        // Four rows mean the first page is in, so only the requests made after the stop below go
        // unanswered.
        waitForRows(4);
        BackOfficeServer.stop();
        assertTrue(shadowOf(activity).clickMenuItem(itemId));
        // Running the pending transaction makes the new screen current at once, so the Back that
        // follows removes it before its request has failed.
        activity.getFragmentManager().executePendingTransactions();
        activity.onBackPressed();
        activity.getFragmentManager().executePendingTransactions();
        // Back shows the list again, and its own request fails too. Reaching NoInternetFragment
        // shows that the earlier failure, landing on a removed screen, did not stop the app.
        waitForScreen(NoInternetFragment.class);
    }

    /**
     * Opens course row 0 as the signed-in "chef". That account owns this course, so the page
     * offers Follow.
     */
    private void openAnOwnedCourse() {
        signedInAs("chef");
        launch();
        // Ownership is read from HelperCart.OrdersUser, so the orders must arrive before the
        // course page chooses between Buy and Follow.
        waitFor("orders", () -> HelperCart.OrdersUser != null);
        waitForRows(4);
        tapRow(0);
        waitForScreen(LWSingleCourseFragment.class);
        waitFor("follow button", () -> view(R.id.btnFollowCourse).getVisibility() == View.VISIBLE);
    }

    private boolean menuShows(int itemId) {
        // Lets pending work run first, so the menu reflects the latest login state before an
        // item's visibility is read.
        idle();
        return MainActivity.m_menu.findItem(itemId).isVisible();
    }

    /**
     * Walks registration through four answers in a row. Mismatched passwords are caught first;
     * matching ones register and log in. The same form again is refused for the taken name, and a
     * new name with the same email is refused for the email.
     */
    @Test
    public void registerChecksPasswordsThenRegistersAndRefusesATakenName() {
        openSignInChoices();
        click(R.id.btnRegister);
        waitForScreen(RegisterFragment.class);
        type(R.id.registerusername, "newcook");
        type(R.id.registerfirstname, "New");
        type(R.id.registerlastname, "Cook");
        type(R.id.registeremail, "newcook@example.com");
        type(R.id.registerpassword, "pw1");
        type(R.id.registercpassword, "pw2");
        clickButton(R.string.register_button);
        // "pw1" against "pw2" gives the password error.
        waitForText(R.id.errorMessage, R.string.register_password_error);

        type(R.id.registercpassword, "pw1");
        clickButton(R.string.register_button);
        waitForText(R.id.errorMessage, R.string.register_success);
        // Registering also signs the user in: the name and login state are stored, and the
        // materials item appears.
        assertEquals("newcook", pref("username"));
        assertEquals("true", pref("islogged"));
        assertTrue(menuShows(R.id.action_materials));

        // The form still holds "newcook", which is now taken, so the back office refuses the name.
        clickButton(R.string.register_button);
        waitForText(R.id.errorMessage, R.string.register_nameused);
        type(R.id.registerusername, "othercook");
        clickButton(R.string.register_button);
        // Only the username changed, so the email is still the one just registered.
        waitForText(R.id.errorMessage, R.string.register_emailused);

        // A request that gets no answer says that the registration failed.
        BackOfficeServer.stop();
        type(R.id.registeremail, "othercook@example.com");
        clickButton(R.string.register_button);
        waitForText(R.id.errorMessage, R.string.register_error202);
    }

    /**
     * A wrong password shows the sign-in error and stores no login. The right one stores the name,
     * the password and the login state, and swaps the sign-in menu item for the materials one.
     */
    @Test
    public void signInRefusesAWrongPasswordThenLogsIn() {
        openSignInChoices();
        assertTrue(menuShows(R.id.action_signin));
        click(R.id.btnSignIn);
        waitForScreen(Signin.class);
        type(R.id.signinusername, "chef");
        type(R.id.signinpassword, "wrong");
        click(R.id.btnDoSignIn);
        waitForText(R.id.errorMessage, R.string.signin_error202);
        assertEquals("", pref("islogged"));

        type(R.id.signinpassword, "secret");
        click(R.id.btnDoSignIn);
        waitForText(R.id.errorMessage, R.string.signin_success);
        assertEquals("chef", pref("username"));
        assertEquals("secret", pref("pass"));
        assertEquals("true", pref("islogged"));
        assertTrue(menuShows(R.id.action_materials));
        assertFalse(menuShows(R.id.action_signin));
    }

    /**
     * Skip leads to the course list when the choices came from the menu, and back to the cart when
     * they came from the cart's checkout button.
     */
    @Test
    public void skipOpensTheCourseListOrGoesBackToTheCart() {
        openSignInChoices();
        click(R.id.btnSkip);
        waitForScreen(LWCoursesFragment.class);

        menu(R.id.action_cart);
        waitForScreen(CartFragment.class);
        click(R.id.checkout_credit_card);
        waitForScreen(NewSignInFragment.class);
        click(R.id.btnSkip);
        waitForScreen(CartFragment.class);
    }

    @Test
    public void courseListLoadsTheSecondPageAndATapOpensTheCourse() {
        launch();
        waitForScreen(LWCoursesFragment.class);
        waitForRows(4);
        // pageNum is 1 once the first four rows are in.
        assertEquals(1, LWCoursesFragment.pageNum.intValue());
        // Scrolling to the end asks for the next page.
        list().setSelection(3);
        // Six rows: the second page adds two.
        waitForRows(6);
        tapRow(1);
        waitForScreen(LWSingleCourseFragment.class);
        // Row 1 of the list is the course with id "2", and row 0 the one with id "1".
        assertEquals("2", LWSingleCourseFragment.id);

        // Back shows the list from its first page again.
        activity.onBackPressed();
        // The list is built again, so its first four rows must be back before row 0 is tapped.
        waitFor("first page", () -> shown() instanceof LWCoursesFragment && list().getAdapter().getCount() >= 4);
        tapRow(0);
        waitForScreen(LWSingleCourseFragment.class);
        assertEquals("1", LWSingleCourseFragment.id);
    }

    @Test
    public void leavingTheCourseListBeforeItsPageFailsKeepsTheApp() {
        openAndLeaveAtOnceWhenTheBackOfficeIsDown(R.id.action_lwcourses);
    }

    /**
     * Signed out, row 1 shows its discount price of 45.00 with Buy and no Follow. Signed in as
     * "chef", the owned row 0 shows 40.00 with Follow and no Buy.
     */
    @Test
    public void coursePageShowsTheDiscountPriceAndBuyOrFollowForAnOwnedCourse() {
        launch();
        waitForRows(4);
        tapRow(1);
        waitForScreen(LWSingleCourseFragment.class);
        waitFor("course content", () -> view(R.id.scrollView1).getVisibility() == View.VISIBLE);
        assertEquals("USD 45.00", text(R.id.productPrice));
        // Only the first 11 characters are compared, so the title may go on after "Fresh Pasta".
        assertEquals("Fresh Pasta", text(R.id.titleSingleCourse).substring(0, 11));
        assertEquals(View.VISIBLE, view(R.id.btnPurchaseOnlineCourses).getVisibility());
        assertEquals(View.GONE, view(R.id.btnFollowCourse).getVisibility());

        // The login is stored before Back, so the list shown again fetches the orders of the
        // signed-in user.
        signedInAs("chef");
        activity.onBackPressed();
        waitForScreen(LWCoursesFragment.class);
        waitFor("orders", () -> HelperCart.OrdersUser != null);
        waitForRows(4);
        tapRow(0);
        waitForScreen(LWSingleCourseFragment.class);
        waitFor("course content", () -> view(R.id.scrollView1).getVisibility() == View.VISIBLE);
        assertEquals("USD 40.00", text(R.id.productPrice));
        assertEquals(View.VISIBLE, view(R.id.btnFollowCourse).getVisibility());
        assertEquals(View.GONE, view(R.id.btnPurchaseOnlineCourses).getVisibility());
    }

    @Test
    public void followingAnOwnedCourseLoadsItsLinkInTheWebView() {
        openAnOwnedCourse();
        click(R.id.btnFollowCourse);
        waitForScreen(FollowCourseFragment.class);
        final WebView web = (WebView) view(R.id.webview);
        // Waits until the WebView's last loaded link is the course's own page, not just until the
        // screen shows.
        waitFor("course link", () -> (BASE + "course/knife-basics.html").equals(shadowOf(web).getLastLoadedUrl()));
    }

    @Test
    public void followingWithoutInternetClosesTheLoader() {
        openAnOwnedCourse();
        // With the connection flag off, the loader must already be closed when the screen appears,
        // since no wait comes before the check.
        HelperShopifyBuy._isConnectedToInternet = false;
        click(R.id.btnFollowCourse);
        assertFalse(waitForScreen(FollowCourseFragment.class).mDialog.isShowing());
    }

    @Test
    public void followingWhenTheBackOfficeIsDownClosesTheLoader() {
        openAnOwnedCourse();
        BackOfficeServer.stop();
        click(R.id.btnFollowCourse);
        final FollowCourseFragment follow = waitForScreen(FollowCourseFragment.class);
        // With the back office down, the loader closes only once the failed request returns, hence
        // the wait.
        waitFor("loader closed", () -> !follow.mDialog.isShowing());
    }

    @Test
    public void materialsListOpensTheTappedLink() {
        signedInAs("chef");
        launch();
        menu(R.id.action_materials);
        waitForScreen(MaterialsFragment.class);
        // Two material rows; row 1's link is handed to another app through an ACTION_VIEW intent.
        waitForRows(2);
        tapRow(1);
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(BASE + "materials/knife-basics-cuts.html", open.getDataString());
    }

    @Test
    public void leavingMaterialsBeforeTheirRequestFailsKeepsTheApp() {
        signedInAs("chef");
        openAndLeaveAtOnceWhenTheBackOfficeIsDown(R.id.action_materials);
    }

    @Test
    public void contactUsSendsTheMessageAndReportsAnEmptyOne() {
        launch();
        menu(R.id.action_contactus);
        waitForScreen(ContactUsFragment.class);
        clickButton(R.string.send_button);
        // Sending the empty form reports the error message.
        waitForText(R.id.errorMessage, R.string.contactus_error202);
        type(R.id.contactus_email, "guest@example.com");
        type(R.id.contactus_subject, "Gift card");
        type(R.id.contactus_message, "Do you sell gift cards?");
        clickButton(R.string.send_button);
        waitForText(R.id.errorMessage, R.string.contactus_success);

        // The answer to a message sent just before Back reaches a screen that is gone.
        clickButton(R.string.send_button);
        activity.onBackPressed();
        waitForScreen(LWCoursesFragment.class);
        // Waits until Ion has no request left for this activity, then idle() runs any callback it
        // posted, so the late answer reaches the departed screen while the test is still running.
        waitFor("answer", () -> Ion.getDefault(activity).getPendingRequestCount(activity) == 0);
        idle();
    }

    @Test
    public void noInternetScreenWhenTheBackOfficeIsDown() {
        // Stopped before launch, so the very first request fails.
        BackOfficeServer.stop();
        launch();
        waitForScreen(NoInternetFragment.class);
    }
}
