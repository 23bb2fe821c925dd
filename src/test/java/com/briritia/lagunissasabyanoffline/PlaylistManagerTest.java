/*
 * Runs each case on three IntentService playlist managers that share extra names. Their action
 * names and preference file names are built from each class's simple name. The tests call the
 * protected onHandleIntent reflectively, as the worker thread would, then read the outcome from
 * STATUS in that manager's SharedPreferences and from the last broadcast. The static
 * current-playlist getter and setter are reached by reflection too, and input files are written to
 * the app's files directory.
 */
package com.briritia.lagunissasabyanoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;

import java.io.OutputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Each case runs on all three managers, on files the test writes. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String P = "com.briritia.lagunissasabyanoffline.";
    private static final List<Class<? extends IntentService>> MANAGERS = Arrays.asList(
            Audio199771_PlaylistManager.class, Audio199778_PlaylistManager.class, Audio199830_PlaylistManager.class);
    /**
     * %d takes the timestamp: the current time gives a fresh file, 0 one far older than the one
     * day load() allows. The file has two tracks, one asset and one web link, with the current
     * index at 1.
     */
    private static final String SAVED = """
            {"timestamp": %d, "id": "p1", "name": "Saved", "folder": "audio", "repeatMode": "ALL_TRACKS",
             "shuffleMode": "SHUFFLE", "currentIndex": 1, "tracks": [
              {"uri": "a.mp3", "title": "A", "description": "first", "type": "ASSET"},
              {"uri": "http://127.0.0.1/b.mp3", "title": "B", "type": "WEB_LINK"}]}""";
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void loadTellsFreshStaleMissingAndUnreadable() throws Exception {
        for (Class<? extends IntentService> m : MANAGERS) {
            write("list.json", String.format(SAVED, System.currentTimeMillis()));
            handle(m, null, load(m, "list.json"));
            assertEquals("FRESH", status(m));
            assertEquals(action(m, "broadcast.PLAYLIST_LOADED"), lastBroadcast().getAction());
            Playlist p = current(m);
            // All fields are joined into one string, so a failure shows every value at once. Each
            // is taken from SAVED: id p1, folder audio, 2 tracks, index 1, the two modes, and
            // WEB_LINK for the second track.
            assertEquals("p1 audio 2 1 ALL_TRACKS SHUFFLE WEB_LINK", p.id + " " + p.folder + " " + p.size() + " "
                    + p.getCurrentIndex() + " " + p.repeatMode + " " + p.shuffleMode + " " + p.getItem(1).type);

            // Timestamp 0 is far older than the 86400000 ms max age, so the load reports STALE.
            write("list.json", String.format(SAVED, 0L));
            assertNotLoaded(m, "list.json", "STALE");
            assertNotLoaded(m, "missing.json", "NOT_FOUND");
            write("list.json", "{not json");
            assertNotLoaded(m, "list.json", "ERROR_LOADING");
        }
    }

    @Test
    public void expandBuildsFromTheScreensArraysThenSaves() throws Exception {
        for (Class<? extends IntentService> m : MANAGERS) {
            Playlist.PlaylistBuilder template = new Playlist.PlaylistBuilder(app);
            // The id is set to the class name so the test can check that expanding keeps it.
            template.id = m.getSimpleName();
            call(m, "setCurrentPlaylist", template.build());
            String screen = screen(m);
            // Resource arrays are found by name, e.g. "Audio199771_track_files" for
            // Audio199771_PlaylistManager.
            Intent expand = new Intent(action(m, "action.EXPAND"))
                    .putExtra(extra("FILES_RES_ID"), array(screen + "_track_files"))
                    .putExtra(extra("TITLES_RES_ID"), array(screen + "_track_titles"))
                    .putExtra(extra("DESCRIPTIONS_RES_ID"), array(screen + "_track_descriptions"))
                    .putExtra(extra("TRACK_TYPES_RES_ID"), array(screen + "_track_types"))
                    .putExtra(extra("FILENAME"), "expanded.json")
                    .putExtra(extra("SAVE_AFTER_EXPANDING"), true);
            handle(m, null, expand);

            assertEquals("SAVED", status(m));
            List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
            // Saving after expanding sends the last broadcast, so PLAYLIST_EXPANDED is the one
            // before it.
            assertEquals(action(m, "broadcast.PLAYLIST_EXPANDED"), broadcasts.get(broadcasts.size() - 2).getAction());
            Playlist expanded = current(m);
            assertEquals(m.getSimpleName() + " audio", expanded.id + " " + expanded.folder);
            assertTrue(expanded.size() > 0);
            for (int i = 0; i < expanded.size(); i++) {
                // No .m3u entry is left in the playlist after expanding.
                assertFalse(expanded.getUri(i).endsWith(".m3u"));
            }
            Playlist.PlaylistStore store = new Playlist.PlaylistStore();
            store.load(app, "expanded.json");
            Playlist.prepareCompare();
            // The file read back must hold the same content as the playlist in memory.
            assertTrue(store.getPlaylist(app).contentEquals(expanded));
        }
    }

    @Test
    public void saveWritesTheCurrentPlaylistOrTellsTheError() throws Exception {
        for (Class<? extends IntentService> m : MANAGERS) {
            write("list.json", String.format(SAVED, 0L));
            Playlist.PlaylistStore store = new Playlist.PlaylistStore();
            store.load(app, "list.json");
            call(m, "setCurrentPlaylist", store.getPlaylist(app));
            // Saving rewrites the file, which was written with timestamp 0, so the load right
            // after reports FRESH.
            handle(m, null, new Intent(action(m, "action.SAVE")).putExtra(extra("FILENAME"), "list.json"));
            assertEquals("SAVED", status(m));
            assertEquals(action(m, "broadcast.PLAYLIST_SAVED"), lastBroadcast().getAction());
            handle(m, null, load(m, "list.json"));
            assertEquals("FRESH", status(m));

            // The cast makes a one-element array holding null, so call picks the setter and passes
            // it null.
            call(m, "setCurrentPlaylist", (Playlist) null);
            handle(m, null, new Intent(action(m, "action.SAVE")).putExtra(extra("FILENAME"), "list.json"));
            assertError(m, "ERROR_SAVING");
        }
    }

    @Test
    public void cancelTurnsTheLoadThatFollowsIntoCancelled() throws Exception {
        for (Class<? extends IntentService> m : MANAGERS) {
            write("list.json", String.format(SAVED, System.currentTimeMillis()));
            // The same instance gets CANCEL through onStartCommand and then the load, so the
            // cancel applies to the load that follows.
            IntentService service = Robolectric.buildIntentService(m).create().get();
            service.onStartCommand(new Intent(action(m, "action.CANCEL")), 0, 1);
            handle(m, service, load(m, "list.json"));
            assertError(m, "CANCELLED_LOADING");
        }
    }

    private void assertNotLoaded(Class<? extends IntentService> m, String filename, String status) throws Exception {
        handle(m, null, load(m, filename));
        assertEquals(status, status(m));
        assertEquals(action(m, "broadcast.PLAYLIST_NOT_LOADED"), lastBroadcast().getAction());
        assertEquals(status, lastBroadcast().getStringExtra(extra("STATUS")));
    }

    private void assertError(Class<? extends IntentService> m, String status) {
        assertEquals(status, status(m));
        assertEquals(action(m, "broadcast.ERROR"), lastBroadcast().getAction());
        assertEquals(status, lastBroadcast().getStringExtra(extra("STATUS")));
    }

    /** Runs the intent as the manager's worker thread would. */
    private static void handle(Class<? extends IntentService> m, IntentService service, Intent intent) throws Exception {
        // getDeclaredMethod finds only methods declared by m itself, and setAccessible is needed
        // because onHandleIntent is protected.
        Method onHandleIntent = m.getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        // A new instance is built for each call unless one is given.
        onHandleIntent.invoke(service != null ? service : Robolectric.buildIntentService(m).create().get(), intent);
    }

    private static Intent load(Class<?> m, String filename) {
        // 86400000 ms is one day.
        return new Intent(action(m, "action.LOAD")).putExtra(extra("FILENAME"), filename)
                .putExtra(extra("MAX_AGE_MILLISECS"), 86400000L);
    }

    private static Playlist current(Class<?> m) throws Exception {
        return (Playlist) call(m, "getCurrentPlaylist");
    }

    private static Object call(Class<?> m, String name, Playlist... playlist) throws Exception {
        // No playlist argument means the getter, one means the setter taking a Playlist. invoke
        // with a null receiver requires both to be static.
        Method method = playlist.length == 0 ? m.getDeclaredMethod(name) : m.getDeclaredMethod(name, Playlist.class);
        method.setAccessible(true);
        return method.invoke(null, (Object[]) playlist);
    }

    private static String screen(Class<?> m) {
        // e.g. "Audio199771_PlaylistManager" gives "Audio199771".
        return m.getSimpleName().replace("_PlaylistManager", "");
    }

    private static String action(Class<?> m, String name) {
        // e.g. P + "Audio199771.PlaylistManager.action.LOAD"; each manager has its own actions.
        return P + screen(m) + ".PlaylistManager." + name;
    }

    private static String extra(String name) {
        // Extra names share one prefix across all three managers.
        return P + "PlaylistManager.extra." + name;
    }

    private String status(Class<?> m) {
        // Each manager has its own preferences file named after its screen; mode 0 is private.
        return app.getSharedPreferences(P + screen(m) + ".PlaylistManager", 0).getString("STATUS", null);
    }

    private Intent lastBroadcast() {
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        return broadcasts.get(broadcasts.size() - 1);
    }

    private int array(String name) {
        // getIdentifier returns 0 when no array has that name.
        return app.getResources().getIdentifier(name, "array", app.getPackageName());
    }

    private void write(String filename, String text) throws Exception {
        // Mode 0 is private and replaces any earlier file of that name.
        try (OutputStream out = app.openFileOutput(filename, 0)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }
}
