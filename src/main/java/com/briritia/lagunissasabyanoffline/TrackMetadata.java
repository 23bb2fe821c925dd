package com.briritia.lagunissasabyanoffline;

import android.media.MediaMetadataRetriever;

/**
 * Tags of an audio file. A tag the file lacks is an empty string.
 */
public class TrackMetadata {
    public final String artist;
    public final String album;
    public final String year;

    private TrackMetadata(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }

    /**
     * Reads the tags of the retriever's data source.
     */
    static TrackMetadata from(MediaMetadataRetriever retriever) {
        return new TrackMetadata(tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST),
                tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM),
                tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR));
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        return (value != null) ? value.trim() : "";
    }
}
