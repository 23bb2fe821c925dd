/*
 * Checks Playlist through small lists made by the list helper: reordering by shuffle, wrapping
 * past the last track under shuffle with repeat-all, the two comparisons isSameAs and
 * contentEquals, and a builder whose playlist entry cannot be read. The comparison test shows the
 * split between the two checks. isSameAs matched the lists sharing id "p" whatever their order.
 * contentEquals matched the lists whose tracks and current track agree, even with different ids.
 */
package com.briritia.lagunissasabyanoffline;

import static com.briritia.lagunissasabyanoffline.Playlist.AdvanceReason.TRACK_ENDED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Each uri fills all three of the builder's first arrays, and every track is marked ASSET. For
     * list("p", "a", "b") the builder gets {"a","b"} three times and {"ASSET","ASSET"}.
     */
    private static Playlist list(String id, String... uris) {
        String[] types = new String[uris.length];
        Arrays.fill(types, "ASSET");
        return new Playlist.PlaylistBuilder(id, "List").addTracks(uris, uris, uris, types).build();
    }

    @Test
    public void shuffleKeepsTheCurrentTrackAndReshufflesOnWrap() {
        Playlist p = list("p", "a", "b", "c", "d");
        // Index 2 is "c". After shuffle it must sit at index 0, so the playing track moves to the
        // top rather than staying where it was.
        p.setCurrentIndex(2);
        p.shuffle();
        assertEquals("c", p.getCurrentItem().uri);
        assertEquals(0, p.getCurrentIndex());
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.setCurrentIndex(3);
        // From the last index with repeat-all, next wraps to 0. The set check proves the four uris
        // are all still there, each once, after the wrap.
        p.next(TRACK_ENDED);
        assertEquals(0, p.getCurrentIndex());
        assertEquals(new HashSet<>(Arrays.asList("a", "b", "c", "d")),
                new HashSet<>(Arrays.asList(p.getUri(0), p.getUri(1), p.getUri(2), p.getUri(3))));
    }

    @Test
    public void sameAsGoesByIdContentByTracksInOrderAndCurrentTrack() {
        Playlist p = list("p", "a", "b"), q = list("p", "b", "a"), r = list("r", "a", "b");
        Playlist.prepareCompare();
        assertTrue(p.isSameAs(q));
        // A different id or a null argument both give false.
        assertFalse(p.isSameAs(r) || p.isSameAs(null));
        assertFalse(p.contentEquals(q) || p.contentEquals(null));
        assertTrue(p.contentEquals(r));
        p.setCurrentIndex(1);
        // Current index 1 is "b", so the shuffle puts "b" first, which is q's order.
        p.shuffle(); // "b" goes to the top: q's order, but q has no current track
        assertFalse(p.contentEquals(q));
        q.setCurrentIndex(0);
        assertTrue(p.contentEquals(q));
    }

    @Test
    public void aPlaylistFileThatCannotBeReadBuildsNothing() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(RuntimeEnvironment.getApplication());
        String[] entry = {"missing.m3u"};
        // A PLAYLIST-type entry names a file that is not there. build then returns null rather
        // than an empty playlist.
        assertNull(builder.addTracks(entry, entry, entry, new String[] {"PLAYLIST"}).build());
    }
}
