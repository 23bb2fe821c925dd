/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * The result is shared through the static current playlist, and progress is reported as a
 * PlaylistStatus name kept in shared preferences plus a broadcast per outcome. Loading reads a
 * file through PlaylistStore, rejects it if older than the allowed age, then publishes it.
 * Expanding needs a current playlist from an earlier load or setCurrentPlaylist. It rebuilds that
 * playlist with PlaylistBuilder from string-array resources, keeps its playback state and can then
 * save it. A cancel arrives on the main thread in onStartCommand and flags the store and builder
 * that the worker thread is using.
 */
package com.briritia.lagunissasabyanoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

import com.briritia.lagunissasabyanoffline.Playlist.PlaylistBuilder;
import com.briritia.lagunissasabyanoffline.Playlist.PlaylistStore;
import com.briritia.lagunissasabyanoffline.Playlist.PlaylistStore.PlaylistStoreState;

/**
 * Loads, expands and saves the playlist in the background
 */
public class Audio199778_PlaylistManager extends IntentService {
    // Extras
    /** Filename extra (if saving or loading playlist) */
    final static String EXTRA_FILENAME                   = "com.briritia.lagunissasabyanoffline.PlaylistManager.extra.FILENAME";
    /** Status extra (if loading, expanding or saving fails) */
    final static String EXTRA_STATUS                     = "com.briritia.lagunissasabyanoffline.PlaylistManager.extra.STATUS";
    /** Resource ID for files (if expanding playlist, new tracks) */
    final static String EXTRA_FILES_RES_ID               = "com.briritia.lagunissasabyanoffline.PlaylistManager.extra.FILES_RES_ID";
    /** Resource ID for titles (if expanding playlist, new tracks) */
    final static String EXTRA_TITLES_RES_ID              = "com.briritia.lagunissasabyanoffline.PlaylistManager.extra.TITLES_RES_ID";
    /** Resource ID for descriptions (if expanding playlist, new tracks) */
    final static String EXTRA_DESCRIPTIONS_RES_ID        = "com.briritia.lagunissasabyanoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    /** Resource ID for track types (if expanding playlist, new tracks) */
    final static String EXTRA_TRACKTYPES_RES_ID          = "com.briritia.lagunissasabyanoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /** Max age in milliseconds (if loading playlist) */
    final static String EXTRA_MAX_AGE_MILLISECS          = "com.briritia.lagunissasabyanoffline.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /** Playlist ID (if expanding playlist) */
    final static String EXTRA_PLAYLISTID                 = "com.briritia.lagunissasabyanoffline.PlaylistManager.extra.PLAYLIST_ID";
    /** Whether to save the playlist after expanding it */
    final static String EXTRA_SAVE_AFTER_EXPANDING       = "com.briritia.lagunissasabyanoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /** Broadcast when playlist is loaded */
    final static String BROADCAST_PLAYLIST_LOADED        = "com.briritia.lagunissasabyanoffline.Audio199778.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /** Broadcast when playlist is expanded */
    final static String BROADCAST_PLAYLIST_EXPANDED      = "com.briritia.lagunissasabyanoffline.Audio199778.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    /** Broadcast when playlist is saved  */
    final static String BROADCAST_PLAYLIST_SAVED         = "com.briritia.lagunissasabyanoffline.Audio199778.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /** Broadcast when playlist is not loaded */
    final static String BROADCAST_PLAYLIST_NOT_LOADED    = "com.briritia.lagunissasabyanoffline.Audio199778.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    /** Broadcast if this service fails (status extra will be error type) */
    final static String BROADCAST_ERROR                  = "com.briritia.lagunissasabyanoffline.Audio199778.PlaylistManager.broadcast.ERROR";

    /** Action to load playlist */
    final static String ACTION_LOAD                      = "com.briritia.lagunissasabyanoffline.Audio199778.PlaylistManager.action.LOAD";
    /** Action to expand playlist */
    final static String ACTION_EXPAND                    = "com.briritia.lagunissasabyanoffline.Audio199778.PlaylistManager.action.EXPAND";
    /** Action to save playlist */
    final static String ACTION_SAVE                      = "com.briritia.lagunissasabyanoffline.Audio199778.PlaylistManager.action.SAVE";
    /** Action to cancel the running load or expansion */
    final static String ACTION_CANCEL                    = "com.briritia.lagunissasabyanoffline.Audio199778.PlaylistManager.action.CANCEL";

    /** Shared prefs name */
    final static String PREFS_CONTEXT                    = "com.briritia.lagunissasabyanoffline.Audio199778.PlaylistManager";
    /** Key for storing status in shared prefs */
    final static String PREFS_STATUS                     = "STATUS";

    /** The playlist that is loaded in memory */
    private static Playlist currentPlaylist = null;
    /** Reads and writes the playlist file */
    private volatile PlaylistStore store;
    /** Builds the expanded playlist */
    private volatile PlaylistBuilder expander;
    /** Set to true if cancel action */
    private volatile boolean cancelled = false;
    /** The latest known status of intent service */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Check status to see whether this service is expanding tracks
     *
     * @return true if we're expanding tracks in a playlist
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        // Reads the persisted status, so this works without a running service instance and returns
        // whatever status was last committed, even after the service has stopped.
        return (Audio199778_PlaylistManager.getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    /**
     * Check status to see whether this service is loading or expanding the playlist
     *
     * @return true if we're loading or expanding the playlist
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = Audio199778_PlaylistManager.getStatus(contextWrapper);
        // EXPANDING counts as loading here and also as saving in isSaving, so both report true
        // during an expansion.
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Check status to see whether this service is saving or expanding the playlist
     *
     * @return true if we're saving or expanding the playlist
     */
    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = Audio199778_PlaylistManager.getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Get the status stored by name in shared prefs
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        // UNKNOWN is returned when no status has ever been committed under this prefs name.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = contextWrapper.getSharedPreferences(Audio199778_PlaylistManager.PREFS_CONTEXT, Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains(Audio199778_PlaylistManager.PREFS_STATUS)) {
            // valueOf throws IllegalArgumentException for a string that is not a constant name;
            // setStatus only ever writes name(), so stored values match.
            result = PlaylistStatus.valueOf(prefs.getString(Audio199778_PlaylistManager.PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    /**
     * @return Currently loaded playlist
     */
    static Playlist getCurrentPlaylist() {
        // Held only in memory for the process, not persisted; a new process starts with null until
        // a load or setCurrentPlaylist fills it.
        return Audio199778_PlaylistManager.currentPlaylist;
    }

    /**
     * Set the currently loaded playlist
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Audio199778_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Create an instance of this service
     */
    public Audio199778_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio199778_PlaylistManager");
    }

    /**
     * Read the playlist from the given file
     *
     * @return the playlist, or null if it is stale, missing, cancelled or unreadable
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        // Stays null unless the file was read, not cancelled or failed, and is young enough.
        Playlist result = null;

        // A new store per call is kept in the field so onStartCommand and onDestroy can cancel
        // this particular read.
        this.store = new PlaylistStore();

        if (this.store != null) {
            try {
                // The time is taken before the read, so the age is measured from when loading
                // started.
                long now = System.currentTimeMillis();

                this.store.load(this, filename);

                // A cancelled read returns null without setting a new status; a failed one is
                // ERROR_LOADING.
                if (!this.store.isCancelled() && !this.store.hasFailed()) {
                    // For example, with maxAge 86400000 and a timestamp 90000000 ms before now,
                    // age is 90000000 > maxAge, so the status is STALE and null is returned.
                    long age = now-this.store.timestamp;

                    // A maxAge of zero or less turns the age check off; a negative age, meaning a
                    // timestamp later than now, also counts as stale.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        this.setStatus(PlaylistStatus.STALE);
                    } else {
                        result = this.store.getPlaylist(this);
                        this.setStatus(PlaylistStatus.FRESH);
                    }
                } else if (this.store.hasFailed()) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to get NOT_FOUND instead of ERROR_LOADING.
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Write the playlist to the given file and broadcast the result
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, skips the write and ends in ERROR_SAVING
        // below.
        if (playlist != null && filename != null && !"".equals(filename)) {
            this.setStatus(PlaylistStatus.SAVING);
            // Kept in the field so onDestroy can see it; onDestroy leaves the store alone while
            // status is SAVING.
            this.store = new PlaylistStore(playlist);

            if (this.store == null) {
                return;
            }

            try {
                this.store.write(this, filename);
                // SAVED is committed before the broadcast, so receivers calling getStatus already
                // see it.
                this.setStatus(PlaylistStatus.SAVED);

                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(Audio199778_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(Audio199778_PlaylistManager.EXTRA_FILENAME, filename);
                this.sendBroadcast(broadcastIntent);

                // Returning here keeps the success path out of the error status and broadcast
                // below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Reached for invalid input or a failed write; the filename extra is added only if it is
        // not null.
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(filename, null);
    }

    /**
     * Save status by name in shared prefs
     */
    private void setStatus(PlaylistStatus status) {
        // The in-memory copy is what broadcastError sends and what onDestroy checks.
        this.status = status;

        SharedPreferences prefs = this.getSharedPreferences(Audio199778_PlaylistManager.PREFS_CONTEXT, Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(Audio199778_PlaylistManager.PREFS_STATUS, status.name());
                // commit writes synchronously, so the status is stored before any broadcast that
                // follows it.
                editor.commit();
            }
        }
    }

    /**
     * Broadcast service error
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(Audio199778_PlaylistManager.BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends the field's current value, so callers must setStatus before calling this.
        broadcastIntent.putExtra(Audio199778_PlaylistManager.EXTRA_STATUS, this.status.name());

        if (filename != null) {
            broadcastIntent.putExtra(Audio199778_PlaylistManager.EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            broadcastIntent.putExtra(Audio199778_PlaylistManager.EXTRA_PLAYLISTID, playlistId);
        }

        this.sendBroadcast(broadcastIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A store that is pending or running is cancelled, except during SAVING, so a write is
        // never flagged as cancelled.
        if (this.status != PlaylistStatus.SAVING && this.store != null && (this.store.isPending() || this.store.isRunning())) {
            this.store.state = PlaylistStoreState.CANCELLED;
        }

        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            // Runs on the worker thread, handling queued intents in the order they arrived.
            final String action = intent.getAction();

            if (Audio199778_PlaylistManager.ACTION_LOAD.equals(action)) {
                // LOADING is committed before the filename is checked, so isLoading is true even
                // for a request that fails at once.
                this.setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(Audio199778_PlaylistManager.EXTRA_FILENAME);
                // Passing zero or a negative value turns off the age check in loadPlaylist.
                final long maxAgeInMillisecs = intent.getLongExtra(Audio199778_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 86400000); // default is one day

                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = this.loadPlaylist(filename, maxAgeInMillisecs);

                    // Checked before the null playlist, because a cancelled read also returns null
                    // and would otherwise be broadcast as NOT_LOADED.
                    if (this.cancelled || (this.store != null && this.store.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(filename, null);
                    } else if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(Audio199778_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Published before the broadcast, so receivers calling
                            // getCurrentPlaylist get the new playlist.
                            Audio199778_PlaylistManager.currentPlaylist = playlist;
                            broadcastIntent.putExtra(Audio199778_PlaylistManager.EXTRA_FILENAME, filename);
                            this.sendBroadcast(broadcastIntent);
                    } else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(Audio199778_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries whatever status loadPlaylist left, such as STALE, NOT_FOUND or
                        // ERROR_LOADING, so receivers can tell why nothing loaded.
                        broadcastIntent.putExtra(Audio199778_PlaylistManager.EXTRA_STATUS, this.status.name());
                        broadcastIntent.putExtra(Audio199778_PlaylistManager.EXTRA_FILENAME, filename);
                        this.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // A missing or empty filename is reported as a load error with no file read.
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                }
            } else if (Audio199778_PlaylistManager.ACTION_EXPAND.equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the static playlist, so a load or setCurrentPlaylist must
                // come first.
                Playlist playlist = Audio199778_PlaylistManager.currentPlaylist;

                if (playlist != null) {
                    // The id is kept because playlist may be set to null below, and the error
                    // broadcasts still need it.
                    String playlistId = playlist.id;
                    // All four resource ids must name string-array resources; getStringArray
                    // throws Resources.NotFoundException for an id with no resource, such as the
                    // default 0.
                    int filesResId = intent.getIntExtra(Audio199778_PlaylistManager.EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(Audio199778_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(Audio199778_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(Audio199778_PlaylistManager.EXTRA_TRACKTYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(Audio199778_PlaylistManager.EXTRA_FILENAME);
                    // "".equals(null) is false, so a null filename with the flag set still tries
                    // to save, and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(Audio199778_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false));

                    // A cancel that arrived before building starts skips the resource reads
                    // entirely.
                    if (this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlist.id);
                        playlist = null;
                    } else if (playlist != null) {
                        Resources resources = this.getResources();

                        if (resources != null) {
                            // Kept in the field so a cancel from onStartCommand or onDestroy can
                            // reach the running builder.
                            this.expander = new PlaylistBuilder(playlist.id, playlist.name);

                            if (this.expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // Copying the index, shuffle and repeat modes, position and folder
                                // keeps playback where it was after the tracks are added.
                                this.expander.trackIndex = playlist.getCurrentIndex();
                                this.expander.shuffleMode = playlist.shuffleMode;
                                this.expander.repeatMode = playlist.repeatMode;
                                this.expander.trackPosition = playlist.trackPosition;
                                this.expander.folder = playlist.folder;
                                // addTracks returns the builder, and build produces a new playlist
                                // object that replaces the local reference.
                                playlist = this.expander.addTracks(
                                        files,
                                        titles,
                                        descriptions,
                                        trackTypes)
                                            .build();
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    }

                    // A cancel during building wins over any playlist build returned.
                    if (this.expander != null && this.expander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        this.setStatus(PlaylistStatus.EXPANDED);

                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(Audio199778_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the broadcast so receivers read the expanded
                            // playlist.
                            Audio199778_PlaylistManager.currentPlaylist = playlist;
                            broadcastIntent.putExtra(Audio199778_PlaylistManager.EXTRA_PLAYLISTID, playlist.id);
                            this.sendBroadcast(broadcastIntent);

                        // Saving happens after the EXPANDED broadcast, so that broadcast is sent
                        // even if the save then fails with ERROR_SAVING.
                        if (saveAfterExpanding) {
                            this.savePlaylist(playlist, filename);
                        }
                    } else {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                } else {
                    // No current playlist, so neither a filename nor a playlist id is put in the
                    // error broadcast.
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }
            } else if (Audio199778_PlaylistManager.ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again itself; setting it here also covers its early
                // error path.
                this.setStatus(PlaylistStatus.SAVING);

                // Saves whatever playlist is current; a null one or a missing filename ends in
                // ERROR_SAVING.
                this.savePlaylist(
                        Audio199778_PlaylistManager.currentPlaylist,
                        intent.getStringExtra(Audio199778_PlaylistManager.EXTRA_FILENAME));
            } else if (Audio199778_PlaylistManager.ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel acts at once instead of
        // waiting behind the work it is meant to stop.
        if (intent != null) {
            String action = intent.getAction();

            if (Audio199778_PlaylistManager.ACTION_CANCEL.equals(action)) {
                // The load and expand branches read this flag on the worker thread, which is why
                // the field is volatile.
                this.cancelled = true;

                if (this.store != null) {
                    this.store.state = PlaylistStoreState.CANCELLED;
                }

                if (this.expander != null) {
                    this.expander.cancel();
                }

                // Stopping the service runs onDestroy, which cancels again, and IntentService
                // drops queued intents that have not yet been handled.
                this.stopSelf();
            }
        }

        // The cancel intent is still passed on and queued, and onHandleIntent then does nothing
        // with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
