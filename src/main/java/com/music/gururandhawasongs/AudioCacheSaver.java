/*
 * Runs as a background worker that writes the registered cache map for a file name to the app's
 * private file of that name. It answers SAVED or ERROR by local broadcast.
 */
package com.music.gururandhawasongs;

import android.content.Intent;

import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME to the app's private file of that name.
 */
public class AudioCacheSaver extends WorkerService
{
    public AudioCacheSaver()
    {
        super("com.music.gururandhawasongs.AudioCacheSaver.broadcast.CANCELLED",
              true);
    }

    @Override
    final void work(final Intent intent)
    {
        final String fileName = intent.getStringExtra("com.music.gururandhawasongs.extra.FILENAME");
        final AudioCacheMap cacheMap = AudioCacheService.getCacheMap(fileName);
        try
        {
            // A missing registered map is treated like a failed write, so the sender gets ERROR in
            // both cases.
            if (cacheMap == null)
                throw new IOException("No cache map is registered under " + fileName);
            // Once work has begun, nothing checks cancelled, so the save runs to its end.
            cacheMap.save(this,
                          fileName);
            answer(reply("com.music.gururandhawasongs.AudioCacheSaver.broadcast.SAVED",
                         intent));
        } catch (IOException e)
        {
            answer(reply("com.music.gururandhawasongs.AudioCacheSaver.broadcast.ERROR",
                         intent));
        }
    }
}
