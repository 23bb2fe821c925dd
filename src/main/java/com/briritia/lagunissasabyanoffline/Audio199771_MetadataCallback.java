/*
 * Copies one track's metadata into the activity's track info fields and then shows the info
 * dialog, writing straight into the activity's fields before calling its view and dialog methods
 * with the item it was built with.
 */
package com.briritia.lagunissasabyanoffline;

/**
 * Displays the track info dialog after the track metadata has been received.
 */
final class Audio199771_MetadataCallback implements MetadataListener {
		final Audio199771 activity;
                final AudioItem item;

                Audio199771_MetadataCallback(Audio199771 activity, AudioItem item) {
                        this.activity = activity;
                        this.item = item;
                }

                @Override
                public final void onMetadata(TrackMetadata metadata) {
                        // Dialog 3 is removed and the load cancelled before any field changes; the
                        // title always comes from the item, never from the metadata.
                        activity.removeDialog(3);
                        activity.cancelTrackInfoLoad();
                        activity.trackInfoTitle = item.title;
                        // Null metadata blanks artist, album and year rather than leaving the
                        // previous track's values in place.
                        if (metadata != null) {
                                activity.trackInfoArtist = metadata.artist;
                                activity.trackInfoAlbum = metadata.album;
                                activity.trackInfoYear = metadata.year;
                        } else {
                                activity.trackInfoArtist = "";
                                activity.trackInfoAlbum = "";
                                activity.trackInfoYear = "";
                        }
                        activity.trackInfoShoutcast = "";
                        activity.trackInfoDescription = item.description;
                        // Views refresh only once every field is set; showingTrackInfo is raised
                        // before updates start and dialog 2 is shown.
                        activity.updateTrackInfoViews();
                        activity.showingTrackInfo = true;
                        activity.startTrackInfoUpdates();
                        activity.showDialog(2);
                }
}
