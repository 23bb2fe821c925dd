package com.briritia.lagunissasabyanoffline;

/**
 * How web tracks are played: streamed as they arrive, or from the download cache.
 */
public enum PlayerType {
    STREAM,
    DOWNLOAD
}
