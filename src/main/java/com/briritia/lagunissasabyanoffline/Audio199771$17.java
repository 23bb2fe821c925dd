package com.briritia.lagunissasabyanoffline;

/**
 * Displays the track info dialog after the track metadata has been received.
 */
final class Audio199771$17 implements MetadataListener {
		final Audio199771 this$0;
                final AudioItem val$currentlyPlayingItem;

                Audio199771$17(Audio199771 audio1991711, AudioItem audioitem) {
                        this.this$0 = audio1991711;
                        this.val$currentlyPlayingItem = audioitem;
                }

                @Override
                public final void onMetadata(TrackMetadata trackmetadata) {
                        // All trackInfo fields are set before showDialog(2), so the dialog reads
                        // the new values when it is built or prepared.
                        this$0.removeDialog(3);
                        this$0.cancelTrackInfoLoad();
                        this$0.trackInfoTitle = val$currentlyPlayingItem.title;
                        // Null metadata clears artist, album and year to empty strings so values
                        // from an earlier track do not carry over.
                        if (trackmetadata != null) {
                                this$0.trackInfoArtist = trackmetadata.artist;
                                this$0.trackInfoAlbum = trackmetadata.album;
                                this$0.trackInfoYear = trackmetadata.year;
                        } else {
                                this$0.trackInfoArtist = "";
                                this$0.trackInfoAlbum = "";
                                this$0.trackInfoYear = "";
                        }
                        // The Shoutcast field is always cleared on this path.
                        this$0.trackInfoShoutcast = "";
                        this$0.trackInfoDescription = val$currentlyPlayingItem.description;
                        this$0.updateTrackInfoViews();
                        this$0.showingTrackInfo = true;
                        // Runs after showingTrackInfo is set, so the seek bar refresh sees the
                        // flag as true.
                        this$0.startTrackInfoUpdates();
                        this$0.showDialog(2);
                }
}
