/*
 * Runs the first audio screen against the AudioService that the tests share, under Robolectric. It
 * covers row taps, the transport controls, seeking, shuffle and repeat with their saved
 * preferences, list position across restarts, the track info dialog, the ringtone entries and
 * sharing. setUp registers fakes before building the screen. Only the second track gets media
 * info, five seconds long, and only the first track's descriptor gets artist, album and year tags.
 * The other tracks therefore have no media info, which the next-button case relies on.
 */
package com.briritia.lagunissasabyanoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Audio199771Test extends ScreenTestBase<Audio199771> {
    /**
     * Each ringtone service extra is named with this prefix plus a key, for example RINGTONE +
     * "AUDIO_ITEM".
     */
    private static final String RINGTONE = "com.briritia.lagunissasabyanoffline.SetRingtoneService.";
    private String[] titles;

    @Before
    public void setUp() throws Exception {
        // Titles are read from the app's resources, so the assertions hold however the tracks are
        // named.
        titles = app.getResources().getStringArray(R.array.Audio199771_track_titles);
        String[] files = app.getResources().getStringArray(R.array.Audio199771_track_files);
        // The asset descriptor is opened only to build the key the shadow player matches;
        // MediaInfo(5000, 0) is a 5000 ms duration with no preparation delay.
        AssetFileDescriptor afd = app.getAssets().openFd("audio/" + files[1]);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(afd), new ShadowMediaPlayer.MediaInfo(5000, 0));
        afd.close();
        // The retriever keys a descriptor by its offset; give the first track's tags.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        afd = app.getAssets().openFd("audio/" + files[0]);
        // Built from the descriptor, its start offset and its length, so with the transform above
        // its key becomes "asset@" followed by the first track's start offset.
        DataSource tagged = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        afd.close();
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_ARTIST, "An Artist");
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_ALBUM, "An Album");
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
        // The screen is built only after all fakes are registered, so it sees them from its first
        // lookup.
        activity = Robolectric.buildActivity(Audio199771.class).setup().get();
        pump();
    }

    @Test
    public void tappedRowPlaysThroughTheService() {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // One adapter item per title shows that the whole array was loaded.
        assertEquals(titles.length, list.getAdapter().getItemCount());
        assertEquals(titles[0], text(row(0), R.id.title));

        row(1).performClick();
        pump();

        // Checks both sides: the service plays the tapped track, and the screen's title and play
        // and pause buttons follow it.
        assertTrue(service.isPlaying());
        assertEquals(titles[1], service.getCurrentItem().title);
        assertEquals(titles[1], text(activity.getWindow().getDecorView(), R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void controlsDriveTheServiceThatPlaysThisList() {
        row(1).performClick();
        pump();
        // Idling the main looper for one second moves the clock to 1000 ms, which m:ss shows as 0
        // minutes and 01 seconds, "0:01".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("0:01", text(activity.getWindow().getDecorView(), R.id.time_current));
        SeekBar bar = activity.findViewById(R.id.seekbar);
        // Calling the listener directly with fromUser true stands in for a drag; progress 3000
        // must become the service position of 3000 ms.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 3000, true);
        pump();
        assertEquals(3000, service.getPosition());
        click(R.id.pause);
        // While paused, the current time is expected to be hidden after 600 ms of idling, as the
        // paused display blinks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.time_current).getVisibility());

        // The last placeholder has no media info: the player's error text is the title.
        click(R.id.next);
        assertEquals(activity.getString(R.string.unable_to_play_track, titles[2]),
                text(activity.getWindow().getDecorView(), R.id.track_title));
        // Prev goes back to the track that has media info, which is expected to play again.
        click(R.id.prev);
        assertTrue(service.isPlaying());
        assertEquals(titles[1], service.getCurrentItem().title);
        // Stop from the options menu must leave the service stopped and bring the play button
        // back.
        shadowOf(activity).clickMenuItem(R.id.stop);
        pump();
        assertTrue(service.isStopped());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void prevAndNextMoveTheSelectionWhenTheServicePlaysNoListOfThisScreen() {
        // With no playlist in the service, prev and next only move the row selection, and it
        // wraps: prev from the top selects the last row, and next from there selects row 0, while
        // nothing starts playing.
        service.setPlaylist(null);
        click(R.id.prev);
        assertTrue(row(titles.length - 1).isSelected());
        click(R.id.next);
        assertTrue(row(0).isSelected());
        assertTrue(service.isStopped());
    }

    @Test
    public void listPositionIsKeptAcrossRestarts() {
        // Kept as a controller so this same instance can be paused, stopped and destroyed, the
        // path on which its position is kept.
        ActivityController<Audio199771> screen = Robolectric.buildActivity(Audio199771.class).setup();
        screen.get().recyclerView.scrollToPosition(titles.length - 1);
        pump();
        // first must be above 0, so the restored position cannot pass just by being the default
        // top of the list.
        int first = screen.get().layoutManager.findFirstCompletelyVisibleItemPosition();
        screen.pause().stop().destroy();
        Audio199771 again = Robolectric.buildActivity(Audio199771.class).setup().get();
        assertTrue(first > 0);
        assertEquals(first, again.layoutManager.findFirstCompletelyVisibleItemPosition());
    }

    @Test
    public void goToCurrentTrackShowsThePlayingRowOrToasts() {
        goToCurrentTrack();
    }

    @Test
    public void shuffleAndRepeatButtonsToastAndPersist() {
        // The preferences file that holds the modes under PLAYLIST_MODE and REPEAT_MODE; the later
        // screens' tests read the same file.
        SharedPreferences prefs = app.getSharedPreferences("com.briritia.lagunissasabyanoffline.AudioActivity", 0);
        row(1).performClick();
        pump();
        click(R.id.indicator_shuffle);
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        // The playing track leads the shuffled list, and its row shows it.
        assertEquals(titles[1], text(row(0), R.id.title));

        // Two taps on repeat go from current song to all songs, with a toast for each step.
        activity.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(activity.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());

        // After repeat is set to off from the menu, a newly built screen's options menu must show
        // shuffle on and repeat off, so both modes outlive this instance.
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_off);
        Menu menu = shadowOf(Robolectric.buildActivity(Audio199771.class).setup().get()).getOptionsMenu();
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_off).isChecked());
    }

    @Test
    public void trackInfoShowsTheFileTags() {
        // Running AsyncTasks inline on the calling thread lets the tag lookup finish within the
        // menu pick, so the dialog is read at once without polling.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        rowMenu(0, R.string.audio_context_menu_track_info);
        View info = trackInfo();
        assertEquals(titles[0], text(info, R.id.title_text));
        assertEquals("An Artist", text(info, R.id.artist_text));
        assertEquals("An Album", text(info, R.id.album_text));
        assertEquals("2001", text(info, R.id.year_text));
        assertNull(text(info, R.id.shoutcast_text));
    }

    @Test
    public void ringtoneEntriesStartTheServiceOrRefuse() {
        // With storage permission granted and storage mounted, the ringtone service is expected to
        // start.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        rowMenu(2, R.string.audio_context_menu_notification_sound);

        // The intent must carry the row's item, the asset folder "audio" and the notification
        // ringtone type.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), started.getComponent().getClassName());
        assertEquals(titles[2], ((AudioItem) started.getParcelableExtra(RINGTONE + "AUDIO_ITEM")).title);
        assertEquals("audio", started.getStringExtra(RINGTONE + "AUDIO_FOLDER"));
        assertEquals(RingtoneManager.TYPE_NOTIFICATION, started.getIntExtra(RINGTONE + "RINGTONE_TYPE", 0));

        // With storage removed, the entry is refused with a toast naming the sound type, and no
        // service is started.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        rowMenu(2, R.string.audio_context_menu_alarm_sound);
        assertEquals(activity.getString(R.string.unable_to_set_no_external_storage,
                activity.getString(R.string.alarm_sound)), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void shareSendsTheTrackOrWhatPlays() {
        // A row's share entry sends that row's title; the share menu item later sends the title of
        // the track that plays.
        rowMenu(2, R.string.audio_context_menu_share);
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals(activity.getString(R.string.listening_to, titles[2]), sent.getStringExtra(Intent.EXTRA_TEXT));

        row(1).performClick();
        pump();
        shadowOf(activity).clickMenuItem(R.id.share);
        sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(activity.getString(R.string.listening_to, titles[1]), sent.getStringExtra(Intent.EXTRA_TEXT));
    }
}
