/*
 * Robolectric tests of two navigation paths. One builds the launcher, finds the email entry from
 * its position in the class-name array, clicks it and checks the SENDTO intent it starts. The
 * other builds a page, presses Up and checks that the launcher is started and the page finishes.
 * Both read the started intent from the activity's shadow, so nothing is really launched.
 */
package com.mivorio.dev130378.app151528;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import android.support.v7.app.ActionBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {

    @Test
    public void emailEntryHandsOnTheEmailIntent() {
        Activity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        ListView list = findList(launcher);
        // The entry's position is the index of its class name in R.array.activity_000_classes, and
        // the list label at that same index must be the page's title. This ties the two resources
        // together by position.
        int email = java.util.Arrays.asList(launcher.getResources().getStringArray(R.array.activity_000_classes))
                .indexOf(Email4221.class.getName());
        assertEquals(launcher.getString(R.string.Email4221_activity_title), list.getItemAtPosition(email));
        // The view may be null here: the click goes only through the list's item-click listener,
        // with position and id both set to the index.
        list.performItemClick(null, email, email);
        Intent sent = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sent.getAction());
        // The recipient is carried twice, in the mailto URI's scheme-specific part and in
        // EXTRA_EMAIL, so both are checked.
        assertEquals("mailto", sent.getData().getScheme());
        assertEquals(launcher.getString(R.string.Email4221_address), sent.getData().getSchemeSpecificPart());
        assertArrayEquals(new String[] {launcher.getString(R.string.Email4221_address)}, sent.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals(launcher.getString(R.string.Email4221_subject), sent.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(launcher.getString(R.string.Email4221_text), sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void upLeadsFromAPageBackToTheList() {
        Custompage77393 page = Robolectric.buildActivity(Custompage77393.class).setup().get();
        // Masking with DISPLAY_HOME_AS_UP checks only that flag, whatever other display options
        // are set.
        assertEquals(ActionBar.DISPLAY_HOME_AS_UP, page.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
        page.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertEquals(LauncherActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
        assertTrue(page.isFinishing());
    }

    /**
     * Takes the first child of the content frame as the list, so the cast fails if the launcher's
     * root view is anything else.
     */
    private static ListView findList(Activity activity) {
        android.view.ViewGroup content = activity.findViewById(android.R.id.content);
        return (ListView) content.getChildAt(0);
    }
}
