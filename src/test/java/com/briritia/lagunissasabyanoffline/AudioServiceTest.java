/*
 * Tests AudioService playback with Robolectric's ShadowMediaPlayer. Three local paths are
 * registered as 1000 ms media, and playlists are built and handed to a service created by
 * setupService. Intents carrying a track index go straight to onStartCommand, and the main looper
 * is then idled so player callbacks and service broadcasts run. Simulated time advanced with
 * idleFor stands in for playback progress and track ends.
 */
package com.briritia.lagunissasabyanoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String P = "com.briritia.lagunissasabyanoffline";
    private AudioService service;

    @Before
    public void setUp() {
        service = Robolectric.setupService(AudioService.class);
        for (String file : new String[]{"/music/a.mp3", "/music/b.mp3", "/music/c.mp3"}) {
            // Each registered source lasts 1000 ms and is ready with no preparation delay.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file), new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
    }

    /**
     * Titles are A, B, C with empty descriptions and one type per file. The folder "audio" is
     * where asset tracks are looked up, as the asset test shows.
     */
    private Playlist playlist(String[] files, String... types) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("test", "Test");
        builder.folder = "audio";
        Playlist playlist = builder.addTracks(files, new String[]{"A", "B", "C"}, new String[]{"", "", ""}, types).build();
        service.setPlaylist(playlist);
        return playlist;
    }

    private Playlist threeFiles() {
        return playlist(new String[]{"/music/a.mp3", "/music/b.mp3", "/music/c.mp3"}, "LOCAL_FILE", "LOCAL_FILE", "LOCAL_FILE");
    }

    private void send(String action, int index) {
        // The idle afterwards runs what the command posted, including its broadcasts.
        service.onStartCommand(new Intent(action).putExtra(P + ".extra.TRACK_INDEX", index), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent lastBroadcast() {
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        return sent.get(sent.size() - 1);
    }

    @Test
    public void playsAtTrackIndexPausesResumesAndStops() {
        Playlist playlist = threeFiles();
        // Index 1 picks the second track, titled "B".
        send(service.getPlayAction(), 1);
        assertEquals(AudioService.PlayerState.Playing, service.getState());
        assertEquals("B", service.getNowPlayingText());
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals("Playing", lastBroadcast().getStringExtra(P + ".extra.STATE"));
        assertEquals(1000, service.getDuration());

        // 400 ms of simulated playback before pausing, so resuming reports position 400.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        send(service.getPauseAction(), 0);
        assertTrue(service.isPaused());
        // play on the paused track resumes it where it was
        send(service.getPlayAction(), 1);
        assertTrue(service.isPlaying());
        assertEquals(400, service.getPosition());

        send(service.getStopAction(), 0);
        assertTrue(service.isStopped());
        // A stopped player reports position -1.
        assertEquals(-1, service.getPosition());

        // a playlist set with autoplay starts at trackIndex
        service.setAutoPlay(true);
        // trackIndex is set before setPlaylist, so with autoplay on, playback starts at the third
        // track, "C".
        service.trackIndex = 2;
        service.setPlaylist(playlist);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("C", service.getCurrentItem().title);
        assertTrue(service.isPlaying());
    }

    @Test
    public void movesOnByHandAndAtTrackEndByRepeatMode() {
        Playlist playlist = threeFiles();
        send(service.getPlayAction(), 0);
        send(service.getNextAction(), 0);
        assertEquals("B", service.getCurrentItem().title);
        // Going back twice from B gives A and then wraps to the last track, C.
        send(service.getPrevAction(), 0);
        send(service.getPrevAction(), 0);
        assertEquals("C", service.getCurrentItem().title);

        // OFF: the last track's end stops
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertTrue(service.isStopped());

        // ALL_TRACKS: the last track's end wraps to the first
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service.getPlayAction(), 2);
        // C ends at 1000 ms, the player wraps to A, and A then runs for 100 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals("A", service.getCurrentItem().title);
        assertTrue(service.isPlaying());

        // ONE_TRACK: the track plays again
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // A has 900 ms left. At its end it restarts, so after 1000 ms it is 100 ms into the same
        // track, index 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals(100, service.getPosition());
    }

    @Test
    public void playsAssetsAndSendsErrorForUnreadableTracks() throws IOException {
        // an asset that is not there
        playlist(new String[]{"missing.wav", "track1.wav", "/music/c.mp3"}, "ASSET", "ASSET", "LOCAL_FILE");
        // The asset is not there, so play stops and an ERROR broadcast names track A.
        send(service.getPlayAction(), 0);
        assertTrue(service.isStopped());
        assertEquals(P + ".broadcast.ERROR", lastBroadcast().getAction());
        assertEquals(service.getString(R.string.unable_to_play_track, "A"),
                lastBroadcast().getStringExtra(P + ".extra.ERROR_MESSAGE"));

        // an asset of the playlist's folder
        try (AssetFileDescriptor afd = service.getAssets().openFd("audio/track1.wav")) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(afd), new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
        send(service.getPlayAction(), 1);
        assertTrue(service.isPrepared());

        // a file the player fails on while playing
        ShadowMediaPlayer.MediaInfo bad = new ShadowMediaPlayer.MediaInfo(1000, 0);
        // The error fires 200 ms into the track, within the 300 ms idled below, and the service
        // stops and names track C.
        bad.scheduleErrorAtOffset(200, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/music/c.mp3"), bad);
        send(service.getPlayAction(), 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(service.isStopped());
        assertEquals(service.getString(R.string.unable_to_play_track, "C"),
                lastBroadcast().getStringExtra(P + ".extra.ERROR_MESSAGE"));
    }
}
