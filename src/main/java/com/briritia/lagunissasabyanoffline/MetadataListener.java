package com.briritia.lagunissasabyanoffline;

/**
 * Receives the tags read by AssetInfoTask or LocalMetadataTask, on the UI thread.
 */
public interface MetadataListener {
    /**
     * @param metadata the file's tags, or null when the file could not be read
     */
    void onMetadata(TrackMetadata metadata);
}
