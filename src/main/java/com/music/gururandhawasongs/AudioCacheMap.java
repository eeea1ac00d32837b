/*
 * Keeps the items of one audio cache in an access-ordered LinkedHashMap. Every get or setter moves
 * an item to the most recent end, and the capacity check on each insertion evicts from the least
 * recent end, deleting that item's file and telling the removal listener. Setters go through
 * item(), which creates missing items, so they also insert and can evict. save and load keep the
 * recency order in a binary file, and mergeFrom folds in another map. All access to the items
 * holds the map's lock.
 */
package com.music.gururandhawasongs;

import android.content.Context;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The items of one audio cache, keyed by their URI. It holds at most its capacity; when an item
 * is added beyond it, the least recently used one falls out and its file is deleted. A setter
 * given a key that is not there adds the item.
 */
public class AudioCacheMap
{
    /**
     * Hears of each eviction with the key and the path that the evicted item had.
     */
    public interface RemovalListener
    {
        void onRemoved(String key,
                       String path,
                       boolean deleted);
    }

    /**
     * A map that holds nothing, for a service that has no cache.
     */
    public static final AudioCacheMap emptyCacheMap = new AudioCacheMap(0,
                                                                        null);

    /**
     * setItemStatus calls this while it holds the map's lock, and the removal listener is likewise
     * called inside a put that a setter made under that lock.
     */
    public AudioCacheApi.StatusListener statusListener;
    public RemovalListener removalListener;

    private final int capacity;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int capacity,
                         final RemovalListener removalListener)
    {
        this.capacity = capacity;
        this.removalListener = removalListener;
        // The third argument true orders entries by access rather than insertion, so get and put
        // count as a use but containsKey does not: hasItem leaves the order alone, while getItem
        // and isCached refresh an item.
        items = new LinkedHashMap<String, CacheItem>(16,
                                                     0.75f,
                                                     true)
        {
            @Override
            protected boolean removeEldestEntry(final Map.Entry<String, CacheItem> eldest)
            {
                // Runs after each put that adds a key. With capacity 2 and items a, b, adding c
                // makes the size 3, so a is removed and its file deleted. With capacity 0 every
                // item is removed as soon as it is added.
                if (size() <= AudioCacheMap.this.capacity)
                    return false;
                final String path = eldest.getValue().path;
                final File file = new File(path);
                // A file that was already gone counts as deleted, so the listener sees true both
                // then and after a delete that worked.
                final boolean deleted = !file.exists()
                                        || file.delete();
                if (AudioCacheMap.this.removalListener != null)
                    AudioCacheMap.this.removalListener.onRemoved(eldest.getKey(),
                                                                 path,
                                                                 deleted);
                return true;
            }
        };
    }

    /**
     * The cache directory: "audio_cache" in the temporary directory, which Android sets to the
     * app's cache directory.
     */
    public String getDirectory()
    {
        return new File(System.getProperty("java.io.tmpdir"),
                        "audio_cache").getPath();
    }

    /**
     * The path in the cache directory that the file of this URI is downloaded to. The hash of the
     * URI keeps the files of URIs that end in the same name apart.
     */
    public String getTempPath(final String key)
    {
        // Integer.toHexString writes a negative hash in its unsigned form, for example -1 as
        // ffffffff, so the prefix never has a minus sign.
        return new File(getDirectory(),
                        Integer.toHexString(key.hashCode()) + "_"
                                        + AudioCacheService.fileNameOf(key)).getPath();
    }

    public synchronized boolean hasItem(final String key)
    {
        return items.containsKey(key);
    }

    /**
     * A key that is not there gives CacheItem.empty().
     */
    public synchronized CacheItem getItem(final String key)
    {
        final CacheItem item = items.get(key);
        // The returned item is the stored object, so changing its fields changes the map without
        // calling the status listener.
        return (item != null) ? item
                              : CacheItem.empty();
    }

    /**
     * An item counts as cached while it is pinned.
     */
    public synchronized boolean isCached(final String key)
    {
        final CacheItem item = items.get(key);
        return (item != null)
               && item.pinned;
    }

    public String getFilePath(final String key)
    {
        return getItem(key).path;
    }

    public String getFileName(final String key)
    {
        return AudioCacheService.fileNameOf(getFilePath(key));
    }

    public synchronized void setItemPath(final String key,
                                         final String path)
    {
        item(key).path = path;
    }

    public synchronized void setItemPinned(final String key,
                                           final boolean pinned)
    {
        item(key).pinned = pinned;
    }

    public synchronized void setItemSize(final String key,
                                         final int size)
    {
        item(key).size = size;
    }

    /**
     * Every call is passed to the status listener, if there is one.
     */
    public synchronized void setItemStatus(final String key,
                                           final CacheItem.CacheItemStatus status)
    {
        item(key).status = status;
        if (statusListener != null)
            statusListener.onStatusChanged(key,
                                           status);
    }

    public synchronized void setItemSizeAndStatus(final String key,
                                                  final int size,
                                                  final CacheItem.CacheItemStatus status)
    {
        // Size is set before status, so a status listener that reads the item already sees the new
        // size.
        setItemSize(key,
                    size);
        setItemStatus(key,
                      status);
    }

    /**
     * Copies the items of the other map into this one; where both have a key, the other's item
     * wins.
     */
    public void mergeFrom(final AudioCacheMap other)
    {
        final ArrayList<Map.Entry<String, CacheItem>> entries;
        // The other map is copied under its own lock and written under this one's, never holding
        // both at once, so two maps merging into each other cannot deadlock on lock order.
        synchronized (other)
        {
            entries = new ArrayList<>(other.items.entrySet());
        }
        synchronized (this)
        {
            // Entries arrive in the other map's recency order at the most recent end. Where this
            // map's capacity is smaller, its own older items fall out first, then the earliest
            // merged ones.
            for (Map.Entry<String, CacheItem> entry : entries)
            {
                final CacheItem item = item(entry.getKey());
                item.path = entry.getValue().path;
                item.size = entry.getValue().size;
                item.pinned = entry.getValue().pinned;
                // Status is written to the field directly, not through setItemStatus, so a merge
                // never calls the status listener.
                item.status = entry.getValue().status;
            }
        }
    }

    /**
     * Writes the map to the app's private file of that name: the item count, then each item in
     * order from the least recently used.
     */
    public synchronized void save(final Context context,
                                  final String fileName) throws IOException
    {
        try (DataOutputStream out =
                     new DataOutputStream(context.openFileOutput(fileName,
                                                                 Context.MODE_PRIVATE)))
        {
            // Iterating entrySet is not an access, so the file lists items from least to most
            // recently used, and the map's order is left unchanged.
            out.writeInt(items.size());
            for (Map.Entry<String, CacheItem> entry : items.entrySet())
            {
                out.writeUTF(entry.getKey());
                out.writeUTF(entry.getValue().path);
                out.writeInt(entry.getValue().size);
                out.writeBoolean(entry.getValue().pinned);
                out.writeUTF(entry.getValue().status.name());
            }
        }
    }

    /**
     * Reads a map that save wrote. It has no listeners.
     */
    public static AudioCacheMap load(final Context context,
                                     final String fileName) throws IOException
    {
        // The capacity comes from getMaxCacheSize at load time, not from the saved map. If the
        // file holds more items than that, the oldest fall out while reading and their files are
        // deleted, with no listener told.
        final AudioCacheMap cacheMap = new AudioCacheMap(AudioCacheService.getMaxCacheSize(),
                                                         null);
        try (DataInputStream in = new DataInputStream(context.openFileInput(fileName)))
        {
            for (int count = in.readInt(); count > 0; --count)
            {
                final CacheItem item = new CacheItem();
                final String key = in.readUTF();
                item.path = in.readUTF();
                item.size = in.readInt();
                item.pinned = in.readBoolean();
                // An unknown status name makes valueOf throw IllegalArgumentException, which is
                // rethrown below as an IOException; a file that ends early throws EOFException,
                // which is already an IOException.
                item.status = CacheItem.CacheItemStatus.valueOf(in.readUTF());
                cacheMap.items.put(key,
                                   item);
            }
        } catch (IllegalArgumentException e)
        {
            throw new IOException(e);
        }
        return cacheMap;
    }

    /**
     * Callers hold the map's lock. A missing key gets a new default item, and putting it may evict
     * the least recently used item.
     */
    private CacheItem item(final String key)
    {
        CacheItem item = items.get(key);
        if (item == null)
        {
            item = new CacheItem();
            items.put(key,
                      item);
        }
        return item;
    }
}
