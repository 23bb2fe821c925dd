package com.briritia.lagunissasabyanoffline;

import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a track that is no asset. execute(uri): a file path, a file: URI or an
 * http(s) URL.
 */
public class LocalMetadataTask extends InfoLoadTask<String, TrackMetadata> {
    private final MetadataListener listener;

    public LocalMetadataTask(MetadataListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackMetadata load(String uri) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            String scheme = Uri.parse(uri).getScheme();
            if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
                retriever.setDataSource(uri, new HashMap<String, String>());
            } else if ("file".equalsIgnoreCase(scheme)) {
                retriever.setDataSource(Uri.parse(uri).getPath());
            } else {
                retriever.setDataSource(uri);
            }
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
