/*
 * Follows the first run. The intro screen hides the action bar and stores "seeinit", and each
 * choice in the language dialog stores its code. Continue finishes the activity and starts
 * MainActivity again; the test builds a new activity from that restart intent, and a later fresh
 * launch checks that the French strings still hold.
 */
package com.elvavan.elvavan_culinaryresearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.RadioButton;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** Job 1: intro screen, language dialog, Continue restarts into the sign-in choices. */
public class FirstRunTest extends AppTestBase {

    /**
     * Opens the language dialog and picks one choice; the click itself must close the dialog.
     */
    private void chooseLanguage(int radioId) {
        click(R.id.spinnerLanguage);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ((RadioButton) dialog.findViewById(radioId)).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void introLanguageAndRestartIntoSignInChoices() {
        launchAsIs();
        waitForScreen(InitFragment.class);
        assertFalse(activity.getActionBar().isShowing());
        assertEquals("1", pref("seeinit"));

        chooseLanguage(R.id.select_radio_french);
        assertEquals("fr", pref("language"));
        assertEquals("French", text(R.id.spinnerLanguage));
        chooseLanguage(R.id.select_radio_english);
        assertEquals("en", pref("language"));
        // French is picked again, so it is the language in force for the restart.
        chooseLanguage(R.id.select_radio_french);

        click(R.id.continueToNewSignIn);
        assertTrue(activity.isFinishing());
        assertEquals("1", pref("_needReload"));
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());

        // Built from the restart intent itself, so the new activity starts just as the app asked.
        activity = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
        waitForScreen(NewSignInFragment.class);
        assertTrue(activity.getActionBar().isShowing());
        // The skip button's French label shows that the chosen language survived the restart.
        assertEquals("Passer", text(R.id.btnSkip));

        // A later launch opens the course list, still in French.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // This launch skips the intro because "seeinit" is already stored.
        waitForScreen(LWCoursesFragment.class);
        assertEquals("Panier", activity.getString(R.string.menu_cart));
    }
}
