/*
 * Runs as a background worker that reads a saved cache file and registers its map for that file
 * name. It answers by local broadcast with FILE_NOT_FOUND, LOADED, ERROR or CANCELLED.
 */
package com.music.gururandhawasongs;

import android.content.Intent;

import java.io.IOException;

/**
 * Reads the app's private cache file FILENAME into a new cache map and registers it under that
 * name.
 */
public class AudioCacheLoader extends WorkerService
{
    public AudioCacheLoader()
    {
        super("com.music.gururandhawasongs.AudioCacheLoader.broadcast.CANCELLED",
              false);
    }

    @Override
    final void work(final Intent intent)
    {
        final String fileName = intent.getStringExtra("com.music.gururandhawasongs.extra.FILENAME");
        // A missing extra, a name the service has marked as not found, or a file that is not there
        // all end the same way, before any reading.
        if ((fileName == null)
            || AudioCacheService.isMarkedNotFound(this,
                                                  fileName)
            || !getFileStreamPath(fileName).exists())
        {
            answer(reply("com.music.gururandhawasongs.AudioCacheLoader.broadcast.FILE_NOT_FOUND",
                         intent));
            return;
        }
        try
        {
            final AudioCacheMap cacheMap = AudioCacheMap.load(this,
                                                              fileName);
            // A stop that came during the read drops the loaded map without registering it.
            if (cancelled)
            {
                answerCancelled(intent);
                return;
            }
            AudioCacheService.registerCacheMap(fileName,
                                               cacheMap);
            answer(reply("com.music.gururandhawasongs.AudioCacheLoader.broadcast.LOADED",
                         intent));
        } catch (IOException e)
        {
            // This includes a file that ends early or holds an unknown status name, since load
            // turns the latter into an IOException.
            answer(reply("com.music.gururandhawasongs.AudioCacheLoader.broadcast.ERROR",
                         intent));
        }
    }
}
