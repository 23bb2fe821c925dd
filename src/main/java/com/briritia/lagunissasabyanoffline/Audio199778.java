package com.briritia.lagunissasabyanoffline;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity itself is the button click listener, the row click listener and the row context
 * menu listener. refreshListAdapter passes it to the PlaylistAdapter in all three roles, so row
 * taps arrive in onItemClick and long presses arrive in onCreateItemContextMenu.
 */
public class Audio199778 extends AndromoActivity
        implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    // UI ASSETS
    private ImageButton playButton;
    /**
     * These view fields start null and are looked up with findViewById the first time a setter or
     * updater needs them. onStop sets trackTitle and seekbar back to null, so the next start looks
     * them up again and refreshes the title.
     */
    private ImageButton pauseButton;
    private SeekBar seekbar;
    private TextView currentTime;
    private TextView totalTime;
    private TextView trackTitle;

    /**
     * Created while the activity is constructed, so it posts to the main thread's looper.
     * showTrackInfo and onPrepareDialog use it to run dialog work there.
     */
    private final Handler handler = new Handler();

    // SERVICE INTERFACES
    private AudioService playerService;
    /**
     * Set true only in onServiceConnected and cleared in onServiceDisconnected or onStop. It
     * decides whether playTrackAt has to bind again.
     */
    private boolean serviceBound = false;
    /**
     * Set when bindService is called, so onStart does not bind a second time while a connection is
     * pending. It is not cleared on connect, only in onStop, which unbinds if either flag is set.
     */
    private boolean serviceStarting = false;
    /**
     * Receives the AudioService once the binding from onStart or playTrackAt completes, then
     * brings the controls and the shared playlist in line with what the service holds.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder exposes the service through serviceRef. The service object is read from
            // there and cast, rather than being reached through calls on the binder.
            ServiceBinder binder = (ServiceBinder) service;
            playerService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            // Refreshes the seek bar, times and title from the service first, so a screen that
            // returns during playback shows the real position at once.
            updateSeekBar();

            // A paused service gets the blinking current-time display here, because the Paused
            // broadcast may have been sent while this screen was stopped and its receiver
            // unregistered.
            if (playerService.getState() == AudioService.PlayerState.Paused) {
                startBlinking();
            }

            // Reconciles the shown list with the service's list. If the service is already on this
            // same list, its instance is adopted. If the service has no list or an empty one, the
            // shown list is handed to it. A service playing some other list is left alone.
            if (playlist != null && playerService != null) {
                Playlist playing = playerService.getPlaylist();
                if (playing != null &&
                        playing.size() != 0) {
                    // Adopting the service's instance makes the shown rows and the player share
                    // one Playlist object, so the current index and order that the rows show are
                    // the ones the player uses.
                    if (playlist.isSameAs(playing)) {
                        playlist = playing;
                        // Same reset that playTrackAt does when it hands a playlist to the
                        // service: trackIndex goes to 0 and auto-play is switched off.
                        playerService.trackIndex = 0;
                        playerService.setAutoPlay(false);

                        // The adapter still holds the old instance, so it is pointed at the
                        // adopted one to keep row taps and highlighting consistent with the
                        // player.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playing);
                        }
                    }
                } else {
                    // The service has nothing to play, so it receives the shown list. This is why
                    // play and next work right after the first bind.
                    playerService.setPlaylist(playlist);
                    playerService.trackIndex = 0;
                    playerService.setAutoPlay(false);
                }

                // Playback restarts from row 0 only once per set flag. Clearing the flag keeps a
                // later reconnect from restarting it.
                if (refreshOnRestart) {
                    playTrackAt(0);
                    refreshOnRestart = false;
                }
            }

            // The indicators follow the stored preferences, not the service's own modes, matching
            // how setShuffleMode and setRepeatMode persist every change.
            updateShuffleIndicator(getShuffleModePref());
            updateRepeatIndicator(getRepeatModePref());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. playerService keeps pointing at the old object until
            // onDestroy sets it to null.
            serviceBound = false;
        }
    };

    /**
     * State for the cache service binding. cacheService is non-null only after cacheConnection
     * connects, and the context menu download and delete actions fall back to starting
     * AudioCacheService with an intent when it is null.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private CacheLoader loadingCache;

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            // Selects the cache data file named for this activity, so the cache service works on
            // this list's entries.
            cacheService.switchCache(CACHE_FILENAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Drops the loading reference together with the flag, so nothing refers to a cache
            // load from the lost connection.
            cacheBound = false;
            loadingCache = null;
        }
    };

    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Registered in onStart for the player service's state, position, now-playing text, track and
     * error broadcasts, and unregistered in onStop.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored unless the service currently holds this screen's list, so
            // playback of another list never moves these controls.
            if (!isCurrentPlaylistPlaying()) {
                return;
            }

            if ("com.briritia.lagunissasabyanoffline.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.briritia.lagunissasabyanoffline.extra.STATE");
                // The STATE extra has to be the exact name of a PlayerState constant. valueOf
                // throws for any other string.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
                switch (state) {

                    case Playing:
                        // Playing: updateSeekBar sets the maximum, position and title, and
                        // restarts the once-a-second ticker, which stopped when playback paused.
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        // Paused: play is shown again and the current time blinks until playback
                        // resumes or stops.
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    case Stopped:
                        // The seek bar may have been cleared by onStop, so it is looked up again
                        // before being reset to 0.
                        if (seekbar == null) {
                            seekbar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekbar != null) {
                            seekbar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // A stopped player clears the title, except when the title already holds
                        // the "no track" placeholder, which stays as it is.
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Preparing :
                        // Preparing: the title is taken from the service right away, and the pause
                        // button is shown before audio actually starts.
                        if (playerService != null) {
                            setTrackTitle(playerService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekbar != null) {
                            seekbar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    default :
                        break;
                }
                // Rows are redrawn after every state change, so the adapter can show the new state
                // on the affected row.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.briritia.lagunissasabyanoffline.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekbar != null) {
                    // The position uses the same units as the seek bar maximum, which
                    // updateSeekBar takes from getDuration. TimeFormatter turns it into the m:ss
                    // text.
                    int position = intent.getIntExtra("com.briritia.lagunissasabyanoffline.extra.SEEK_POSITION", 0);
                    seekbar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.briritia.lagunissasabyanoffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.briritia.lagunissasabyanoffline.extra.NOW_PLAYING_TEXT");
                // A missing or empty text becomes the "no track" string. Non-empty text is blanked
                // while the player is stopped, unless the title already shows that placeholder.
                if (text == null ||
                        text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (playerService != null &&
                        playerService.getState() == AudioService.PlayerState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                    // The player is stopped, so clear the status text.
                    text = "";
                }
                setTrackTitle(text);
            } else if ("com.briritia.lagunissasabyanoffline.broadcast.ERROR".equals(action)) {
                // A null message leaves the title unchanged. Otherwise the error text replaces it
                // until the next state or text broadcast.
                String message = intent.getStringExtra("com.briritia.lagunissasabyanoffline.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Registered in onStart for the ringtone service's set and error actions, and unregistered in
     * onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Neither a set ringtone nor an error needs a UI update.
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    private CacheSyncTask cacheSyncTask;

    /**
     * Runs on a background thread. It walks the shown list and brings each cache entry's
     * downloaded flag and status in line with file presence, cache settings and the player's
     * current track, then redraws the rows if anything changed.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be assigned before execute. doInBackground reads this activity's fields through it
         * without a null check.
         */
        Audio199778 activity;

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground always returns a Boolean, so the cast and the unboxing in the
            // condition below hold.
            Boolean changed = (Boolean) result;
            // A cancelled task, for example after onStop, skips the redraw even if the background
            // pass found changes.
            if (!isCancelled()) {
                if (changed &&
                        activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {

        }

        @Override
        protected final Object doInBackground(Object[] params) {

            boolean changed = false;
            // Nothing is checked without both a list and a bound cache service. The result then
            // stays false and no redraw happens.
            if (activity.playlist != null &&
                    activity.cacheService != null) {
                boolean cacheEnabled = CachePreferences.isEnabled();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
                if (activity.playerService != null) {
                    // Only when the service holds this list can one of its items be the current
                    // track. Otherwise AudioItem.empty() is what each item is compared with.
                    boolean samePlaylist = activity.playlist.isSameAs(activity.playerService.getPlaylist());
                    AudioItem currentItem = samePlaylist? activity.playerService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    // isCancelled is tested before each row, so a cancel stops the pass part way
                    // through the list.
                    for (int i = 0; (i < trackCount) && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameItem(currentItem);
                            // Check Downloaded state.
                            if (activity.cacheService.contains(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // A downloaded flag survives only while caching is enabled and the
                                // file at the cache service's path exists. Otherwise the flag is
                                // cleared and a redraw is requested.
                                if (cacheItem.downloaded) {
                                    if (!cacheEnabled ||
                                            !activity.cacheFileExists(uri)) {
                                        // CacheItem is marked Downloaded, but caching is off or the file
                                        // is missing, so clear the flag.
                                        activity.cacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                }

                                // Check Queued state.
                                CacheItem.Status status = cacheItem.status;
                                // Queued entries are sent to the cache service for download only
                                // with auto-download on, and only for downloadable items that are
                                // not live streams.
                                if (autoDownload &&
                                        (status == CacheItem.Status.QUEUED)) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                } else if (((status == CacheItem.Status.PLAYING) || (status == CacheItem.Status.STREAMING)) &&
                                        (!samePlaylist || !isCurrent)) {
                                    // A PLAYING or STREAMING marker on a row that is not the
                                    // player's current track was left over from earlier playback,
                                    // so it is reset to STOPPED.
                                    activity.cacheService.setStatus(uri, CacheItem.Status.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current row's status follows the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused, unchanged otherwise. Each of
                            // these sets changed, so every pass while this list plays ends with a
                            // redraw.
                            if (samePlaylist &&
                                    isCurrent) {
                                if (activity.playerService.isPlaying()) {
                                    if (activity.playerService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheItem.Status.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.Status.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.playerService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheItem.Status.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player service only the downloaded flags are checked, since no row
                    // can be current.
                    int trackCount = activity.playlist.size();
                    for (int i = 0; (i < trackCount) && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.contains(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (!cacheEnabled ||
                                            !activity.cacheFileExists(uri)) {
                                        // CacheItem is marked Downloaded, but caching is off or the file
                                        // is missing, so clear the flag.
                                        activity.cacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Boxed so the untyped AsyncTask can pass it to onPostExecute.
            return new Boolean(changed);
        }
    }

    /**
     * Returns false for a null or empty uri or when no cache service is bound. Otherwise it asks
     * the cache service for the file path that belongs to the uri and checks that the file exists.
     */
    private boolean cacheFileExists(String uri) {
        return cacheService != null &&
                uri != null &&
                uri.length() > 0 &&
                new File(cacheService.getPath(uri)).exists();
    }

    /**
     * True whenever the service holds a list that isSameAs the shown one, whether it is playing,
     * paused or stopped. Most control updates and the prev and next routing depend on this.
     */
    private boolean isCurrentPlaylistPlaying() {
        return playerService != null &&
                playlist != null &&
                playlist.isSameAs(playerService.getPlaylist());
    }

    /**
     * Ticks the seek bar and current time once a second. It posts itself again only while the
     * service is playing, and it ends once the seek bar field is null, which onStop causes.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (playerService != null) {
                // Update the seekbar
                if (seekbar != null) {
                    int position = playerService.getPosition();
                    // A position of -1 shows "0:00" as the time text.
                    if (position != -1) {
                        seekbar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekbar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    // Not reposting while paused or stopped ends the chain. updateSeekBar or a
                    // Playing broadcast starts a new one.
                    if (playerService.isPlaying()) {
                        seekbar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Content view of the track info dialog, inflated in onCreateDialog. onSaveInstanceState reads
     * the dialog's scroll offset from it.
     */
    private View trackInfoView;
    /**
     * Contents of the track info dialog. showTrackInfo sets them, updateTrackInfoViews displays
     * them, and onSaveInstanceState and onCreate carry them across recreation, so a rotated dialog
     * reopens with the same text and scroll position.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose metadata was requested from the context menu. onPrepareDialog reads it to start a
     * fetch, and it is cleared when the fetch is shown, cancelled or fails.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running metadata task. It is kept so the progress dialog's cancel, cancelTrackInfoLoad
     * and onDestroy can cancel it.
     */
    InfoLoadTask trackInfoTask;
    /**
     * A live stream whose uri equals this value skips the metadata fetch and opens the dialog
     * without stream details. The value is restored from the saved state.
     */
    volatile String lastBadHtml;
    /**
     * True while the track info dialog is meant to be open. Its OK button and its cancel set it to
     * false.
     */
    boolean showingTrackInfo;
    private boolean playlistExpandable;
    private boolean refreshOnRestart;
    /**
     * Set by onRetainCustomNonConfigurationInstance and cleared on the next onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh item of the options menu. It is non-null only when the menu keeps the refresh
     * action, and showRefreshProgress swaps its action view for a spinner.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made before the menu existed, so onCreateOptionsMenu can show it
     * once the refresh item exists. It is also saved across recreation.
     */
    private boolean progressActive;
    /**
     * Whether the refresh action stays in the menu. It is set only for expandable lists.
     */
    private boolean needRefreshAction;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing, so it can be
     * saved and restored and compared against the "no track" string.
     */
    private String statusText;

    private static boolean sFirstLaunch = true;
    /**
     * Shared by every instance of this activity. isParentReachable asks it whether up-navigation
     * has a parent to return to.
     */
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();
    /**
     * The list these rows show. It may be the very object the service plays, after
     * onServiceConnected adopts it.
     */
    private Playlist playlist;

    /**
     * Names of this activity's own playlist file and cache file, which keep its data apart from
     * other lists.
     */
    private static final String PLAYLIST_FILENAME = "Audio199778_playlist.json";
    private static final String CACHE_FILENAME = "Audio199778_cache.dat";

    /**
     * -1 until onCreate reads the app theme. The share text uses it to look up the app name.
     */
    int themeId = -1;

    /**
     * The pending permission flow as a pair: which action (a ringtone request code) and which row.
     * -1 means nothing is pending. Both are set together and cleared together whenever a flow
     * ends.
     */
    private int permissionRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Named file for the shuffle and repeat modes. The list position, current track and player
     * state are stored by getPreferences in the activity's own file instead.
     */
    private static final String PREFS_FILENAME = "com.briritia.lagunissasabyanoffline.AudioActivity";

    /**
     * Keys in the activity's own preferences, written by savePlaylistPosition. Only listIndex is
     * read back, by refreshListAdapter.
     */
    private static final String PREFS_LAST_LISTINDEX = "listIndex";
    private static final String PREFS_CURRENT_TRACK = "currentTrack";
    private static final String PREFS_PLAYER_STATE = "playerState";
    private static final String PREFS_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREFS_REPEAT_MODE = "REPEAT_MODE";

    /**
     * Keys for the state saved in onSaveInstanceState and read back in onCreate.
     */
    private static final String KEY_ShowingTrackInfo = "ShowingTrackInfo";
    private static final String KEY_TrackInfoScrollY = "TrackInfoScrollY";
    private static final String KEY_LastBadHtml = "LastBad7Html";
    private static final String KEY_GettingTrackInfo = "GettingTrackInfo";
    private static final String KEY_StartProgressWhenActionReady = "StartProgressWhenActionReady";
    private static final String KEY_NeedRefreshAction = "NeedRefreshAction";
    private static final String KEY_PlaylistIsExpandable = "PlaylistIsExpandable";
    private static final String KEY_TrackInfoTitle = "TrackInfoTitle";
    private static final String KEY_TrackInfoAlbum = "TrackInfoAlbum";
    private static final String KEY_TrackInfoArtist = "TrackInfoArtist";
    private static final String KEY_TrackInfoYear = "TrackInfoYear";
    private static final String KEY_TrackInfoShoutcast = "TrackInfoShoutcast";
    private static final String KEY_TrackInfoDescription = "TrackInfoDescription";
    private static final String KEY_StatusText = "StatusText";

    /**
     * One Toast is created lazily and reused, so a new message replaces the one on screen instead
     * of queuing behind it.
     */
    private Toast toast = null;
    /**
     * Ids for the showDialog and onCreateDialog pair: the finished track info dialog and the
     * indeterminate "getting info" progress dialog.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GET_TRACK_INFO = 3;

    /**
     * Tints for the controls. applyToolbarColors replaces both, with themeColor for active
     * controls and inactiveColor for idle shuffle and repeat indicators.
     */
    private int themeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    private int toolbarColor;

    /**
     * Read again from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Request codes 1 to 3 name the sound to set, both for runtime permission requests and as the
     * pending action stored while the write-settings screen is open.
     */
    private final static int RINGTONE_REQUEST_CODE = 1;
    private final static int NOTIFICATION_REQUEST_CODE = 2;
    private final static int ALARM_SOUND_REQUEST_CODE = 3;
    /**
     * Request code for the system write-settings screen, whose return onActivityResult handles.
     */
    private final static int WRITE_SETTINGS_PERMISSION_REQUEST_CODE = 50;

    /**
     * Switches that decide which context menu entries exist and whether onContextItemSelected acts
     * on them. All are true here.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Saves the shown list through the playlist manager service. The list travels through the
     * manager's static setCurrentPlaylist slot, and only the file name goes in the intent.
     */
    private void savePlaylist() {
        Intent fileIntent = new Intent("com.briritia.lagunissasabyanoffline.Audio199778.PlaylistManager.action.SAVE",
                null,
                this,
                Audio199778_PlaylistManager.class);
        fileIntent.putExtra("com.briritia.lagunissasabyanoffline.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // Set before startService, so the slot already holds this list when the save request is
        // sent.
        Audio199778_PlaylistManager.setCurrentPlaylist(playlist);
        startService(fileIntent);
    }

    /**
     * Next visibility for the blinking time text. It is toggled on every tick.
     */
    private boolean blinkOn  = false;
    /**
     * On each tick the current time is shown if blinkOn is true and hidden if it is false, then
     * the flag flips. From false the ticks alternate hidden, shown, hidden.
     */
    private BlinkController blinkTimer = new BlinkController(
            new Runnable() {
                @Override
                public void run() {
                    if (currentTime != null) {
                        if (blinkOn) {
                            currentTime.setVisibility(View.VISIBLE);
                        } else {
                            currentTime.setVisibility(View.INVISIBLE);
                        }
                        blinkOn = !blinkOn;
                    }
                }
            });

    /**
     * Started for a paused player from onServiceConnected, the Paused broadcast and the playlist
     * loaded path.
     */
    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Leaves the time text visible. It does nothing when the view was never found.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTime != null) {
            blinkTimer.stop();
            currentTime.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds the "listening to" share text for one item. The title is followed by whatever artist,
     * album and year are present in parentheses, joined by ", ". A web link has its uri appended.
     * Without a title the uri alone is used.
     */
    private String buildListeningText(AudioItem item) {
        String info = "";

        if (item != null) {
            String title = item.title;
            if (title != null &&
                    title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = (artist != null) && (artist.length() > 0);
                boolean haveAlbum = (album != null) && (album.length() > 0);
                boolean haveYear = (year != null) && (year.length() > 0);
                // Example: title "Intro", artist "Band", album "Live" and no year give "Intro
                // (Band, Live)". Only an album gives "Intro (Live)", and no extras give just
                // "Intro".
                if (haveArtist || haveAlbum || haveYear) {
                    info = title + " (";

                    if (haveArtist) {
                        info += artist;
                        if (haveAlbum) {
                            info += ", " + album;
                        }
                        if (haveYear) {
                            info += ", " + year;
                        }
                    } else if (haveAlbum) {
                        info += album;
                        if (haveYear) {
                            info += ", " + year;
                        }
                    } else if (haveYear) {
                        info += year;
                    }

                    info += ")";
                } else {
                    info = title;
                }
                // Web links get their address after a space, so the shared text carries a usable
                // link.
                if (item.isWebLink()) {
                    if (info.length() > 0) {
                        info += " ";
                    }
                    info += item.uri;
                }
            } else {
                // Without a title the uri stands in. If the uri is also empty, info stays "" and
                // only the format string remains.
                String uri = item.uri;
                if (uri != null &&
                        uri.length() > 0) {
                    info = item.uri;
                }
            }
        }

        // The listening_to format string wraps the built info, so the result carries that string's
        // text even when info is empty.
        return getString(R.string.listening_to, info);
    }

    /**
     * Plays the row at index. The index becomes the shown list's current index, the list is handed
     * to the service, and a play action carrying the index is sent. If the service is not bound
     * yet, binding starts and onServiceConnected finishes the update.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioItem item = null;

        // The item comes from the adapter only to check that the row exists. recyclerView must
        // have been set up by onCreate first.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(index);
        }
        if (item != null) {
            if (playerService != null) {
                // The service receives the shown list before the play intent, so the index in the
                // intent refers to this list.
                playerService.setPlaylist(playlist);
                playerService.trackIndex = 0;
                playerService.setAutoPlay(false);

                Intent intent = new Intent(playerService.getPlayAction(),
                        null,
                        this,
                        playerService.getClass());
                // The row index is sent as TRACK_INDEX.
                intent.putExtra("com.briritia.lagunissasabyanoffline.extra.TRACK_INDEX", index);
                startService(intent);

                // Clearing the cached title view makes updateSeekBar look it up and load the new
                // now-playing text, since it refreshes the title only when this field is null.
                trackTitle = null;
                // If service is not bound, start it, and it will finish coming up.
                // Otherwise, update the seekbar and Track Title if necessary.
                if (!serviceBound) {
                    serviceStarting = true;
                    bindService(intent, playerConnection, BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * The pause button is shown only when playing is true and the service holds this list. Every
     * other case shows play, so a track from another list never offers pause here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // For example, the service playing another list passes playing as true, yet this screen
        // still shows play.
        boolean startedFromThisActivity = playing && isCurrentPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (startedFromThisActivity) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (startedFromThisActivity) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Syncs the seek bar, times, title, play and pause buttons, and the ticker with the service.
     * The bar is enabled only while the service holds this list and carries real values only once
     * the player is prepared.
     */
    private void updateSeekBar() {
        // Looked up on every call, so a bar cleared in onStop or a new view after recreation is
        // picked up.
        seekbar = (SeekBar) findViewById(R.id.seekbar);
        if (seekbar != null) {
            if (playerService != null &&
                    isCurrentPlaylistPlaying()) {
                seekbar.setEnabled(true);
                if (playerService.isPrepared()) {
                    // The maximum is the track duration, so progress values and the
                    // POSITION_CHANGED extra share the duration's units.
                    seekbar.setMax(playerService.getDuration());
                    // A null trackTitle means the title view has not been looked up since onStop
                    // or playTrackAt. That is the signal that the now-playing text must be
                    // reloaded.
                    if (trackTitle == null) {
                        setTrackTitle(playerService.getNowPlayingText());
                    }

                    // -1 from the service means it has no position yet. The bar goes to 0 and the
                    // time reads "0:00", and a duration of -1 shows "0:00" the same way.
                    int position = playerService.getPosition();
                    if (position != -1) {
                        seekbar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekbar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = playerService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    // Starts a ticker chain while playing, which reposts itself once a second
                    // until playback stops.
                    if (playerService.isPlaying()) {
                        seekbar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    // An unprepared player shows an empty bar, and the maximum keeps its previous
                    // value.
                    seekbar.setProgress(0);
                }

                // The listener is installed again on every call. Only user drags act, so progress
                // set by code does not seek.
                seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int position, boolean fromUser) {
                        // A drag always updates the time text, but it seeks the service only while
                        // it holds this list.
                        if (fromUser && playerService != null) {
                            if (isCurrentPlaylistPlaying()) {
                                playerService.seekTo(position);
                            }
                            setCurrentTimeText(TimeFormatter.format(position));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // Buttons follow the service's actual playing state once the bar belongs to this
                // list.
                updatePlayPauseButtons(playerService.isPlaying());
            } else {
                // The bar is disabled while the service holds another list or is not bound, so a
                // drag cannot seek someone else's track.
                seekbar.setEnabled(false);
            }
        }
    }

    /**
     * Like setCurrentTimeText, it looks up the view on first use and ignores the text if the
     * layout has no such view.
     */
    private void setTotalTimeText(String text) {
        if (totalTime == null) {
            totalTime = (TextView) findViewById(R.id.time_total);
        }
        if (totalTime != null) {
            totalTime.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTime == null) {
            currentTime = (TextView) findViewById(R.id.time_current);
        }
        if (currentTime != null) {
            currentTime.setText(text);
        }
    }

    /**
     * Records the text in statusText before any view lookup, so saved state and the "no track"
     * comparisons still see it when the view is missing.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitle == null) {
            trackTitle = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitle != null) {
            trackTitle.setText(text);
        }
    }

    /**
     * Null or empty messages are ignored. Otherwise the single reused toast gets the new text and
     * is shown again.
     */
    private void showToast(String msg) {
        if (msg != null &&
                msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Turns fetched metadata into the track info dialog. The task and pending item are cleared at
     * once, and the dialog fields are filled and the dialog opened in a runnable posted to the
     * handler, which runs on the main thread whichever thread calls this.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo metadata) {
        // Clearing these first means a later cancel of the progress dialog finds no task and does
        // nothing.
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    // The progress dialog is removed, not just dismissed, so the next request
                    // creates it fresh and onPrepareDialog starts a new fetch.
                    removeDialog(DIALOG_GET_TRACK_INFO);

                    String lineSeparator = System.getProperty("line.separator");

                    // Without stream metadata only the item's title is shown, and the shoutcast
                    // section is left empty so updateTrackInfoViews hides it.
                    if (metadata == null || metadata == TrackInfo.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String songTitle = metadata.getSongTitle();
                        // A stream song title goes under the item title after a blank line. Item
                        // "Radio" with song "Tune" gives "Radio", an empty line, then "Tune".
                        if (songTitle.length() > 0) {
                            trackInfoTitle = item.title + lineSeparator;
                            trackInfoTitle += lineSeparator + songTitle;
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // A status of 0 reads as offline and any other value as online. Then come
                        // lines for current and unique listeners, peak listeners, maximum
                        // listeners and bitrate, each after a line separator.
                        trackInfoShoutcast = (metadata.status == 0) ? getString(R.string.metadata_status_offline) : getString(R.string.metadata_status_online);
                        trackInfoShoutcast += lineSeparator +
                                getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
                        trackInfoShoutcast += lineSeparator +
                                getString(R.string.metadata_peak_listeners, metadata.peakListeners);
                        trackInfoShoutcast += lineSeparator +
                                getString(R.string.metadata_max_listeners, metadata.maxListeners);
                        trackInfoShoutcast += lineSeparator +
                                getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    // Artist, album and year are emptied, so those dialog sections stay hidden for
                    // these items.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = item.description;

                    // A newly opened dialog starts at the top. Only a restored dialog uses a saved
                    // scroll offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(DIALOG_TRACK_INFO);
                }
            });
        }
    }

    /**
     * True only for a non-null uri that differs from lastBadHtml. A null uri therefore skips the
     * stream fetch and shows the dialog without details.
     */
    private boolean isNewLastBadHtml(String uri) {
        return ((uri != null) && !uri.equals(lastBadHtml));
    }

    private int displayRotation = -1;

    /**
     * Assumes telephony when the TelephonyManager cannot be obtained. It reports false only when
     * the phone type is NONE, and then the ringtone entry is not offered.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                hasTelephony = false;
            }
        }

        return hasTelephony;
    }

    /**
     * Before API 23 writing system settings is granted with the app, so only later versions ask
     * Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT < 23) {
            return true;
        } else {
            // Must be running on Marshmallow or later.
            return Settings.System.canWrite(this);
        }
    }

    /**
     * Records the pending sound request and row, then asks for confirmation. Yes opens the system
     * write-settings screen for this app, and onActivityResult continues the flow from there. No
     * or cancel clears the pending pair.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
        permissionRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        // Show a dialog explaining why we need the permission now, and ask for it,
        // unless the user says, "No, thanks."
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The same listener serves both buttons, so the button id in which
                        // separates yes from no.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The write settings permission is not part of the normal
                                // requestPermissions() flow, so send the user to the permission
                                // management screen for our app. We will return here in onActivityResult().
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: data limits the settings screen to this
                                // application's own write-settings switch.
                                intent.setData(Uri.parse("package:com.briritia.lagunissasabyanoffline"));
                                startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQUEST_CODE);
                                break;

                            default:
                                // Any answer other than yes ends the flow and forgets the pending
                                // action and row.
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Handles only the return from the write-settings screen. Other request codes go straight to
     * the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        switch (requestCode) {

            case WRITE_SETTINGS_PERMISSION_REQUEST_CODE:
                // The settings screen does not report the grant, so the result code is ignored and
                // the permission is checked again.
                if (canWriteSettings()) {
                    // Continues the stored flow at the storage permission step. For example, a
                    // stored ringtone request for row 4 goes on as requestStoragePermission(1, 4),
                    // which sets the ringtone once storage access is granted.
                    if (permissionRequestCode != -1 &&
                            pendingTrackIndex != -1) {
                        // Resume whatever we were trying to do before we had to ask user for
                        // permission to write to device settings.
                        requestStoragePermission(permissionRequestCode, pendingTrackIndex);
                    }
                } else {
                    // Still not allowed to write settings, so the flow ends here.
                    permissionRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }

        // The superclass always sees the result too, including the write-settings case.
        super.onActivityResult(requestCode, resultCode, resultData);
    }

    /**
     * Asks the playlist manager to load this activity's saved playlist file. maxAgeMillis goes
     * along as MAX_AGE_MILLISECS, and the outcome comes back as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        final Intent intent = new Intent("com.briritia.lagunissasabyanoffline.Audio199778.PlaylistManager.action.LOAD",
                null,
                this,
                Audio199778_PlaylistManager.class);
        intent.putExtra("com.briritia.lagunissasabyanoffline.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // onCreate passes one day here (86,400,000 ms = 24 × 60 × 60 × 1000) or 0 while a track
        // info dialog is being restored. onRestart passes one day.
        intent.putExtra("com.briritia.lagunissasabyanoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Shows the current list. The adapter is created on the first call and only given the new list
     * afterwards. The saved scroll position is then restored, and playback from row 0 is started
     * when refreshOnRestart is set.
     */
    private void refreshListAdapter() {
        if (recyclerView != null) {
            // This activity fills all three listener roles of the adapter, and the row layout is
            // specific to this list.
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(
                        new PlaylistAdapter(this,
                                this,
                                this,
                                playlist,
                                R.layout.audio_list_row_audio199778));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Uses the activity's own preferences file, the same one savePlaylistPosition writes.
            // With no saved value the list goes to row 0.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt(PREFS_LAST_LISTINDEX, 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // Playback starts from the first track only if the player is stopped, or paused on
            // some other list. Either way the flag is cleared so this happens at most once.
            if (refreshOnRestart &&
                    playlist != null &&
                    playerService != null) {
                // Begin playing the first track if the player is stopped, or paused on another playlist.
                Playlist playing = playerService.getPlaylist();
                boolean samePlaylist = playlist.isSameAs(playing);
                if ((playerService.isStopped()) ||
                        (playerService.isPaused() &&
                                !samePlaylist)) {
                    playTrackAt(0);
                }
                refreshOnRestart = false;
            }
        }
    }

    /**
     * Maps the three RingtoneManager types to their display names for the error toasts. Any other
     * value throws, and callers here pass only those three.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String typeName = "";
        switch (ringtoneType) {
            case RingtoneManager.TYPE_NOTIFICATION :
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM :
                typeName = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_RINGTONE :
                typeName = getString(R.string.ringtone);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return typeName;
    }

    /**
     * Hands the track at trackIndex to SetRingtoneService as the ringtone, notification sound or
     * alarm sound. Each refusal gets its own toast: storage not mounted, no list, invalid row,
     * live stream, or a ringtone on a device without telephony.
     */
    private void setRingtoneFromTrack(int trackIndex, int ringtoneType) {
        // External storage must be mounted. Otherwise a toast names the sound type that could not
        // be set.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem item = null;

            if (playlist != null) {
                // An out-of-range index leaves item null, which ends in the "could not get
                // selected item" toast.
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }

                if (item != null) {
                    // Live streams cannot become sounds. The toast names the requested type.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        // Only the ringtone needs a phone. Notification and alarm sounds are still
                        // allowed on devices without telephony.
                        if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            // The service gets the item, the list's asset folder and the sound
                            // type. Its result comes back as broadcasts that SetRingtoneReceiver
                            // receives without changing the screen.
                            Intent intent =
                                    new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.briritia.lagunissasabyanoffline.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.briritia.lagunissasabyanoffline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.briritia.lagunissasabyanoffline.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            // External storage is unavailable.
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A yes and no dialog. The click listener receives both buttons, and the cancel listener
     * handles back and outside taps, which press neither button.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.yes, clickListener)
                .setNegativeButton(android.R.string.no, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Makes sure the app may write external storage before setting the sound for trackIndex. With
     * permission already held it acts at once and clears the pending pair. Otherwise it requests
     * the permission, with an explanation first when the system suggests one, and
     * onRequestPermissionsResult finishes the flow.
     */
    private void requestStoragePermission(final int requestCode, final int trackIndex) {
        permissionRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        // ContextCompat returns the right answer below API 23 too, where permissions are granted
        // with the app.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // True after an earlier refusal. The explanation dialog comes first, and yes then
            // triggers the system request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show a dialog explaining why we need the permission now, and ask for it,
                // unless the user says, "No, thanks."
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // Uses the stored request code, which this method set just
                                    // above, so the result arrives under the same code.
                                    ActivityCompat.requestPermissions(Audio199778.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            permissionRequestCode);
                                    break;

                                default:
                                    permissionRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            permissionRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    });
            } else {
                // The request code is returned to onRequestPermissionsResult, which uses it to
                // pick the sound type.
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // We already have permission, so proceed with requested operation.
            switch (requestCode) {
                // Request codes 1, 2 and 3 map to the ringtone, notification and alarm types. The
                // stored row is the one whose track is used.
                case RINGTONE_REQUEST_CODE :
                    setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_REQUEST_CODE :
                    setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_SOUND_REQUEST_CODE :
                    setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // The flow is complete, so the pair returns to -1.
            permissionRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Finishes a storage permission request. A grant sets the sound type that belongs to the
     * request code for the stored row, and a refusal does nothing. In every branch, including
     * other request codes, the pending pair is cleared afterwards.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_REQUEST_CODE:
                // An empty result array, as for an interrupted request, counts as a refusal.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case NOTIFICATION_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case ALARM_SOUND_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Cleared even for codes handled by the superclass.
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * The preference defaults to SEQUENTIAL, so the fallbacks below apply only when the
     * preferences object is null.
     */
    private Playlist.ShuffleMode getShuffleModePref() {
        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = getSharedPreferences(PREFS_FILENAME, MODE_PRIVATE);
        if (prefs != null) {
            // The stored value is always a constant name written by setShuffleMode through
            // mode.name(), so valueOf can turn it back into the mode.
            mode = Playlist.ShuffleMode.valueOf(
                    prefs.getString(PREFS_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        // Reached only when no preferences object was returned. The shown list's mode wins over
        // the service's.
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (playerService != null) {
                mode = playerService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Shows the mode on the shuffle button. SHUFFLE tints the current icon with the theme color,
     * and SEQUENTIAL or anything else resets the shuffle icon and dims it with inactiveColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        // Change shuffle mode indicator.
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (mode) {
                // Only the tint changes for SHUFFLE, so the icon stays the shuffle drawable set
                // earlier by the layout or the other branches.
                case SHUFFLE:
                    indicator.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SEQUENTIAL:
                    indicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    indicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode everywhere it matters: on the shown list, reshuffled for SHUFFLE, on
     * the service's list, on the button, in the row order, and in preferences. A non-empty message
     * is shown as a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        // Turning shuffle off only records the mode. The list is not put back in order here.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // Without a bound service only the shown list changes, and the service's list picks up the
        // mode when a list is next handed over.
        Playlist playingPlaylist = (playerService != null) ? playerService.getPlaylist() : null;
        if (playingPlaylist != null) {
            playingPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // Shuffle the playing playlist too, unless it is identical to the one shown.
                if ((playlist == null) || !playingPlaylist.contentEquals(playlist)) {
                    playingPlaylist.shuffle();
                }
            }
        }
        // The indicator takes the mode passed in, not a value read back from preferences.
        updateShuffleIndicator(mode);
        // The rows show the new order, so a tap plays the track its row shows.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }

        // Saved in the named file that getShuffleModePref reads, so the menu check marks and later
        // lists follow the new mode.
        SharedPreferences prefs = getSharedPreferences(PREFS_FILENAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFS_PLAYLIST_MODE, mode.name());
                // commit writes synchronously, so a getShuffleModePref call right after this
                // already sees the new mode.
                editor.commit();
            }
        }

        // Menu choices pass null and stay silent. The indicator button passes a message.
        if (message != null &&
                message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Same scheme as getShuffleModePref, with OFF as the stored default and the fallbacks used
     * only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatModePref() {
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getSharedPreferences(PREFS_FILENAME, MODE_PRIVATE);
        if (prefs != null) {
            // The stored name comes from setRepeatMode through mode.name(), so valueOf gets a
            // constant name.
            mode = Playlist.RepeatMode.valueOf(
                    prefs.getString(PREFS_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (playerService != null) {
                mode = playerService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * OFF and unknown modes show the plain repeat icon dimmed. ONE_TRACK shows the repeat-one icon
     * and ALL_TRACKS the plain icon, both in the theme color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        // Change repeat mode indicator.
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (mode) {
                case OFF:
                    indicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                // Only ONE_TRACK changes the drawable itself, so single repeat is told apart by
                // the icon and not just by its tint.
                case ONE_TRACK:
                    indicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    indicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    indicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a repeat mode to the service through its setter, to the shown list's field, to the
     * indicator and to the named preferences file. Like shuffle, it shows the message only when
     * one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // The service's mode is set directly because it may be playing a different Playlist
        // instance from the one shown.
        if (playerService != null) {
            playerService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);

        SharedPreferences prefs = getSharedPreferences(PREFS_FILENAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // The key is read back by getRepeatModePref for the menu, the indicator and newly
                // built lists.
                editor.putString(PREFS_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if (message != null &&
                message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * -1 means derive the color from the toolbar theme's text color. If the theme attribute is
     * missing, the previous themeColor stays. -1 is also the int value of opaque white 0xFFFFFFFF,
     * so that swatch takes the theme path too. inactiveColor is the theme's inactive variant, used
     * for the shuffle and repeat indicators when idle.
     */
    private void applyToolbarColors(int themeColor) {
        // The theme path looks up the toolbar theme, takes its color and derives a readable text
        // color from it.
        if (themeColor == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                this.themeColor = ThemeUtils.getTextColorFor(ThemeUtils.getThemeColor(this, toolbarTheme));
            }
        } else {
            this.themeColor = themeColor;
        }
        // inactiveColor starts as the active color and is replaced only when the toolbar theme
        // attribute exists, so both colors match when there is no such theme.
        inactiveColor = this.themeColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getIconColorFor(ThemeUtils.getThemeColor(this, toolbarTheme), this.themeColor);
        }

        // Find the controls that need this color:
        // PREV/NEXT, PLAY/PAUSE, TRACK TITLE, CURRENT/TOTAL TIME, SHUFFLE, REPEAT
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.themeColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(this.themeColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat start with the idle color. updateShuffleIndicator and
        // updateRepeatIndicator switch them to themeColor when a mode is active.
        ImageView indicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(this.themeColor);
        }
    }

    /**
     * Rebuilds the list from the resource arrays through the playlist manager and saves it
     * afterwards. A playlist shell with the fixed id, the stored modes and this class name goes
     * through the static slot, and the intent carries the resource array ids. The result comes
     * back as PLAYLIST_EXPANDED or ERROR, and the refresh spinner runs until then.
     */
    private void startPlaylistExpand() {
        Intent intent = new Intent("com.briritia.lagunissasabyanoffline.Audio199778.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio199778_PlaylistManager.class);

        // The shell has no tracks yet and only carries identity and modes. The manager fills it
        // from the arrays named in the intent.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // Same id as the list built directly in onCreate.
        builder.id = "Audio199778/playlist_673943_450419_199778";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleModePref();
        builder.repeatMode = getRepeatModePref();
        builder.ownerClassName = getClass().getName();
        // Placed in the slot before startService, so the expand request finds this shell there.
        Audio199778_PlaylistManager.setCurrentPlaylist(builder.build());

        // Four parallel resource arrays: the files, titles, descriptions and types of the tracks.
        intent.putExtra("com.briritia.lagunissasabyanoffline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio199778_track_files);
        intent.putExtra("com.briritia.lagunissasabyanoffline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio199778_track_titles);
        intent.putExtra("com.briritia.lagunissasabyanoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio199778_track_descriptions);
        intent.putExtra("com.briritia.lagunissasabyanoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio199778_track_types);
        intent.putExtra("com.briritia.lagunissasabyanoffline.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // Asks the manager to write the expanded list to PLAYLIST_FILENAME too, so a later
        // startPlaylistLoad finds it.
        intent.putExtra("com.briritia.lagunissasabyanoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Runs a spinner in the refresh action, or records the request if the menu does not exist
        // yet.
        showRefreshProgress();
    }

    // If the new playlist matches the currently playing playlist,
    // try to retain the current track position, then hand it to the player.
    private void retainTrackPosition(Playlist newPlaylist) {
        // Nothing happens without a bound service or a new list. Otherwise the service always ends
        // up with the new list, unless the check below returns early.
        if ((playerService != null) && (newPlaylist != null)) {
            // A service without a list skips the index and state copy and simply receives the new
            // list.
            Playlist currentPlaylist = playerService.getPlaylist();
            if (currentPlaylist != null) {
                // Runs before the content comparison below.
                Playlist.prepareCompare();
                // At both call sites the shown list has just been replaced by newPlaylist, so this
                // compares the service's list with the new one. Equal content skips the index
                // search but still copies the state and hands the list over.
                if (!currentPlaylist.contentEquals(playlist)) {
                    // They have different content, so proceed with retaining the position.
                    if (!currentPlaylist.isSameAs(newPlaylist)) {
                        // The service is on an unrelated list, so the new list is not handed over
                        // and keeps its own index and state.
                        return;
                    }
                    // Trusts the old list's index only if it points at the item the service is
                    // actually playing.
                    int currentIndex = currentPlaylist.getCurrentIndex();
                    // Otherwise the playing item is searched in the new list. Example: the service
                    // plays an item that was at index 3, and the rebuilt list has it at index 5,
                    // so the new current index becomes 5.
                    if (currentIndex == -1 ||
                            !AudioItem.areSame(currentPlaylist.getItem(currentIndex),
                                    playerService.getCurrentItem())) {
                        AudioItem currentItem = playerService.getCurrentItem();
                        if (currentItem != null) {
                            // Matching by item comes first. Matching by uri is the fallback when
                            // the rebuilt item is not equal by indexOf.
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                // When both searches fail the index stays -1, and isValidIndex
                                // below rejects it.
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index that does not fit the new list leaves its current index unchanged.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The new list records the player's state, which savePlaylistPosition stores under
                // playerState.
                newPlaylist.playerState = playerService.getState();
            }
            // From here the service plays from the new instance, so later adoption in
            // onServiceConnected sees the same object.
            playerService.setPlaylist(newPlaylist);
            playerService.trackIndex = 0;
        }
    }

    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Handles the playlist manager's broadcasts. It is registered in onStart and unregistered in
     * onStop, so results that arrive while the screen is stopped are not applied.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.briritia.lagunissasabyanoffline.Audio199778.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Content values have been loaded from playlist file on background thread.
                // Move them into the list's adapter.

                boolean reset = (playerService != null) &&
                        (playerService.getPlaylist() == null || playerService.getPlaylist().isSameAs(playlist));

                // The reset flag above is computed before playlist is replaced, so it compares the
                // service's list with the old shown list. The stored modes then override whatever
                // the loaded file carried.
                Playlist.RepeatMode repeatMode = getRepeatModePref();
                Playlist.ShuffleMode shuffleMode = getShuffleModePref();
                // The manager returns the loaded list through its static slot. A null slot leaves
                // everything as it was.
                Playlist newPlaylist = Audio199778_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The position is kept before the rows are rebuilt, so the highlighted current
                    // track survives the reload.
                    retainTrackPosition(playlist);
                    // Besides rebuilding the rows, this restores the scroll position saved by
                    // savePlaylistPosition.
                    refreshListAdapter();
                    updateShuffleIndicator(getShuffleModePref());
                    updateRepeatIndicator(getRepeatModePref());

                    // Persist the playlist with its shuffle and repeat modes.
                    savePlaylist();

                    // When the service had no list or the old shown one, it now gets the loaded
                    // instance even if retainTrackPosition returned early.
                    if (reset) {
                        playerService.setPlaylist(playlist);
                        playerService.trackIndex = 0;
                    }

                    // The seek bar and buttons are re-synced because isCurrentPlaylistPlaying may
                    // have changed with the new instance.
                    updateSeekBar();
                    // A paused player on this list blinks again, as in onServiceConnected.
                    if ((playerService != null) &&
                            isCurrentPlaylistPlaying() &&
                            (playerService.getState() == AudioService.PlayerState.Paused)) {
                        startBlinking();
                    }
                }
            } else if ("com.briritia.lagunissasabyanoffline.Audio199778.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist file was usable, so the list is rebuilt from the resource
                // arrays, which saves it afterwards.
                startPlaylistExpand();
            } else if ("com.briritia.lagunissasabyanoffline.Audio199778.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Content values have been expanded on background thread.

                boolean reset = (playerService != null) &&
                        (playerService.getPlaylist() == null || playerService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = getRepeatModePref();
                Playlist.ShuffleMode shuffleMode = getShuffleModePref();
                Playlist newPlaylist = Audio199778_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    retainTrackPosition(playlist);
                    refreshListAdapter();
                    updateShuffleIndicator(getShuffleModePref());
                    updateRepeatIndicator(getRepeatModePref());

                    // Same hand-over as the loaded case. The expanded list is not saved here,
                    // because the expand request already asked the manager to save it.
                    if (reset) {
                        playerService.setPlaylist(playlist);
                        playerService.trackIndex = 0;
                    }
                }

                // The spinner stops even when the slot held no list.
                hideRefreshProgress();
            } else if ("com.briritia.lagunissasabyanoffline.Audio199778.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Loading or expanding must have failed.
                String statusStr = intent.getStringExtra("com.briritia.lagunissasabyanoffline.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    // The STATUS extra must be a PlaylistStatus constant name. A missing extra
                    // skips the whole branch.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        // Only an expand error stops the spinner. Load errors change nothing on
                        // screen.
                        case ERROR_EXPANDING :
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Up-navigation asks the shared helper with the "material" style whether a parent screen is
     * reachable.
     */
    @Override
    protected boolean isParentReachable() {
        return navigationHelper.canReachParent(this, "material");
    }

    /**
     * With the menu item present the spinner replaces the refresh icon. Without it, progressActive
     * remembers the request so onCreateOptionsMenu can show the spinner later.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            progressActive = false;
        } else {
            progressActive = true;
        }
    }

    /**
     * Also clears any pending request, so a menu created later does not show a stale spinner.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        progressActive = false;
    }

    /**
     * Builds the controls and the list. It inflates the control stub, wires the buttons, sets up
     * the recycler, restores saved state, then either starts a playlist load, builds the list
     * directly, or waits for a load already running. Finally it applies the initial colors.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio199778_activity_title);

        // The controls come from a ViewStub, so layouts without the stub simply have no controls,
        // and every lookup below tolerates null.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from the music_controls layout instead of
            // taking the stub's id.
            musicControls.setInflatedId(View.NO_ID);
            // A stub that produced no view is hidden, so it takes no space.
            if (musicControls.inflate() == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        // Every control button shares this activity's onClick, which tells them apart by view id.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }

        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }

        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            indicator.setOnClickListener(this);
        }

        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        // The layout must contain the recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets the recycler skip relayout of itself when rows change.
        recyclerView.setHasFixedSize(true);

        // Kept in a field for scrollToPosition and for findFirstCompletelyVisibleItemPosition in
        // savePlaylistPosition.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Looked up only once, when the field still holds -1.
        if (themeId == -1) {
            themeId = AppInfo.getThemeId(this);
        }

        boolean restoringTrackInfo = false;
        // Restores the dialog, title, spinner and menu state written by onSaveInstanceState after
        // a configuration change.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(KEY_ShowingTrackInfo);
            lastBadHtml = savedInstanceState.getString(KEY_LastBadHtml);
            pendingTrackInfoItem = savedInstanceState.getParcelable(KEY_GettingTrackInfo);
            // Either a pending fetch or an open dialog counts as restoring, and that changes the
            // max age of the playlist load below.
            restoringTrackInfo = (pendingTrackInfoItem != null) || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString(KEY_TrackInfoTitle);
            trackInfoAlbum = savedInstanceState.getString(KEY_TrackInfoAlbum);
            trackInfoArtist = savedInstanceState.getString(KEY_TrackInfoArtist);
            trackInfoYear = savedInstanceState.getString(KEY_TrackInfoYear);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TrackInfoShoutcast);
            trackInfoDescription = savedInstanceState.getString(KEY_TrackInfoDescription);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TrackInfoScrollY, 0);

            statusText = savedInstanceState.getString(KEY_StatusText);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // progressActive is restored as a pending request, so onCreateOptionsMenu shows the
            // spinner once the menu exists.
            progressActive = savedInstanceState.getBoolean(KEY_StartProgressWhenActionReady);
            needRefreshAction = savedInstanceState.getBoolean(KEY_NeedRefreshAction);

            playlistExpandable = savedInstanceState.getBoolean(KEY_PlaylistIsExpandable);
        }

        // Cleared on every creation, so playback never starts automatically from a fresh screen.
        refreshOnRestart = false;

        // When the manager is not busy, expandability is checked from the track types and files.
        // If it is already loading, no new load starts here.
        if (!Audio199778_PlaylistManager.isLoading(this)) {
            // Determine whether the playlist is expandable.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio199778_track_types,
                    R.array.Audio199778_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Normally a saved file up to one day old is accepted (86,400,000 ms). 0 is passed
                // while a track info dialog is shown or restored.
                startPlaylistLoad((!showingTrackInfo && !restoringTrackInfo)? 86400000L : 0L);
            } else {
                // A list that cannot expand is built synchronously from the four resource arrays,
                // so it needs neither the manager nor a refresh action.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio199778/playlist_673943_450419_199778";
                // Same parallel arrays that startPlaylistExpand passes to the manager.
                Playlist.PlaylistBuilder loaded = builder.addTracks(this,
                        R.array.Audio199778_track_files,
                        R.array.Audio199778_track_titles,
                        R.array.Audio199778_track_descriptions,
                        R.array.Audio199778_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = getShuffleModePref();
                loaded.repeatMode = getRepeatModePref();
                loaded.ownerClassName = getClass().getName();
                playlist = loaded.build();
                refreshListAdapter();
            }
        } else {
            // A fresh start while a load is running works out expandability itself. After
            // recreation the restored values stay.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Audio199778_track_types,
                        R.array.Audio199778_track_files);
            }

            // An expand still running from before the recreation keeps its spinner.
            if (Audio199778_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Volume keys on this screen change the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The banner goes into contentAdLayout. onRestart refreshes it only for expandable lists.
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.setupBanner(this, adLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 takes the color from the toolbar theme until onToolbarSwatchReady supplies real
        // colors.
        applyToolbarColors(-1);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * The parent activity class names come from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Builds the options menu. Share is pinned to the toolbar with its icon or removed, and
     * refresh is kept only for expandable lists. A spinner request made earlier is shown once the
     * refresh item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Add the Share menu item if and only if it's enabled. When it is, make sure the
        // action is "always".
        if (shareMenuEnabled) {
            // Share always appears as a toolbar action with its share icon.
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Keeping refreshMenuItem lets showRefreshProgress and hideRefreshProgress reach the
        // action view later.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressActive) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
            if (shuffleSubMenu != null) {
                Playlist.ShuffleMode mode = getShuffleModePref();
                // The check mark follows the stored preference. SEQUENTIAL marks "off" and any
                // other mode marks "on".
                MenuItem item = shuffleSubMenu.findItem((mode == Playlist.ShuffleMode.SEQUENTIAL)
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatSubMenu = repeatItem.getSubMenu();
            if (repeatSubMenu != null) {
                // Starts with the "off" item, so a mode not listed in the switch still marks off.
                int itemId = R.id.repeat_mode_off;
                Playlist.RepeatMode mode = getRepeatModePref();
                switch (mode) {
                    case OFF: itemId = R.id.repeat_mode_off; break;
                    case ONE_TRACK: itemId = R.id.repeat_mode_single; break;
                    case ALL_TRACKS: itemId = R.id.repeat_mode_all; break;
                }
                MenuItem item = repeatSubMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the toolbar and menu items. Share, go to current, repeat, refresh and stop are
     * reported as handled here, and anything left unhandled goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            // Builds share text from the service's now-playing text and, for web links, the uri.
            // Without a prepared player it uses the shown list's current item. If the result is
            // empty the text names the app.
            case R.id.share: {
                String info = "";
                // Only a prepared player gives a reliable now-playing text, and the "no track"
                // placeholder is never shared.
                if (playerService != null &&
                        playerService.isPrepared()) {
                    String name = playerService.getNowPlayingText();
                    if (name != null &&
                            name.length() > 0 &&
                            !name.equals(getString(R.string.no_track))) {
                        info = getString(R.string.listening_to, name);
                    }
                    AudioItem audioItem = playerService.getCurrentItem();
                    if (audioItem != null &&
                            audioItem.isWebLink()) {
                        if (info.length() > 0) {
                            info += " ";
                        }
                        info += audioItem.uri;
                    }
                } else if (playlist != null &&
                        playlist.getCurrentIndex() != -1) {
                    // Uses the shown list's current item, which the prev and next buttons move
                    // even without playback.
                    info = buildListeningText(playlist.getCurrentItem());
                }

                // Falls back to "listening to" with the app's name when no track text could be
                // built.
                if (info.length() == 0) {
                    info = getString(R.string.listening_to, AppInfo.getAppName(this, themeId));
                }

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, info);

                startActivity(sendIntent);

                handled = true;
                break;
            }

            case R.id.goto_current_track:
                // Scrolls only while the service holds this list and it has a current index.
                // Otherwise a toast says there is no current track.
                if (isCurrentPlaylistPlaying() && playlist.getCurrentIndex() != -1) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;

            // handled stays false for the shuffle items, so super.onOptionsItemSelected also sees
            // them once the mode is set.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            // The repeat items act only when a list exists, and only then are they reported as
            // handled.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            // The scroll position is saved first, so refreshListAdapter can restore it when the
            // expanded list arrives.
            case R.id.refresh:
                savePlaylistPosition();
                startPlaylistExpand();

                handled = true;
                break;

            // Stopping goes through a stop-action intent to the service instead of a direct call.
            case R.id.stop:
                if (playerService != null) {
                    Intent intent = new Intent(playerService.getStopAction(),
                            null,
                            this,
                            playerService.getClass());
                    startService(intent);
                }

                handled = true;
                break;
        }

        // Unhandled items, and the shuffle items, are passed to the superclass.
        return(handled) || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onToolbarSwatchReady(int tintColor, int textColor) {
        // A tint color of -1 means no swatch color, so the controls keep their background. The text
        // color is still applied, where -1 selects the theme color.
        if (tintColor != -1) {
            // The swatch color becomes the background of the control bar.
            toolbarColor = tintColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(textColor);
    }

    /**
     * Handles every control button by view id. Play, pause and stop go to the service as action
     * intents. Prev and next move the service only when it holds this list, and otherwise move the
     * shown list's cursor. Shuffle toggles and repeat cycles through its modes.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                // Play always hands the shown list to the service first, so pressing play switches
                // the player from another list to this one.
                if (playerService != null) {
                    playerService.setPlaylist(playlist);
                    playerService.trackIndex = 0;
                    Intent intent = new Intent(playerService.getPlayAction(),
                            null,
                            this,
                            playerService.getClass());
                    // Plays the shown list's current row, or row 0 when there is no list.
                    intent.putExtra("com.briritia.lagunissasabyanoffline.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    // The player type 0 is passed here and in onStart.
                    intent.putExtra("com.briritia.lagunissasabyanoffline.extra.PLAYER_TYPE", 0);

                    startService(intent);
                }
            } else if (id == R.id.pause) {
                if (playerService != null) {
                    // Pause sends the service's pause action without checking which list it holds.
                    Intent intent = new Intent(playerService.getPauseAction(),
                            null,
                            this,
                            playerService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (playerService != null) {
                    Intent intent = new Intent(playerService.getStopAction(),
                            null,
                            this,
                            playerService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // While the service holds this list it moves to the previous track itself.
                if (isCurrentPlaylistPlaying()) {
                    Intent intent = new Intent(playerService.getPrevAction(),
                            null,
                            this,
                            playerService.getClass());
                    startService(intent);
                } else {
                    // Otherwise only the shown list's current index moves back and the rows are
                    // redrawn. Nothing plays until play or a row is tapped.
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    Intent intent = new Intent(playerService.getNextAction(),
                            null,
                            this,
                            playerService.getClass());
                    startService(intent);
                } else {
                    // Same as prev. MANUAL marks the move as a user choice for Playlist.next.
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // The button toggles between SEQUENTIAL and SHUFFLE based on the stored
                // preference, and the toast says which mode is now active.
                if (getShuffleModePref() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatModePref();
                // The button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
                // for each step.
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Releases what outlives onStop: any running metadata task, the pending item and the service
     * reference. Unbinding and receiver removal already happened in onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackInfoItem = null;

        // The reference is dropped here, not in onServiceDisconnected, so it cannot keep the
        // service object reachable after the activity ends.
        playerService = null;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable lists reload on restart. The ad banner is refreshed in the same case.
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio199778_PlaylistManager.getStatus(this);
            // An EXPANDED status re-runs the expansion. A SAVED status reloads the file with the
            // one-day age limit. Other statuses start nothing.
            if (status == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    /**
     * Stores the first fully visible row, plus the shown list's player state and current index, in
     * the activity's own preferences. refreshListAdapter reads back only the row.
     */
    private void savePlaylistPosition() {
        if (layoutManager != null) {
            // NO_POSITION, which happens when no row is fully visible, is stored as 0.
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == RecyclerView.NO_POSITION) {
                firstVisibleItem = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(PREFS_LAST_LISTINDEX, firstVisibleItem);
                    // Without a list only the scroll row is saved.
                    if (playlist != null) {
                        editor.putString(PREFS_PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(PREFS_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    // Synchronous, so the values are on disk before the activity can be stopped.
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Runs on every pause, so leaving the screen in any way keeps the scroll position.
        savePlaylistPosition();
        // Clears the flag set in onRetainCustomNonConfigurationInstance.
        retainingInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the dialog and title state that onCreate restores. The pending item goes in only
        // when a fetch is pending, and onCreate reads a missing entry as null.
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null) {
            outState.putParcelable(KEY_GettingTrackInfo, pendingTrackInfoItem);
        }

        outState.putString(KEY_LastBadHtml, lastBadHtml);
        outState.putBoolean(KEY_ShowingTrackInfo, showingTrackInfo);
        // The scroll offset is read from the live dialog view only while the dialog is showing.
        // Otherwise the key is absent and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(KEY_TrackInfoScrollY, trackInfoScrollY);
            }
        }
        outState.putString(KEY_TrackInfoTitle, trackInfoTitle);
        outState.putString(KEY_TrackInfoAlbum, trackInfoAlbum);
        outState.putString(KEY_TrackInfoArtist, trackInfoArtist);
        outState.putString(KEY_TrackInfoYear, trackInfoYear);
        outState.putString(KEY_TrackInfoShoutcast, trackInfoShoutcast);
        outState.putString(KEY_TrackInfoDescription, trackInfoDescription);

        // Saved under StartProgressWhenActionReady, so the spinner request survives recreation.
        outState.putBoolean(KEY_StartProgressWhenActionReady, progressActive);
        outState.putBoolean(KEY_NeedRefreshAction, needRefreshAction);
        outState.putBoolean(KEY_PlaylistIsExpandable, playlistExpandable);

        outState.putString(KEY_StatusText, statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is retaining this instance.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stops listening for metadata on the pending track: its task is cancelled and dropped with
     * the pending item, so a later cancel finds nothing to cancel.
     */
    void cancelTrackInfoLoad() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
    }

    /**
     * Provides the miniplayer view for the next playback update: the seek bar, times and title
     * are looked up again and the progress ticker runs while the service plays.
     */
    void startTrackInfoUpdates() {
        updateSeekBar();
    }

    /**
     * Fills the track info dialog's view from the trackInfo fields. Nothing happens before the
     * dialog's view exists or while showingTrackInfo is false.
     */
    void updateTrackInfoViews() {
        // Each optional section has a heading, a divider line and a text view, shown together when
        // its text is non-empty and hidden together otherwise. The title is always shown, with a
        // placeholder when it is empty.
        if (trackInfoView != null) {
            if (showingTrackInfo) {
                TextView titleTV = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleTV != null) {
                    // An empty title shows the "track has no title" string instead of a blank
                    // line.
                    if (trackInfoTitle != null &&
                            trackInfoTitle.length() > 0) {
                        titleTV.setText(trackInfoTitle);
                    } else {
                        titleTV.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Hiding with GONE lets the following sections move up into the free space.
                final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                final TextView artistTV = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null &&
                        trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistTV != null) {
                        artistTV.setText(trackInfoArtist);
                        artistTV.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistTV != null) {
                        artistTV.setVisibility(View.GONE);
                    }
                }

                final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = trackInfoView.findViewById(R.id.album_line);
                final TextView albumTV = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null &&
                        trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumTV != null) {
                        albumTV.setText(trackInfoAlbum);
                        albumTV.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumTV != null) {
                        albumTV.setVisibility(View.GONE);
                    }
                }

                final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = trackInfoView.findViewById(R.id.year_line);
                final TextView yearTV = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null &&
                        trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearTV != null) {
                        yearTV.setText(trackInfoYear);
                        yearTV.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearTV != null) {
                        yearTV.setVisibility(View.GONE);
                    }
                }

                final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastTV = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null &&
                        trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTV != null) {
                        shoutcastTV.setText(trackInfoShoutcast);
                        shoutcastTV.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastTV != null) {
                        shoutcastTV.setVisibility(View.GONE);
                    }
                }

                final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionTV = (TextView) trackInfoView.findViewById(R.id.description_text);
                // Only the description section restores the scroll offset, since it is the section
                // long enough to scroll.
                if (trackInfoDescription != null &&
                        trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTV != null) {
                        descriptionTV.setText(trackInfoDescription);
                        descriptionTV.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after layout has measured the new text.
                        // A direct scrollTo would be limited by the old content height.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionTV != null) {
                        descriptionTV.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Runs on every showDialog. The info dialog gets its fields refreshed, and the progress
        // dialog starts a metadata fetch for the pending item each time it is shown.
        if (id == DIALOG_TRACK_INFO) {
            updateTrackInfoViews();
        } else if (id == DIALOG_GET_TRACK_INFO) {
            // The pending item was set by the context menu's track info entry or restored in
            // onCreate.
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                // Live streams ask the stream for Icy metadata. Assets read the packaged file
                // through a file descriptor. Anything else is read through its uri.
                if (item.type.isLiveStream()) {
                    // A uri equal to lastBadHtml skips the network fetch and opens the dialog at
                    // once with empty metadata.
                    if (isNewLastBadHtml(item.uri)) {
                        pendingTrackInfoItem = item;
                        // Kept in trackInfoTask, so cancelling the progress dialog or destroying
                        // the activity stops the fetch.
                        IcyMetadataTask icyTask = new IcyMetadataTask(
                                new AudioPlayerActivityTrackListener(this, item));
                        trackInfoTask = icyTask;
                        icyTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, TrackInfo.empty());
                    }
                } else {
                    // Fetch metadata asynchronously, then show it in the track info dialog.
                    pendingTrackInfoItem = item;
                    // One callback serves both the asset task and the local task, and reports the
                    // item's metadata back to this activity.
                    AudioPlayerActivityMetadataCallback callback = new AudioPlayerActivityMetadataCallback(this, item);
                    // Packaged assets go through AssetManager, since they have no file path.
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        trackInfoTask = assetTask;
                        try {
                            String fileName = item.uri;
                            String folder = playlist.folder;
                            // A list folder prefixes the file name. Folder "audio" with uri
                            // "a.mp3" opens "audio/a.mp3", and a null or empty folder uses the uri
                            // as is.
                            if (folder != null && !"".equals(folder)) {
                                fileName = folder + "/" + fileName;
                            }

                            // AssetManager.openFd throws IOException for missing assets and for
                            // assets stored compressed. That path shows the dialog without
                            // metadata.
                            assetTask.execute(new AssetFileDescriptor[]{ getAssets().openFd(fileName) });
                        } catch (IOException e) {
                            e.printStackTrace();
                            // The failed fetch is forgotten, so a later cancel does nothing. The
                            // update task posted next runs for the item on the main thread
                            // instead.
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new AudioPlayerActivityUpdateTask(this, item));
                            }
                        }
                    } else {
                        // Non-asset local items are read through their uri on a background task.
                        LocalMetadataTask localTask = new LocalMetadataTask(callback);
                        trackInfoTask = localTask;
                        localTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                if (handler != null) {
                    // No pending item remains, as after a cancel, so the progress dialog is
                    // removed with a toast.
                    handler.post(new AudioPlayerActivityToastTask(this));
                }
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
            // The info dialog is built once and cached by showDialog. onPrepareDialog refills its
            // views on each showing.
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                // showDialog caches the dialog. trackInfoView is replaced only when the dialog is
                // created again. The button and a cancel clear showingTrackInfo so it is not
                // restored.
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // The OK button and a cancel both end the showing state, so
                                // onSaveInstanceState stops restoring the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_GET_TRACK_INFO:
                // Indeterminate, since the metadata tasks report no progress.
                dialog = new ProgressDialog(this);
                ((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog) dialog).setIndeterminate(true);
                ((ProgressDialog) dialog).setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Cancelling while a task runs stops it, forgets the item and
                                // removes the dialog. Without a task, for example after
                                // showTrackInfo cleared it, the cancel changes nothing.
                                if (trackInfoTask != null) {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    pendingTrackInfoItem = null;
                                    // Removed rather than kept, so the next request builds a new
                                    // progress dialog.
                                    removeDialog(DIALOG_GET_TRACK_INFO);
                                }
                            }
                        });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Read again on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binds only when neither bound nor already connecting. The flag is set before the call,
        // so a second onStart does not bind again.
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            // The binding alone creates the service if it is not running. Playback is started
            // later by startService calls with play actions.
            Intent intent = new Intent("com.briritia.lagunissasabyanoffline.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            intent.putExtra("com.briritia.lagunissasabyanoffline.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE keeps the service alive while this activity is bound.
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only while its field is null, and onStop nulls them after
        // unregistering, so every start pairs with exactly one stop.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.briritia.lagunissasabyanoffline.broadcast.STATE_CHANGED");
            filter.addAction("com.briritia.lagunissasabyanoffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.briritia.lagunissasabyanoffline.broadcast.POSITION_CHANGED");
            filter.addAction("com.briritia.lagunissasabyanoffline.broadcast.TRACK_CHANGED");
            filter.addAction("com.briritia.lagunissasabyanoffline.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            // The new receiver is never null. Registering it is what matters.
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.briritia.lagunissasabyanoffline.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.briritia.lagunissasabyanoffline.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Covers the load, not-loaded, saved, expanded and error results of the playlist manager.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.briritia.lagunissasabyanoffline.Audio199778.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.briritia.lagunissasabyanoffline.Audio199778.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.briritia.lagunissasabyanoffline.Audio199778.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.briritia.lagunissasabyanoffline.Audio199778.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.briritia.lagunissasabyanoffline.Audio199778.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // Syncs the controls now, because a service already bound from an earlier start does not
        // call onServiceConnected again.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Expandable lists are saved on every stop unless a save is already running.
        if (playlistExpandable &&
                !Audio199778_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        // A cache pass still running would touch cache state after the screen stops, so it is
        // cancelled and dropped.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A binding still connecting, or dropped by the service, is undone here too.
        if (serviceBound || serviceStarting) {
            // Both flags clear, so the next onStart binds again.
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarting = false;
        }

        // onServiceConnected starts the blink again for a paused player.
        stopBlinking();

        // After this no player broadcast updates the controls. onServiceConnected re-syncs them on
        // the next start.
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Clearing these makes the next updateSeekBar look them up again and reload the title. A
        // null seek bar also ends the ticker chain.
        trackTitle = null;
        seekbar = null;
        // Also clears any pending spinner request.
        hideRefreshProgress();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position >= 0) {
            playTrackAt(position);
        }
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        AudioItem item = null;

        // Each entry's item id carries the row position and its group id carries the action.
        // onContextItemSelected decodes both from the chosen item.
        if (playlist != null &&
                playlist.isValidIndex(position)) {
            item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // The track info entry, group 6, exists only when the row has an item. The header
                // falls back to a generic title otherwise.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs both its switch and a device with telephony. The
            // notification, alarm and share entries need only their switches.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The row position comes back as the menu item id, set in onCreateItemContextMenu.
        int position = item.getItemId();

        boolean handled;
        // INVALID_POSITION means the item did not come from a row menu, so the superclass handles
        // it.
        if (position != AdapterView.INVALID_POSITION) {
            int groupId = item.getGroupId();
            switch (groupId) {
                // Sound entries first check write-settings access. Without it the settings screen
                // flow runs first, and then the storage permission flow, which sets the sound for
                // this row.
                case 1: // ringtone
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(RINGTONE_REQUEST_CODE, position);
                        } else {
                            requestWriteSettingsPermission(RINGTONE_REQUEST_CODE, position);
                        }
                    }
                    break;
                case 2: // notification sound
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(NOTIFICATION_REQUEST_CODE, position);
                        } else {
                            requestWriteSettingsPermission(NOTIFICATION_REQUEST_CODE, position);
                        }
                    }
                    break;
                case 3: // alarm sound
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(ALARM_SOUND_REQUEST_CODE, position);
                        } else {
                            requestWriteSettingsPermission(ALARM_SOUND_REQUEST_CODE, position);
                        }
                    }
                    break;
                case 4: // share
                    if (shareEnabled) {
                        // Shares the text built by buildListeningText for the chosen row. A
                        // missing list or item gives a toast and no share.
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem shareItem = playlist.getItem(position);
                            if (shareItem != null) {
                                String info = buildListeningText(shareItem);

                                // Falls back to naming the app, as the toolbar share does.
                                if (info.length() == 0) {
                                    info = getString(R.string.listening_to, AppInfo.getAppName(this, themeId));
                                }

                                shareIntent = new Intent();
                                shareIntent.setAction(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, info);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                case 6: // track info
                    if (playlist != null) {
                        AudioItem trackInfoItem = playlist.getItem(position);
                        if (trackInfoItem != null) {
                            // Stores the row's item for onPrepareDialog, which starts the fetch
                            // when the progress dialog appears.
                            pendingTrackInfoItem = trackInfoItem;
                            showDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                    break;
                // Download and play. With the cache service bound the call is direct. Otherwise an
                // intent starts AudioCacheService with the uri and AUTOPLAY true. Live streams and
                // non-downloadable items are skipped.
                case 11: // download and play
                    if (playlist != null) {
                        AudioItem downloadItem = playlist.getItem(position);
                        if (downloadItem != null && downloadItem.isDownloadable() && !downloadItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(downloadItem.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.briritia.lagunissasabyanoffline.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.briritia.lagunissasabyanoffline.extra.FROM_URI", downloadItem.uri);
                                intent.putExtra("com.briritia.lagunissasabyanoffline.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Same as group 11 but with auto-play off.
                case 12: // download
                    if (playlist != null) {
                        AudioItem downloadItem = playlist.getItem(position);
                        if (downloadItem != null && downloadItem.isDownloadable() && !downloadItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(downloadItem.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.briritia.lagunissasabyanoffline.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.briritia.lagunissasabyanoffline.extra.FROM_URI", downloadItem.uri);
                                intent.putExtra("com.briritia.lagunissasabyanoffline.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound cache service. Without it nothing happens.
                case 13: // cancel download
                    if (playlist != null && cacheService != null) {
                        AudioItem cancelItem = playlist.getItem(position);
                        if (cancelItem != null) {
                            cacheService.cancelDownload(cancelItem.uri);
                        }
                    }
                    break;
                // Play and restart both start the row from the service through playTrackAt.
                case 14: // play
                    playTrackAt(position);
                    break;
                case 15: // restart
                    playTrackAt(position);
                    break;
                // Pause and stop act only when the row is the current track of the list the
                // service holds. Other rows are ignored, so they cannot pause unrelated playback.
                case 16: // pause
                    if (playerService != null &&
                            playlist != null &&
                            playlist.isSameAs(playerService.getPlaylist()) &&
                            playlist.isCurrentIndex(position)) {
                        playerService.trackIndex = 0;
                        playerService.setAutoPlay(false);
                        Intent intent = new Intent(playerService.getPauseAction(),
                                null,
                                this,
                                playerService.getClass());
                        startService(intent);
                    }
                    break;
                case 17: // stop
                    if (playerService != null &&
                            playlist != null &&
                            playlist.isSameAs(playerService.getPlaylist()) &&
                            playlist.isCurrentIndex(position)) {
                        playerService.trackIndex = 0;
                        playerService.setAutoPlay(false);
                        Intent intent = new Intent(playerService.getStopAction(),
                                null,
                                this,
                                playerService.getClass());
                        startService(intent);
                    }
                    break;
                case 18: // rewind to the start
                    if (playerService != null && playlist != null) {
                        boolean rewound;
                        // The current row seeks the player to 0 and resets its cached position.
                        // Other rows only reset the cached position, which needs the cache
                        // service. Rows are redrawn only after a rewind.
                        if (playlist.isSameAs(playerService.getPlaylist()) &&
                                playlist.isCurrentIndex(position)) {
                            playerService.trackIndex = 0;
                            playerService.setAutoPlay(false);
                            playerService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setPosition(playlist.getUri(position), 0);
                            }
                            rewound = true;
                        } else if (cacheService != null) {
                            // A row that is not playing has only its cached resume point cleared.
                            cacheService.setPosition(playlist.getUri(position), 0);
                            rewound = true;
                        } else {
                            rewound = false;
                        }
                        if (rewound) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the cached file directly when the cache service is bound, and otherwise
                // through a DELETE intent to AudioCacheService.
                case 19: // delete download
                    if (playlist != null) {
                        AudioItem deleteItem = playlist.getItem(position);
                        if (deleteItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(deleteItem.uri);
                            } else {
                                Intent intent = new Intent("com.briritia.lagunissasabyanoffline.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.briritia.lagunissasabyanoffline.extra.FROM_URI", deleteItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Unknown groups return the superclass's answer at once.
                default:
                    return super.onContextItemSelected(item);
            }
            // Every known group counts as handled, even when a check inside it skipped the action.
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }
}
