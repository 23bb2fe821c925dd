/*
 * Drives an audio playlist screen. It builds or loads a playlist, lists it in a RecyclerView and
 * hands playback to a bound AudioService through start intents, while a mini-player of buttons,
 * seek bar and time labels mirrors the service's state. The playlist arrives in one of two ways:
 * it is built directly from resource arrays, or the playlist manager service broadcasts LOADED,
 * NOT_LOADED, EXPANDED or ERROR back to PlaylistManagerReceiver. Each new playlist is pushed into
 * the service and redrawn. Shuffle and repeat modes live in shared preferences and are copied into
 * both the UI playlist and the service playlist. The service binding and the three receivers are
 * set up in onStart and undone in onStop, so service broadcasts only reach this screen between
 * those calls.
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

import java.io.File;
import java.io.IOException;

/**
 * Serves as the click listener for the mini-player buttons. It is also the row-click and
 * context-menu listener for PlaylistAdapter, which updateList creates with this activity passed in
 * all three listener slots.
 */
public class Audio199771 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Shared by every instance of the screen; here it is only consulted by isParentReachable.
     */
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();
    private static boolean sFirstRun = true;
    /**
     * Each flag gates one context-menu entry. onContextItemSelected tests the same flag again, so
     * a disabled entry is neither offered nor acted on if its selection still arrives.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * -1 means not resolved yet; onCreate fills it from AppInfo, and it is passed whenever share
     * text falls back to the app name.
     */
    int themeId = -1;
    /**
     * When true, the next updateList or service connection starts track 0 and then clears the
     * flag; onCreate resets it to false.
     */
    private boolean refreshPending;
    /**
     * True when the track resources must be expanded by the playlist manager. It decides whether
     * onStop saves the playlist and whether onRestart reloads it, and it is kept across recreation
     * through the saved state.
     */
    private boolean playlistExpandable;
    private boolean retainingInstance;
    /**
     * Read in onCreateOptionsMenu to keep or remove the refresh item; it is set together with
     * playlistExpandable.
     */
    private boolean needRefreshAction;
    /**
     * Remembers a spinner request made before the options menu existed; onCreateOptionsMenu
     * replays it once refreshMenuItem is found, and it is saved across recreation.
     */
    private boolean progressPending;
    /**
     * The playlist shown in the list; null until onCreate builds it or a manager broadcast
     * delivers it, so every handler checks it first.
     */
    private Playlist playlist;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * serviceBound flips on in onServiceConnected and off on disconnect or in onStop.
     */
    private boolean serviceBound = false;
    /**
     * Marks a bind whose connection has not arrived yet. Together with serviceBound it keeps
     * onStart and playTrackAt from binding twice, and it tells onStop that an unbind is due.
     */
    private boolean serviceStartRequested = false;
    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy, so the reference
     * outlives the binding after onStop and a disconnect.
     */
    private AudioService audioService;
    private boolean cacheServiceBound;
    /**
     * Null while the cache service is not connected; in that case the cache actions in
     * onContextItemSelected fall back to start intents for AudioCacheService.
     */
    private AudioCacheService cacheService;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private TextView totalTimeView;
    private CacheLoader loadingCache;
    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * applyToolbarTheme replaces both colors. accentColor tints the main controls and the active
     * shuffle and repeat indicators, iconColor the inactive ones.
     */
    private int accentColor = 0xdfffffff;
    private int iconColor = 0xdfffffff;
    private int toolbarColor;
    /**
     * Last text set as the track title. It is saved across recreation and compared with the
     * no_track string to decide whether a stop blanks the title.
     */
    private String statusText;
    /**
     * True while dialog 2 is meant to be up; its OK and cancel handlers clear it. It is saved
     * across recreation so onCreate can reload the dialog content below.
     */
    boolean showingTrackInfo;
    /**
     * The trackInfo strings are the dialog's content. applyTrackInfo fills them and
     * updateTrackInfoViews copies them into the views; keeping them as fields lets
     * onSaveInstanceState carry them across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the dialog's ScrollView; reset to 0 for new info and restored
     * after recreation.
     */
    int trackInfoScrollY;
    /**
     * Track whose info was requested. The context-menu handler sets it before showDialog(3).
     * onPrepareDialog(3) reads it to start a metadata task and treats null as a cancelled request.
     * showTrackInfo and the cancel paths clear it.
     */
    AudioItem pendingTrackItem;
    /**
     * The running metadata task, kept so cancelTrackInfoLoad, the spinner's cancel handler and
     * onDestroy can stop it.
     */
    InfoLoadTask trackInfoTask;
    private View trackInfoView;
    /**
     * Single reused toast; see showToast.
     */
    private Toast toast = null;
    /**
     * Compared with a live stream's uri before a metadata request; a match shows the item's own
     * info without starting the network task. Being volatile, a write made on any thread is
     * visible to the UI thread.
     */
    volatile String lastBadHtml;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * 1, 2 or 3 while a ringtone, notification or alarm permission step is in progress, else -1.
     */
    private int pendingRequestCode = -1;
    /**
     * The playlist position chosen in the context menu, or -1.
     */
    private int pendingTrackIndex = -1;
    /**
     * Refresh item found in onCreateOptionsMenu; null when the menu is not built yet or refresh is
     * not offered.
     */
    private MenuItem refreshMenuItem;
    /**
     * Shared preferences file that stores the shuffle and repeat modes by enum name under the two
     * keys below.
     */
    private static final String PREFERENCES_NAME = "com.briritia.lagunissasabyanoffline.AudioActivity";
    private static final String PREFERENCES_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREFERENCES_REPEAT_MODE = "REPEAT_MODE";

    /**
     * requestCode 1, 2 and 3 mean ringtone, notification and alarm, the same as the context-menu
     * group ids. The second argument is a playlist position, kept in pendingTrackIndex until the
     * request finishes.
     */
    private void checkStoragePermission(int requestCode, int trackIndex) {
        // Stored first because the confirm dialog and onRequestPermissionsResult finish the work
        // later and only have these fields to go on.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        // Three outcomes: granted runs setRingtone at once; a needed rationale shows a confirm
        // dialog first; otherwise the system prompt is requested directly with the same code.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Only the positive button goes on to the system prompt. Any other
                                // button, and cancelling the dialog, drops the pending request.
                                switch (which) {
                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    break;

                                case DialogInterface.BUTTON_POSITIVE:
                                    // Uses the stored code, so onRequestPermissionsResult can tell
                                    // ringtone, notification and alarm apart.
                                    ActivityCompat.requestPermissions(Audio199771.this,
                                            new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                            pendingRequestCode);
                                    break;

                                default:
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });

            } else {

                // No explanation needed, we can request the permission.

                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode);
            }
        } else {
            // We already have permission
            switch (requestCode) {
                // The code maps to the RingtoneManager type; a code outside 1 to 3 does nothing
                // and still clears the pending fields below.
                case 1:
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Builds share text for a track. A titled item gives "Title (Artist, Album, Year)" with only
     * the parts present; for example, artist "A" and year "1999" alone give "Title (A, 1999)". An
     * untitled item falls back to its uri alone, with no extra parts. The result is always passed
     * through the listening_to string, with an empty track part when item is null.
     */
    private String describeTrack(AudioItem item) {
        String statusText = "";
        if (item != null) {
            String title = item.title;
            // A null or empty title counts as untitled.
            if (title == null || title.length() <= 0) {
                String filename = item.uri;
                if (filename == null || filename.length() <= 0) {
                    statusText = "";
                } else {
                    statusText = item.uri;
                }
            } else {
                statusText = title;

                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parenthesis is added only when at least one of the three parts is non-empty,
                // and commas go only between present parts.
                if (hasArtist || hasAlbum || hasYear) {
                    statusText += " (";
                    if (hasArtist) {
                        statusText += artist;
                        if (hasAlbum) {
                            statusText += ", " + album;
                        }
                        if (hasYear) {
                            statusText += ", " + year;
                        }
                    } else if (hasAlbum) {
                        statusText += album;
                        if (hasYear) {
                            statusText += ", " + year;
                        }
                    } else if (hasYear) {
                        statusText += year;
                    }

                    statusText += ")";
                }

                // Web links add their uri after a space. This happens only in the titled branch;
                // the untitled branch already shows the uri.
                if (item.isWebLink()) {
                    if (statusText.length() > 0) {
                        statusText += " ";
                    }
                    statusText += item.uri;
                }
            }

        }
        return getString(R.string.listening_to, statusText);
    }

    /**
     * Stored modes win over the playlist and the service. With no stored value the default name is
     * OFF, so OFF comes back before any mode was chosen. A stored string that is not a RepeatMode
     * name makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences settings = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (settings != null) {
            mode = Playlist.RepeatMode.valueOf(
                    settings.getString(PREFERENCES_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same pattern as getRepeatMode: the stored name from setPlaylistMode is returned, with
     * SEQUENTIAL when nothing is stored.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences settings = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (settings != null) {
            mode = Playlist.ShuffleMode.valueOf(
                    settings.getString(PREFERENCES_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * The check that ties the mini-player to this screen. It is true only when a service reference
     * exists and its playlist matches the UI one by isSameAs. The seek bar, the play/pause
     * buttons, prev/next and all service broadcasts are gated on it.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Below API 23 (M) there is no runtime write-settings grant, so the answer is true; from M on
     * Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    /**
     * Defaults to true. Only a TelephonyManager reporting PHONE_TYPE_NONE makes it false, so a
     * missing manager counts as a phone. A false result hides the ringtone entry and refuses
     * ringtones in setRingtone.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;
        TelephonyManager telephonyManager =
                (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null &&
                telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            hasTelephony = false;
        }
        return hasTelephony;
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist. The answer comes back as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to playlistReceiver. Callers pass 86400000 (24 × 60 ×
     * 60 × 1000 ms) or 0 as the MAX_AGE_MILLISECS extra.
     */
    private void loadPlaylist(long maxAgeMilliSecs) {
        Intent intent = new Intent(
                "com.briritia.lagunissasabyanoffline.Audio199771.PlaylistManager.action.LOAD",
                null, this, Audio199771_PlaylistManager.class);

        intent.putExtra("com.briritia.lagunissasabyanoffline.PlaylistManager.extra.FILENAME", "Audio199771_playlist.json");
        intent.putExtra("com.briritia.lagunissasabyanoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        startService(intent);
    }

    /**
     * Records the text in statusText even when the view is missing, and finds the view lazily.
     * Because playTrackAt and onStop null trackTitleView, the next updateSeekBar also refreshes
     * the title from the service.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * The playlist travels through the manager's static setCurrentPlaylist slot, not through the
     * intent, so the slot must be filled before the service runs. The outcome is broadcast as
     * PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.briritia.lagunissasabyanoffline.Audio199771.PlaylistManager.action.SAVE",
                null, this, Audio199771_PlaylistManager.class);

        intent.putExtra("com.briritia.lagunissasabyanoffline.PlaylistManager.extra.FILENAME", "Audio199771_playlist.json");
        Audio199771_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Rebuilds the playlist from the track resource arrays. A working playlist carrying the
     * current modes goes into the manager's static slot, and the intent carries the resource ids.
     * The manager answers with PLAYLIST_EXPANDED or ERROR and, as SAVE_AFTER_EXPANDING asks, saves
     * afterwards. The refresh spinner starts here and the receiver stops it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.briritia.lagunissasabyanoffline.Audio199771.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio199771_PlaylistManager.class);

        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        // Same id as the directly built playlist in onCreate.
        playlistBuilder.id = "Audio199771/playlist_673943_450419_199771";
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = getPlaylistMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.ownerClassName = getClass().getName();
        Playlist workingPlaylist = playlistBuilder.build();
        // Must be in place before startService below, since the manager reads the slot.
        Audio199771_PlaylistManager.setCurrentPlaylist(workingPlaylist);

        intent.putExtra("com.briritia.lagunissasabyanoffline.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio199771_track_files);
        intent.putExtra("com.briritia.lagunissasabyanoffline.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio199771_track_titles);
        intent.putExtra("com.briritia.lagunissasabyanoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio199771_track_descriptions);
        intent.putExtra("com.briritia.lagunissasabyanoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio199771_track_types);
        intent.putExtra("com.briritia.lagunissasabyanoffline.PlaylistManager.extra.FILENAME", "Audio199771_playlist.json");
        intent.putExtra("com.briritia.lagunissasabyanoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshProgress();
    }

    /**
     * Stores the first fully visible row, using 0 when none is fully visible (for example an empty
     * list). With a playlist it also stores the player state and current index. updateList reads
     * listIndex back to restore the scroll. Nothing is saved before layoutManager exists. commit()
     * writes synchronously.
     */
    private void savePreferences() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * -1 means no swatch. In that case a set toolbar theme attribute gives accentColor the theme's
     * text color, and without one the previous value stays. iconColor starts equal to accentColor
     * and, with a toolbar theme, is recomputed against the theme's color. The indicators get
     * iconColor here; updateShuffleIndicator and updateRepeatIndicator retint them by mode later.
     */
    private void applyToolbarTheme(int swatchColor) {
        if (swatchColor == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                accentColor = ThemeUtils.getTextColorFor(ThemeUtils.getThemeColor(this, toolbarTheme));
            }
        } else {
            accentColor = swatchColor;
        }
        iconColor = accentColor;

        int iconBackgroundColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            iconBackgroundColor = ThemeUtils.getThemeColor(this, toolbarTheme);
            iconColor = ThemeUtils.getIconColorFor(iconBackgroundColor, accentColor);
        }

        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(accentColor);
        }
        TextView currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(accentColor);
        }
        ImageView prevIcon = (ImageView) findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(accentColor);
        }
    }

    /**
     * Creates the adapter on the first call only and afterwards just swaps its playlist, so the
     * listeners given at creation stay. It then scrolls to the row saved by savePreferences, which
     * is row 0 when nothing was saved.
     */
    private void updateList() {
        if (recyclerView != null) {
            // create adapter
            if (recyclerView.getAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(
                        this, this, this, playlist, R.layout.audio_list_row_audio199771);
                recyclerView.setAdapter(adapter);
            } else {
                // update adapter data
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // scroll to saved position
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                int listIndex = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // With refreshPending set, track 0 starts when the service is stopped, or when it is
            // paused on a different playlist. A playing service is left alone. The flag is cleared
            // either way, but only once a playlist and a service both exist.
            if (refreshPending && playlist != null && audioService != null) {
                boolean matchesServicePlaylist = playlist.isSameAs(audioService.getPlaylist());
                boolean startTrack = false;
                if (audioService.isStopped()) {
                    startTrack = true;
                } else if (audioService.isPaused() && !matchesServicePlaylist) {
                    startTrack = true;
                }
                if (startTrack) {
                    playTrackAt(0);
                }
                refreshPending = false;
            }
        }
    }

    /**
     * When the service has no playlist at all, the comparison block is skipped and the UI playlist
     * is simply handed over. When the two match by contentEquals, the UI playlist only takes the
     * service's player state before being handed over.
     */
    private void syncPlaylistWithService(Playlist uiPlaylist) {
        if (audioService != null && uiPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepareCompare();

                // contentEquals() is only reached after prepareCompare(). If the service playlist
                // differs but is the same playlist by identity, only the current index is aligned.
                // If it is a different playlist, the method returns before touching the service.
                if (!servicePlaylist.contentEquals(uiPlaylist)) {
                    if (servicePlaylist.isSameAs(uiPlaylist)) {
                        // make sure the uiPlaylist is set to play the track the service is playing
                        int serviceIndex = servicePlaylist.getCurrentIndex();
                        // The service's own index is kept only when it is set and points at the
                        // item the service reports as current. Otherwise the UI playlist is
                        // searched; for example, with service index 4 but a current item found at
                        // UI index 2, the UI moves to 2.
                        if (serviceIndex == -1 ||
                                !AudioItem.areSame(
                                        servicePlaylist.getItem(serviceIndex), audioService.getCurrentItem())) {
                            // find the track the service is playing
                            AudioItem audioItem = audioService.getCurrentItem();
                            if (audioItem != null) {
                                serviceIndex = uiPlaylist.indexOf(audioItem); // try itemID
                                if (serviceIndex == -1) {
                                    // try filename
                                    serviceIndex = uiPlaylist.indexOfUri(audioItem.uri);
                                }
                            } else {
                                serviceIndex = -1;
                            }
                        }

                        // set the uiPlaylist to play the track the service is playing
                        if (uiPlaylist.isValidIndex(serviceIndex)) {
                            uiPlaylist.setCurrentIndex(serviceIndex);
                        }
                    } else {
                        return;
                    }
                }

                // copy state from the servicePlaylist to the uiPlaylist
                uiPlaylist.playerState = audioService.getState();
            }

            // sync the audio service with the new playlist
            audioService.setPlaylist(uiPlaylist);
            // Reached both when the service had no playlist and when it held this one.
            // trackIndex is reset to 0 after every setPlaylist() in this class.
            audioService.trackIndex = 0;
        }
    }

    /**
     * The UI index changes first, whether or not playback can start. The row's item is read
     * through the adapter. With an item and a service, the service gets the UI playlist with
     * autoplay off and a play intent carrying the position, so the service chooses and plays the
     * track itself.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (playlistAdapter != null) {
            audioItem = playlistAdapter.getItem(position);
        }
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.trackIndex = 0;
            audioService.setAutoPlay(false);

            // pass the playlist index to the service to have it set the track index and play it
            Intent startServiceIntent =
                    new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
            startServiceIntent.putExtra("com.briritia.lagunissasabyanoffline.extra.TRACK_INDEX", position);
            startService(startServiceIntent);

            // ensure the title will be updated
            trackTitleView = null;

            // if the service is not bound, bind to it (updateSeekBar() will be called
            // by onServiceConnected. otherwise update the seek bar.
            if (!serviceBound) {
                serviceStartRequested = true;
                bindService(startServiceIntent, audioServiceConnection, BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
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
     * False for null, so a null uri never starts a stream metadata request.
     */
    private boolean isDifferentFromLastBad(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid position, not a live stream,
     * and a phone when the type is a ringtone. Each failure shows its own toast. Passing every
     * check hands the item, the playlist's folder and the type to SetRingtoneService.
     */
    private void setRingtone(int position, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem = (playlist.isValidIndex(position)) ? playlist.getItem(position) : null;
                if (audioItem != null) {
                    // disallow live streams
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.briritia.lagunissasabyanoffline.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.briritia.lagunissasabyanoffline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.briritia.lagunissasabyanoffline.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types are accepted; any other value throws, so setRingtone
     * must only be given those.
     */
    private String getRingtoneTypeName(int type) {
        String typeName;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeName;
    }

    /**
     * Swaps the refresh item for an indeterminate spinner. Before the menu exists it sets
     * progressPending instead, so onCreateOptionsMenu can show the spinner later.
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
     * Restores the plain refresh item and always drops any pending spinner request.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        progressPending = false;
    }

    /**
     * Refreshes the mini-player from the service. The bar is disabled unless this screen's
     * playlist is the one playing. For a prepared track it sets the maximum to the duration, the
     * position and both time labels, and starts the progress loop while playing. The seek listener
     * and the play/pause buttons are set again on every call.
     */
    private void updateSeekBar() {
        // Looked up on every call because onStop nulls the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingPlaylist()) {
                seekBar.setEnabled(false);
            } else {
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    // Only a dropped view (after playTrackAt or onStop) triggers a title refresh
                    // here.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // -1 means no position yet; the bar and the label then show the start.
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        // update the seek bar and current time
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        // update the seek bar and current time
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        // update the seek bar and total time
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    // keep updating progress while playing
                    if (audioService.isPlaying()) {
                        // progressUpdater then reposts itself every 1000 ms for as long as
                        // playback continues.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek. The setProgress calls made by the updates arrive
                        // with fromUser false, so they never feed back into seekTo.
                        if (fromUser) {
                            // the user dragged the position indicator
                            // change the track position to match
                            if (audioService != null) {
                                if (isPlayingPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * False without a cache service or with a null or empty uri; otherwise it checks that the file
     * at the cache service's path for the uri exists.
     */
    private boolean isCachedOnDisk(String uri) {
        boolean isCachedOnDisk = false;
        if (cacheService != null && uri != null && uri.length() > 0) {
            isCachedOnDisk = new File(cacheService.getPath(uri)).exists();
        }
        return isCachedOnDisk;
    }

    /**
     * Exactly one of play and pause is visible. The caller's flag is ANDed with isPlayingPlaylist,
     * so when another playlist plays in the service this screen still shows play.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = isPlaying && isPlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Called when a metadata request finishes. The task and pending item are cleared at once. The
     * view work is posted to mainHandler, so it runs on the handler's thread whichever thread
     * calls here. showingTrackInfo is set before showDialog(2) because updateTrackInfoViews only
     * fills the views while it is true.
     */
    void showTrackInfo(final AudioItem track, final TrackInfo trackInfo) {
        trackInfoTask = null;
        pendingTrackItem = null;

        // dismiss the progress dialog
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    applyTrackInfo(track, trackInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
        }
    }

    private void applyTrackInfo(AudioItem audioItem, TrackInfo trackInfo) {

        String endl = System.getProperty("line.separator");

        // Null or the empty() marker falls back to the playlist's title and description. A stream's
        // status page has no tags: artist, album and year are set empty, so those sections hide.
        if (trackInfo == null || trackInfo == TrackInfo.empty()) {
            // use basic info from the audio item
            trackInfoTitle = audioItem.title;
            trackInfoArtist = "";
            trackInfoAlbum = "";
            trackInfoYear = "";
            trackInfoShoutcast = "";
            trackInfoDescription = audioItem.description;
        } else {
            // use advanced track info
            if (trackInfo.getSongTitle().length() > 0) {
                trackInfoTitle = audioItem.title + endl + endl + trackInfo.getSongTitle();
            } else {
                trackInfoTitle = audioItem.title;
            }
            trackInfoArtist = "";
            trackInfoAlbum = "";
            trackInfoYear = "";
            // Lines are joined with the platform line separator. Any non-zero status reads
            // as online.
            trackInfoShoutcast =
                    ((trackInfo.status != 0) ?
                            getString(R.string.metadata_status_online) :
                            getString(R.string.metadata_status_offline)) +
                    endl +
                    getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) +
                    endl +
                    getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) +
                    endl +
                    getString(R.string.metadata_max_listeners, trackInfo.maxListeners) +
                    endl +
                    getString(R.string.metadata_bitrate, trackInfo.bitrate);
            trackInfoDescription = audioItem.description;
        }
    }

    /**
     * Stops the running track info task, if any, and closes the progress dialog.
     */
    void cancelTrackInfoLoad() {
        // cancel(true) interrupts the task's worker thread if it is running. Clearing
        // pendingTrackItem makes any later onPrepareDialog(3) treat the request as cancelled.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        removeDialog(3);
    }

    /**
     * Provides the mini-player view (seek bar, times, title) for the next playback update.
     */
    void startTrackInfoUpdates() {
        updateSeekBar();
    }

    /**
     * Created along with the activity on the UI thread; it carries track-info results and messages
     * back to that thread.
     */
    private final Handler mainHandler = new Handler();

    private int displayRotation = -1;

    //
    // set_ringtone receivers
    //

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.briritia.lagunissasabyanoffline.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.briritia.lagunissasabyanoffline.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Registered in onStart and unregistered and nulled in onStop, so the null check there
     * prevents registering twice.
     */
    private SetRingtoneReceiver ringtoneReceiver;

    //
    // audio caching
    //

    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute; the whole task reads the playlist and both services through
         * it.
         */
        Audio199771 activity;

        /**
         * Walks the UI playlist on a worker thread and stops early when cancelled. For each cached
         * track it drops the downloaded flag unless files are kept and still on disk. It queues
         * auto-downloads and turns stale PLAYING or STREAMING statuses into STOPPED, then marks
         * the service's current track. The result tells onPostExecute whether any entry changed.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean didChangeTracks = false;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean shouldKeepFiles =
                        CachePreferences.isEnabled();
                boolean autoDownloadEnabled =
                        CachePreferences.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    Playlist servicePlaylist = activity.audioService.getPlaylist();
                    boolean isCurrentPlaylist =
                            activity.playlist.isSameAs(servicePlaylist);

                    // With another playlist in the service, currentTrack is AudioItem.empty(); the
                    // status updates further down are skipped anyway because isCurrentPlaylist is
                    // false.
                    AudioItem currentTrack = isCurrentPlaylist
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    for (int trackIndex = 0, count = activity.playlist.size();
                         trackIndex < count && !isCancelled(); trackIndex++) {
                        AudioItem item = activity.playlist.getItem(trackIndex);
                        if (item != null) {
                            // perform any needed cached file cleanup
                            String uri = item.uri;
                            boolean isCurrentTrack = item.isSameItem(currentTrack);
                            if (activity.cacheService.contains(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // Example: a downloaded entry stays marked when keep-files is on
                                // and the file exists; with keep-files off it is reset even if the
                                // file exists.
                                if (cacheItem.downloaded && !(shouldKeepFiles && activity.isCachedOnDisk(uri))) {
                                    activity.cacheService.setDownloaded(uri, false);
                                    didChangeTracks = true;
                                }

                                CacheItem.Status state = cacheItem.status;
                                // Auto-download only picks up QUEUED entries, and only for
                                // downloadable items that are not live streams.
                                if (autoDownloadEnabled && state == CacheItem.Status.QUEUED) {
                                    // download track if needed
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                } else if (state == CacheItem.Status.PLAYING ||
                                        state == CacheItem.Status.STREAMING) {
                                    // A PLAYING or STREAMING status survives only on the service's
                                    // current track of this playlist.
                                    if (!isCurrentPlaylist || !isCurrentTrack) {
                                        activity.cacheService.setStatus(uri, CacheItem.Status.STOPPED);
                                        didChangeTracks = true;
                                    }
                                }
                            }

                            // update the current track if it belongs to this playlist
                            if (isCurrentPlaylist && isCurrentTrack) {
                                // The current track is marked STREAMING or PLAYING from the
                                // service's flags, or PAUSED. A stopped service leaves whatever
                                // status the block above set.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheItem.Status.STREAMING);
                                        didChangeTracks = true;
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.Status.PLAYING);
                                        didChangeTracks = true;
                                    }
                                } else {
                                    if (activity.audioService.isPaused()) {
                                        activity.cacheService.setStatus(uri, CacheItem.Status.PAUSED);
                                        didChangeTracks = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // perform any needed cached file cleanup
                    for (int trackIndex = 0, count = activity.playlist.size();
                         trackIndex < count && !isCancelled(); trackIndex++) {
                        AudioItem item = activity.playlist.getItem(trackIndex);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.contains(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.downloaded && !(shouldKeepFiles && activity.isCachedOnDisk(uri))) {
                                    activity.cacheService.setDownloaded(uri, false);
                                    didChangeTracks = true;
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(didChangeTracks);
        }

        @Override
        protected final void onPostExecute(Object result) {
            // A cancelled task skips the redraw even when entries changed.
            Boolean didChangeTracks = (Boolean) result;
            if (!isCancelled() && didChangeTracks && activity.recyclerView != null) {
                RecyclerView.Adapter adapter =
                        activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }

    }

    //
    // playlist manager
    //

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * Handles the manager's replies. LOADED and EXPANDED both adopt the manager's current
         * playlist with the saved modes, sync it into the service and redraw the list. LOADED also
         * saves it again, refreshes the seek bar and restarts the blink for a paused player.
         * NOT_LOADED falls back to a full expansion. EXPANDED, and an ERROR with ERROR_EXPANDING,
         * stop the refresh spinner.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.briritia.lagunissasabyanoffline.Audio199771.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // keep the service in sync if it plays the current UI playlist or nothing
                boolean serviceTracksPlaylistChanges =
                        audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist));

                // copy the repeat/shuffle modes
                Playlist.RepeatMode previousRepeatMode = getRepeatMode();
                // The modes come from preferences, not from the new playlist, so a loaded file
                // cannot override the user's last choice.
                Playlist.ShuffleMode previousShuffleMode = getPlaylistMode();

                // set new UI playlist and update list/controls
                Playlist newPlaylist = Audio199771_PlaylistManager.getCurrentPlaylist();

                // serviceTracksPlaylistChanges was computed against the old UI playlist before
                // this replacement. A service that followed the old playlist, or had none,
                // therefore follows the new one.
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = previousRepeatMode;
                    playlist.shuffleMode = previousShuffleMode;

                    syncPlaylistWithService(playlist);

                    updateList();
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());

                    // save playlist to disk
                    savePlaylist();

                    // Also reached when syncPlaylistWithService returned early because the
                    // service's playlist no longer matched the new one but had followed the old.
                    if (serviceTracksPlaylistChanges) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }

                    // update the seek position and title
                    updateSeekBar();

                    if (audioService != null) {
                        // A paused player of this playlist makes the current time blink again
                        // after the reload.
                        if (isPlayingPlaylist() &&
                                audioService.getState() == AudioService.PlayerState.Paused) {
                            if (blinkController != null) {
                                blinkController.start();
                            }
                        }
                    }
                }
            } else if ("com.briritia.lagunissasabyanoffline.Audio199771.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load is followed by a rebuild from the resource arrays, which ends in
                // PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.briritia.lagunissasabyanoffline.Audio199771.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // keep the service in sync if it plays the current UI playlist or nothing
                boolean serviceTracksPlaylistChanges =
                        audioService != null &&
                                (audioService.getPlaylist() == null ||
                                        audioService.getPlaylist().isSameAs(playlist));

                // copy the repeat/shuffle modes
                Playlist.RepeatMode previousRepeatMode = getRepeatMode();
                Playlist.ShuffleMode previousShuffleMode = getPlaylistMode();

                // set new UI playlist and update list/controls
                Playlist newPlaylist = Audio199771_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = previousRepeatMode;
                    playlist.shuffleMode = previousShuffleMode;

                    syncPlaylistWithService(playlist);

                    updateList();
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Same hand-over as for LOADED, but without the save or seek-bar refresh; the
                    // manager saves after expanding.
                    if (serviceTracksPlaylistChanges) {
                        // make sure the service is in sync with the UI playlist
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                }
                // Runs even when the manager had no playlist to give, so the spinner never stays
                // up after EXPANDED.
                hideRefreshProgress();
            } else if ("com.briritia.lagunissasabyanoffline.Audio199771.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.briritia.lagunissasabyanoffline.Audio199771.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra(
                        "com.briritia.lagunissasabyanoffline.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws if the extra is not a PlaylistStatus name; every status
                    // except ERROR_EXPANDING is ignored.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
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
     * Same register/unregister pairing as ringtoneReceiver.
     */
    private PlaylistManagerReceiver playlistReceiver;

    //
    // audio caching receivers
    //

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    //
    // audio service callbacks
    //

    public class AudioServiceReceiver extends BroadcastReceiver {

        // This handles messages between the AudioService and Activity.
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every broadcast is ignored unless the service plays this screen's playlist, so
            // updates about another playlist never touch these controls.
            String action = intent.getAction();
            if (isPlayingPlaylist()) {
                if ("com.briritia.lagunissasabyanoffline.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.briritia.lagunissasabyanoffline.extra.STATE");
                    AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
                    switch (state) {
                        // Preparing shows pause at once and resets the bar and time to the start
                        // before the track has a duration.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            // The blink is stopped only once the time view has been looked up, and
                            // the view is forced visible because the blink may have left it
                            // hidden.
                            if (blinkController != null && currentTimeView != null) {
                                blinkController.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinkController != null && currentTimeView != null) {
                                blinkController.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        // A paused track is shown by the current time blinking; the next Playing,
                        // Preparing or Stopped state stops it.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkController != null) {
                                blinkController.start();
                            }
                            break;
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (blinkController != null && currentTimeView != null) {
                                blinkController.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // A stop blanks the title unless it already reads no_track.
                            if (statusText != null && !statusText.equals(
                                    getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                    }
                    // Rows are redrawn after any state change so the row states follow the
                    // service.
                    RecyclerView.Adapter recyclerViewAdapter = recyclerView.getAdapter();
                    if (recyclerViewAdapter != null) {
                        recyclerViewAdapter.notifyDataSetChanged();
                    }
                } else if ("com.briritia.lagunissasabyanoffline.broadcast.POSITION_CHANGED".equals(action)) {
                    // Ignored until updateSeekBar has found the bar.
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.briritia.lagunissasabyanoffline.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.briritia.lagunissasabyanoffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String npText = intent.getStringExtra("com.briritia.lagunissasabyanoffline.extra.NOW_PLAYING_TEXT");
                    // Empty text shows no_track. Non-empty text is blanked while the service is
                    // stopped, unless the title already reads no_track.
                    if (npText == null || npText.length() == 0) {
                        npText = getString(R.string.no_track);
                    } else {
                        if (audioService != null &&
                                audioService.getState() == AudioService.PlayerState.Stopped &&
                                statusText != null && !statusText.equals(
                                        getString(R.string.no_track))) {
                            npText = "";
                        }
                    }
                    setTrackTitle(npText);
                } else if ("com.briritia.lagunissasabyanoffline.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.briritia.lagunissasabyanoffline.broadcast.ERROR".equals(action)) {
                    String error = intent.getStringExtra("com.briritia.lagunissasabyanoffline.extra.ERROR_MESSAGE");
                    // Service errors replace the title text.
                    if (error != null) {
                        setTrackTitle(error);
                    }
                }
            }
        }
    }

    /**
     * Same register/unregister pairing as the other receivers.
     */
    private AudioServiceReceiver audioReceiver;

    /**
     * Each run toggles the current time view between visible and invisible. BlinkController starts
     * it on pause and stops it on play, prepare and stop, where the view is then forced visible.
     */
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });
    /**
     * Starts false, so the first run hides the time.
     */
    private boolean blinkOn = false;

    //
    // methods for the progress updater
    //

    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Reposts itself every 1000 ms only while the service reports playing. The loop
            // therefore ends by itself on pause or stop, and it also ends once onStop nulls
            // seekBar.
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        // update the seek bar and current time
                        seekBar.setProgress(currentPosition);

                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        // update the seek bar and current time
                        seekBar.setProgress(currentPosition);

                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // keep updating progress while the track is playing
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    //
    // audio service bind/unbind
    //

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder's serviceRef yields the service object; from here audioService stays set
            // until onDestroy.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            updateSeekBar();
            // Restarts the blink for a paused player, since onStop stopped it.
            if (audioService.getState() == AudioService.PlayerState.Paused) {
                // start blink controller
                if (blinkController != null) {
                    blinkController.start();
                }
            }

            // sync the audio service playlist with the activity playlist, with caveats
            if (playlist != null) {
                // The adoption branch only sets trackIndex and autoplay because the service
                // already holds the playlist; the else branch hands ours over.
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // When the service already holds a non-empty playlist that isSameAs()
                    // matches, the activity adopts the service's instance, so list and service
                    // then share one object. A different playlist in the service is left alone.
                    // Only a null or empty service playlist is replaced with ours.
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        // playing something
                        if (playlist.isSameAs(servicePlaylist)) {
                            // same playlist; take over the service's copy
                            playlist = servicePlaylist;

                            // update audio service for the new playlist
                            audioService.trackIndex = 0;
                            audioService.setAutoPlay(false);

                            // update list
                            PlaylistAdapter adapter =
                                    (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    } else {
                        // not playing anything
                        audioService.setPlaylist(playlist);

                        // update audio service for the new playlist
                        audioService.trackIndex = 0;
                        audioService.setAutoPlay(false);
                    }

                    // A pending refresh starts the first track now that the service exists.
                    if (refreshPending) {
                        playTrackAt(0);
                        refreshPending = false;
                    }
                }
            }

            // update modes
            updateShuffleIndicator(getPlaylistMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag drops; audioService keeps its reference.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Points the cache service at this screen's cache file as soon as it connects.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;

            // set the playlist cache filename
            cacheService.switchCache("Audio199771_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            // Drops the cache loader along with the binding.
            loadingCache = null;
        }
    };

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are dropped.
        if (position >= 0) {
            playTrackAt(position);
        }
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int track) {
        // Every entry uses its group id for the action and its item id for the track position;
        // onContextItemSelected reads them back with getGroupId and getItemId. Example: for track
        // 5 the alarm entry is group 3, item id 5. Nothing is added for an invalid index. A null
        // item gets the generic header and no track-info entry.
        if (playlist != null && playlist.isValidIndex(track)) {
            AudioItem audioItem = playlist.getItem(track);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, track, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a phone, see hasTelephony.
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, track, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, track, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, track, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, track, 0, R.string.audio_context_menu_share);
            }
        }
    }

    // AndromoActivity implementation

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared helper whether the parent screen can be reached for the "material"
        // style.
        return navigationHelper.canReachParent(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // 50 is the request code that requestWriteSettingsPermission gives the system
        // write-settings page. The result code is not used; the grant is checked again instead. If
        // granted, the storage step continues with the saved code and position; otherwise the
        // pending request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    checkStoragePermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio199771_activity_title);

        ViewStub musicControlView;
        // The music_controls stub is replaced by the controls layout; NO_ID keeps the inflated
        // root's own id instead of overwriting it.
        musicControlView = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlView != null) {
            musicControlView.setLayoutResource(R.layout.music_controls);
            musicControlView.setInflatedId(View.NO_ID);
            if (musicControlView.inflate() == null) {
                musicControlView.setVisibility(View.GONE);
            }
        }

        // Wires every mini-player button to onClick; buttons missing from the layout are skipped.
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
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // Assumed present in the layout: the lines that follow and many handlers call recyclerView
        // without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // ui optimizations
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // config
        if (themeId == -1) {
            themeId = AppInfo.getThemeId(this);
        }

        boolean restoringTrackInfo = false;

        // Restores what onSaveInstanceState wrote, using the same keys.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml =
                    savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A pending or visible track info counts, and then the playlist is loaded with a max
            // age of 0.
            restoringTrackInfo = pendingTrackItem != null || showingTrackInfo;
            trackInfoTitle =
                    savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum =
                    savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist =
                    savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear =
                    savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast =
                    savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription =
                    savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY =
                    savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // perform initial setup
        refreshPending = false;
        // Skipped when the manager is already loading or expanding for this screen. Its broadcast
        // will deliver the playlist, so only the refresh flag and spinner are set up here.
        if (!Audio199771_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable =
                    Playlist.isExpandable(
                            this, R.array.Audio199771_track_types, R.array.Audio199771_track_files);
            // Expandable tracks go through the manager asynchronously; the list fills when the
            // LOADED or EXPANDED broadcast arrives.
            if (playlistExpandable) {
                needRefreshAction = true;
                // reuse a saved playlist up to a day old, unless track info is being shown
                loadPlaylist(
                        (!showingTrackInfo && !restoringTrackInfo) ?
                                86400000L :
                                0L);
            } else {
                // Non-expandable tracks are built here synchronously from the four resource
                // arrays, so the list shows without any broadcast.
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.id = "Audio199771/playlist_673943_450419_199771";
                Playlist.PlaylistBuilder trackBuilder = playlistBuilder.addTracks(this,
                        R.array.Audio199771_track_files, R.array.Audio199771_track_titles,
                        R.array.Audio199771_track_descriptions, R.array.Audio199771_track_types);
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.shuffleMode = getPlaylistMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.ownerClassName = getClass().getName();
                playlist = trackBuilder.build();
                updateList();
            }
        } else {
            // Without saved state the flags are computed; with it, they were restored above.
            if (savedInstanceState == null) {
                playlistExpandable =
                        Playlist.isExpandable(
                                this, R.array.Audio199771_track_types, R.array.Audio199771_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio199771_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // let the volume keys control the media volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // initialize the ad banner
        AdHelper.setupBanner(this,
                (LinearLayout)findViewById(R.id.contentAdLayout));

        // get initial display rotation
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        // The display rotation is recorded once at creation.
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks for theme colors; onToolbarSwatchReady repeats the call later with the swatch
        // text color.
        applyToolbarTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog;

        // Only ids 2 and 3 are built here. Managed dialogs are reused by showDialog, so dialog 2
        // keeps its trackInfoView and is refreshed in onPrepareDialog. removeDialog(3) makes every
        // request build a new spinner.
        switch (id) {
        case 2:
            LayoutInflater trackInfoInflater = LayoutInflater.from(this);
            trackInfoView =
                    trackInfoInflater.inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this
            ).setTitle(R.string.audio_context_menu_track_info
            ).setView(trackInfoView
            ).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dlg, int whichButton) {
                    // Either way of closing the info dialog clears showingTrackInfo, so a
                    // recreation does not bring it back.
                    showingTrackInfo = false;
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dlg) {
                    showingTrackInfo = false;
                }
            }).create(
            );
            break;
        case 3:
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Cancelling the spinner stops the metadata task; if no task was started yet, nothing
            // is cleared here.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        removeDialog(3);
                    }
                }
            });
            break;
        default:
            dialog = super.onCreateDialog(id);
            break;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // With the share action enabled, share is pinned to the toolbar with its own icon;
        // otherwise it is removed.
        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // Without the refresh action, refreshMenuItem stays null, so showRefreshProgress then only
        // records progressPending.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        // audioService is cleared only here, after onStop has already unbound.
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.refresh:
                // Saves the scroll position first so updateList can restore it when the expanded
                // playlist arrives.
                savePreferences();
                expandPlaylist();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    // Stop goes through a start intent with the service's stop action rather than
                    // a direct call.
                    startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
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
            case R.id.goto_current_track:
                // Scrolling to the current track only works while this playlist is playing and has
                // a current index; otherwise a toast says there is none.
                if (isPlayingPlaylist() && playlist.getCurrentIndex() != -1) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            case R.id.share:

                String shareString = "";

                // Share text comes from the service's now-playing text when prepared, adding the
                // uri for web links. Otherwise it comes from describeTrack for the UI's current
                // item. If both are empty it falls back to the app name.
                if (audioService != null && audioService.isPrepared()) {
                    String currentTrackTitle = audioService.getNowPlayingText();
                    if (currentTrackTitle != null && currentTrackTitle.length() > 0 &&
                            !currentTrackTitle.equals(getString(R.string.no_track))) {
                        shareString = getString(R.string.listening_to, currentTrackTitle);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isWebLink()) {
                        if (shareString.length() > 0) {
                            shareString += " ";
                        }
                        shareString += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareString = describeTrack(playlist.getCurrentItem());
                }

                if (shareString.length() == 0) {
                    shareString = getString(R.string.listening_to, AppInfo.getAppName(this, themeId));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareString);
                startActivity(sendIntent);

                handled = true;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Applies the mode to the UI and service playlists, redraws, persists it and shows an optional
     * toast. Turning shuffle on reshuffles the UI playlist, then the service one only when their
     * contents differ. When both are the same object, contentEquals holds after the first shuffle,
     * so it is shuffled only once.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String toastMessage) {

        // update the UI playlist
        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // update the service playlist
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;

            // reshuffle the service playlist unless it already has the UI playlist's order
            if (mode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist == null || !servicePlaylist.contentEquals(playlist))) {
                servicePlaylist.shuffle();
            }
        }

        // The shuffle reorders the list, so the rows are redrawn in the new order and a tap plays
        // the track its row shows.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }

        updateShuffleIndicator(mode);

        // Stored by enum name, which getPlaylistMode reads back with valueOf.
        SharedPreferences settings = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PREFERENCES_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }

        // show optional toast
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with the accent color. SEQUENTIAL and any
     * other mode reset the drawable and use iconColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Unlike shuffle, the service gets the mode through its own setter, and the UI playlist gets
     * it directly; the new mode is then drawn, persisted and optionally announced.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);

        SharedPreferences settings = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PREFERENCES_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * OFF and ALL_TRACKS share one drawable and differ only by tint; ONE_TRACK has its own
     * drawable.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            switch (mode) {
                case OFF:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the scroll row and player state each time the screen leaves the foreground.
        savePreferences();
        retainingInstance = false;
    }

    /**
     * Pushes the trackInfo fields into the views of dialog 2. Runs when dialog 2 is prepared, and
     * from the track info helpers once they have set the fields.
     */
    void updateTrackInfoViews() {
            // Works only while showingTrackInfo is set and the dialog view exists. A null or empty
            // field hides its section's heading, divider and text. The title instead shows
            // track_has_no_title.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeader = trackInfoView.findViewById(R.id.artist_heading);
                View artistDivider = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeader != null) {
                        artistHeader.setVisibility(View.VISIBLE);
                    }
                    if (artistDivider != null) {
                        artistDivider.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeader != null) {
                        artistHeader.setVisibility(View.GONE);
                    }
                    if (artistDivider != null) {
                        artistDivider.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeader = trackInfoView.findViewById(R.id.album_heading);
                View albumDivider = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeader != null) {
                        albumHeader.setVisibility(View.VISIBLE);
                    }
                    if (albumDivider != null) {
                        albumDivider.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeader != null) {
                        albumHeader.setVisibility(View.GONE);
                    }
                    if (albumDivider != null) {
                        albumDivider.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeader = trackInfoView.findViewById(R.id.year_heading);
                View yearDivider = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeader != null) {
                        yearHeader.setVisibility(View.VISIBLE);
                    }
                    if (yearDivider != null) {
                        yearDivider.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeader != null) {
                        yearHeader.setVisibility(View.GONE);
                    }
                    if (yearDivider != null) {
                        yearDivider.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastDivider = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeader != null) {
                        shoutcastHeader.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastDivider != null) {
                        shoutcastDivider.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeader != null) {
                        shoutcastHeader.setVisibility(View.GONE);
                    }
                    if (shoutcastDivider != null) {
                        shoutcastDivider.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeader = trackInfoView.findViewById(R.id.description_heading);
                View descriptionDivider = trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeader != null) {
                        descriptionHeader.setVisibility(View.VISIBLE);
                    }
                    if (descriptionDivider != null) {
                        descriptionDivider.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the new description text has
                            // been laid out. The offset is restored only when a description is
                            // shown.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeader != null) {
                        descriptionHeader.setVisibility(View.GONE);
                    }
                    if (descriptionDivider != null) {
                        descriptionDivider.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
        case 2:
            // Dialog 2 is refilled from the fields every time it is shown.
            updateTrackInfoViews();
            break;
        // Dialog 3 is the loading spinner. Its prepare step also starts the metadata task, whose
        // result arrives through the Audio199771_TrackListener (stream status) or
        // Audio199771_MetadataCallback (file tags) helper.
        case 3:
            if (pendingTrackItem != null) {
                final AudioItem trackItem = pendingTrackItem;
                if (trackItem.type.isLiveStream()) {
                    // A live stream whose uri equals lastBadHtml skips the network request and
                    // shows the item's own info.
                    if (isDifferentFromLastBad(trackItem.uri)) {
                        TrackerListener listener =
                                new Audio199771_TrackListener(this, trackItem);
                        IcyMetadataTask task = new IcyMetadataTask(listener);
                        // The task is stored before execute so the spinner's cancel can reach it.
                        trackInfoTask = task;
                        task.execute(new String[]{trackItem.uri});
                    } else {
                        showTrackInfo(trackItem, TrackInfo.empty());
                    }
                } else {
                    // File tags go to the metadata helper, which shows artist, album and year.
                    MetadataListener listener =
                            new Audio199771_MetadataCallback(this, trackItem);
                    if (trackItem.isAsset()) {
                        AssetInfoTask trackTask = new AssetInfoTask(listener);
                        trackInfoTask = trackTask;
                        try {
                            // assets are looked up relative to the playlist's audio folder
                            String filename = trackItem.uri;
                            // Example: folder "audio" and uri "a.mp3" open "audio/a.mp3"; a null
                            // or empty folder opens the uri as it is.
                            String folder = playlist.folder;
                            if (folder != null && !"".equals(folder)) {
                                filename = folder + "/" + filename;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(filename);
                            trackTask.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            // If the asset cannot be opened, the request is cleared and an update
                            // task is posted instead of a metadata task.
                            e.printStackTrace();

                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (mainHandler != null) {
                                mainHandler.post(new Audio199771_UpdateTask(this, trackItem));
                            }
                        }
                    } else {
                        LocalMetadataTask task = new LocalMetadataTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{trackItem.uri});
                    }
                }
            } else {
                // cancelled while preparing to display dialog
                if (mainHandler != null) {
                    // The dialog is removed from a later message, because it is still being
                    // prepared at this point; the user is told no track info came.
                    mainHandler.post(new Audio199771_ToastTask(this));
                }
            }
            break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the stored modes each time the menu is shown.
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu shuffleSubMenu = shuffleMenu.getSubMenu();
            if (shuffleSubMenu != null) {
                MenuItem item = shuffleSubMenu.findItem((getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu repeatSubMenu = repeatMenu.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatModeID;
                switch (repeatMode) {
                    case OFF: repeatModeID = R.id.repeat_mode_off; break;
                    case ONE_TRACK: repeatModeID = R.id.repeat_mode_single; break;
                    case ALL_TRACKS: repeatModeID = R.id.repeat_mode_all; break;
                    default: repeatModeID = R.id.repeat_mode_off; break;
                }
                MenuItem item = repeatSubMenu.findItem(repeatModeID);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, String permissions[], int[] grantResults) {
        // Codes 1 to 3 match checkStoragePermission; a grant runs setRingtone with the saved
        // position. An empty result array, which is what a cancelled request gives, counts as
        // denied. Whatever the code, the pending fields are cleared below.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed on return: EXPANDED expands again, SAVED reloads
        // with a one-day max age, and any other status does nothing.
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio199771_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The keys must match those read in onCreate, including "LastBad7Html" and
        // "StartProgressWhenActionReady".
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read live from the dialog. When the dialog is not showing, no
        // offset is written, and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView =
                    trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Reread on each start.
        playerType =
                PodcastPreferences.getPlayerType(this);

        // start and bind the audio service
        if (!serviceBound && !serviceStartRequested) {
            serviceStartRequested = true;

            Intent startServiceIntent = new Intent("com.briritia.lagunissasabyanoffline.audio.action.START",
                    null, this, AudioService.class);
            startServiceIntent.putExtra("com.briritia.lagunissasabyanoffline.extra.PLAYER_TYPE", 0);
            bindService(startServiceIntent, audioServiceConnection, BIND_AUTO_CREATE);
        }

        // audio service callback
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.briritia.lagunissasabyanoffline.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.briritia.lagunissasabyanoffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.briritia.lagunissasabyanoffline.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.briritia.lagunissasabyanoffline.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.briritia.lagunissasabyanoffline.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null) {
                registerReceiver(audioReceiver, intentFilter);
            }
        }

        // ringtone set callback
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.briritia.lagunissasabyanoffline.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.briritia.lagunissasabyanoffline.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        // playlist callback
        if (playlistReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.briritia.lagunissasabyanoffline.Audio199771.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.briritia.lagunissasabyanoffline.Audio199771.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.briritia.lagunissasabyanoffline.Audio199771.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.briritia.lagunissasabyanoffline.Audio199771.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.briritia.lagunissasabyanoffline.Audio199771.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // seekbar
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // save playlist
        if (playlistExpandable && !Audio199771_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // audio service callback
        if (serviceBound || serviceStartRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceStartRequested = false;
        }

        // onServiceConnected starts the blink again for a paused player.
        if (blinkController != null && currentTimeView != null) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }

        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // seekbar, progress
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int tintColor, int textColor) {
        // -1 means no tint, and the control bar then keeps its background; the text color still
        // goes to applyToolbarTheme.
        if (tintColor != -1) {
            toolbarColor = tintColor;
            LinearLayout barLayout =
                    (LinearLayout) findViewById(R.id.music_controls);
            if (barLayout != null) {
                barLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Reuses one Toast, so quick mode changes replace the message shown; null or empty messages
     * are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    // action handlers

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                // Play always hands the UI playlist to the service and plays its current index, or
                // 0 without a playlist. Pressing play therefore moves the service over from any
                // other playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;

                    Intent playIntent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());

                    // pass the playlist index to play
                    int playlistIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    playIntent.putExtra("com.briritia.lagunissasabyanoffline.extra.TRACK_INDEX", playlistIndex);

                    playIntent.putExtra("com.briritia.lagunissasabyanoffline.extra.PLAYER_TYPE", 0);

                    startService(playIntent);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    // Pause and stop are sent to the service whatever playlist it is playing.
                    startService(new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // While this playlist is not playing, prev and next only move the UI index and
                // redraw; the service is left alone.
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getPrevAction(),
                            null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle button toggles between the two modes and announces the new one.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its
                // toast.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        boolean handled = true;

        int groupId = item.getGroupId();
        int position = item.getItemId();

        // The item id holds the track position set in onCreateItemContextMenu; NO_POSITION (-1)
        // passes the item to super.
        if (position == RecyclerView.NO_POSITION) {
            handled = super.onContextItemSelected(item);
        } else {
            switch (groupId) {
            // Ringtone, notification and alarm first need write-settings on API 23 and up, then
            // storage. Both steps keep the code and position in the pending fields.
            case 1:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;
            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;
            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;
            case 4:
                // Shares the chosen row's text rather than the current track's; a missing item or
                // playlist shows a toast instead.
                if (shareMenuEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String shareString = describeTrack(audioItem);
                            if (shareString.length() == 0) {
                                shareString = getString(R.string.listening_to,
                                        AppInfo.getAppName(this, themeId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareString);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // Set before showDialog(3), since onPrepareDialog(3) reads it to start the
                        // metadata task.
                        pendingTrackItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            case 11:
                // Groups 11 and 12 differ only in the autoplay flag, true for 11 and false for 12.
                // Live streams and items that cannot be downloaded are skipped, and without a
                // connected cache service the request goes out as an intent.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(audioItem.uri, false, true);
                        } else {
                            Intent cacheIntent =
                                    new Intent("com.briritia.lagunissasabyanoffline.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.briritia.lagunissasabyanoffline.extra.FROM_URI",
                                    audioItem.uri);
                            cacheIntent.putExtra("com.briritia.lagunissasabyanoffline.extra.AUTOPLAY", true);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(audioItem.uri, false, false);
                        } else {
                            Intent cacheIntent =
                                    new Intent("com.briritia.lagunissasabyanoffline.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.briritia.lagunissasabyanoffline.extra.FROM_URI",
                                    audioItem.uri);
                            cacheIntent.putExtra("com.briritia.lagunissasabyanoffline.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling a download needs a connected cache service; there is no intent
                // fallback.
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 14:
                // Groups 14 and 15 both play the chosen row.
                playTrackAt(position);
                break;
            case 15:
                playTrackAt(position);
                break;
            case 16:
                // Pause and stop act only when the row is the current track of the playlist the
                // service is playing.
                if (audioService != null && playlist != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    boolean playlistEqual = playlist.isSameAs(servicePlaylist);
                    if (playlistEqual && playlist.isCurrentIndex(position)) {
                        audioService.trackIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass()));
                    }
                }
                break;
            case 17:
                if (audioService != null && playlist != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    boolean playlistEqual = playlist.isSameAs(servicePlaylist);
                    if (playlistEqual && playlist.isCurrentIndex(position)) {
                        audioService.trackIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass()));
                    }
                }
                break;
            case 18:
                // Rewinds the current track in the player and resets its cached position. For any
                // other row only the cached position is reset, which requires the cache service.
                // The list is redrawn only when something changed.
                if (audioService != null && playlist != null) {
                    boolean updateList = false;
                    Playlist servicePlaylist = audioService.getPlaylist();
                    boolean playlistEquals = playlist.isSameAs(servicePlaylist);
                    if (playlistEquals && playlist.isCurrentIndex(position)) {
                        // update state
                        audioService.trackIndex = 0;
                        audioService.setAutoPlay(false);

                        // rewind the current track
                        audioService.seekTo(0);

                        if (cacheService != null) {
                            cacheService.setPosition(playlist.getUri(position), 0);
                        }

                        updateList = true;
                    } else if (cacheService != null) {
                        cacheService.setPosition(playlist.getUri(position), 0);
                        updateList = true;
                    }
                    if (updateList) {
                        RecyclerView.Adapter adapter =
                                recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                // Deletes the cached file through the connected service, or through a DELETE
                // intent when it is not connected.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent cacheIntent =
                                    new Intent("com.briritia.lagunissasabyanoffline.AudioCache.action.DELETE",
                                            null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.briritia.lagunissasabyanoffline.extra.FROM_URI",
                                    audioItem.uri);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            default:
                handled = super.onContextItemSelected(item);
                break;
            }
        }

        return handled;
    }

    /**
     * The positive button opens the system write-settings page for this package with request code
     * 50, and onActivityResult continues from there. Any other choice, or cancelling, clears the
     * pending fields.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
        // Write settings permission is required to set the ringtone.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;

                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent =
                                    new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.briritia.lagunissasabyanoffline"));
                            startActivityForResult(intent, 50);
                            break;

                        default:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; cancelling
     * the dialog goes to cancelListener instead.
     */
    private void showConfirmDialog(String message,
                                          DialogInterface.OnClickListener listener,
                                          DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder dialogBuilder =
                new AlertDialog.Builder(this);
        dialogBuilder.setMessage(message)
                .setPositiveButton(android.R.string.yes, listener)
                .setNegativeButton(android.R.string.no, listener);
        dialogBuilder.setOnCancelListener(cancelListener);
        AlertDialog alertDialog = dialogBuilder.create();

        alertDialog.show();
    }

}
