package com.briritia.lagunissasabyanoffline;

/**
 * Receives the result of IcyMetadataTask, on the UI thread.
 */
public interface TrackerListener {
    /**
     * The stream's status, or TrackInfo.empty() after onError.
     */
    void onTrackInfo(TrackInfo trackInfo);

    /**
     * The status could not be read. onTrackInfo(TrackInfo.empty()) follows.
     *
     * @param source the queried stream URL
     * @param code -1: the URL has no status page (not http, or an HTTP error); -2: no
     *             connection; -3: the page is not a Shoutcast status page
     */
    void onError(String source, int code);
}
