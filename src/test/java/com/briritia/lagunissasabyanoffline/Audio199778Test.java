/*
 * Tests the second audio screen with the same kinds of checks as the first. Here setUp gives every
 * bundled track five seconds of fake media and maps every asset descriptor to a single tagged
 * source, so any track plays and every track's info shows the same artist, album and year. The
 * track info test does not run the task inline; it polls while the lookup runs on a background
 * thread.
 */
package com.briritia.lagunissasabyanoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;

import java.io.IOException;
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
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Audio199778Test extends ScreenTestBase<Audio199778> {
    private String[] titles;

    @Before
    public void setUp() throws IOException {
        // Each file of the screen's array gets media info keyed by its own asset descriptor;
        // try-with-resources closes the descriptor once the key is made.
        for (String file : app.getResources().getStringArray(R.array.Audio199778_track_files)) {
            try (AssetFileDescriptor afd = app.getAssets().openFd("audio/" + file)) {
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(afd), new ShadowMediaPlayer.MediaInfo(5000, 0));
            }
        }
        // Every asset descriptor the retriever opens is this one source, tagged as a file would be.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        // The transform above returns "asset" for every descriptor, so this one string source
        // answers every tag lookup the retriever makes.
        DataSource asset = DataSource.toDataSource("asset");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Some Artist");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Some Album");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        titles = app.getResources().getStringArray(R.array.Audio199778_track_titles);
        activity = Robolectric.buildActivity(Audio199778.class).setup().get();
        pump();
    }

    @Test
    public void tappedRowPlaysThroughTheService() {
        RecyclerView list = activity.findViewById(R.id.recycler);
        assertEquals(titles.length, list.getAdapter().getItemCount());
        assertEquals(titles[0], text(row(0), R.id.title));

        row(1).performClick();
        pump();

        assertTrue(service.isPlaying());
        assertEquals(titles[1], service.getCurrentItem().title);
        // Only requires the title to appear somewhere in the shown text, not to be all of it.
        assertTrue(text(activity.getWindow().getDecorView(), R.id.track_title).contains(titles[1]));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void controlsDriveTheServiceThatPlaysThisList() {
        // Starting at row 0 lets next and prev be checked as a round trip through row 1 and back.
        row(0).performClick();
        pump();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // One second of idling is 1000 ms, shown as "0:01".
        assertEquals("0:01", text(activity.getWindow().getDecorView(), R.id.time_current));
        SeekBar bar = activity.findViewById(R.id.seekbar);
        // A user change to 3000 must set the service position to 3000 ms.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 3000, true);
        pump();
        assertEquals(3000, service.getPosition());
        click(R.id.next);
        assertEquals(titles[1], service.getCurrentItem().title);
        click(R.id.prev);
        assertEquals(titles[0], service.getCurrentItem().title);

        click(R.id.pause);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        // The paused current time is expected to be hidden after 600 ms, as on the first screen.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.time_current).getVisibility());
        shadowOf(activity).clickMenuItem(R.id.stop);
        pump();
        assertTrue(service.isStopped());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void prevAndNextMoveTheSelectionWhenTheServicePlaysNoListOfThisScreen() {
        // With no list in the service, prev wraps to the last row and next wraps back to row 0,
        // and playback stays stopped.
        service.setPlaylist(null);
        click(R.id.prev);
        assertTrue(row(titles.length - 1).isSelected());
        click(R.id.next);
        assertTrue(row(0).isSelected());
        assertTrue(service.isStopped());
    }

    @Test
    public void goToCurrentTrackShowsThePlayingRowOrToasts() {
        goToCurrentTrack();
    }

    @Test
    public void shuffleAndRepeatFromButtonsAndMenuAreKept() {
        // Shuffle is turned on with nothing playing, so each row must match the adapter's
        // reordered item rather than the original title order.
        click(R.id.indicator_shuffle);
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        // The cast gives access to getItem, which returns each item in its current, shuffled
        // order.
        PlaylistAdapter rows = (PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter();
        for (int i = 0; i < titles.length; i++) {
            assertEquals(rows.getItem(i).title, text(row(i), R.id.title));
        }
        click(R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        // One tap on repeat must set ONE_TRACK in the service itself, not just show a toast.
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        // The menu then sets repeat to all; a newly built screen must show that choice and shuffle
        // on as checked.
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);

        Menu menu = shadowOf(Robolectric.buildActivity(Audio199778.class).setup().get()).getOptionsMenu();
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void listPositionIsKeptAcrossRestarts() {
        // The saved index is written straight into the activity's own preferences under listIndex,
        // and commit finishes the write before the new screen is built.
        activity.getPreferences(Context.MODE_PRIVATE).edit().putInt("listIndex", titles.length - 1).commit();
        ActivityController<Audio199778> again = Robolectric.buildActivity(Audio199778.class).setup();
        // Restoring the last index must bring the last row fully into view, so the check uses the
        // last fully visible position.
        assertEquals(titles.length - 1, again.get().layoutManager.findLastCompletelyVisibleItemPosition());
        // Pausing must write the first fully visible position back under the same key.
        again.pause();
        assertEquals(again.get().layoutManager.findFirstCompletelyVisibleItemPosition(),
                activity.getPreferences(Context.MODE_PRIVATE).getInt("listIndex", -1));
    }

    @Test
    public void trackInfoShowsTheFileTags() throws InterruptedException {
        rowMenu(0, R.string.audio_context_menu_track_info);
        // Polls at most 200 times with 10 ms sleeps, about two seconds, for the background lookup
        // to fill the artist; each pass pumps so the result can reach the dialog.
        for (int i = 0; i < 200 && text(trackInfo(), R.id.artist_text) == null; i++) {
            Thread.sleep(10);
            pump();
        }
        View info = trackInfo();
        assertEquals(titles[0], text(info, R.id.title_text));
        assertEquals("Some Artist", text(info, R.id.artist_text));
        assertEquals("Some Album", text(info, R.id.album_text));
        assertEquals("1999", text(info, R.id.year_text));
        // A bundled file has no stream status, so the shoutcast line is hidden.
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void ringtoneEntriesStartTheServiceOrRefuse() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Permission granted and storage mounted: the alarm entry of row 1 must start the ringtone
        // service with that item and the alarm type.
        rowMenu(1, R.string.audio_context_menu_alarm_sound);

        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), started.getComponent().getClassName());
        AudioItem item = started.getParcelableExtra("com.briritia.lagunissasabyanoffline.SetRingtoneService.AUDIO_ITEM");
        assertEquals(titles[1], item.title);
        assertEquals(RingtoneManager.TYPE_ALARM,
                started.getIntExtra("com.briritia.lagunissasabyanoffline.SetRingtoneService.RINGTONE_TYPE", 0));

        // Storage removed: the notification entry must show the refusal toast naming the
        // notification sound, and start nothing.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        rowMenu(1, R.string.audio_context_menu_notification_sound);
        assertEquals(activity.getString(R.string.unable_to_set_no_external_storage,
                activity.getString(R.string.notification_sound)), ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(app).getNextStartedService());
    }

    @Test
    public void shareSendsTheTrack() {
        // The share entry of row 2 must send a text with that row's title.
        rowMenu(2, R.string.audio_context_menu_share);

        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals(activity.getString(R.string.listening_to, titles[2]), sent.getStringExtra(Intent.EXTRA_TEXT));
    }
}
