/*
 * Checks the launcher screen in three ways. Its list has one row per audio screen, and tapping a
 * row starts that screen. Its options menu opens the about screen. Up on an audio screen returns
 * to the launcher with CLEAR_TOP set and finishes the audio screen.
 */
package com.briritia.lagunissasabyanoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppLauncherTest {
    /** Held here: the binder only holds it weakly, as the system holds a running service. */
    private AudioService service;

    @Test
    public void listsTheAudioScreensAndOpensTheTappedOne() {
        Activity000 activity = Robolectric.buildActivity(Activity000.class).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.list);
        assertEquals("Audio Player", activity.getSupportActionBar().getTitle());
        // The two arrays run in parallel: row i must read titles[i] and must start screens[i].
        Class<?>[] screens = {Audio199771.class, Audio199778.class, Audio199830.class};
        String[] titles = {"Audio 1", "Audio 2", "Audio 3"};
        for (int i = 0; i < screens.length; i++) {
            // Each row is built straight from the adapter with a null convertView, so the check
            // does not depend on the list having been laid out.
            TextView row = (TextView) list.getAdapter().getView(i, null, list);
            assertEquals(titles[i], row.getText().toString());
            // getNextStartedActivity removes the intent it returns, so each pass of the loop sees
            // only the start its own click caused.
            list.performItemClick(row, i, i);
            assertEquals(screens[i].getName(),
                    shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void aboutOpensFromTheOptionsMenu() {
        Activity000 activity = Robolectric.buildActivity(Activity000.class).setup().get();
        assertTrue(shadowOf(activity).clickMenuItem(R.id.about));
        assertEquals(AndromoAboutActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void upFromAnAudioScreenReturnsToTheLauncher() {
        // The service is bound and kept in the field before the audio screen is built, and it
        // stays referenced for the whole test.
        service = ScreenTestBase.bindAudioService();
        Audio199771 screen = Robolectric.buildActivity(Audio199771.class).setup().get();
        assertTrue(shadowOf(screen).clickMenuItem(android.R.id.home));
        Intent up = shadowOf(screen).getNextStartedActivity();
        assertEquals(Activity000.class.getName(), up.getComponent().getClassName());
        // FLAG_ACTIVITY_CLEAR_TOP is one bit of the flags, so it is tested with a mask and other
        // flags may also be set.
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(screen.isFinishing());
    }
}
