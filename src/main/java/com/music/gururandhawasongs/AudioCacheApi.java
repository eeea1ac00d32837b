/*
 * Declares what a bound client can call on the audio cache: ask for or queue the download of a
 * URI, remove a cached file, read the cache directory and an item's state, path and name, and set
 * an item's pinned flag, size and status. Every item method takes the same string key, and a
 * client can register one status listener to hear of changes.
 */
package com.music.gururandhawasongs;

import android.app.PendingIntent;

/**
 * What a bound client can ask of the audio cache.
 */
public interface AudioCacheApi
{
    interface StatusListener
    {
        void onStatusChanged(String key,
                             CacheItem.CacheItemStatus status);
    }

    /**
     * The listener is called on every status change of an item in the current cache; null
     * removes it.
     */
    void setStatusListener(StatusListener listener);

    boolean requestDownload(String uriString,
                            boolean overwrite,
                            boolean autoplay,
                            PendingIntent autoplayIntent);

    boolean queueDownload(String uriString);

    boolean removeCachedFile(String key);

    String getCacheDirectory();

    CacheItem getItem(String key);

    boolean hasItem(String key);

    boolean isItemCached(String key);

    String getItemPath(String key);

    String getItemName(String key);

    void setItemPinned(String key,
                       boolean pinned);

    void setItemSize(String key,
                     int size);

    void setItemStatus(String key,
                       CacheItem.CacheItemStatus status);

    void setItemSizeAndStatus(String key,
                              int size,
                              CacheItem.CacheItemStatus status);
}
