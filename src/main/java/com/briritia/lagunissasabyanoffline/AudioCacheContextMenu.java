package com.briritia.lagunissasabyanoffline;

/**
 * The cache part of a track's context menu (download, add to cache, cancel, play from cache,
 * delete). Audio199830 keeps a reference to it while the cache service is bound; the screens
 * neither bind that service nor offer those entries, so it has no members yet.
 */
final class AudioCacheContextMenu {
}
