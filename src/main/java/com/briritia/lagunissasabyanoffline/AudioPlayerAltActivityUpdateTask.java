package com.briritia.lagunissasabyanoffline;

/**
 * Shows the playing item's track info without metadata
 */
final class AudioPlayerAltActivityUpdateTask implements Runnable {
    /** Parent activity */
    private final Audio199830 activity;
    /** Item playing */
    private final AudioItem item;
    
    AudioPlayerAltActivityUpdateTask(Audio199830 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    /** Show track info without metadata */
    @Override
    public final void run() {
        // Remove progress dialog
        this.activity.removeDialog(Audio199830.DIALOG_GET_TRACK_INFO);
        
        // Stop listening for metadata on this track
        this.activity.cancelTrackInfoLoad();
        
        // Provide miniplayer view for next playback update
        this.activity.startTrackInfoUpdates();
        
        this.activity.trackInfoTitle = this.item.title;
        // With no metadata, artist, album, year and Shoutcast are all cleared, so values from a
        // previous track never show.
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.updateTrackInfoViews();
        this.activity.showingTrackInfo = true;
        
        // Show popup
        this.activity.showDialog(Audio199830.DIALOG_TRACK_INFO);
    }
}
