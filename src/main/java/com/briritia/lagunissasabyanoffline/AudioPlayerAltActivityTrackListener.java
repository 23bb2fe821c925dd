package com.briritia.lagunissasabyanoffline;

/**
 * Listener that shows the fetched track info for the playing item
 */
final class AudioPlayerAltActivityTrackListener implements TrackerListener {
    /** Parent activity */
    private final Audio199830 activity;
    /** Item playing */
    private final AudioItem item;
    
    AudioPlayerAltActivityTrackListener(Audio199830 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    /**
     * Populate track info popup widgets
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.showTrackInfo(this.item, trackInfo);
    }

    /**
     * Keep the source for error codes -3 and -1
     */
    @Override
    public final void onError(String source, int code) {
        // Only codes -3 and -1 store the source in lastBadHtml; every other code is ignored, and
        // any earlier lastBadHtml value stays as it was.
        switch (code) {
            case IcyMetadataTask.ERROR_BAD_PAGE:
            case IcyMetadataTask.ERROR_BAD_SOURCE:
                this.activity.lastBadHtml = source;
        }
    }

}
