package com.briritia.lagunissasabyanoffline;

import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.util.HashMap;

/**
 * Reads the tags of a track that is no asset. execute(uri): a file path, a file: URI or an
 * http(s) URL.
 */
public class LocalMetadataTask extends MetadataReadTask<String> {

    public LocalMetadataTask(MetadataListener listener) {
        super(listener);
    }

    @Override
    protected void setDataSource(MediaMetadataRetriever retriever, String uri) {
        String scheme = Uri.parse(uri).getScheme();
        if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
            retriever.setDataSource(uri, new HashMap<String, String>());
        } else if ("file".equalsIgnoreCase(scheme)) {
            retriever.setDataSource(Uri.parse(uri).getPath());
        } else {
            retriever.setDataSource(uri);
        }
    }
}
