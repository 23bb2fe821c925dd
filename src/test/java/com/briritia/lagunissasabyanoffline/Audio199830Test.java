/*
 * Tests the third audio screen, whose list is not bundled but built by
 * Audio199830_PlaylistManager, an IntentService that the screen sends intents to. Robolectric only
 * records started services, so the private pump(n) runs them by hand. It hands manager intents to
 * a freshly built manager and AudioService intents to the shared service, and idles the main
 * looper after each one. setUp gives every media source the same five-second fake. The tests cover
 * loading and refresh, playback, seek, stop, reopening, another list playing, modes, share, track
 * info and its cancel, and the ringtone permission steps.
 */
package com.briritia.lagunissasabyanoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Audio199830Test extends ScreenTestBase<Audio199830> {
    /**
     * Kept so a test can pause, stop and destroy this instance before building a new one.
     */
    private ActivityController<Audio199830> screen;

    @Before
    public void setUp() {
        // A provider answers for any data source, so every track, whatever its path, gets a 5000
        // ms duration.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        screen = Robolectric.buildActivity(Audio199830.class).setup();
        activity = screen.get();
    }

    @Test
    public void listComesThroughTheManagerWithRefresh() {
        pump(1);                                    // LOAD: no saved file, so the screen asks to EXPAND
        // The refresh item is read from the toolbar's own menu; while loading, its icon is
        // replaced by an action view.
        MenuItem refresh = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        assertNotNull(refresh.getActionView());     // the spinner runs while expanding
        // Running every remaining intent completes the expansion; then the action view is removed
        // and the three rows appear.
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
        // Only the states before and after 600 ms are compared, so the test holds whichever state
        // the blink starts in.
        int visible = time.getVisibility();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertTrue(time.getVisibility() != visible);
    }

    @Test
    public void refreshExpandsAgainAndKeepsThePlayingTrack() {
        pump(-1);
        row(1).performClick();
        // Refresh is picked before anything the tap sent has been run, so the tap and the refresh
        // are processed in a single drain.
        shadowOf(activity).clickMenuItem(R.id.refresh);
        MenuItem refresh = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        assertNotNull(refresh.getActionView());
        pump(-1);
        assertNull(refresh.getActionView());

        // Next going from Track 2 to Track 3 after the refresh shows that the rebuilt list kept
        // the playing position.
        activity.findViewById(R.id.next).performClick();
        pump(-1);
        assertEquals("Track 3", service.getCurrentItem().title);
    }

    @Test
    public void goToCurrentTrackShowsThePlayingRowOrToasts() {
        pump(-1);
        goToCurrentTrack();
    }

    @Test
    public void seekAndStopFromTheMenu() {
        pump(-1);
        row(0).performClick();
        pump(-1);
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        // 4000 ms is 4 seconds and 0 minutes, shown as "0:04"; only the main looper is idled
        // before both checks.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 4000, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4000, service.getPosition());
        assertEquals("0:04", text(activity.getWindow().getDecorView(), R.id.time_current));

        shadowOf(activity).clickMenuItem(R.id.stop);
        pump(-1);
        assertTrue(service.isStopped());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void reopenedScreenPicksUpWhatItsListPlays() {
        pump(-1);
        row(2).performClick();
        pump(-1);
        // The screen is destroyed while the service keeps playing row 2; a new instance must show
        // its title, the pause button and row 2 selected.
        screen.pause().stop().destroy();
        activity = Robolectric.buildActivity(Audio199830.class).setup().get();
        pump(-1);
        assertEquals("Track 3", text(activity.getWindow().getDecorView(), R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertTrue(row(2).isSelected());
    }

    @Test
    public void anotherListPlayingIsLeftAloneAndNextMovesTheSelection() {
        pump(-1);
        screen.pause().stop().destroy();
        // Built from the first screen's arrays under the id "other", so the service plays a list
        // that is not this screen's.
        Playlist other = new Playlist.PlaylistBuilder("other", "Other").addTracks(app, R.array.Audio199771_track_files,
                R.array.Audio199771_track_titles, R.array.Audio199771_track_descriptions, R.array.Audio199771_track_types).build();
        // Given the asset folder "audio", the same folder the ringtone extras carry for bundled
        // tracks.
        other.folder = "audio";
        service.setPlaylist(other);
        // Playback starts by handing the service an intent with its play action directly, with
        // flags 0 and start id 1.
        service.onStartCommand(new Intent(service.getPlayAction()), 0, 1);
        activity = Robolectric.buildActivity(Audio199830.class).setup().get();
        pump(-1);

        // With another list playing, next must leave that list in the service and only move this
        // screen's selection, which wraps to row 0.
        activity.findViewById(R.id.next).performClick();
        pump(-1);
        assertEquals(other, service.getPlaylist());
        assertTrue(row(0).isSelected());
    }

    @Test
    public void shuffleAndRepeatToastPersistAndShowInTheMenu() {
        pump(-1);
        row(1).performClick();
        pump(-1);
        activity.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        // The looper is idled before row 0 is read, so posted list updates have run.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Track 2", text(row(0), R.id.title));      // the playing track moves to the top
        activity.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());

        shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        // The toolbar menu is passed through onPrepareOptionsMenu by hand so its check marks show
        // the current modes.
        activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        // Both modes must also be saved in the preferences file that the other screens' tests
        // read.
        SharedPreferences prefs = app.getSharedPreferences("com.briritia.lagunissasabyanoffline.AudioActivity", 0);
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
    }

    @Test
    public void shareWhatPlaysAndUpToTheLauncher() {
        pump(-1);
        row(1).performClick();
        pump(-1);
        shadowOf(activity).clickMenuItem(R.id.share);
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(activity.getString(R.string.listening_to, "Track 2"), sent.getStringExtra(Intent.EXTRA_TEXT));

        // Up must start the launcher and finish this screen.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertEquals(Activity000.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void trackInfoShowsTheTrack() throws InterruptedException {
        pump(-1);
        rowMenu(0, R.string.audio_context_menu_track_info);
        // Polls at most 200 times with 10 ms sleeps for the title to appear, running the service
        // intents on each pass.
        for (int i = 0; i < 200 && text(trackInfo(), R.id.title_text) == null; i++) {
            Thread.sleep(10);
            pump(-1);
        }
        assertEquals("Track 1", text(trackInfo(), R.id.title_text));
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheLookup() {
        pump(-1);
        // An executor that drops every task keeps the lookup from running, so the progress dialog
        // stays up with the task pending.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        rowMenu(0, R.string.audio_context_menu_track_info);
        // The task is read from the activity field before the cancel; afterwards it must be
        // cancelled and the field cleared to null.
        InfoLoadTask task = activity.trackInfoTask;
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(task.isCancelled());
        assertNull(activity.trackInfoTask);
    }

    @Test
    public void ringtoneWithPermissionsStartsTheService() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Row 2 is Track 3; the intent must carry it, the folder "audio" and the notification
        // type.
        pump(-1);
        rowMenu(2, R.string.audio_context_menu_notification_sound);

        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), started.getComponent().getClassName());
        AudioItem item = started.getParcelableExtra("com.briritia.lagunissasabyanoffline.SetRingtoneService.AUDIO_ITEM");
        assertEquals("Track 3", item.title);
        assertEquals("audio", started.getStringExtra("com.briritia.lagunissasabyanoffline.SetRingtoneService.AUDIO_FOLDER"));
        assertEquals(RingtoneManager.TYPE_NOTIFICATION,
                started.getIntExtra("com.briritia.lagunissasabyanoffline.SetRingtoneService.RINGTONE_TYPE", 0));

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        rowMenu(2, R.string.audio_context_menu_alarm_sound);
        assertEquals(activity.getString(R.string.unable_to_set_no_external_storage,
                activity.getString(R.string.alarm_sound)), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void ringtoneAsksForWriteSettingsThenStorage() {
        // Storage is mounted but the write-settings app op is errored, so the screen first asks
        // for that setting in a dialog.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppOpsManager ops = app.getSystemService(AppOpsManager.class);
        shadowOf(ops).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        pump(-1);
        rowMenu(0, R.string.audio_context_menu_alarm_sound);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Confirming the dialog must start the system's manage-write-settings screen for a result.
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());

        // The op is allowed before the result comes back, so the screen then moves on to request
        // storage permission.
        shadowOf(ops).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The permission result is delivered by calling the callback directly with a grant for the
        // requested code and permissions, which must start an alarm ringtone.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(RingtoneManager.TYPE_ALARM,
                started.getIntExtra("com.briritia.lagunissasabyanoffline.SetRingtoneService.RINGTONE_TYPE", 0));
    }

    /** Picking from a row's menu runs all the intents the screen sent, as pump(-1) does. */
    @Override
    protected void pump() {
        pump(-1);
    }

    /**
     * Runs up to n (all, when negative) of the intents the screen sent to its playlist manager and
     * to AudioService, idling the main looper after each so their broadcasts arrive.
     */
    private void pump(int n) {
        // Idles first so anything the screen posted has sent its intents before the queue is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        // peek leaves an intent queued until its branch takes it with getNextStartedService. n--
        // != 0 means n = 1 runs one intent, while a negative n runs until the queue is empty, and
        // both components count towards n.
        while (n-- != 0 && (intent = shadowOf(app).peekNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            if (name.equals(Audio199830_PlaylistManager.class.getName())) {
                // A new manager is built for each intent, and onHandleIntent is called directly on
                // this thread, because started IntentServices are only recorded and not run.
                Robolectric.buildIntentService(Audio199830_PlaylistManager.class, intent).get()
                        .onHandleIntent(shadowOf(app).getNextStartedService());
            } else if (name.equals(AudioService.class.getName())) {
                // Every AudioService intent is passed with flags 0 and start id 1.
                service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
            } else {
                // Stops at the first intent for any other service and leaves it queued, where the
                // ringtone tests read it with getNextStartedService.
                return;
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
