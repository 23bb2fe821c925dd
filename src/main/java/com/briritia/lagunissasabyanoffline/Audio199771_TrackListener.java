package com.briritia.lagunissasabyanoffline;

/**
 * Receives the result of the track info task and passes it on to the activity.
 */
final class Audio199771_TrackListener implements TrackerListener {
		final Audio199771 activity;
                final AudioItem item;

                Audio199771_TrackListener(Audio199771 activity, AudioItem item) {
                        this.activity = activity;
                        this.item = item;
                }

                @Override
                public final void onTrackInfo(TrackInfo trackInfo)  {
                        // Uses the item captured at construction, not whatever is playing when the
                        // result arrives.
                        activity.showTrackInfo(item, trackInfo);
                }

                @Override
                public final void onError(String source, int code) {
                        // Only codes -3 and -1 store the source in lastBadHtml; other codes are
                        // dropped and lastBadHtml keeps its earlier value.
                        switch (code) {
                                case IcyMetadataTask.ERROR_BAD_PAGE:
                                case IcyMetadataTask.ERROR_BAD_SOURCE:
                                        activity.lastBadHtml = source;
                                        break;
                        }
                }
}
