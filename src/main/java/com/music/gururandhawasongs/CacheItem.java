/*
 * Holds one cache entry's mutable path, size, pinned flag and status. A new item has size 0, is
 * unpinned and is READY.
 */
package com.music.gururandhawasongs;

/**
 * One entry of an AudioCacheMap: where the file of an audio URI is kept and how far it got.
 */
public class CacheItem
{
    public enum CacheItemStatus
    {
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR
    }

    public String path = "";
    public int size;
    /**
     * A pinned item counts as cached; every finished download is pinned.
     */
    public boolean pinned;
    public CacheItemStatus status = CacheItemStatus.READY;

    /**
     * Each call returns a new item, so a caller that changes it affects no other item.
     */
    public static CacheItem empty()
    {
        return new CacheItem();
    }
}
