package com.briritia.lagunissasabyanoffline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

/**
 * Plays the playlist it is given with MediaPlayer, in the background, and broadcasts its state.
 * Asset tracks are opened from the playlist's folder, all others by URI. At a track's end the
 * playlist chooses the next track by its repeat and shuffle modes. A track that cannot be read
 * stops the player and sends ERROR with a text the screens show as the title.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlayerState { Stopped, Preparing, Playing, Paused }

    private static final String P = "com.briritia.lagunissasabyanoffline";
    private static final String EXTRA_TRACK_INDEX = P + ".extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = P + ".extra.PLAYER_TYPE";
    private static final String CHANNEL_ID = P + ".audio";
    private static final int NOTIFICATION_ID = 1;

    /**
     * Index of the track to start at when a playlist is set while autoplay is on.
     */
    public int trackIndex;
    private boolean autoPlay;
    private Playlist playlist;
    private MediaPlayer player;
    /**
     * The track in the player (the one preparing, playing or paused), or the last one tried.
     */
    private AudioItem currentItem;
    private PlayerState state = PlayerState.Stopped;
    private String nowPlayingText = "";
    private int playerType;

    @Override
    public IBinder onBind(Intent intent) {
        // START (or a play intent used to bind) only names the player type; playing is asked for
        // through onStartCommand.
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (action != null) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            if (action.equals(getPlayAction())) {
                play(intent.getIntExtra(EXTRA_TRACK_INDEX, -1));
            } else if (action.equals(getPauseAction())) {
                if (state == PlayerState.Playing) {
                    player.pause();
                    setState(PlayerState.Paused);
                }
            } else if (action.equals(getStopAction())) {
                stop();
            } else if (action.equals(getNextAction())) {
                if (playlist != null) {
                    playItem(playlist.next(Playlist.AdvanceReason.MANUAL));
                }
            } else if (action.equals(getPrevAction())) {
                if (playlist != null) {
                    playItem(playlist.previous());
                }
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        super.onDestroy();
    }

    public String getPlayAction() {
        return P + ".audio.action.PLAY";
    }

    public String getPauseAction() {
        return P + ".audio.action.PAUSE";
    }

    public String getStopAction() {
        return P + ".audio.action.STOP";
    }

    public String getNextAction() {
        return P + ".audio.action.NEXT";
    }

    public String getPrevAction() {
        return P + ".audio.action.PREV";
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Takes the playlist the next actions work on. What plays goes on playing; with autoplay on,
     * the track at trackIndex starts.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (autoPlay && playlist != null) {
            play(trackIndex);
        }
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public PlayerState getState() {
        return state;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /**
     * True when a track is prepared (playing or paused), so its duration and position are known.
     */
    public boolean isPrepared() {
        return state == PlayerState.Playing || state == PlayerState.Paused;
    }

    /**
     * True while a track plays or is being prepared to play.
     */
    public boolean isPlaying() {
        return state == PlayerState.Playing || state == PlayerState.Preparing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    /**
     * True while the track in the player comes from the network (a web link or a live stream).
     */
    public boolean isStreaming() {
        return state != PlayerState.Stopped && currentItem.isWebLink();
    }

    /**
     * The track's length in ms, -1 when unknown.
     */
    public int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    /**
     * The playing position in ms, -1 when unknown.
     */
    public int getPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    public void seekTo(int ms) {
        if (isPrepared()) {
            player.seekTo(ms);
            sendBroadcast(broadcast("POSITION_CHANGED").putExtra(P + ".extra.SEEK_POSITION", ms));
        }
    }

    /**
     * The title of the track in the player, empty when stopped.
     */
    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    /**
     * Plays the track at index (the current one, or the first, when index is not valid). The
     * track already in the player resumes when paused and goes on when playing.
     */
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        if (!playlist.isValidIndex(index)) {
            index = Math.max(playlist.getCurrentIndex(), 0);
        }
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            return;
        }
        playlist.setCurrentIndex(index);
        if (state != PlayerState.Stopped && AudioItem.areSame(item, currentItem)) {
            if (state == PlayerState.Paused) {
                player.start();
                setState(PlayerState.Playing);
            }
        } else {
            playItem(item);
        }
    }

    /**
     * Prepares item in a new player; it starts when prepared. A null item (no next track) stops.
     */
    private void playItem(AudioItem item) {
        releasePlayer();
        if (item == null) {
            stop();
            return;
        }
        currentItem = item;
        nowPlayingText = item.title != null ? item.title : "";
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                AssetFileDescriptor afd = getAssets().openFd(playlist.folder + "/" + item.uri);
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        player.setDataSource(afd);
                    } else {
                        player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                    }
                } finally {
                    afd.close();
                }
            } else {
                player.setDataSource(this, Uri.parse(item.uri));
            }
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // missing file, unknown format or a URI the player refuses
            fail();
            return;
        }
        setState(PlayerState.Preparing);
        sendBroadcast(broadcast("TRACK_CHANGED"));
        sendBroadcast(broadcast("NOW_PLAYING_TEXT_CHANGED").putExtra(P + ".extra.NOW_PLAYING_TEXT", nowPlayingText));
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        setState(PlayerState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        playItem(playlist != null ? playlist.next(Playlist.AdvanceReason.TRACK_ENDED) : null);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        return true;
    }

    private void stop() {
        releasePlayer();
        nowPlayingText = "";
        setState(PlayerState.Stopped);
        stopSelf();
    }

    /**
     * Stops on a track that cannot be read. ERROR goes last, so its text stays as the title after
     * the screens blank it for Stopped.
     */
    private void fail() {
        String title = currentItem.title != null && currentItem.title.length() > 0
                ? currentItem.title : currentItem.uri;
        stop();
        sendBroadcast(broadcast("ERROR").putExtra(P + ".extra.ERROR_MESSAGE",
                getString(R.string.unable_to_play_track, title)));
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /**
     * Broadcasts the new state. The service runs in the foreground while a track is in the
     * player, so playback goes on when no screen is shown.
     */
    private void setState(PlayerState newState) {
        state = newState;
        if (state == PlayerState.Stopped) {
            stopForeground(true);
        } else {
            startForeground(NOTIFICATION_ID, buildNotification());
        }
        sendBroadcast(broadcast("STATE_CHANGED")
                .putExtra(P + ".extra.STATE", state.name())
                .putExtra(EXTRA_PLAYER_TYPE, playerType));
    }

    private Notification buildNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, getString(R.string.app_name),
                            NotificationManager.IMPORTANCE_LOW));
        }
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(state == PlayerState.Paused
                        ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(nowPlayingText)
                .build();
    }

    private Intent broadcast(String name) {
        Intent intent = new Intent(P + ".broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setPackage(getPackageName());
        return intent;
    }
}
