package com.briritia.lagunissasabyanoffline;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.WeakHashMap;

/**
 * An ordered list of tracks with a current track and its repeat and shuffle modes. Playlists are
 * made by a {@link PlaylistBuilder} and kept in a JSON file by a {@link PlaylistStore}.
 */
public class Playlist {
    public enum PlaylistSource { AUTOMATIC }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /** Why the playlist moves on: the user asked, or the current track played to its end. */
    public enum AdvanceReason { MANUAL, TRACK_ENDED }

    /** Track type of an entry that names an .m3u file in the assets folder, expanded into its tracks. */
    private static final String PLAYLIST_TYPE = "PLAYLIST";
    /** Assets folder the bundled tracks and playlist files live in. */
    private static final String ASSET_FOLDER = "audio";

    /** Content signatures worked out by contentEquals, kept until the next prepareCompare. */
    private static final Map<Playlist, String> signatures = new WeakHashMap<>();
    private static final Random random = new Random();

    public String id, name, description, link, author, image, category, folder, ownerClassName;
    public PlaylistSource source;
    public RepeatMode repeatMode;
    public ShuffleMode shuffleMode;
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
    /** Playback position in the current track, in ms. */
    public int trackPosition;

    private final List<AudioItem> tracks;
    private int currentIndex = -1;

    private Playlist(PlaylistBuilder builder) {
        id = builder.id;
        name = builder.name;
        description = builder.description;
        link = builder.link;
        author = builder.author;
        image = builder.image;
        category = builder.category;
        folder = builder.folder;
        ownerClassName = builder.ownerClassName;
        source = builder.source;
        repeatMode = builder.repeatMode;
        shuffleMode = builder.shuffleMode;
        trackPosition = builder.trackPosition;
        tracks = new ArrayList<>(builder.tracks);
        setCurrentIndex(builder.trackIndex);
    }

    public int size() {
        return tracks.size();
    }

    /** @return the track at the index, or null when the index is not valid */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? tracks.get(index) : null;
    }

    /** @return the current track's index, or -1 when there is none */
    public int getCurrentIndex() {
        return currentIndex;
    }

    /** An index outside the list leaves no current track. */
    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < tracks.size();
    }

    public boolean isCurrentIndex(int index) {
        return index != -1 && index == currentIndex;
    }

    /** @return the index of the track that {@link AudioItem#isSameItem} the item, or -1 */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < tracks.size(); i++) {
            if (tracks.get(i).isSameItem(item)) {
                return i;
            }
        }
        return -1;
    }

    /** @return the index of the first track with this uri, or -1 */
    public int indexOfUri(String uri) {
        for (int i = 0; i < tracks.size(); i++) {
            if (uri != null && uri.equals(tracks.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /** @return the uri of the track at the index, or null when the index is not valid */
    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /** @return true when the other one is the same playlist (same id), whatever its tracks */
    public boolean isSameAs(Playlist other) {
        return other == this || (other != null && id != null && id.equals(other.id));
    }

    /**
     * @return true when the other playlist holds the same tracks in the same order, at the same
     * current track. Signatures are kept between calls: call {@link #prepareCompare()} first.
     */
    public boolean contentEquals(Playlist other) {
        return other != null && currentIndex == other.currentIndex
                && signatureOf(this).equals(signatureOf(other));
    }

    /** Drops the signatures kept by contentEquals, so the next comparisons read the tracks anew. */
    public static void prepareCompare() {
        synchronized (signatures) {
            signatures.clear();
        }
    }

    private static String signatureOf(Playlist playlist) {
        synchronized (signatures) {
            String signature = signatures.get(playlist);
            if (signature == null) {
                StringBuilder builder = new StringBuilder();
                for (AudioItem item : playlist.tracks) {
                    builder.append(item.type).append('|').append(item.uri).append('|').append(item.title).append('\n');
                }
                signature = builder.toString();
                signatures.put(playlist, signature);
            }
            return signature;
        }
    }

    /** Puts the tracks in random order; the current track stays current and moves to the top. */
    public void shuffle() {
        AudioItem current = getCurrentItem();
        Collections.shuffle(tracks, random);
        if (current != null) {
            Collections.swap(tracks, tracks.indexOf(current), 0);
            currentIndex = 0;
        }
        synchronized (signatures) {
            signatures.remove(this);
        }
    }

    /**
     * Moves to the next track. MANUAL always moves on, wrapping at the end. TRACK_ENDED follows the
     * repeat mode: ONE_TRACK stays, ALL_TRACKS wraps (reshuffling in SHUFFLE mode), OFF stops at
     * the end.
     *
     * @return the new current track, or null when there is none
     */
    public AudioItem next(AdvanceReason reason) {
        if (tracks.isEmpty()) {
            return null;
        }
        boolean ended = reason == AdvanceReason.TRACK_ENDED;
        if (ended && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
            return getCurrentItem();
        }
        int index = currentIndex + 1;
        if (index >= tracks.size()) {
            if (ended && repeatMode != RepeatMode.ALL_TRACKS) {
                return null;
            }
            if (ended && shuffleMode == ShuffleMode.SHUFFLE) {
                currentIndex = -1;
                shuffle();
            }
            index = 0;
        }
        currentIndex = index;
        return getCurrentItem();
    }

    /** Moves to the previous track, wrapping at the top. @return the new current track, or null */
    public AudioItem previous() {
        if (tracks.isEmpty()) {
            return null;
        }
        currentIndex = (currentIndex <= 0 ? tracks.size() : currentIndex) - 1;
        return getCurrentItem();
    }

    /** @return true when the track types hold an entry to expand (a playlist file), see {@link PlaylistBuilder#addTracks(String[], String[], String[], String[])} */
    public static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesArrayRes);
        String[] files = resources.getStringArray(filesArrayRes);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (PLAYLIST_TYPE.equals(types[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds a playlist from track arrays. It may run on a worker thread and be cancelled from
     * another one.
     */
    public static class PlaylistBuilder {
        private enum BuilderState { PENDING, RUNNING, BUILT, CANCELLED }

        public String id, name, description, link, author, image, category, folder, ownerClassName;
        public PlaylistSource source;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        /** Index of the current track in the built playlist (-1: none) */
        public int trackIndex = -1;
        public int trackPosition;

        private final List<AudioItem> tracks = new ArrayList<>();
        private volatile BuilderState state = BuilderState.PENDING;
        private boolean failed;

        /** A builder for the given screen, its tracks in the assets folder. */
        public PlaylistBuilder(Context context) {
            folder = ASSET_FOLDER;
            ownerClassName = context.getClass().getName();
        }

        public PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public PlaylistBuilder addTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources resources = context.getResources();
            return addTracks(resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
                    resources.getStringArray(descriptionsRes), resources.getStringArray(typesRes));
        }

        /**
         * Adds a track for each entry, whose type is an {@link AudioItem.TrackType} name. An entry
         * of type PLAYLIST names an .m3u file under the assets folder and adds its tracks instead;
         * if it cannot be read, {@link #build()} gives null.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            moveState(BuilderState.PENDING, BuilderState.RUNNING);
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                if (PLAYLIST_TYPE.equals(types[i])) {
                    addPlaylistFile(files[i], descriptions[i]);
                } else {
                    tracks.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.TrackType.valueOf(types[i])));
                }
            }
            moveState(BuilderState.RUNNING, BuilderState.PENDING);
            return this;
        }

        /**
         * Reads an .m3u asset: "#EXTINF:-1,Title" lines, each followed by a file name relative to
         * the folder or a web address. Its tracks take the entry's description.
         */
        private void addPlaylistFile(String file, String description) {
            Context context = AndromoApplication.getAppContext();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                    context.getAssets().open(folder + "/" + file), StandardCharsets.UTF_8))) {
                String title = null;
                for (String line; (line = reader.readLine()) != null && !isCancelled(); ) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        title = line.substring(line.indexOf(',') + 1).trim();
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        AudioItem.TrackType type = line.contains("://") ? AudioItem.TrackType.WEB_LINK : AudioItem.TrackType.ASSET;
                        tracks.add(new AudioItem(line, title != null ? title : line, description, type));
                        title = null;
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                failed = true;
            }
        }

        /** @return the playlist, or null when a playlist file could not be read */
        public Playlist build() {
            moveState(BuilderState.PENDING, BuilderState.BUILT);
            return failed ? null : new Playlist(this);
        }

        public boolean isPending() {
            return state == BuilderState.PENDING;
        }

        public boolean isRunning() {
            return state == BuilderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == BuilderState.CANCELLED;
        }

        public synchronized void cancel() {
            state = BuilderState.CANCELLED;
        }

        private synchronized void moveState(BuilderState from, BuilderState to) {
            if (state == from) {
                state = to;
            }
        }
    }

    /**
     * Reads and writes a playlist as JSON in the app's private files: its details, modes, current
     * track, tracks and the time it was written.
     */
    public static class PlaylistStore {
        public enum PlaylistStoreState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /** Set to CANCELLED from another thread to stop a load. */
        public volatile PlaylistStoreState state = PlaylistStoreState.PENDING;
        /** When the file was written, in ms since the epoch. */
        public long timestamp;
        private Playlist playlist;
        private JSONObject json;

        public PlaylistStore() {
        }

        public PlaylistStore(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file and its timestamp; {@link #getPlaylist} then gives the playlist.
         *
         * @throws java.io.FileNotFoundException when there is no such file
         * @throws IOException when it cannot be read or is no playlist file
         */
        public void load(Context context, String filename) throws IOException {
            if (!moveState(PlaylistStoreState.PENDING, PlaylistStoreState.RUNNING)) {
                return;
            }
            boolean done = false;
            try (InputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream text = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0 && !isCancelled(); ) {
                    text.write(buffer, 0, n);
                }
                if (!isCancelled()) {
                    json = new JSONObject(text.toString("UTF-8"));
                    timestamp = json.getLong("timestamp");
                }
                done = true;
            } catch (JSONException e) {
                throw new IOException("Not a playlist file: " + filename, e);
            } finally {
                moveState(PlaylistStoreState.RUNNING, done ? PlaylistStoreState.DONE : PlaylistStoreState.FAILED);
            }
        }

        /** @return the loaded (or given) playlist */
        public Playlist getPlaylist(Context context) throws IOException {
            if (playlist == null && json != null) {
                try {
                    playlist = fromJson(json);
                } catch (JSONException | IllegalArgumentException e) {
                    throw new IOException("Bad playlist file", e);
                }
            }
            return playlist;
        }

        public void write(Context context, String filename) throws IOException {
            moveState(PlaylistStoreState.PENDING, PlaylistStoreState.RUNNING);
            boolean done = false;
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                JSONObject json = toJson(playlist);
                json.put("timestamp", timestamp = System.currentTimeMillis());
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                done = true;
            } catch (JSONException e) {
                throw new IOException(e);
            } finally {
                moveState(PlaylistStoreState.RUNNING, done ? PlaylistStoreState.DONE : PlaylistStoreState.FAILED);
            }
        }

        public boolean isPending() {
            return state == PlaylistStoreState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistStoreState.RUNNING;
        }

        public boolean isCancelled() {
            return state == PlaylistStoreState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == PlaylistStoreState.FAILED;
        }

        private synchronized boolean moveState(PlaylistStoreState from, PlaylistStoreState to) {
            if (state != from) {
                return false;
            }
            state = to;
            return true;
        }

        private static JSONObject toJson(Playlist p) throws JSONException {
            JSONArray tracks = new JSONArray();
            for (AudioItem item : p.tracks) {
                tracks.put(new JSONObject().put("title", item.title).put("description", item.description)
                        .put("artist", item.artist).put("album", item.album).put("year", item.year)
                        .put("uri", item.uri).put("type", item.type.name()));
            }
            return new JSONObject().put("id", p.id).put("name", p.name).put("description", p.description)
                    .put("link", p.link).put("author", p.author).put("image", p.image)
                    .put("category", p.category).put("folder", p.folder).put("ownerClassName", p.ownerClassName)
                    .put("source", p.source != null ? p.source.name() : null)
                    .put("repeatMode", p.repeatMode != null ? p.repeatMode.name() : null)
                    .put("shuffleMode", p.shuffleMode != null ? p.shuffleMode.name() : null)
                    .put("currentIndex", p.currentIndex).put("trackPosition", p.trackPosition)
                    .put("tracks", tracks);
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            PlaylistBuilder builder = new PlaylistBuilder(text(json, "id"), text(json, "name"));
            builder.description = text(json, "description");
            builder.link = text(json, "link");
            builder.author = text(json, "author");
            builder.image = text(json, "image");
            builder.category = text(json, "category");
            builder.folder = text(json, "folder");
            builder.ownerClassName = text(json, "ownerClassName");
            builder.source = json.has("source") ? PlaylistSource.valueOf(json.getString("source")) : null;
            builder.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
            builder.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
            builder.trackIndex = json.optInt("currentIndex", -1);
            builder.trackPosition = json.optInt("trackPosition", 0);
            JSONArray tracks = json.getJSONArray("tracks");
            for (int i = 0; i < tracks.length(); i++) {
                JSONObject track = tracks.getJSONObject(i);
                AudioItem item = new AudioItem(text(track, "uri"), text(track, "title"), text(track, "description"),
                        AudioItem.TrackType.valueOf(track.getString("type")));
                item.artist = text(track, "artist");
                item.album = text(track, "album");
                item.year = text(track, "year");
                builder.tracks.add(item);
            }
            return builder.build();
        }

        private static String text(JSONObject json, String key) {
            return json.isNull(key) ? null : json.optString(key);
        }
    }
}
