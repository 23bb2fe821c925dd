package com.briritia.lagunissasabyanoffline;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset. execute(assetFileDescriptor); the task closes the descriptor.
 */
public class AssetInfoTask extends InfoLoadTask<AssetFileDescriptor, TrackMetadata> {
    private final MetadataListener listener;

    public AssetInfoTask(MetadataListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackMetadata load(AssetFileDescriptor afd) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return TrackMetadata.from(retriever);
        } catch (RuntimeException e) {
            // not a file the retriever can read
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                // nothing left to do with it
            }
            try {
                afd.close();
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
