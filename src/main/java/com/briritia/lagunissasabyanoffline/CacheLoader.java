package com.briritia.lagunissasabyanoffline;

/**
 * A map of remote URIs to their cached copies: the local path, status, downloaded flag, size and
 * playback position of each entry. Setters create the entry for an unknown URI.
 */
public interface CacheLoader {

    /**
     * Told of every change of an entry's status.
     */
    interface Listener {
        void onStatusChanged(String fromUri, CacheItem.Status status);
    }

    /** The entry for the URI, or CacheItem.empty() when there is none. */
    CacheItem getItem(String fromUri);

    void updateItem(String fromUri, int size, CacheItem.Status status);

    /** The entry's status, Status.NONE when there is none. */
    CacheItem.Status getStatus(String fromUri);

    void setStatus(String fromUri, CacheItem.Status status);

    /** The local path of the entry, "" when there is none. */
    String getPath(String fromUri);

    void setPath(String fromUri, String path);

    void setDownloaded(String fromUri, boolean downloaded);

    boolean contains(String fromUri);

    /** True when the entry's file has been downloaded. */
    boolean isCached(String fromUri);

    /** The name of the local file for the URI. */
    String getFileName(String uri);

    /** The folder the downloaded files go to. */
    String getCacheDirectory();

    /** The local path for the URI: its file name in the cache directory. */
    String createPath(String fromUri);

    /** Sets the one listener; null removes it. */
    void setListener(Listener listener);

    /** The playback position (ms) to resume the entry at. */
    void setPosition(String fromUri, int position);
}
