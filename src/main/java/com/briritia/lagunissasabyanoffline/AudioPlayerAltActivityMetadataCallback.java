package com.briritia.lagunissasabyanoffline;

/**
 * Listener that shows the playing item's track info with its metadata
 */
final class AudioPlayerAltActivityMetadataCallback implements MetadataListener {
    /** Parent activity */
    private final Audio199830 activity;
    /** Item playing */
    private final AudioItem item;
    
    AudioPlayerAltActivityMetadataCallback(Audio199830 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    /**
     * Show track info, using the metadata if it isn't null
     */
	@Override
	public final void onMetadata(TrackMetadata metadata) {
        // Remove progress dialog
        this.activity.removeDialog(Audio199830.DIALOG_GET_TRACK_INFO);
        
        // Stop listening for metadata on this track
        this.activity.cancelTrackInfoLoad();
        
        this.activity.trackInfoTitle = this.item.title;
        
        // Null metadata sets artist, album and year to empty strings, so nothing from a previously
        // shown track remains.
        if (metadata != null) {
            this.activity.trackInfoArtist = metadata.artist;
            this.activity.trackInfoAlbum = metadata.album;
            this.activity.trackInfoYear = metadata.year;            
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }

        // The Shoutcast field is always cleared here, and the title and description always come
        // from the item, never from the metadata.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        
        // Views are refreshed only after every field is set, and before the popup is shown, so it
        // opens with current values.
        this.activity.updateTrackInfoViews();        
        this.activity.showingTrackInfo = true;
        // Provide mini-player view for next playback update
        this.activity.startTrackInfoUpdates();
        // Show popup
        this.activity.showDialog(Audio199830.DIALOG_TRACK_INFO);
    }
}
