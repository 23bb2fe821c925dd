package com.briritia.lagunissasabyanoffline;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset. execute(assetFileDescriptor); the task closes the descriptor.
 */
public class AssetInfoTask extends MetadataReadTask<AssetFileDescriptor> {

    public AssetInfoTask(MetadataListener listener) {
        super(listener);
    }

    /**
     * The descriptor is closed as soon as the retriever has it, which the retriever allows.
     */
    @Override
    protected void setDataSource(MediaMetadataRetriever retriever, AssetFileDescriptor afd) {
        try {
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        } finally {
            try {
                afd.close();
            } catch (IOException e) {
                // nothing left to do with it
            }
        }
    }
}
