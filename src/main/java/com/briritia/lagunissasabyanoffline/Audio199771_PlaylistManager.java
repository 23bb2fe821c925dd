/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome by broadcast. Each step records a PlaylistStatus both in a field and in
 * private SharedPreferences, so other components can poll it through the static getStatus helpers.
 * Error broadcasts copy that field, which is why every failure path calls setStatus before
 * broadcastError. The loaded or expanded playlist sits in a static field shared across requests,
 * and EXPAND and SAVE work on whatever LOAD or setCurrentPlaylist left there. CANCEL is
 * intercepted in onStartCommand on the main thread so it can stop work already running.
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

import static com.briritia.lagunissasabyanoffline.PlaylistStatus.*;

/**
 * An {@link IntentService} that loads, expands and saves the current playlist
 * on a separate handler thread.
 */
public class Audio199771_PlaylistManager extends IntentService {
	/**
	 * These fields are volatile because the worker thread writes them while onStartCommand and
	 * onDestroy read or change them from the main thread.
	 */
	private volatile PlaylistStatus status = UNKNOWN;
	/**
	 * Only ever set to true, so once a CANCEL arrives, every later LOAD or EXPAND handled by this
	 * instance ends as cancelled.
	 */
	private volatile boolean cancelRequested;
	private volatile Playlist.PlaylistStore playlistStorage;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	/**
	 * Shared by every instance and caller in the process. It is replaced by a successful load or
	 * expand, or by setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;

	public Audio199771_PlaylistManager() {
		super("Audio199771_PlaylistManager");
	}

	/*
	Get the globally-accessible singleton playlist object.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/*
	Loads a playlist from local storage using a PlaylistStore.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		// Stays null for stale, missing, failed or cancelled loads; the caller tells these apart
		// by status and by the cancel flags.
		Playlist loadedPlaylist = null;
		playlistStorage = new Playlist.PlaylistStore();
		if (playlistStorage != null) {
			try {
				// The clock is read before the file, so the age is measured against the moment the
				// load began.
				long currentTime = System.currentTimeMillis();
				playlistStorage.load(this, filename);
				// A cancelled load returns null without changing status; onHandleIntent then sets
				// CANCELLED_LOADING. A failed load is ERROR_LOADING.
				if (!playlistStorage.isCancelled() && !playlistStorage.hasFailed()) {
					// A timestamp in the future gives a negative age and counts as stale. A maxAge
					// of 0 or less turns the check off. The default is 86400000 ms, which is 24
					// hours.
					long playlistAge = currentTime - playlistStorage.timestamp;
					// If the maxAge is defined but the playlist is older than
					// the max age, then indicate as much.
					if (maxAge > 0L && (playlistAge < 0L || playlistAge > maxAge)) {
						// For example, a playlist saved 25 hours ago has an age of 90000000 ms,
						// over the 86400000 default, so it is reported STALE and not returned.
						setStatus(STALE);
					} else {
						loadedPlaylist = playlistStorage.getPlaylist(this);
						setStatus(FRESH);
					}
				} else if (playlistStorage.hasFailed()) {
					setStatus(ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException must be caught before IOException, its superclass, or this
				// branch could never run.
				setStatus(NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(ERROR_LOADING);
			}
		}
		return loadedPlaylist;
	}

	/*
	Get the status of the playlist manager; the status indicates the most recently-attempted
	load/expand/save task.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = UNKNOWN;
		SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(
				"com.briritia.lagunissasabyanoffline.Audio199771.PlaylistManager",
				Context.MODE_PRIVATE
		);
		if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
			// valueOf throws IllegalArgumentException for a name that is not a PlaylistStatus
			// constant. setStatus stores only constant names, so values written by this class
			// parse.
			status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", UNKNOWN.name()));
		}
		return status;
	}

	/*
	Set the globally-accessible singleton playlist object.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/*
	Save a playlist to local storage using a PlaylistStore.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, or a null or empty filename, skips the write and ends as ERROR_SAVING
		// with an error broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(SAVING);
			playlistStorage = new Playlist.PlaylistStore(playlist);
			if (playlistStorage != null) {
				try {
					playlistStorage.write(this, filename);
					setStatus(SAVED);
					// Broadcast an intent with the same filename.
					Intent playlistSavedIntent = new Intent();
					playlistSavedIntent.setAction("com.briritia.lagunissasabyanoffline.Audio199771.PlaylistManager.broadcast.PLAYLIST_SAVED");
					playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					playlistSavedIntent.putExtra("com.briritia.lagunissasabyanoffline.PlaylistManager.extra.FILENAME", filename);
					// The broadcast is sent only after write returns and status is SAVED, so a
					// receiver reading getStatus sees the final state.
					sendBroadcast(playlistSavedIntent);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// Otherwise an error occurred.
		setStatus(ERROR_SAVING);
		// Also reached after an IOException. filename may be null here and is then left out of the
		// broadcast.
		broadcastError(filename, null);
	}

	/*
	Set the status of the playlist manager.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences sharedPreferences = getSharedPreferences(
				"com.briritia.lagunissasabyanoffline.Audio199771.PlaylistManager",
				Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit writes synchronously, so the status is stored before any broadcast that
				// follows is sent.
				editor.commit();
			}
		}
	}

	/*
	 * Broadcast an error message with the current status.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction("com.briritia.lagunissasabyanoffline.Audio199771.PlaylistManager.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra("com.briritia.lagunissasabyanoffline.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			errorIntent.putExtra("com.briritia.lagunissasabyanoffline.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra("com.briritia.lagunissasabyanoffline.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(errorIntent);
	}

	/*
	Check whether the playlist manager is expanding a playlist.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == EXPANDING;
	}

	/*
	Check whether the playlist manager is loading or expanding a playlist.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == LOADING || status == EXPANDING;
	}

	/*
	Check whether the playlist manager is saving or expanding a playlist.
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == SAVING || status == EXPANDING;
	}

 	/*
 	 * (non-Javadoc)
 	 *
 	 * @see android.app.Service#onCreate()
 	 */
	@Override
 	public void onCreate() {
	 	super.onCreate();
 	}

 	/*
 	 * (non-Javadoc)
 	 *
 	 * @see android.app.Service#onDestroy()
 	 */
	@Override
 	public void onDestroy() {
		// A running save is left to finish, and a load is only flagged CANCELLED; this method does
		// not wait for either to stop.
		if (status != SAVING && playlistStorage != null && (playlistStorage.isPending() || playlistStorage.isRunning())) {
			playlistStorage.state = Playlist.PlaylistStore.PlaylistStoreState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
	 	super.onDestroy();
 	}

 		/*
 		 * (non-Javadoc)
 		 *
 		 * @see
 		 * android.app.IntentService#onHandleIntent(android.content.Intent)
 		 */
	@Override
 	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.briritia.lagunissasabyanoffline.Audio199771.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(LOADING);
				String filename = intent.getStringExtra("com.briritia.lagunissasabyanoffline.PlaylistManager.extra.FILENAME");
				long maxAge = intent.getLongExtra("com.briritia.lagunissasabyanoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

				if (filename != null && !"".equals(filename)) {
					Playlist playList = loadPlaylist(filename, maxAge);
					// Any of three signals counts as cancelled: the CANCEL flag, the store's own
					// state, or a builder cancelled during an earlier expand on this instance.
					if (!cancelRequested && (playlistStorage == null || !playlistStorage.isCancelled()) && (playlistExpander == null || !playlistExpander.isCancelled())) {
						if (playList != null) {
							// Broadcast an intent with the same filename.
								Intent loadIntent = new Intent();
								loadIntent.setAction("com.briritia.lagunissasabyanoffline.Audio199771.PlaylistManager.broadcast.PLAYLIST_LOADED");
								loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The playlist is published before the broadcast so receivers can
								// read it through getCurrentPlaylist.
								setCurrentPlaylist(playList);
								loadIntent.putExtra("com.briritia.lagunissasabyanoffline.PlaylistManager.extra.FILENAME", filename);
								sendBroadcast(loadIntent);
						} else {
							// Playlist was null, so broadcast a warning and the filename that couldn't be loaded.
							Intent notLoadedIntent = new Intent();
							notLoadedIntent.setAction("com.briritia.lagunissasabyanoffline.Audio199771.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries the status loadPlaylist left: STALE, NOT_FOUND or
							// ERROR_LOADING.
							notLoadedIntent.putExtra("com.briritia.lagunissasabyanoffline.PlaylistManager.extra.STATUS", this.status.name());
							notLoadedIntent.putExtra("com.briritia.lagunissasabyanoffline.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(notLoadedIntent);
						}
					} else {
						setStatus(CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					// A missing or empty filename fails without touching storage.
					setStatus(ERROR_LOADING);
					broadcastError(filename, null);
				}

			} else if ("com.briritia.lagunissasabyanoffline.Audio199771.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(EXPANDING);
				Playlist sourcePlaylist = getCurrentPlaylist();
                if (sourcePlaylist != null) {
                    String playlistId = sourcePlaylist.id;
	                // The four resource ids default to 0, which names no resource, so
	                // getStringArray throws Resources.NotFoundException unless the sender supplies
	                // all four.
	                int filesResID = intent.getIntExtra("com.briritia.lagunissasabyanoffline.PlaylistManager.extra.FILES_RES_ID", 0);
	                int titlesResID = intent.getIntExtra("com.briritia.lagunissasabyanoffline.PlaylistManager.extra.TITLES_RES_ID", 0);
	                int descriptionsResID = intent.getIntExtra("com.briritia.lagunissasabyanoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
	                int trackTypesResID = intent.getIntExtra("com.briritia.lagunissasabyanoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
	                String filename = intent.getStringExtra("com.briritia.lagunissasabyanoffline.PlaylistManager.extra.FILENAME");
	                // A null filename passes the empty-string test, so saveAfterExpanding can be
	                // true with no name; savePlaylist then ends as ERROR_SAVING.
	                boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra("com.briritia.lagunissasabyanoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    Playlist expandedPlaylist = null;
	                if (cancelRequested) {
		                setStatus(CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
	                } else if (sourcePlaylist != null) {
                        Resources resources = getResources();
	                    if (resources != null) {
	                        // A new builder for each request replaces any earlier one in the
	                        // field, so CANCEL and onDestroy reach the expansion in progress.
	                        playlistExpander = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.name);
                            if (playlistExpander != null) {
	                            String[] playlistFiles = resources.getStringArray(filesResID);
                                String[] playlistTitles = resources.getStringArray(titlesResID);
                                String[] playlistDescriptions = resources.getStringArray(descriptionsResID);
                                String[] trackTypes = resources.getStringArray(trackTypesResID);
                                Playlist.PlaylistBuilder builder = playlistExpander;
                                // Copy the source playlist's details into the builder
                                builder.description = sourcePlaylist.description;
                                builder.link = sourcePlaylist.link;
                                builder.author = sourcePlaylist.author;
                                builder.image = sourcePlaylist.image;
                                builder.folder = sourcePlaylist.folder;
                                expandedPlaylist = builder.addTracks(playlistFiles, playlistTitles, playlistDescriptions, trackTypes).build();
			                }
		                }
	                }
	                // A cancel that lands while build runs wins over its result: the built
	                // playlist is dropped and CANCELLED_EXPANDING is reported.
	                if (playlistExpander != null && playlistExpander.isCancelled()) {
		                setStatus(CANCELLED_EXPANDING);
		                broadcastError(null, playlistId);
	                } else if (expandedPlaylist != null) {
		                setStatus(EXPANDED);
			                Intent expandIntent = new Intent();
			                expandIntent.setAction("com.briritia.lagunissasabyanoffline.Audio199771.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			                expandIntent.addCategory(Intent.CATEGORY_DEFAULT);
				            // The expanded playlist replaces the source as the current one, so a
				            // later SAVE writes the expanded form.
				            setCurrentPlaylist(expandedPlaylist);
			                // Broadcast an intent with the playlist ID but not the filename.
			                expandIntent.putExtra("com.briritia.lagunissasabyanoffline.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
			                sendBroadcast(expandIntent);
		                if (saveAfterExpanding) {
			                // The save runs after the EXPANDED broadcast, so listeners get
			                // PLAYLIST_EXPANDED first and then PLAYLIST_SAVED or an ERROR
			                // broadcast, while the stored status moves on to SAVING and SAVED.
			                savePlaylist(expandedPlaylist, filename);
		                }
	                } else {
		                setStatus(ERROR_EXPANDING);
                        broadcastError(null, playlistId);
	                }
                } else {
	                setStatus(ERROR_EXPANDING);
                    // With no current playlist there is nothing to expand and no id to report.
                    broadcastError(null, null);
                }
			} else if ("com.briritia.lagunissasabyanoffline.Audio199771.PlaylistManager.action.SAVE".equals(action)) {
				// savePlaylist sets SAVING again itself; setting it here first also covers
				// arguments that savePlaylist rejects at once.
				setStatus(SAVING);
				String filename = intent.getStringExtra("com.briritia.lagunissasabyanoffline.PlaylistManager.extra.FILENAME");
				savePlaylist(getCurrentPlaylist(), filename);
			} else if ("com.briritia.lagunissasabyanoffline.Audio199771.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	 }

 	/*
 	 * (non-Javadoc)
 	 *
 	 * @see
 	 * android.app.IntentService#onStartCommand(android.content.Intent, int,
 	 * int)
 	 */
	@Override
 	public int onStartCommand(Intent intent, int flags, int startId) {
 		// Runs on the main thread as each intent arrives, before super queues it for the worker,
 		// so a CANCEL takes effect while an earlier request is still being handled.
 		if (intent != null) {
 			final String action = intent.getAction();
 			if ("com.briritia.lagunissasabyanoffline.Audio199771.PlaylistManager.action.CANCEL".equals(action)) {
				cancelRequested = true;
				if (playlistStorage != null) {
	 				// The store is flagged directly; the loading code checks isCancelled after
	 				// load returns.
	 				playlistStorage.state = Playlist.PlaylistStore.PlaylistStoreState.CANCELLED;
				}
				if (playlistExpander != null) {
	 				playlistExpander.cancel();
				}
				// The CANCEL intent is still passed to super below and queued, and onHandleIntent
				// then ignores it.
				stopSelf();
			}
 		}
 		return super.onStartCommand(intent, flags, startId);
 	}
}
