package com.briritia.lagunissasabyanoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Adapter;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class Audio199830Test {
    private Application app;
    private AudioService service;
    private Audio199830 activity;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        service = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), service.onBind(new Intent()));
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        activity = Robolectric.buildActivity(Audio199830.class).setup().get();
    }

    @Test
    public void listComesThroughTheManagerWithRefresh() {
        pump(1);                                    // LOAD: no saved file, so the screen asks to EXPAND
        MenuItem refresh = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        assertNotNull(refresh.getActionView());     // the spinner runs while expanding
        pump(-1);

        assertNull(refresh.getActionView());
        RecyclerView list = activity.findViewById(R.id.recycler);
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("Track 2", text(row(1), R.id.title));
    }

    @Test
    public void tappedRowPlaysAndTheTimeBlinksWhilePaused() {
        pump(-1);
        row(1).performClick();
        pump(-1);

        assertTrue(service.isPlaying());
        assertTrue(text(activity.getWindow().getDecorView(), R.id.track_title).contains("Track 2"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());

        activity.findViewById(R.id.pause).performClick();
        pump(-1);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        View time = activity.findViewById(R.id.time_current);
        int visible = time.getVisibility();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertTrue(time.getVisibility() != visible);
    }

    @Test
    public void trackInfoShowsTheTrack() throws InterruptedException {
        pump(-1);
        rowMenu(0, R.string.audio_context_menu_track_info);
        for (int i = 0; i < 200 && text(trackInfo(), R.id.title_text) == null; i++) {
            Thread.sleep(10);
            pump(-1);
        }
        assertEquals("Track 1", text(trackInfo(), R.id.title_text));
    }

    @Test
    public void ringtoneWithPermissionsStartsTheService() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        pump(-1);
        rowMenu(2, R.string.audio_context_menu_notification_sound);

        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), started.getComponent().getClassName());
        AudioItem item = started.getParcelableExtra("com.briritia.lagunissasabyanoffline.SetRingtoneService.AUDIO_ITEM");
        assertEquals("Track 3", item.title);
        assertEquals("audio", started.getStringExtra("com.briritia.lagunissasabyanoffline.SetRingtoneService.AUDIO_FOLDER"));
        assertEquals(RingtoneManager.TYPE_NOTIFICATION,
                started.getIntExtra("com.briritia.lagunissasabyanoffline.SetRingtoneService.RINGTONE_TYPE", 0));
    }

    /**
     * Runs up to n (all, when negative) of the intents the screen sent to its playlist manager and
     * to AudioService, idling the main looper after each so their broadcasts arrive.
     */
    private void pump(int n) {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while (n-- != 0 && (intent = shadowOf(app).peekNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            if (name.equals(Audio199830_PlaylistManager.class.getName())) {
                Robolectric.buildIntentService(Audio199830_PlaylistManager.class, intent).get()
                        .onHandleIntent(shadowOf(app).getNextStartedService());
            } else if (name.equals(AudioService.class.getName())) {
                service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
            } else {
                return;
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private View row(int position) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Long-presses the row and picks the entry from its context menu. */
    private void rowMenu(int position, int entry) {
        assertTrue(row(position).performLongClick());
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        Adapter items = menu.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            if (activity.getString(entry).equals(((MenuItem) items.getItem(i)).getTitle().toString())) {
                shadowOf(menu).clickOnItem(i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        fail("no entry " + activity.getString(entry));
    }

    private View trackInfo() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : null;
    }

    private static String text(View parent, int id) {
        TextView view = (parent != null) ? (TextView) parent.findViewById(id) : null;
        return (view != null && view.getVisibility() == View.VISIBLE) ? view.getText().toString() : null;
    }
}
