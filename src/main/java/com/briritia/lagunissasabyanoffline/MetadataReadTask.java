package com.briritia.lagunissasabyanoffline;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Base of AssetInfoTask and LocalMetadataTask: reads the tags of one track with a
 * MediaMetadataRetriever in the background and hands them to the MetadataListener on the UI
 * thread, null when the retriever cannot read the track.
 */
abstract class MetadataReadTask<Source> extends InfoLoadTask<Source, TrackMetadata> {
    private final MetadataListener listener;

    MetadataReadTask(MetadataListener listener) {
        this.listener = listener;
    }

    /**
     * Gives the retriever the track to read.
     */
    protected abstract void setDataSource(MediaMetadataRetriever retriever, Source source);

    @Override
    protected TrackMetadata load(Source source) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            setDataSource(retriever, source);
            return TrackMetadata.from(retriever);
        } catch (RuntimeException e) {
            // missing, or not a file the retriever can read
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                // nothing left to do with it
            }
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        listener.onMetadata(metadata);
    }
}
