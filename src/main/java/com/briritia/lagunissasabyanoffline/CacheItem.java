package com.briritia.lagunissasabyanoffline;

/**
 * One entry of a cache map: where the remote file is kept, whether it is downloaded, its status,
 * its size in bytes and the playback position (ms) to resume at.
 */
public class CacheItem {
    private static final CacheItem EMPTY = new CacheItem();

    public enum Status {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, STOPPED,
        PAUSED
    }

    public String path = "";
    public boolean downloaded;
    public Status status = Status.NONE;
    public int size;
    public int position;

    /**
     * The item returned for URIs that have no entry.
     */
    public static CacheItem empty() {
        return EMPTY;
    }
}
