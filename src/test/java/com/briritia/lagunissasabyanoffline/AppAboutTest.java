/*
 * Builds the about screen under Robolectric and checks the action bar title and four text views.
 * It then picks the home (up) item and expects the activity to finish.
 */
package com.briritia.lagunissasabyanoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppAboutTest {

    /**
     * Reads the given view's text as a plain String; the cast throws if the id names a view that
     * is not a TextView.
     */
    private static String text(AndromoAboutActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void showsItsTextsAndUpClosesIt() {
        AndromoAboutActivity activity = Robolectric.buildActivity(AndromoAboutActivity.class).setup().get();
        assertEquals("About Audio Player", activity.getSupportActionBar().getTitle());
        assertEquals("Version: 1.0", text(activity, R.id.app_version));
        assertEquals("Developed by Example Studio", text(activity, R.id.app_developer));
        assertEquals("Build: 5.1.5/555", text(activity, R.id.build_version));
        assertEquals("Copyright © 2018", text(activity, R.id.copyright));

        // android.R.id.home is the id of the action bar's up arrow; isFinishing turns true only
        // once the screen has called finish in answer to it.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }
}
