package com.briritia.lagunissasabyanoffline;

/**
 * How web tracks are played: streamed as they arrive.
 */
public enum PlayerType {
    STREAM
}
