/*
 * Runs as a background worker that marks one key as a pinned, downloaded item at a given path in
 * the map of a named cache file, then writes that map to its file. It answers SAVED, ERROR or
 * CANCELLED by local broadcast.
 */
package com.music.gururandhawasongs;

import android.content.Intent;

import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the current one: KEY is marked
 * downloaded at PATH in the map of AUDIO_CACHE_FILENAME, which is then written to its file.
 */
public class AudioCacheUpdater extends WorkerService
{
    public AudioCacheUpdater()
    {
        super("com.music.gururandhawasongs.AudioCacheUpdater.broadcast.CANCELLED",
              true);
    }

    @Override
    final void work(final Intent intent)
    {
        final String fileName =
                intent.getStringExtra("com.music.gururandhawasongs.extra.AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra("com.music.gururandhawasongs.extra.KEY");
        try
        {
            // The registered map is the newest; without one the file is read, if there is one.
            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(fileName);
            // With neither a registered map nor a file, a new empty map is used, so the file ends
            // up holding just this item.
            if (cacheMap == null)
                cacheMap = getFileStreamPath(fileName).exists()
                           ? AudioCacheMap.load(this,
                                                fileName)
                           : new AudioCacheMap(AudioCacheService.getMaxCacheSize(),
                                               null);
            // On a registered map these changes show at once in the service's copy, and
            // setItemStatus calls that map's status listener if it has one.
            cacheMap.setItemPath(key,
                                 intent.getStringExtra("com.music.gururandhawasongs.extra.PATH"));
            cacheMap.setItemPinned(key,
                                   true);
            cacheMap.setItemStatus(key,
                                   CacheItem.CacheItemStatus.DOWNLOADED);
            // A stop here skips only the write: a registered map keeps the change in memory, while
            // a loaded or new one loses it.
            if (cancelled)
            {
                answerCancelled(intent);
                return;
            }
            cacheMap.save(this,
                          fileName);
            answer(reply("com.music.gururandhawasongs.AudioCacheUpdater.broadcast.SAVED",
                         intent));
        } catch (IOException e)
        {
            answer(reply("com.music.gururandhawasongs.AudioCacheUpdater.broadcast.ERROR",
                         intent));
        }
    }
}
