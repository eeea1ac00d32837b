/*
 * Gives each worker a single-thread executor, so its starts run in order off the main thread.
 * After each start's work, a stopSelf(startId) posted to the main thread stops the service only if
 * no newer start has come. onDestroy sets cancelled and shuts the executor down; queued starts
 * still run, and each then answers CANCELLED without working. Subclasses implement work and answer
 * through reply and answer.
 */
package com.music.gururandhawasongs;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A worker of AudioCacheService: it does the work of each start off the main thread, one start
 * at a time, answers with local broadcasts that carry the start intent's extras, and stops itself
 * when the last start is done. Stopped before the work of a start is done, it answers that start
 * with its CANCELLED broadcast.
 */
abstract class WorkerService extends Service
{
    private final String cancelledAction;
    private final boolean foreground;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Set when the service is destroyed; the work looks at it between its steps.
     */
    volatile boolean cancelled;

    /**
     * A foreground worker is one that is started through startForegroundService, so it has to
     * call startForeground at once.
     */
    WorkerService(final String cancelledAction,
                  final boolean foreground)
    {
        this.cancelledAction = cancelledAction;
        this.foreground = foreground;
    }

    abstract void work(Intent intent);

    @Override
    public IBinder onBind(final Intent intent)
    {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent,
                              final int flags,
                              final int startId)
    {
        if (foreground)
            startForeground(getClass().getName().hashCode(),
                            new NotificationCompat.Builder(this,
                                                           "audio_cache")
                                                                        .setSmallIcon(android.R.drawable.stat_sys_download)
                                                                        .build());
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        executor.execute(new Runnable()
        {
            @Override
            public void run()
            {
                if (cancelled)
                    answerCancelled(intent);
                else work(intent);
                mainHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // stopSelf(startId) stops the service only when startId is the newest
                        // start. With starts 1 and 2 queued, finishing 1 keeps the service alive
                        // and finishing 2 stops it.
                        stopSelf(startId);
                    }
                });
            }
        });
        // If the process dies, Android does not restart the worker to redo the starts still
        // pending.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy()
    {
        cancelled = true;
        // shutdown refuses new tasks but still runs those already queued, so the running work can
        // check cancelled and stop.
        executor.shutdown();
        super.onDestroy();
    }

    /**
     * A broadcast of the given action with the extras of the start intent.
     */
    final Intent reply(final String action,
                       final Intent start)
    {
        final Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying the start's extras lets a receiver match an answer to its request, for example
        // by the FILENAME or KEY it carries.
        intent.putExtras(start);
        return intent;
    }

    final void answerCancelled(final Intent start)
    {
        answer(reply(cancelledAction,
                     start));
    }

    final void answer(final Intent intent)
    {
        LocalBroadcastManager.getInstance(this)
                             .sendBroadcast(intent);
    }
}
