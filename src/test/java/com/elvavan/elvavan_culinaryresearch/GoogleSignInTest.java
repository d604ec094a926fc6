/*
 * Drives the sign-in button that logs in with the device account. Two system properties steer it:
 * account.email and account.signInRequired. forgetAccountOverride clears both after each test, so
 * a setting cannot carry into the next one. The tests cover a first press that registers, a later
 * press that logs in, an account that must be confirmed first, and no account at all.
 */
package com.elvavan.elvavan_culinaryresearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Job 4: the Google button signs in with the device's account through the sign-in stand-in. */
public class GoogleSignInTest extends AppTestBase {

    @After
    public void forgetAccountOverride() {
        System.clearProperty("account.email");
        System.clearProperty("account.signInRequired");
    }

    /**
     * Presses and waits for islogged to read "true"; a caller repeating a login sets it to "false"
     * first, or the wait would pass at once.
     */
    private void pressGoogleButton() {
        click(R.id.sign_in_button);
        waitFor("login", () -> "true".equals(pref("islogged")));
    }

    @Test
    public void googleButtonRegistersANewAccountAndLogsInAgainOnceRegistered() {
        launch();
        menu(R.id.action_signin);
        waitForScreen(NewSignInFragment.class);
        pressGoogleButton();
        assertEquals("testcook@example.com", pref("username"));
        // The account's display name is stored as the shipping first name.
        assertEquals("Test Cook", pref("shipping-firstname"));
        assertEquals(activity.getString(R.string.signin_success), text(R.id.errorMessage));
        assertTrue(MainActivity.m_menu.findItem(R.id.action_materials).isVisible());

        // The account is registered now: the back office answers 203 and the login follows.
        pref("islogged", "false");
        pressGoogleButton();
        assertEquals("testcook@example.com", pref("username"));
    }

    @Test
    public void anAccountToConfirmFirstLogsInOnceTheAccountScreenAnswers() {
        // Makes the sign-in ask for a confirming account screen first.
        System.setProperty("account.signInRequired", "true");
        launch();
        menu(R.id.action_signin);
        waitForScreen(NewSignInFragment.class);
        click(R.id.sign_in_button);
        // The button starts that screen for a result instead of logging in.
        Intent accountScreen = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The user confirms the account there.
        System.clearProperty("account.signInRequired");
        // Answering RESULT_OK lets the sign-in go on, now without the confirmation requirement.
        shadowOf(activity).receiveResult(accountScreen, Activity.RESULT_OK, null);
        waitFor("login", () -> "true".equals(pref("islogged")));
        assertEquals("testcook@example.com", pref("username"));
    }

    @Test
    public void withoutAnAccountTheConnectionFailsWithADialog() {
        // With no account email, the press ends in an error dialog and no login state.
        System.setProperty("account.email", "");
        launch();
        menu(R.id.action_signin);
        waitForScreen(NewSignInFragment.class);
        click(R.id.sign_in_button);
        waitFor("error dialog", () -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("", pref("islogged"));
    }
}
