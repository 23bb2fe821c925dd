package com.briritia.lagunissasabyanoffline;

/**
 * Receives the result of the track info task and passes it on to the activity.
 */
final class Audio199771$16 implements TrackerListener {
		final Audio199771 this$0;
                final AudioItem val$currentlyPlayingItem;

                Audio199771$16(Audio199771 audio1991711, AudioItem audioitem) {
                        this.this$0 = audio1991711;
                        this.val$currentlyPlayingItem = audioitem;
                }

                @Override
                public final void onTrackInfo(TrackInfo trackinfo)  {
                        // Uses the item captured at construction, not whatever is playing when the
                        // result arrives.
                        this$0.showTrackInfo(val$currentlyPlayingItem, trackinfo);
                }

                @Override
                public final void onError(String html, int errorCode) {
                        // Only codes -3 and -1 store the HTML in lastBadHtml; other codes are
                        // dropped and lastBadHtml keeps its earlier value.
                        switch (errorCode) {
                                default:
                                {
                                        return;
                                }
                                case -3:
                                case -1:
                                {
                                        this$0.lastBadHtml = html;
                                        return;
                                }
                        }
                }
}
