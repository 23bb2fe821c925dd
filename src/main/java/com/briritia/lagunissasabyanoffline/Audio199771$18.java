package com.briritia.lagunissasabyanoffline;

/**
 * Displays the minimal track info dialog when there is no available metadata
 * for the current track.
 */
final class Audio199771$18 implements Runnable {
                final AudioItem val$currentlyPlayingItem;
                final Audio199771 this$0;

                Audio199771$18(Audio199771 audio1991711, AudioItem audioitem) {
                        this.this$0 = audio1991711;
                        this.val$currentlyPlayingItem = audioitem;
                }

                @Override
                public final void run() {
                        // Same as the metadata path with empty metadata, except startTrackInfoUpdates
                        // runs before showingTrackInfo is set to true.
                        this$0.removeDialog(3);
                        this$0.cancelTrackInfoLoad();
                        this$0.startTrackInfoUpdates();
                        this$0.trackInfoTitle = val$currentlyPlayingItem.title;
                        // Cleared so fields from an earlier track do not carry over.
                        this$0.trackInfoArtist = "";
                        this$0.trackInfoAlbum = "";
                        this$0.trackInfoYear = "";
                        this$0.trackInfoShoutcast = "";
                        this$0.trackInfoDescription = val$currentlyPlayingItem.description;
                        this$0.updateTrackInfoViews();
                        this$0.showingTrackInfo = true;
                        this$0.showDialog(2);
                }
}
