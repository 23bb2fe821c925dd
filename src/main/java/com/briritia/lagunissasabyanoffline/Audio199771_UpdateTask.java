/*
 * Fills the track info fields from the item alone, blanking artist, album, year and shoutcast,
 * then shows dialog 2.
 */
package com.briritia.lagunissasabyanoffline;

/**
 * Displays the minimal track info dialog when there is no available metadata
 * for the current track.
 */
final class Audio199771_UpdateTask implements Runnable {
                final AudioItem item;
                final Audio199771 activity;

                Audio199771_UpdateTask(Audio199771 activity, AudioItem item) {
                        this.activity = activity;
                        this.item = item;
                }

                @Override
                public final void run() {
                        activity.removeDialog(3);
                        activity.cancelTrackInfoLoad();
                        // Unlike the metadata callback, updates start here before the fields are
                        // set.
                        activity.startTrackInfoUpdates();
                        activity.trackInfoTitle = item.title;
                        activity.trackInfoArtist = "";
                        activity.trackInfoAlbum = "";
                        activity.trackInfoYear = "";
                        activity.trackInfoShoutcast = "";
                        activity.trackInfoDescription = item.description;
                        activity.updateTrackInfoViews();
                        activity.showingTrackInfo = true;
                        activity.showDialog(2);
                }
}
