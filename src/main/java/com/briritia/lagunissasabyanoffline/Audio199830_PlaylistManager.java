/*
 * Runs playlist jobs on a background worker: loading a stored playlist and checking its age,
 * expanding the current playlist with tracks from string-array resources, and saving it to a file.
 * Each job is requested by an action intent and handled one at a time in onHandleIntent. Each job
 * reports its outcome by a broadcast carrying the status, filename or playlist id. Progress is
 * kept in the status field and, through setStatus, in shared preferences, so static helpers such
 * as isLoading can read it from other components. The loaded or expanded playlist is held in a
 * static field that later expand and save jobs read, and a cancel is caught in onStartCommand so
 * it reaches a job still running.
 */
package com.briritia.lagunissasabyanoffline;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio199830_PlaylistManager extends IntentService {
    //INTENTS
    static final String EXTRA_FILENAME = "com.briritia.lagunissasabyanoffline.PlaylistManager.extra.FILENAME";

    /**
     * Reply extras: the status name rides on error and not-loaded broadcasts, the playlist id on
     * expanded and some error broadcasts.
     */
    static final String EXTRA_STATUS = "com.briritia.lagunissasabyanoffline.PlaylistManager.extra.STATUS",
            EXTRA_PLAYLIST_ID = "com.briritia.lagunissasabyanoffline.PlaylistManager.extra.PLAYLIST_ID";

    static final String ACTION_LOAD = "com.briritia.lagunissasabyanoffline.Audio199830.PlaylistManager.action.LOAD";

    /**
     * Expand request extras name four string-array resources read side by side;
     * EXTRA_MAX_AGE_MILLISECS belongs to the load request.
     */
    static final String ACTION_EXPAND = "com.briritia.lagunissasabyanoffline.Audio199830.PlaylistManager.action.EXPAND",
            EXTRA_MAX_AGE_MILLISECS = "com.briritia.lagunissasabyanoffline.PlaylistManager.extra.MAX_AGE_MILLISECS",
            EXTRA_FILES_RES_ID = "com.briritia.lagunissasabyanoffline.PlaylistManager.extra.FILES_RES_ID",
            EXTRA_TITLES_RES_ID = "com.briritia.lagunissasabyanoffline.PlaylistManager.extra.TITLES_RES_ID",
            EXTRA_DESCRIPTIONS_RES_ID = "com.briritia.lagunissasabyanoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            EXTRA_TRACK_TYPES_RES_ID = "com.briritia.lagunissasabyanoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    static final String ACTION_CANCEL = "com.briritia.lagunissasabyanoffline.Audio199830.PlaylistManager.action.CANCEL";

    static final String ACTION_SAVE = "com.briritia.lagunissasabyanoffline.Audio199830.PlaylistManager.action.SAVE",
            EXTRA_SAVE_AFTER_EXPANDING = "com.briritia.lagunissasabyanoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    static final String ACTION_BROADCAST_PLAYLIST_LOADED = "com.briritia.lagunissasabyanoffline.Audio199830.PlaylistManager.broadcast.PLAYLIST_LOADED",
            ACTION_BROADCAST_PLAYLIST_NOT_LOADED = "com.briritia.lagunissasabyanoffline.Audio199830.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED",
            ACTION_BROADCAST_PLAYLIST_EXPANDED = "com.briritia.lagunissasabyanoffline.Audio199830.PlaylistManager.broadcast.PLAYLIST_EXPANDED",
            ACTION_BROADCAST_ERROR = "com.briritia.lagunissasabyanoffline.Audio199830.PlaylistManager.broadcast.ERROR";

    static final String ACTION_BROADCAST_PLAYLIST_SAVED = "com.briritia.lagunissasabyanoffline.Audio199830.PlaylistManager.broadcast.PLAYLIST_SAVED";

    //PREFS
    static final String PREFS_KEY = "com.briritia.lagunissasabyanoffline.Audio199830.PlaylistManager";
    private static final String PREFS_STATUS = "STATUS";

    /**
     * Static, so the playlist outlives this service instance; expand and save jobs, and other code
     * through getCurrentPlaylist, read what the last load or expand set.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because the worker thread assigns it while onStartCommand and onDestroy, on the
     * main thread, read it to cancel.
     */
    private volatile Playlist.PlaylistStore store;
    private volatile boolean cancelled;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    private volatile Playlist.PlaylistBuilder expander;
    /**
     * In-memory copy of the last status written by setStatus; broadcastError sends its name, while
     * other components read the preferences copy instead.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio199830_PlaylistManager() {
        super("Audio199830_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A save in progress is left running so the file write is not cut short; pending or
        // running loads are marked cancelled.
        if (status != PlaylistStatus.SAVING && store != null && (store.isPending() || store.isRunning())) {
            store.state = Playlist.PlaylistStore.PlaylistStoreState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;

        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) { //Load playlist from phone memory
            //Loading, update the status then load the file
            setStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Default age limit is 1000*60*60*24 = 86,400,000 ms, one day.
            final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);

            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            // loadPlaylist sets STALE, FRESH, NOT_FOUND or ERROR_LOADING, or leaves LOADING when
            // the store was cancelled.
            final Playlist newPlaylist = loadPlaylist(filename, maxAgeMillisecs);

            // Checked after loading because a cancel arrives through onStartCommand on another
            // thread, so any of these flags may have been set meanwhile.
            if (this.cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled())) {
                //Cancel received while loading
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            }
            else {
                if (newPlaylist != null) { //Sets currentPlaylist and notifies listener
                    setCurrentPlaylist(newPlaylist);

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                    sendBroadcast(broadcastIntent);
                }
                else {
                    //Nothing was loaded, report the status

                    Intent broadcastIntent = new Intent();
                    // Null playlist with no cancel: the status extra tells why, e.g. STALE when
                    // the file is older than the limit, or NOT_FOUND.
                    broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                    sendBroadcast(broadcastIntent);
                }
            }

        }
        else if (ACTION_EXPAND.equals(action)) {
            //Expanding, update the status, then prepare playlist

            setStatus(PlaylistStatus.EXPANDING);

            final Playlist currPlaylist = getCurrentPlaylist();

            if (currPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            final String playlistId = currPlaylist.id;

            // Each id is 0 when its extra is absent; Resources.getStringArray throws
            // Resources.NotFoundException for an id that does not exist, so callers must supply
            // all four.
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // An empty filename turns saving off; with a null filename and the flag set,
            // savePlaylist is still called and answers with ERROR_SAVING.
            final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            Playlist newPlaylist = null;

            if (this.cancelled) { //Cancel received while expanding
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, currPlaylist.id);
            }
            else if (currPlaylist != null) {
                Resources resources = this.getResources();
                if (resources != null) {
                    // The builder is kept in the field so a cancel from the main thread can reach
                    // it while addTracks and build run.
                    expander = new Playlist.PlaylistBuilder(
                            currPlaylist.id,
                            currPlaylist.name);

                    if (expander != null) {
                        String[] files = resources.getStringArray(filesResId),
                                titles = resources.getStringArray(titlesResId),
                                descriptions = resources.getStringArray(descriptionsResId),
                                trackTypes = resources.getStringArray(trackTypesResId);

                        // Metadata is copied from the current playlist so the expanded one keeps
                        // it; only the tracks come from resources.
                        expander.author = currPlaylist.author;
                        expander.description = currPlaylist.description;
                        expander.category = currPlaylist.category;
                        expander.source = currPlaylist.source;
                        expander.folder = currPlaylist.folder;
                        newPlaylist = expander.addTracks(files, titles,
                                        descriptions, trackTypes).build();
                    }
                }
            }

            // A cancel that lands during build wins over a built playlist, which is dropped, and
            // currentPlaylist stays as it was.
            if (expander != null && expander.isCancelled()) { //Cancel received while expanding
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            }
            else if (newPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    //Set the expanded playlist as current
                    setCurrentPlaylist(newPlaylist);

                    //Take the playlist's ID
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                    sendBroadcast(broadcastIntent);
                // Saving runs after the expanded broadcast, so listeners see EXPANDED first, then
                // SAVED or an error from savePlaylist.
                if (saveAfterExpanding) {
                    savePlaylist(newPlaylist, filename);
                }
            }
            else { //Error expanding
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }

        }
        else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saves whatever playlist the last load or expand left; a null one, or a null or empty
            // filename, ends in ERROR_SAVING.
            savePlaylist(getCurrentPlaylist(), filename);
        }
        else if (ACTION_CANCEL.equals(action)) { //Cancel everything
            // Handled in onStartCommand
        }
    }

    static boolean isExpanding(ContextWrapper ctx) {
        // Reads the persisted status, so it answers from any component without a running service.
        return readStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread before the intent is queued, so cancel takes
            // effect while onHandleIntent is busy; the cancel intent itself is still queued and
            // reaches onHandleIntent, which does nothing with it.
            if (Audio199830_PlaylistManager.ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                if (store != null) {
                    store.state = Playlist.PlaylistStore.PlaylistStoreState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf stops the service; onDestroy then runs and cancels any store or builder
                // still pending or running.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    static boolean isLoading(ContextWrapper ctx) {
        // Also true while expanding, so callers treat an expand as a load in progress.
        final PlaylistStatus status = readStatus(ctx);
        return
                (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper ctx) {
        // EXPANDING counts as saving too, since an expand may be followed by a save.
        final PlaylistStatus status = readStatus(ctx);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Replaces store with a new one so a cancel targets this load; returns the playlist only when
     * the store is neither cancelled nor failed and its age is within the limit.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        store = new Playlist.PlaylistStore();
        Playlist p = null;
        if (store != null) {
            try {
                // Time is taken before load, so the age is measured from when the request began.
                final long currDateMillisecs = System.currentTimeMillis();
                store.load(this, filename);
                if (!store.isCancelled() && !store.hasFailed()) {
                    final long difference = currDateMillisecs - store.timestamp;
                    //A non-positive max age means the stored playlist never expires
                    if (maxAgeMillisecs > 0 && (difference < 0 || difference > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        p = store.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (store.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return p;
    }

    static PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Mode 0 is MODE_PRIVATE. PlaylistStatus.valueOf throws IllegalArgumentException if the
        // stored string is not a constant name.
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS_KEY, 0);
        if (prefs != null && prefs.contains(PREFS_STATUS)) {
            status = PlaylistStatus.valueOf(
                    prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio199830_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // Rejects a null playlist and a null or empty filename before any store is made.
        final boolean canSave = filename != null && !"".equals(filename) && playlist != null;
        if (canSave) {
            setStatus(PlaylistStatus.SAVING);
            store = new Playlist.PlaylistStore(playlist);
            try {
                store.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(broadcastIntent);
                // Returns early on success; every failure, including the exceptions below, falls
                // through to ERROR_SAVING and an error broadcast.
                return;
            } catch (FileNotFoundException ex) {
                ex.printStackTrace();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Writes memory and preferences; commit is synchronous, so once this returns readStatus in
     * other components sees the new value. The result of commit is not checked.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS_KEY, 0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFS_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status name so receivers can tell failure kinds such as ERROR_LOADING and
     * CANCELLED_EXPANDING apart; filename and id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(broadcastIntent);
    }
}
