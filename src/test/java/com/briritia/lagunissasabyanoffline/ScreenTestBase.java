/*
 * Gives screen tests one AudioService per test, bound for the screens, and helpers that drive a
 * screen the way a user would. A test sets activity, then taps views, rows, context menus and menu
 * items. After each tap, pump runs the main looper and delivers the intents the screen started for
 * AudioService to that same instance, so the screen and the test look at one shared service state.
 */
package com.briritia.lagunissasabyanoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.Adapter;
import android.widget.TextView;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** What the audio screen tests share: a bound AudioService and the taps, rows and menus of a screen. */
public abstract class ScreenTestBase<A extends Activity> {
    protected Application app;
    protected AudioService service;
    /**
     * Nothing here assigns activity. Subclasses must set it before calling click, row, rowMenu,
     * goToCurrentTrack or trackInfo's callers.
     */
    protected A activity;

    @Before
    public void bindService() {
        app = RuntimeEnvironment.getApplication();
        // Runs before each test, so every test gets a fresh service.
        service = bindAudioService();
    }

    /** The screens bind AudioService on start: hand them a running one. */
    static AudioService bindAudioService() {
        Application app = RuntimeEnvironment.getApplication();
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        // Robolectric answers a bindService for this component with this service's binder. The
        // screen thus binds to the very instance the test inspects.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), service.onBind(new Intent()));
        return service;
    }

    /** Runs the main looper and hands the intents the screen sent to AudioService to it. */
    protected void pump() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        // Peeking, not taking, leaves intents for other components queued. The loop also stops at
        // the first such intent, even if AudioService intents follow it. The looper is idled after
        // each command because handling one can post more work or start more intents.
        while ((intent = shadowOf(app).peekNextStartedService()) != null &&
                AudioService.class.getName().equals(intent.getComponent().getClassName())) {
            service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    protected void click(int id) {
        activity.findViewById(id).performClick();
        pump();
    }

    protected View row(int position) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Only works for a row that is laid out. For any other row
        // findViewHolderForAdapterPosition gives null and this throws.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Long-presses the row and picks the entry from its context menu. */
    protected void rowMenu(int position, int entry) {
        // The long press must report handled. The menu is then the latest AlertDialog, and its
        // entries are matched by title text against the string resource.
        assertTrue(row(position).performLongClick());
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        Adapter items = menu.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            if (activity.getString(entry).equals(((MenuItem) items.getItem(i)).getTitle().toString())) {
                shadowOf(menu).clickOnItem(i);
                pump();
                return;
            }
        }
        fail("no entry " + activity.getString(entry));
    }

    /** Go to current track: a toast while nothing plays, then the playing row after a scroll away. */
    protected void goToCurrentTrack() {
        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        // With nothing playing, the first press only shows this toast.
        assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        // Tapping row 0 starts that track, so it becomes the current one.
        row(0).performClick();
        pump();
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Scrolling to the last row moves row 0 out of full view, so the second press has
        // somewhere to scroll back from.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        pump();
        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        pump();
        // Passing means the menu entry scrolled the list until the playing row 0 is the first
        // fully visible one.
        assertEquals(0, ((LinearLayoutManager) list.getLayoutManager()).findFirstCompletelyVisibleItemPosition());
    }

    protected View trackInfo() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Gives null once the dialog is dismissed, not just when none was ever shown.
        return dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : null;
    }

    protected static String text(View parent, int id) {
        TextView view = (parent != null) ? (TextView) parent.findViewById(id) : null;
        // Gives null for a missing parent, a missing view, or a view that is GONE or INVISIBLE.
        // Tests can therefore assert a field is hidden by comparing with null.
        return (view != null && view.getVisibility() == View.VISIBLE) ? view.getText().toString() : null;
    }
}
