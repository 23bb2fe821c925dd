package com.briritia.lagunissasabyanoffline;

/**
 * The cache part of a track's context menu (download, add to cache, cancel, play from cache,
 * delete). Audio199830 declares a field of this type; it has no members.
 */
final class AudioCacheContextMenu {
}
