/*
 * Shows a list of audio tracks and controls their playback through a bound AudioService, keeping a
 * seek bar, time labels, a title line and play/pause buttons in step with it. The list is built
 * straight from resource arrays, or, when Playlist.isExpandable says so, loaded, expanded and
 * saved by the Audio199830_PlaylistManager service, whose results come back as broadcasts to
 * PlaylistManagerReceiver. Player broadcasts reach AudioServiceReceiver, and most of the UI
 * updates only when isServicePlayingPlaylist holds, so another list's playback leaves this screen
 * alone. Each row's context menu leads to a track info dialog, sharing, cache actions, or setting
 * the track as a ringtone, notification or alarm sound through write-settings and storage
 * permission steps that end in SetRingtoneService. The service binding and all three receivers are
 * set up in onStart and released in onStop, and the shuffle and repeat modes live in a preferences
 * file that is read again on every query.
 */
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
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.briritia.lagunissasabyanoffline.AudioService.PlayerState;
import com.briritia.lagunissasabyanoffline.Playlist.AdvanceReason;
import com.briritia.lagunissasabyanoffline.Playlist.PlaylistBuilder;
import com.briritia.lagunissasabyanoffline.Playlist.PlaylistSource;
import com.briritia.lagunissasabyanoffline.Playlist.RepeatMode;
import com.briritia.lagunissasabyanoffline.Playlist.ShuffleMode;
import com.briritia.lagunissasabyanoffline.PlaylistAdapter.ContextMenuListener;
import com.briritia.lagunissasabyanoffline.PlaylistAdapter.ItemClickListener;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control buttons and also takes row clicks and
 * context menu creation from PlaylistAdapter, so the adapter needs no other callback object.
 */
public class Audio199830 extends AndromoActivity implements View.OnClickListener, ItemClickListener, ContextMenuListener {
    /**
     * An item id of -1 marks a context menu entry that belongs to no track row;
     * onContextItemSelected hands such entries straight to super.
     */
    private static final int CONTEXT_MENU_TOP_ID = -1;
    /**
     * Context menu group ids name the action, while the item id of each entry carries the track
     * index; onCreateItemContextMenu sets both and onContextItemSelected switches on the group.
     */
    private static final int CONTEXT_MENU_RINGTONE = 1;
    private static final int CONTEXT_MENU_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_ALARM = 3;
    private static final int CONTEXT_MENU_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_SHARE = 4;

    /**
     * Managed dialog ids for showDialog and onCreateDialog: the finished track info popup and the
     * indeterminate progress dialog shown while the info is fetched.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GET_TRACK_INFO = 3;

    /* Cache */
    private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
    /**
     * Cache action group ids; onContextItemSelected acts on them for the track whose index is the
     * item id, going through the bound cache service when there is one.
     */
    private static final int CONTEXT_MENU_ADD_TO_CACHE = 12;
    private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_PLAY = 14;
    private static final int CONTEXT_MENU_PLAY_FROM_CACHE = 15;
    private static final int CONTEXT_MENU_PAUSE = 16;
    private static final int CONTEXT_MENU_STOP = 17;
    private static final int CONTEXT_MENU_RESET_PLAYBACK_POSITION = 18;
    private static final int CONTEXT_MENU_DELETE_FROM_CACHE = 19;
    /* End of cache */

    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate, so the track info
     * popup, the title line and the refresh spinner survive a recreation.
     */
    private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESC = "TrackInfoDescription";
    private static final String STATE_TRACK_INFO_SCROLLY = "TrackInfoScrollY";
    private static final String STATE_STATUS_TEXT = "StatusText";
    private static final String STATE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATE_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * Permission request codes; each is also kept in pendingRequestCode and later mapped back to a
     * RingtoneManager type in requestStoragePermissionThenSet and onRequestPermissionsResult.
     */
    private static final int SET_RINGTONE_PERMISSION = 1;
    private static final int SET_NOTIFICATION_PERMISSION = 2;
    private static final int SET_ALARM_PERMISSION = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it to continue
     * the ringtone flow.
     */
    private static final int REQUEST_ACTION_WRITE_SETTINGS = 50;

    /**
     * Preferences file holding the shuffle and repeat mode names; the list position, player state
     * and current index go to getPreferences instead, a separate per-activity file.
     */
    private static final String PREFS_FILE = "com.briritia.lagunissasabyanoffline.AudioActivity";
    private static final String PREF_PLAYER_STATE = "playerState";
    private static final String PREF_CURRENT_TRACK_INDEX = "currentTrack";
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

    /**
     * File the playlist manager loads from and saves to; the key below becomes the playlist id in
     * every PlaylistBuilder here.
     */
    private static final String PLAYLIST_FILENAME = "Audio199830_playlist.json";
    private static final String PLAYLIST_KEY = "Audio199830/playlist_673943_450419_199830";

    /**
     * Cache file the cache service loads as soon as it connects.
     */
    private static final String CACHE_FILENAME = "Audio199830_cache.dat";

    /**
     * Intent extras read by the audio service: the track index to play and a player type, which
     * this class always sends as 0.
     */
    private static final String EXTRA_TRACK_INDEX = "com.briritia.lagunissasabyanoffline.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.briritia.lagunissasabyanoffline.extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_FILENAME =
            "com.briritia.lagunissasabyanoffline.PlaylistManager.extra.FILENAME";
    /**
     * Cache service action and extras used when no cache service is bound, so a download request
     * still goes out as a started-service intent.
     */
    private static final String ACTION_CACHE_DOWNLOAD = "com.briritia.lagunissasabyanoffline.AudioCache.action.DOWNLOAD";
    private static final String EXTRA_FROM_URI = "com.briritia.lagunissasabyanoffline.extra.FROM_URI";
    private static final String EXTRA_AUTOPLAY = "com.briritia.lagunissasabyanoffline.extra.AUTOPLAY";

    /**
     * Player broadcasts AudioServiceReceiver listens for; onStart registers them all in one
     * filter.
     */
    private static final String BROADCAST_STATE_CHANGED = "com.briritia.lagunissasabyanoffline.broadcast.STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED =
            "com.briritia.lagunissasabyanoffline.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED =
            "com.briritia.lagunissasabyanoffline.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.briritia.lagunissasabyanoffline.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "com.briritia.lagunissasabyanoffline.broadcast.ERROR";

    /**
     * Results from SetRingtoneService, delivered to SetRingtoneReceiver.
     */
    private static final String RINGTONE_SET = "com.briritia.lagunissasabyanoffline.SetRingtoneService.RINGTONE_SET";
    private static final String RINGTONE_ERROR = "com.briritia.lagunissasabyanoffline.SetRingtoneService.ERROR";

    /**
     * Playlist manager results handled by PlaylistManagerReceiver: loaded, not loaded (which
     * triggers an expand), saved, expanded, and error.
     */
    private static final String BROADCAST_PLAYLIST_LOADED =
            "com.briritia.lagunissasabyanoffline.Audio199830.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.briritia.lagunissasabyanoffline.Audio199830.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            "com.briritia.lagunissasabyanoffline.Audio199830.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.briritia.lagunissasabyanoffline.Audio199830.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_ERROR =
            "com.briritia.lagunissasabyanoffline.Audio199830.PlaylistManager.broadcast.ERROR";

    /**
     * One static helper shared by every instance, used only to decide whether the parent screen
     * can be reached.
     */
    private static NavigationHelper navigationHelper = new NavigationHelper();

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The list shown in the RecyclerView; null until it is built in onCreate or delivered by the
     * playlist manager, and it may be swapped for the service's own instance when that matches.
     */
    private Playlist playlist;
    /**
     * Last text passed to setTrackTitle, kept even when the view is missing so it can be saved and
     * restored.
     */
    private String statusText;
    /**
     * Toolbar refresh item, or null when the menu is not built yet or the item was removed;
     * showRefreshProgress then sets progressPending so onCreateOptionsMenu can show the spinner
     * later.
     */
    private MenuItem refreshMenuItem;

    /**
     * Connection used both by onStart and by playTrackAt, so there is one binding to the audio
     * service at a time.
     */
    private ServiceConnection playerConnection;
    private AudioService audioService;
    /**
     * serviceBound turns true in onServiceConnected; serviceBindRequested turns true as soon as
     * bindService is called, and both are cleared together when onStop unbinds, which keeps
     * onStart from binding twice.
     */
    private boolean serviceBound;
    private boolean serviceBindRequested;
    /**
     * Whether the refresh action stays in the options menu; set only for expandable playlists and
     * saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Whether the track list comes from the playlist manager rather than straight from the
     * resource arrays.
     */
    private boolean playlistExpandable;
    /**
     * A spinner was asked for while refreshMenuItem was still null; onCreateOptionsMenu shows it
     * once the item exists.
     */
    private boolean progressPending;
    /**
     * When true, the next connect or refreshList starts the first track; onCreate sets it to
     * false.
     */
    private boolean needsPlaylistRefresh;

    /**
     * View fields start null and are looked up lazily by the helpers that use them; onStop nulls
     * the title and seek bar so the next start finds fresh views.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;

    /**
     * Receivers are non-null only while registered: onStart creates and registers them, onStop
     * unregisters them and sets them back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Cache service binding; on connect the service loads CACHE_FILENAME, and on disconnect the
     * cache context menu is dropped along with the bound flag.
     */
    private ServiceConnection cacheConnection;
    private AudioCacheService cacheService;
    private boolean cacheServiceBound;
    /**
     * Background pass that reconciles cache entries with the list and the player; onStop cancels
     * it.
     */
    private CacheSyncTask cacheSyncTask;
    private AudioCacheContextMenu cacheContextMenu;
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Contents of the track info popup, filled by showTrackInfo, read by updateTrackInfoViews and
     * carried across recreation through the saved state.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * The item a track info lookup runs for; it must be set before
     * showDialog(DIALOG_GET_TRACK_INFO), since onPrepareDialog reads it to choose and start the
     * lookup.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running lookup task, or null; cancelTrackInfoLoad, the progress dialog's cancel and
     * showTrackInfo clear it.
     */
    InfoLoadTask trackInfoTask;
    /**
     * A live-stream address that isNewHtml compares against; when an item's uri equals it, no
     * lookup runs and an empty result is shown. Volatile so a write from another thread is seen by
     * the UI thread.
     */
    volatile String lastBadHtml;

    /**
     * Popup content view inflated in onCreateDialog; onSaveInstanceState reads its scroll position
     * from here.
     */
    private View trackInfoView;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;

    /**
     * Whether the share item stays in the toolbar; when false onCreateOptionsMenu removes it.
     */
    private boolean shareItemVisible = true;
    /**
     * Theme id, with -1 meaning not read yet; onCreate loads it once and the share text uses it
     * for the app name.
     */
    int themeId = -1;
    private int toolbarColor;
    /**
     * ARGB colors: active tints the buttons, title and times, inactive tints the shuffle and
     * repeat indicators when their mode is off. Both start as white with alpha 0xdf (223 of 255,
     * about 87%) until applyThemeColors sets them.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;

    /**
     * Each flag both adds its context menu entry and lets onContextItemSelected act on it.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;

    /**
     * Track index chosen in the context menu; the ringtone type comes from pendingRequestCode.
     * Both are -1 when nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Visibility the next blink tick applies before it flips the flag.
     */
    private boolean blinkVisible = false;
    /**
     * Drives the current-time blink while playback is paused; started in onServiceConnected, on a
     * Paused broadcast and after a load, stopped in onStop and on the other player states.
     */
    private BlinkController blinker;
    /**
     * Posts to the looper of the thread that constructs the activity; track info results and error
     * toasts come through here.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Once-a-second position poll for the seek bar and time label.
     */
    private Runnable progressUpdater;

    /**
     * One toast reused by showToast, so a new message replaces the shown one instead of queuing
     * behind it.
     */
    private Toast toast;

    /**
     * Read again in onStart from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Only listeners and runnables are built here; no view exists yet, so every view field starts
     * null and is found later.
     */
    public Audio199830() {
        super();

        this.toast = null;
        // On connect, the service's playlist is adopted if it matches ours, so the list shows the
        // live playback state. Otherwise ours is handed to the service. setAutoPlay(false)
        // keeps the handover from starting playback.
        this.playerConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // The binder hands over the service through its serviceRef field.
                audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
                serviceBound = true;
                // Refreshes the controls first, before the playlists are matched, so a service
                // already playing shows its position at once.
                updateSeekBar();

                // A player that was paused while the activity was away resumes blinking its time
                // on reconnect.
                if (audioService.getState() == PlayerState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }

                // When the playlist is still null here, as with an expandable list not loaded yet,
                // the handover happens instead when PlaylistManagerReceiver gets the loaded list.
                if (playlist != null && audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();

                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        if (playlist.isSameAs(servicePlaylist)) {
                            playlist = servicePlaylist;
                            audioService.trackIndex = 0;
                            audioService.setAutoPlay(false);

                            // Rebinding the rows to the service's own object lets them show its
                            // live current track and state.
                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    } else {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                        audioService.setAutoPlay(false);
                    }

                    // Starts the first track once a pending refresh finds a connected service.
                    if (needsPlaylistRefresh) {
                        playTrackAt(0);
                        needsPlaylistRefresh = false;
                    }
                }

                // Both indicators show the modes stored in preferences, not those of whichever
                // playlist was just adopted.
                updateShuffleIndicator(getShuffleMode());
                updateRepeatIndicator(getRepeatMode());
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Only the flag is cleared; audioService keeps its reference until onDestroy.
                serviceBound = false;
            }
        };
        this.audioService = null;
        this.serviceBound = false;
        this.serviceBindRequested = false;
        this.playButton = null;
        this.pauseButton = null;
        // Toggles the current time on and off while playback is paused
        this.blinker = new BlinkController(new Runnable() {
            @Override
            public void run() {
                // Each tick shows the time when blinkVisible is true and hides it when false, then
                // flips the flag; starting from false, the first tick hides the time, the second
                // shows it, and so on.
                if (currentTimeView != null) {
                    if (blinkVisible) {
                        currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        currentTimeView.setVisibility(View.INVISIBLE);
                    }

                    blinkVisible = !blinkVisible;
                }
            }
        });
        this.trackTitleView = null;
        this.currentTimeView = null;
        this.totalTimeView = null;
        this.seekBar = null;
        // Reads the position from the service, and re-posts itself one second later only while the
        // service is playing, so the poll ends on its own after a pause or stop.
        this.progressUpdater = new Runnable() {
            @Override
            public void run() {
                if (audioService != null) {
                    if (seekBar != null) {
                        int position = audioService.getPosition();

                        // A position of -1 means the service has none to give, and the label then
                        // reads 0:00 instead of a formatted time.
                        if (position != -1) {
                            seekBar.setProgress(position);
                            setCurrentTimeText(TimeFormatter.format(position));
                        } else {
                            seekBar.setProgress(position);
                            setCurrentTimeText("0:00");
                        }

                        // The runnable is posted on the seek bar, so it runs on that view's UI
                        // thread.
                        if (audioService.isPlaying()) {
                            seekBar.postDelayed(this, 1000);
                        }
                    }
                }
            }
        };

        this.audioServiceReceiver = null;
        this.playlistManagerReceiver = null;
        this.cacheService = null;

        this.setRingtoneReceiver = null;
        // The cache file is loaded right after connecting, so cache lookups have data once
        // cacheService is set.
        this.cacheConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
                cacheServiceBound = true;
                cacheService.loadCache(CACHE_FILENAME);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                cacheServiceBound = false;
                cacheContextMenu = null;
            }
        };
        this.cacheServiceBound = false;
        this.cacheSyncTask = null;

        this.pendingTrackInfoItem = null;
        this.lastBadHtml = null;
    }

    private static boolean isFirstLaunch = true;

    /**
     * Refreshes the seek bar, times, title and play/pause buttons from the service, re-finding the
     * seek bar each time. The bar is enabled only while the service plays this list; if the player
     * is not prepared it just goes to 0, and otherwise its max becomes the service's duration so
     * positions and duration share one scale.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (isServicePlayingPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    // A null title view means the title has not been shown since the last reset,
                    // as after playTrackAt or onStop; setTrackTitle then looks the view up and
                    // caches it.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // For example a position of 75000 with a duration of 180000 sets the bar to
                    // 75000 of 180000 and each label shows whatever TimeFormatter.format returns
                    // for its value; -1 for either shows 0:00.
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    // Starts the once-a-second poll; progressUpdater keeps itself going while
                    // playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener replaces the old one on every call. Only drags by the user seek,
                // and only when the service plays this list, though the label follows the thumb
                // either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isServicePlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // Runs only on the enabled path, after the bar is set up, so the buttons match the
                // service's playing state.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * The gate for most service-driven UI: true only when the service is bound, a playlist exists,
     * and the service holds a list that isSameAs ours; a null service or playlist gives false.
     */
    private boolean isServicePlayingPlaylist() {
        return (audioService != null &&
                playlist != null &&
                playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Shows exactly one of play and pause when both views exist. Playing counts only when the
     * service plays this list, so another list's playback still shows the play button here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = (playing && isServicePlayingPlaylist());

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * statusText is recorded before the view is checked, so a title set before the view exists is
     * still saved and can be restored.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Moves the list's current index, hands the whole list to the service and starts it with the
     * play action and the chosen index. Without a connected service or without an adapter item at
     * the index, only the current index changes.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        // recyclerView is set in onCreate, so this must not run before it.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(index);
        }

        if (item != null && audioService != null) {
            // The list is handed to the service before the play intent, so the index in the intent
            // refers to this list.
            audioService.setPlaylist(playlist);
            audioService.trackIndex = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            intent.putExtra(EXTRA_TRACK_INDEX, index);
            startService(intent);

            // Forces the next updateSeekBar() call to reload the title from the service.
            trackTitleView = null;

            // The same play intent doubles as the bind intent; when the connection arrives,
            // onServiceConnected refreshes the controls instead of the updateSeekBar call below.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Maps the three RingtoneManager types to their display labels for toast messages; any other
     * type throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        String name = null;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return name;
    }

    /**
     * Sets activeColor and inactiveColor and tints every control with them. A color of -1 means
     * take the text color for the toolbar theme; if that theme attribute resolves to 0,
     * activeColor keeps its previous value.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int toolbarThemeRes = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeRes != 0) {
                activeColor = ThemeUtils.getTextColorFor(ThemeUtils.getThemeColor(this, toolbarThemeRes));
            }
        } else {
            activeColor = color;
        }

        // The inactive color starts equal to the active one and changes only when the toolbar
        // theme resolves, through getIconColorFor applied to the theme color and the active color.
        inactiveColor = activeColor;

        int toolbarThemeRes = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeRes != 0) {
            inactiveColor = ThemeUtils.getIconColorFor(ThemeUtils.getThemeColor(this, toolbarThemeRes), activeColor);
        }

        // SRC_IN keeps each icon's shape and alpha while replacing its color.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Builds the share line for an item: the title, then whichever of artist, album and year are
     * non-empty in parentheses joined by commas, then the uri for web links. For title Song,
     * artist A, no album and year 1999 this gives Song (A, 1999); with no title only the uri, or
     * an empty string, is used. The result always goes through the listening_to format string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";

        if (item != null) {
            text = item.title;

            if (text != null && text.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean showArtist = (artist != null && artist.length() > 0);
                boolean showAlbum = (album != null && album.length() > 0);
                boolean showYear = (year != null && year.length() > 0);

                if (showArtist || showAlbum || showYear) {
                    text += " (";

                    if (showArtist) {
                        text += artist;

                        if (showAlbum) {
                            text += ", " + album;
                        }

                        if (showYear) {
                            text += ", " + year;
                        }
                    } else if (showAlbum) {
                        text += album;

                        if (showYear) {
                            text += ", " + year;
                        }
                    } else if (showYear) {
                        text += year;
                    }

                    text += ")";
                }

                // The uri of a web link goes after the text, joined by one space when there is
                // text before it.
                if (item.isWebLink()) {
                    if (text.length() > 0) {
                        text += " ";
                    }

                    text += item.uri;
                }
            } else {
                // Without a title the item's uri stands in for the whole text.
                String url = item.uri;

                if (url != null && url.length() > 0) {
                    text = item.uri;
                } else {
                    text = "";
                }
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * Remembers the request, then sets the sound at once if storage permission is already granted.
     * Otherwise it asks, showing the rationale dialog first when the system says to, and
     * onRequestPermissionsResult finishes the job for the same requestCode.
     */
    private void requestStoragePermissionThenSet(final int requestCode, final int trackIndex) {
        // The track and request are stored first, so the dialog callbacks and
        // onRequestPermissionsResult can find them after this method returns.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        int permissionCheck = ContextCompat.checkSelfPermission(Audio199830.this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // The system asks for an explanation when the user has already declined once; the
            // dialog's positive button then makes the same request with the stored code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(Audio199830.this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio199830.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;

                                    // Declining, any other button, or cancelling the dialog all
                                    // drop the pending request.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;

                                        break;

                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;

                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // No explanation needed: request at once, and onRequestPermissionsResult finishes
                // with this code.
                ActivityCompat.requestPermissions(Audio199830.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission already granted: the request code picks the ringtone type and the sound
            // is set right away; an unknown code sets nothing but still clears the pending values.
            switch (requestCode) {
                case SET_RINGTONE_PERMISSION:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case SET_NOTIFICATION_PERMISSION:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case SET_ALARM_PERMISSION:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * The playlist object goes through the manager's static setter, not the intent; only the file
     * name travels as an extra, and the setter runs before startService.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.briritia.lagunissasabyanoffline.Audio199830.PlaylistManager.action.SAVE", null,
                Audio199830.this, Audio199830_PlaylistManager.class);

        intent.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILENAME);
        Audio199830_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Checks in turn that external storage is mounted, that a playlist exists, that the index is
     * valid, that the track is not a live stream, and, for a ringtone, that the device has
     * telephony; each failure shows its own toast. On success SetRingtoneService gets the item,
     * the playlist folder and the type, and reports back through RINGTONE_SET or RINGTONE_ERROR.
     */
    private void startSetRingtone(int index, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        // Notification and alarm sounds may be set without telephony; only the
                        // ringtone type needs it.
                        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.briritia.lagunissasabyanoffline.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.briritia.lagunissasabyanoffline.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra("com.briritia.lagunissasabyanoffline.SetRingtoneService.RINGTONE_TYPE",
                                    ringtoneType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Saves the first fully visible row so refreshList can scroll back to it, plus the player
     * state and current index when there is a playlist. A result of -1, as when no row is fully
     * visible, is saved as 0, and commit writes synchronously.
     */
    private void savePosition() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);

                    if (playlist != null) {
                        editor.putString(PREF_PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(PREF_CURRENT_TRACK_INDEX, playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Asks the playlist manager to load the saved list, passing maxAgeMillis along. The answer
     * arrives as a LOADED broadcast, or NOT_LOADED, which makes the receiver expand the list
     * instead.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.briritia.lagunissasabyanoffline.Audio199830.PlaylistManager.action.LOAD", null,
                Audio199830.this, Audio199830_PlaylistManager.class);
        intent.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILENAME);
        // onCreate passes 0 while track info is shown or being fetched, and otherwise 24 h, that
        // is 24 * 60 * 60 * 1000 = 86,400,000 ms; onRestart passes the same 24 h.
        intent.putExtra("com.briritia.lagunissasabyanoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Shows a confirm dialog, and on yes opens the system screen that grants this package the
     * right to change settings. The result returns through onActivityResult under
     * REQUEST_ACTION_WRITE_SETTINGS, which then moves on to the storage permission with the stored
     * request.
     */
    private void requestWriteSettingsThenSet(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent settingsIntent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                settingsIntent.setData(
                                        Uri.parse("package:com.briritia.lagunissasabyanoffline"));
                                // The pending values are kept here on purpose, since
                                // onActivityResult needs them when the settings screen closes.
                                startActivityForResult(settingsIntent,
                                        REQUEST_ACTION_WRITE_SETTINGS);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;

                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;

                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Builds an empty playlist shell carrying the id, both modes and this class name, hands it to
     * the manager through the static setter, and passes the resource array ids the manager fills
     * it from. The manager is told to save after expanding and reports back with an EXPANDED or
     * ERROR broadcast; the refresh spinner shows until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.briritia.lagunissasabyanoffline.Audio199830.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio199830_PlaylistManager.class);

        PlaylistBuilder builder = new PlaylistBuilder(this);
        builder.id = PLAYLIST_KEY;
        builder.source = PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();

        Playlist playlist = builder.build();
        Audio199830_PlaylistManager.setCurrentPlaylist(playlist);

        intent.putExtra("com.briritia.lagunissasabyanoffline.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio199830_track_files);
        intent.putExtra("com.briritia.lagunissasabyanoffline.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio199830_track_titles);
        intent.putExtra("com.briritia.lagunissasabyanoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio199830_track_descriptions);
        intent.putExtra("com.briritia.lagunissasabyanoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio199830_track_types);
        intent.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILENAME);
        intent.putExtra("com.briritia.lagunissasabyanoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshProgress();
    }

    /**
     * Creates the adapter on first use, with this activity as its click, item-click and
     * context-menu listener, and otherwise just swaps in the current playlist. Then it scrolls to
     * the row saved by savePosition, defaulting to 0.
     */
    private void refreshList() {
        if (recyclerView != null) {
            PlaylistAdapter adapter;

            if (recyclerView.getAdapter() == null) {
                adapter = new PlaylistAdapter(this, this, this,
                        playlist, R.layout.audio_list_row_audio199830);
                recyclerView.setAdapter(adapter);
            } else {
                adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int index = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }

            // With a pending refresh, the first track starts when the service is stopped, or
            // paused on a different list; a service playing or paused on this list is left alone.
            if (needsPlaylistRefresh && playlist != null && audioService != null) {
                boolean matchesServicePlaylist = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() ||
                        (audioService.isPaused() && !matchesServicePlaylist)) {
                    playTrackAt(0);
                }

                needsPlaylistRefresh = false;
            }
        }
    }

    // Carries the service's current track and player state over to a newly loaded playlist
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a service or a new list. Without a service playlist, the new list
        // is handed over as it is, with no index or state carried across.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                // prepareCompare is called before contentEquals on every comparison here.
                Playlist.prepareCompare();

                // Lists with equal content keep their index untouched; only the player state below
                // is copied. Callers pass the playlist field itself, so newPlaylist and playlist
                // are the same object.
                if (!servicePlaylist.contentEquals(playlist)) {
                    // A service list with different content that is not the same list either means
                    // the service plays something else; it returns early and the service keeps its
                    // own list.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    // The service list's current index is trusted only if its item matches the
                    // service's current item; otherwise the current item is searched for in the
                    // new list, first as an item and then by uri. For example, if it now sits at
                    // row 4 of the new list, the index becomes 4; if not found, -1 leaves the
                    // index unchanged.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 ||
                            !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The new list takes on the player's state so its rows show playing or paused
                // correctly.
                newPlaylist.playerState = audioService.getState();
            }

            // Every path that gets this far ends with the new list installed in the service.
            audioService.setPlaylist(newPlaylist);
            audioService.trackIndex = 0;
        }
    }

    /**
     * True only when the cache service is bound, the url is non-empty, and a file exists at the
     * path the cache service gives for that url.
     */
    private boolean fileExists(String url) {
        return cacheService != null && url != null && url.length() > 0 &&
                new File(cacheService.getPath(url)).exists();
    }

    /**
     * Shows the indeterminate spinner in place of the refresh item, or remembers the request when
     * the menu is not built yet.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem,
                    R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Restores the refresh icon when the item exists, and drops any pending spinner request either
     * way.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }

        progressPending = false;
    }

    /**
     * SEQUENTIAL and any unknown mode show the shuffle icon in the inactive color; SHUFFLE only
     * switches the tint to active and keeps whatever icon is set.
     */
    private void updateShuffleIndicator(ShuffleMode mode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (imageButton != null) {
            switch (mode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    imageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    imageButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF and unknown modes show the plain repeat icon in the inactive color; ONE_TRACK switches
     * to the repeat-one icon and ALL_TRACKS to the plain one, both in the active color.
     */
    private void updateRepeatIndicator(RepeatMode mode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);

        if (imageView != null) {
            switch (mode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    imageView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Before Android 6.0 (API 23) apps need no runtime grant to write system settings, so the
     * check counts as passed.
     */
    private boolean canWriteSettings() {
        boolean canWrite;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        } else {
            canWrite = true;
        }

        return canWrite;
    }

    /**
     * Only a phone type of PHONE_TYPE_NONE counts as no telephony; a missing TelephonyManager is
     * treated as having it.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        if (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * True for a non-null address other than lastBadHtml, so a null uri never starts a live-stream
     * lookup.
     */
    private boolean isNewHtml(String html) {
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * Cancels a running track-info lookup and forgets its item, so a new lookup can start.
     */
    void cancelTrackInfoLoad() {
        if (trackInfoTask != null) {
            // cancel(true) may interrupt the worker thread if the task is running.
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackInfoItem = null;
    }

    /**
     * Refreshes the music controls behind the track info popup from the service; while it plays,
     * the once-a-second updater starts again, so the next playback update shows.
     */
    void startTrackInfoUpdates() {
        updateSeekBar();
    }

    /**
     * Takes a finished lookup's result and shows the popup. The task and pending item are cleared
     * at once, and the UI work goes through uiHandler, since the caller may run on another thread.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo result) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed, not just dismissed, so the next lookup
                    // builds a fresh one and onPrepareDialog runs again.
                    removeDialog(DIALOG_GET_TRACK_INFO);

                    // Anything but null or the shared empty result counts as stream metadata.
                    if (result != null && result != TrackInfo.empty()) {
                        String newLine = System.getProperty("line.separator");

                        String songTitle = result.getSongTitle();
                        // A song title goes below the track title after one blank line, for
                        // example Radio, a line break, an empty line, then Song.
                        if (songTitle.length() > 0) {
                            trackInfoTitle = item.title + newLine + newLine + songTitle;
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // Five lines: online or offline from a non-zero status, current and unique
                        // listeners, peak listeners, max listeners, and bitrate.
                        trackInfoShoutcast =
                                (result.status != 0 ? getString(R.string.metadata_status_online)
                                        : getString(R.string.metadata_status_offline)) + newLine +
                                        getString(R.string.metadata_current_listeners,
                                                result.currentListeners,
                                                result.uniqueListeners) + newLine +
                                        getString(R.string.metadata_peak_listeners,
                                                result.peakListeners) + newLine +
                                        getString(R.string.metadata_max_listeners,
                                                result.maxListeners) + newLine +
                                        getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // This path never fills artist, album or year, so updateTrackInfoViews hides
                    // those three sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog reaches onPrepareDialog, which fills the popup from the fields
                    // set above.
                    showDialog(DIALOG_TRACK_INFO);
                }
            });
        }
    }

    /**
     * The same listener serves both buttons and tells them apart by the button id; back or a tap
     * outside goes to cancelListener instead.
     */
    private void showConfirmDialog(String text, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        final AlertDialog dialog = new AlertDialog.Builder(
                this).
                setMessage(text).
                setPositiveButton(android.R.string.yes, listener).
                setNegativeButton(android.R.string.no, listener).
                setOnCancelListener(cancelListener).
                create();

        dialog.show();
    }

    /**
     * Null or empty text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected boolean isParentReachable() {
        // The parent screen is reachable only when the shared navigation helper says so for this
        // activity.
        return navigationHelper.canReachParent(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Inflates the music controls, wires the buttons and the list, restores saved state, then
     * starts the playlist: loaded by the manager when expandable, or built at once from the
     * resource arrays otherwise.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio199830_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated layout's own root id, so onToolbarSwatchReady can find the
            // controls container by R.id.music_controls.
            stub.setInflatedId(ViewStub.NO_ID);

            View stubView = stub.inflate();
            if (stubView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The controls must be inflated above before these lookups, or the buttons would not be
        // found.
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

        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip re-measuring itself when rows change.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean restoringTrackInfo = false;

        // Kept when already set, so the theme id is read once per instance.
        if (themeId == -1) {
            themeId = AppInfo.getThemeId(this);
        }

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A lookup that was running when the activity went away; it also makes onCreate load
            // the playlist with a max age of 0.
            pendingTrackInfoItem = savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
            if (pendingTrackInfoItem != null) {
                restoringTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESC);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLLY, 0);

            // The saved title is shown at once instead of waiting for the service.
            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressPending = savedInstanceState.
                    getBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_EXPANDABLE);
        }

        // Cleared here, so no automatic first-track start follows from creation alone.
        needsPlaylistRefresh = false;

        // While the manager is already loading, its broadcast will deliver the list; otherwise
        // this activity starts the work itself.
        if (!Audio199830_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio199830_track_types, R.array.Audio199830_track_files);

            if (playlistExpandable) {
                // An expandable list always gets the refresh action.
                needRefreshAction = true;

                long maxAgeMillis;
                if (showingTrackInfo || restoringTrackInfo) {
                    maxAgeMillis = 0;
                } else {
                    maxAgeMillis = (24 * 60 * 60 * 1000);
                }

                loadPlaylist(maxAgeMillis);
            } else {
                // A fixed list is built synchronously from the four resource arrays and shown at
                // once; no manager broadcast is involved.
                PlaylistBuilder builder = new PlaylistBuilder(this);
                builder.id = PLAYLIST_KEY;
                builder = builder.addTracks(this,
                        R.array.Audio199830_track_files, R.array.Audio199830_track_titles,
                        R.array.Audio199830_track_descriptions, R.array.Audio199830_track_types);
                builder.source = PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                refreshList();
            }
        } else {
            // On a fresh start during a load, expandability is worked out here; after recreation
            // the saved values stand.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                        this, R.array.Audio199830_track_types, R.array.Audio199830_track_files);
                needRefreshAction = playlistExpandable;
            }

            // An expand already under way shows the spinner, deferred through progressPending if
            // the menu is not built yet.
            if (Audio199830_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.setupBanner(this,
                (LinearLayout) findViewById(
                        R.id.contentAdLayout));

        // The current rotation is stored in lastRotation.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Theme defaults first; onToolbarSwatchReady may apply a swatch color later.
        applyThemeColors(-1);
    }

    /**
     * Cancels any lookup, so its result does not post to a destroyed activity, and drops the
     * service reference.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        cancelTrackInfoLoad();
        audioService = null;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves the track info state, the title, and the spinner and refresh flags for onCreate to
     * restore.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only a running lookup is saved; without one onCreate reads null and starts no restore.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable(STATE_GETTING_TRACK_INFO, pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);

        // The scroll position is taken from the live popup; when it is not shown the key is left
        // out and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt(STATE_TRACK_INFO_SCROLLY, trackInfoScrollY);
            }
        }

        outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(STATE_TRACK_INFO_DESC, trackInfoDescription);
        outState.putBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY, progressPending);
        outState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(STATE_PLAYLIST_EXPANDABLE, playlistExpandable);
        outState.putString(STATE_STATUS_TEXT, statusText);
    }

    /**
     * Display rotation captured in onCreate; -1 until then.
     */
    private int lastRotation = -1;

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The list position is saved on every pause, so refreshList can scroll back to it.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePosition();
        retainingInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that a configuration change is retaining this instance; onPause clears the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Back from the background, an expandable list is brought up to date from the manager's saved
     * status: EXPANDED expands again, SAVED reloads with a 24 h max age, and any other status does
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus status = Audio199830_PlaylistManager.readStatus(Audio199830.this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist((24 * 60 * 60 * 1000));
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the write-settings screen: if the right was granted and a ringtone request is
        // waiting, the flow moves on to the storage permission; otherwise the request is dropped.
        if (requestCode == REQUEST_ACTION_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestStoragePermissionThenSet(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        // Called for every request code, so results meant for the base class still reach it.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Both pending values are cleared on every path, including a denial and an unrelated request
     * code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Each code runs startSetRingtone for its ringtone type only on a grant; an empty
        // grantResults array counts as a denial.
        switch (requestCode) {
            case SET_RINGTONE_PERMISSION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case SET_NOTIFICATION_PERMISSION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case SET_ALARM_PERMISSION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            // Codes this class did not send go to the base class.
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Binds to the audio service once, registers the player, ringtone and playlist receivers, and
     * refreshes the controls; onStop undoes all of it.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Re-read on each start, so a preference changed elsewhere applies here.
        playerType = PodcastPreferences.getPlayerType(this);

        // serviceBindRequested keeps a second bind from starting while the first is still
        // connecting.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;

            Intent intent = new Intent("com.briritia.lagunissasabyanoffline.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra(EXTRA_PLAYER_TYPE, 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter iFilter = new IntentFilter(BROADCAST_STATE_CHANGED);
            iFilter.addAction(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
            iFilter.addAction(BROADCAST_POSITION_CHANGED);
            iFilter.addAction(BROADCAST_TRACK_CHANGED);
            iFilter.addAction(BROADCAST_ERROR);
            // Each filter adds CATEGORY_DEFAULT, so the sender's broadcasts must carry that
            // category to match.
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, iFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter iFilter = new IntentFilter(RINGTONE_SET);
            iFilter.addAction(RINGTONE_ERROR);
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, iFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter iFilter = new IntentFilter(BROADCAST_PLAYLIST_LOADED);
            iFilter.addAction(BROADCAST_PLAYLIST_NOT_LOADED);
            iFilter.addAction(BROADCAST_PLAYLIST_SAVED);
            iFilter.addAction(BROADCAST_PLAYLIST_EXPANDED);
            iFilter.addAction(BROADCAST_PLAYLIST_ERROR);
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, iFilter);
            }
        }

        // With no service yet this just disables the seek bar; onServiceConnected refreshes it
        // again.
        updateSeekBar();
    }

    /**
     * Saves an expandable playlist, cancels the cache pass, unbinds, stops the blink, unregisters
     * the receivers and drops cached views.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // A save already running is not started again.
        if (playlistExpandable && !Audio199830_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds even if only a bind was requested, since bindService was called either way.
        if (serviceBound || serviceBindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        // onServiceConnected starts the blink again for a paused player.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The views are forgotten so the next start looks them up again.
        trackTitleView = null;
        seekBar = null;

        hideRefreshProgress();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        // The share item is pinned to the toolbar with its own icon, or removed when
        // shareItemVisible is false.
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareItemVisible) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                menuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable lists; a spinner asked for earlier is shown
        // now that the item exists.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressPending) {
                showRefreshProgress();
            }
        } else {
            // Clearing the field makes later spinner requests wait in progressPending.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);

        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();

            if (subMenu != null) {
                ShuffleMode shuffleMode = getShuffleMode();

                int menuResId;
                // Any shuffle mode other than SEQUENTIAL checks the on entry.
                if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                    menuResId = R.id.shuffle_mode_off;
                } else {
                    menuResId = R.id.shuffle_mode_on;
                }

                MenuItem subMenuItem = subMenu.findItem(menuResId);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);

        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();

            if (subMenu != null) {
                RepeatMode repeatMode = getRepeatMode();

                int menuResId;
                // An unknown repeat mode checks the off entry.
                switch (repeatMode) {
                    case OFF:
                        menuResId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        menuResId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        menuResId = R.id.repeat_mode_all;
                        break;

                    default:
                        menuResId = R.id.repeat_mode_off;
                        break;
                }

                MenuItem subMenuItem = subMenu.findItem(menuResId);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        switch (item.getItemId()) {
            // Share text comes from the service's now-playing text when the player is prepared and
            // the text is not the no-track placeholder, with a web link's uri appended. Otherwise
            // it comes from the list's current item, and an empty result falls back to a line
            // naming the app.
            case R.id.share:
                String text = "";

                if (audioService != null && audioService.isPrepared()) {
                    String trackTitle = audioService.getNowPlayingText();

                    if (trackTitle != null && trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (audioItem.isWebLink()) {
                            if (text.length() > 0) {
                                text += " ";
                            }

                            text += audioItem.uri;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Used only when the player is not prepared and the list has a current item.
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (text.length() == 0) {
                    String appName = AppInfo.getAppName(this, themeId);
                    text = getString(R.string.listening_to, appName);
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);

                result = true;
                break;

            // The shuffle entries leave result false, so super also sees the item after the mode
            // changes.
            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;

            // Repeat entries act only when a playlist exists and then count as handled.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;

            case R.id.goto_current_track:
                // Scrolls only when the service plays this list and it has a current track;
                // otherwise a toast says there is none.
                if (isServicePlayingPlaylist() && playlist.getCurrentIndex() != -1) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                result = true;
                break;

            // The stop intent goes to the service's own class with its stop action.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
                result = true;
                break;

            // The scroll position is saved before expanding, so refreshList can come back to it
            // after the reload.
            case R.id.refresh:
                savePosition();
                expandPlaylist();

                result = true;
                break;
        }

        // Items not handled here are offered to super.
        if (result || super.onOptionsItemSelected(item)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Builds the two managed dialogs. The popup keeps its content view in trackInfoView, and both
     * OK and cancel clear showingTrackInfo, so it is not restored later.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).
                        inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this).
                        setTitle(R.string.audio_context_menu_track_info).
                        setView(trackInfoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }).
                        setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });

                return builder.create();

            // Cancelling the progress dialog cancels a running lookup and removes the dialog; with
            // no task nothing happens.
            case DIALOG_GET_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            // Removing the dialog forces onCreateDialog and onPrepareDialog to run
                            // again on the next request, so a fresh lookup starts.
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });
                return progressDialog;

            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * For DIALOG_TRACK_INFO, the popup's views are filled from the track info fields. For
     * DIALOG_GET_TRACK_INFO, the lookup starts here, so every showing launches one task.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            updateTrackInfoViews();
        } else if (id == DIALOG_GET_TRACK_INFO) {
            // The lookup depends on the item type: live streams read stream metadata, assets are
            // read through a file descriptor, and other items through their uri.
            final AudioItem item = pendingTrackInfoItem;

            if (item != null) {
                if (item.type.isLiveStream()) {
                    // An address equal to lastBadHtml skips the metadata request and shows the
                    // popup with an empty result.
                    if (isNewHtml(item.uri)) {
                        AudioPlayerAltActivityTrackListener listener =
                                new AudioPlayerAltActivityTrackListener(this, item);
                        IcyMetadataTask metadataTask = new IcyMetadataTask(listener);
                        trackInfoTask = metadataTask;
                        metadataTask.execute(item.uri);
                    } else {
                        showTrackInfo(item, TrackInfo.empty());
                    }
                } else {
                    // Both non-live paths report through the same callback.
                    AudioPlayerAltActivityMetadataCallback callback =
                            new AudioPlayerAltActivityMetadataCallback(this, item);
                    if (item.isAsset()) {
                        final AssetInfoTask infoTask = new AssetInfoTask(callback);
                        trackInfoTask = infoTask;

                        try {
                            String url = item.uri;
                            // A non-empty playlist folder is put before the uri; for folder audio
                            // and uri a.mp3 the asset path is audio/a.mp3.
                            String folder = playlist.folder;
                            if (folder != null && !"".equals(folder)) {
                                url = folder + "/" + url;
                            }

                            // openFd throws IOException for a missing asset, and for one it cannot
                            // open as a file descriptor.
                            AssetFileDescriptor afd = getAssets().openFd(url);
                            infoTask.execute(afd);
                        } catch (IOException e) {
                            // On failure the lookup state is cleared and a runnable is posted for
                            // the item, so the UI thread can react.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            if (uiHandler != null) {
                                uiHandler.post(new AudioPlayerAltActivityUpdateTask(this,
                                        item));
                            }
                        }
                    } else {
                        LocalMetadataTask metadataTask = new LocalMetadataTask(callback);
                        trackInfoTask = metadataTask;
                        metadataTask.execute(item.uri);
                    }
                }
            } else {
                // With no pending item a toast runnable is posted instead of starting a lookup.
                if (uiHandler != null) {
                    uiHandler.post(new AudioPlayerAltActivityToastTask(this));
                }
            }
        }
    }

    /**
     * Each section's heading, rule and text are hidden together when its value is empty. Nothing
     * is filled until the popup's view exists and showingTrackInfo is set; onPrepareDialog fills it
     * then.
     */
    void updateTrackInfoViews() {
        if (showingTrackInfo && trackInfoView != null) {
            TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
                // An empty title shows the track_has_no_title text instead of a blank line.
                if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                    textView.setText(trackInfoTitle);
                } else {
                    textView.setText(getString(R.string.track_has_no_title));
                }
            }

            // Artist section: heading, rule and text are shown with the value, or hidden together
            // when it is empty.
            View heading = trackInfoView.findViewById(R.id.artist_heading);
            View line = trackInfoView.findViewById(R.id.artist_line);
            textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }

                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }

                if (textView != null) {
                    textView.setText(trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }

                if (line != null) {
                    line.setVisibility(View.GONE);
                }

                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            // Album section, with the same show-or-hide rule as the artist section.
            heading = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            textView = (TextView) trackInfoView.findViewById(R.id.album_text);

            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }

                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }

                if (textView != null) {
                    textView.setText(trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }

                if (line != null) {
                    line.setVisibility(View.GONE);
                }

                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            // Year section, with the same rule.
            heading = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            textView = (TextView) trackInfoView.findViewById(R.id.year_text);

            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }

                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }

                if (textView != null) {
                    textView.setText(trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }

                if (line != null) {
                    line.setVisibility(View.GONE);
                }

                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            // Stream metadata section, filled by showTrackInfo only for live streams with a
            // non-empty result.
            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }

                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }

                if (textView != null) {
                    textView.setText(trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }

                if (line != null) {
                    line.setVisibility(View.GONE);
                }

                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            // Description section; it also restores the saved scroll position.
            heading = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            textView = (TextView) trackInfoView.findViewById(R.id.description_text);

            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }

                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }

                if (textView != null) {
                    textView.setText(trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView) trackInfoView.
                            findViewById(R.id.scrollview);

                    if (scrollView != null) {
                        // The scroll is posted so it runs after the new text is laid out; done at
                        // once, the text could still be too short to scroll.
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }

                if (line != null) {
                    line.setVisibility(View.GONE);
                }

                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    protected void onToolbarSwatchReady(int tintColor, int textColor) {
        // -1 means no tint color was found; the controls background is then left unchanged.
        if (tintColor != -1) {
            toolbarColor = tintColor;

            // The controls container's background takes the toolbar swatch color, so the controls
            // match the toolbar.
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        // A text color of -1 makes applyThemeColors fall back to the toolbar theme.
        applyThemeColors(textColor);
    }

    /**
     * A negative index, such as the RecyclerView's -1 no-position value, is ignored.
     */
    @Override
    public void onItemClick(int index) {
        if (index >= 0) {
            playTrackAt(index);
        }
    }

    /**
     * Builds a row's menu: the group id names the action and the item id is the row index, which
     * onContextItemSelected reads back. Nothing is added for an invalid index or a null playlist.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int itemIndex) {
        if (playlist != null && playlist.isValidIndex(itemIndex)) {
            AudioItem item = playlist.getItem(itemIndex);
            // A null item still gets a generic header and the other actions, but no track info
            // entry.
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_MENU_TRACK_INFO, itemIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry needs both the flag and telephony, matching the telephony check
            // in startSetRingtone.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(CONTEXT_MENU_RINGTONE, itemIndex, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(CONTEXT_MENU_NOTIFICATION, itemIndex, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(CONTEXT_MENU_ALARM, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(CONTEXT_MENU_SHARE, itemIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Reads the row index from the item id and the action from the group id; an id of -1 or an
     * unknown group goes to super, and every handled group returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = false;
        int itemIndex = item.getItemId();

        if (itemIndex != CONTEXT_MENU_TOP_ID) {
            switch (item.getGroupId()) {
                case CONTEXT_MENU_RINGTONE:
                    if (ringtoneEnabled) {
                        // Write-settings comes first: with it granted the flow goes straight to
                        // the storage permission, otherwise to the settings screen, which comes
                        // back to the storage step.
                        if (canWriteSettings()) {
                            requestStoragePermissionThenSet(
                                    SET_RINGTONE_PERMISSION, itemIndex);
                        } else {
                            requestWriteSettingsThenSet(
                                    SET_RINGTONE_PERMISSION, itemIndex);
                        }
                    }
                    break;

                case CONTEXT_MENU_NOTIFICATION:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionThenSet(
                                    SET_NOTIFICATION_PERMISSION, itemIndex);
                        } else {
                            requestWriteSettingsThenSet(
                                    SET_NOTIFICATION_PERMISSION, itemIndex);
                        }
                    }
                    break;

                case CONTEXT_MENU_ALARM:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionThenSet(
                                    SET_ALARM_PERMISSION, itemIndex);
                        } else {
                            requestWriteSettingsThenSet(
                                    SET_ALARM_PERMISSION, itemIndex);
                        }
                    }
                    break;

                case CONTEXT_MENU_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            // The item is stored before showDialog, since onPrepareDialog reads it
                            // to start the lookup.
                            pendingTrackInfoItem = audioItem;
                            showDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                    break;

                case CONTEXT_MENU_SHARE:
                    if (shareEnabled) {
                        Intent intent = null;

                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemIndex);

                            if (audioItem != null) {
                                // The share line for a chosen row comes from buildNowPlayingText;
                                // an empty result would be swapped for a line naming the app.
                                String text = buildNowPlayingText(audioItem);

                                if (text.length() == 0) {
                                    String appName = AppInfo.getAppName(this, themeId);
                                    text = getString(R.string.listening_to, appName);
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                case CONTEXT_MENU_DOWNLOAD_AND_PLAY:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        // Downloads apply only to downloadable tracks that are not live streams.
                        if (audioItem != null &&
                                audioItem.isDownloadable() &&
                                !audioItem.type.isLiveStream()) {
                            // A bound cache service is called directly; otherwise an intent starts
                            // the service with the uri and the autoplay flag, true here to play
                            // once downloaded.
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true);
                            } else {
                                Intent intent = new Intent(ACTION_CACHE_DOWNLOAD,
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra(EXTRA_FROM_URI, audioItem.uri);
                                intent.putExtra(EXTRA_AUTOPLAY, true);
                                startService(intent);
                            }
                        }
                    }
                    break;

                // Same as download-and-play but with autoplay false, so the file is only stored.
                case CONTEXT_MENU_ADD_TO_CACHE:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null &&
                                audioItem.isDownloadable() &&
                                !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, false);
                            } else {
                                Intent intent = new Intent(ACTION_CACHE_DOWNLOAD,
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra(EXTRA_FROM_URI, audioItem.uri);
                                intent.putExtra(EXTRA_AUTOPLAY, false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                case CONTEXT_MENU_CANCEL_DOWNLOAD:
                    if (playlist != null) {
                        // Cancelling works only through a bound cache service; without one nothing
                        // happens.
                        if (cacheService != null) {
                            AudioItem audioItem = playlist.getItem(itemIndex);
                            if (audioItem != null) {
                                cacheService.cancelDownload(audioItem.uri);
                            }
                        }
                    }
                    break;

                // Deletes directly when bound, otherwise through a DELETE intent carrying the uri.
                case CONTEXT_MENU_DELETE_FROM_CACHE:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent intent = new Intent(
                                        "com.briritia.lagunissasabyanoffline.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra(EXTRA_FROM_URI, audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                // Both play entries start the row through playTrackAt, the same path as a tap on
                // the row.
                case CONTEXT_MENU_PLAY:
                case CONTEXT_MENU_PLAY_FROM_CACHE:
                    playTrackAt(itemIndex);
                    break;

                case CONTEXT_MENU_STOP:
                    if (audioService != null && playlist != null) {
                        // Stop and pause act only when the row is the current track of the list
                        // the service is playing; other rows are left alone.
                        if (playlist.isSameAs(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(itemIndex)) {
                            audioService.trackIndex = 0;
                            audioService.setAutoPlay(false);

                            Intent intent = new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case CONTEXT_MENU_PAUSE:
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(itemIndex)) {
                            audioService.trackIndex = 0;
                            audioService.setAutoPlay(false);

                            Intent intent = new Intent(audioService.getPauseAction(),
                                    null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                // For the current track of the playing list, playback seeks to 0 and the cached
                // position is zeroed; for other rows only the cached position is zeroed, which
                // needs a bound cache service. The list is redrawn only when something was reset.
                case CONTEXT_MENU_RESET_PLAYBACK_POSITION:
                    boolean reset = false;

                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(itemIndex)) {
                            audioService.trackIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if (cacheService != null) {
                                cacheService.setPosition(playlist.getUri(itemIndex), 0);
                            }

                            reset = true;
                        } else {
                            if (cacheService != null) {
                                cacheService.setPosition(playlist.getUri(itemIndex), 0);
                                reset = true;
                            }
                        }
                    }

                    if (reset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }

            result = true;
        } else {
            result = super.onContextItemSelected(item);
        }

        return result;
    }

    /**
     * Handles the music control buttons by view id; clicks from any other view do nothing.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();

            if (viewId == R.id.play) {
                if (audioService != null) {
                    // Play hands this list to the service and starts from its current index, or 0
                    // without a playlist.
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    intent.putExtra(EXTRA_TRACK_INDEX,
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra(EXTRA_PLAYER_TYPE, 0);
                    startService(intent);
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                if (isServicePlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    // With the service busy elsewhere, prev and next only move this list's current
                    // index and redraw the rows, without starting playback.
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isServicePlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE, taking the current mode from
                // preferences.
                if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                RepeatMode repeatMode = getRepeatMode();

                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming
                // the new mode.
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Sets the mode on this list and on the service's list, reshuffling each for SHUFFLE, then
     * redraws the rows, updates the indicator, stores the mode name and shows the optional toast.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String text) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == ShuffleMode.SHUFFLE) {
                // A service list with the same content as ours, such as the same object adopted on
                // connect, is not shuffled a second time.
                if (playlist == null || !servicePlaylist.contentEquals(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        // The shuffle reorders the list, so the rows are redrawn in the new order.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getSharedPreferences(PREFS_FILE, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                // The enum name is stored, and getShuffleMode reads it back with valueOf.
                editor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }

        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    /**
     * Applies the mode to the service and to this list, updates the indicator, stores the name,
     * and shows the optional toast.
     */
    private void setRepeatMode(RepeatMode repeatMode, String text) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getSharedPreferences(PREFS_FILE, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    /**
     * Reads the stored mode name and defaults to OFF when none is stored; valueOf throws on a name
     * that matches no RepeatMode constant. The playlist, then the service, then OFF are used only
     * if no mode came from preferences.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode repeatMode = null;

        SharedPreferences prefs = getSharedPreferences(PREFS_FILE, MODE_PRIVATE);

        if (prefs != null) {
            repeatMode = RepeatMode.valueOf(
                    prefs.getString(PREF_REPEAT_MODE, RepeatMode.OFF.name()));
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same as getRepeatMode for shuffle, defaulting to SEQUENTIAL.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getSharedPreferences(PREFS_FILE, MODE_PRIVATE);
        if (prefs != null) {
            shuffleMode = ShuffleMode.valueOf(
                    prefs.getString(PREF_PLAYLIST_MODE, ShuffleMode.SEQUENTIAL.name()));
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Takes the playlist manager's results and installs the delivered list in the activity and,
     * where fitting, in the service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (BROADCAST_PLAYLIST_LOADED.equals(action)) {
                // Computed before the playlist field is replaced: true when the service has no
                // list, or holds one that isSameAs the old list, so the new one may take its
                // place.
                boolean playlistChanged = false;

                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    playlistChanged = (servicePlaylist == null ||
                            servicePlaylist.isSameAs(playlist));
                }

                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();

                // The list comes from the manager's static slot, not the intent.
                Playlist list = Audio199830_PlaylistManager.getCurrentPlaylist();

                if (list != null) {
                    playlist = list;

                    // The stored modes override whatever the loaded list carried.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // A loaded list is saved back at once; the expanded branch skips this, since
                    // the manager was already told to save after expanding.
                    savePlaylist();

                    // Only a service that was idle or playing the old list gets the new one.
                    if (playlistChanged) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }

                    updateSeekBar();

                    // A service paused on this list starts the blink right after loading.
                    if (audioService != null && isServicePlayingPlaylist()) {
                        if (audioService.getState() == PlayerState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if (BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
                // Nothing was loaded, so the list is rebuilt from the resource arrays.
                expandPlaylist();
            } else if (BROADCAST_PLAYLIST_EXPANDED.equals(action)) {
                boolean playlistChanged = false;

                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    playlistChanged = (servicePlaylist == null ||
                            servicePlaylist.isSameAs(playlist));
                }

                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();

                Playlist list = Audio199830_PlaylistManager.getCurrentPlaylist();
                if (list != null) {
                    playlist = list;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (playlistChanged) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                }

                // The spinner from expandPlaylist is hidden whether or not a list arrived.
                hideRefreshProgress();
            } else if (BROADCAST_PLAYLIST_SAVED.equals(action)) {
            } else if (BROADCAST_PLAYLIST_ERROR.equals(action)) {
                // The status name is turned back into a PlaylistStatus; only ERROR_EXPANDING hides
                // the spinner here.
                String statusName = intent.getStringExtra(
                        "com.briritia.lagunissasabyanoffline.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for both ringtone results; both branches are empty, so the results
     * change nothing on screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (RINGTONE_SET.equals(action)) {
            } else if (RINGTONE_ERROR.equals(action)) {
            }
        }
    }

    /**
     * Turns player broadcasts into UI updates, ignoring all of them unless the service is playing
     * this list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isServicePlayingPlaylist()) {
                if (BROADCAST_STATE_CHANGED.equals(action)) {
                    // The state arrives as an enum name; valueOf throws on a name that is not a
                    // PlayerState.
                    String stateName = intent.getStringExtra("com.briritia.lagunissasabyanoffline.extra.STATE");
                    PlayerState state = PlayerState.valueOf(stateName);

                    switch (state) {
                        // Stopped resets the bar and time, shows play, ends the blink and clears
                        // the title unless it already shows the no-track text.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);

                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track))) {
                                    setTrackTitle("");
                                }
                            }
                            break;

                        // Preparing shows the new title and the pause button while the bar and
                        // time restart from 0.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }

                            updatePlayPauseButtons(true);

                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTimeText("0:00");
                            break;

                        // Playing refreshes everything from the service, which also starts the
                        // position poll.
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);

                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;

                        // Paused shows play and starts blinking the time.
                        case Paused:
                            updatePlayPauseButtons(false);

                            if (blinker != null) {
                                blinker.start();
                            }
                            break;
                    }

                    // Rows are redrawn after every state change, so the current row shows the new
                    // state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if (BROADCAST_POSITION_CHANGED.equals(action)) {
                    if (seekBar != null) {
                        // A missing position extra reads as 0.
                        int position = intent.getIntExtra(
                                "com.briritia.lagunissasabyanoffline.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if (BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
                    String text = intent.getStringExtra(
                            "com.briritia.lagunissasabyanoffline.extra.NOW_PLAYING_TEXT");

                    // Empty text shows the no-track message. While stopped, new text is swapped
                    // for an empty title, unless the title already shows no-track.
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else if (audioService != null &&
                            audioService.getState() == PlayerState.Stopped &&
                            statusText != null && !statusText.
                            equals(getString(R.string.no_track))) {
                        text = "";
                    }

                    setTrackTitle(text);
                } else if (BROADCAST_TRACK_CHANGED.equals(action)) {
                } else if (BROADCAST_ERROR.equals(action)) {
                    // An error message takes the title line's place.
                    String message = intent.getStringExtra(
                            "com.briritia.lagunissasabyanoffline.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

    /**
     * Receives broadcasts without acting on them.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Background pass that brings cache entries in line with the list and the player. It returns
     * true when any entry changed, and onPostExecute then redraws the rows.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Read by both background and post-execute steps, so it must be set before execute.
         */
        Audio199830 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            boolean result = false;

            // Without a playlist or a bound cache service the pass changes nothing and returns
            // false.
            if (activity.playlist != null && activity.cacheService != null) {
                boolean cacheEnabled = CachePreferences.isEnabled();
                boolean queuedDownloadEnabled = CachePreferences.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean matchesServicePlaylist = activity.playlist.
                            isSameAs(activity.audioService.getPlaylist());

                    // The service's current item counts only when the service plays this list;
                    // otherwise a placeholder item is used for the isSameItem checks.
                    AudioItem item = null;
                    if (matchesServicePlaylist) {
                        item = activity.audioService.getCurrentItem();
                    } else {
                        item = AudioItem.empty();
                    }

                    int size = activity.playlist.size();

                    // Cancellation is checked before each row, so a cancelled pass stops early.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem playlistItem = activity.playlist.getItem(i);
                        if (playlistItem != null) {
                            String url = playlistItem.uri;
                            boolean isPlayableItem = playlistItem.isSameItem(item);

                            if (activity.cacheService.contains(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);

                                if (cacheItem.downloaded) {
                                    // An entry marked downloaded whose file is missing, or with
                                    // the cache disabled, loses the mark.
                                    boolean fileExists = (cacheEnabled && activity.fileExists(url));
                                    if (!fileExists) {
                                        activity.cacheService.setDownloaded(url, false);
                                        result = true;
                                    }
                                }

                                CacheItem.Status status = cacheItem.status;
                                // With auto-download on, a queued entry is downloaded if the track
                                // is downloadable and not a live stream.
                                if (queuedDownloadEnabled && status == CacheItem.Status.QUEUED) {
                                    boolean cacheable = playlistItem.isDownloadable();
                                    boolean download = (cacheable &&
                                            !playlistItem.type.
                                                    isLiveStream());

                                    if (download) {
                                        activity.cacheService.download(playlistItem.uri, false, false);
                                    }
                                } else if (status == CacheItem.Status.PLAYING ||
                                        status == CacheItem.Status.STREAMING) {
                                    // A playing or streaming mark on a row that is not the
                                    // service's current track of this list is set back to STOPPED.
                                    if (!matchesServicePlaylist || !isPlayableItem) {
                                        activity.cacheService.setStatus(url, CacheItem.Status.STOPPED);
                                        result = true;
                                    }
                                }
                            }

                            // The service's current row is marked STREAMING or PLAYING while it
                            // plays, or PAUSED while paused.
                            if (matchesServicePlaylist && isPlayableItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(url, CacheItem.Status.STREAMING);
                                        result = true;
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.Status.PLAYING);
                                        result = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(url, CacheItem.Status.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the downloaded marks are checked.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem playlistItem = activity.playlist.getItem(i);
                        if (playlistItem != null) {
                            String url = playlistItem.uri;
                            if (activity.cacheService.contains(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                if (cacheItem.downloaded) {
                                    boolean fileExists = (cacheEnabled && activity.fileExists(url));
                                    if (!fileExists) {
                                        activity.cacheService.setDownloaded(url, false);
                                        result = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            return result;
        }

        @Override
        protected void onPostExecute(Object object) {
            // The background result is a boxed boolean; rows are redrawn only when the pass was
            // not cancelled and changed something.
            Boolean result = (Boolean) object;

            if (!isCancelled() && result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
