/*
 * Plays Android's role for AudioCacheService in Robolectric tests. send hands an intent to the
 * service and then calls runUntilQuiet. That loop idles the main looper, starts every service
 * Android was asked to start, and destroys each one whose stopSelf matched its newest start id,
 * until none are left. The service and its workers share one start-id counter, and the service's
 * own broadcasts are collected in order for actions to read.
 */
package com.music.gururandhawasongs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowService;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Android's part for AudioCacheService under Robolectric: it creates the service, hands it
 * intents, starts each service that the code asks Android to start with the intent it gave,
 * destroys those that stop themselves, and records every AudioCache broadcast.
 */
class AudioCacheHost
{
    final ServiceController<AudioCacheService> controller;
    final AudioCacheService service;
    final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Running workers by class name, one controller per class, as Android keeps a single instance
     * of a running service.
     */
    private final Map<String, ServiceController<? extends Service>> workers = new HashMap<>();
    private final Map<String, Integer> lastStartIds = new HashMap<>();
    private int startId;

    AudioCacheHost() throws Exception
    {
        // The static state of the app outlives a test: a new process starts without it.
        for (Field field : new Field[] {LocalBroadcastManager.class.getDeclaredField("mInstance"),
                                        AudioCacheService.class.getDeclaredField("cacheMaps")})
        {
            // Setting both static fields to null clears the broadcast manager and the service's
            // cacheMaps left by an earlier test.
            field.setAccessible(true);
            field.set(null,
                      null);
        }
        // So is the device's cache directory.
        final File[] cached = new File(AudioCacheMap.emptyCacheMap.getDirectory()).listFiles();
        // This reaches two levels: files directly in the cache directory and the files inside its
        // subdirectories.
        for (File file : (cached != null) ? cached
                                          : new File[0])
        {
            final File[] inner = file.listFiles();
            for (File innerFile : (inner != null) ? inner
                                                  : new File[0])
                innerFile.delete();
            file.delete();
        }
        // AsyncTasks such as FileDeleteTask run their background part at once on the calling
        // thread instead of on a pool.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
        final IntentFilter filter = new IntentFilter();
        // Only actions under the AudioCache prefix are recorded; the workers' broadcasts use their
        // own class prefixes and are not recorded.
        for (String action : new String[] {"STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED",
                                           "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED",
                                           "LOADED", "CANCELLED"})
            filter.addAction("com.music.gururandhawasongs.AudioCache.broadcast." + action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(service).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(final Context context,
                                  final Intent intent)
            {
                broadcasts.add(intent);
                onBroadcast(intent);
            }
        }, filter);
    }

    /**
     * Called for each broadcast right after it is recorded; it is empty here so that a subclass
     * can react.
     */
    void onBroadcast(final Intent intent)
    {
    }

    /**
     * Starts the service with an action of "com.music.gururandhawasongs.AudioCache.action.".
     */
    Intent action(final String action)
    {
        return new Intent("com.music.gururandhawasongs.AudioCache.action." + action);
    }

    void send(final Intent intent) throws InterruptedException
    {
        // Calls onStartCommand directly with a fresh id from the shared counter.
        service.onStartCommand(intent,
                               0,
                               ++startId);
        runUntilQuiet();
    }

    /**
     * Runs the main looper and the started services until no service is at work.
     */
    void runUntilQuiet() throws InterruptedException
    {
        // A 20-second limit turns a worker that never stops into a failing assertion that names
        // it.
        final long end = System.currentTimeMillis() + 20000;
        while (true)
        {
            // Idling runs work posted to the main looper, such as each worker's stopSelf and the
            // local broadcasts.
            shadowOf(Looper.getMainLooper()).idle();
            final Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if (started != null)
            {
                start(started);
                // Loops back so that every pending start is made before any stop is checked.
                continue;
            }
            for (Iterator<Map.Entry<String, ServiceController<? extends Service>>> it =
                    workers.entrySet().iterator(); it.hasNext();)
            {
                final Map.Entry<String, ServiceController<? extends Service>> entry = it.next();
                final ShadowService shadow = shadowOf(entry.getValue().get());
                // This mirrors stopSelf(startId): only a stop with the newest start id ends the
                // worker, so a worker with a later start still queued stays.
                if (shadow.isStoppedBySelf()
                    && (shadow.getStopSelfId() == lastStartIds.get(entry.getKey())))
                {
                    entry.getValue().destroy();
                    it.remove();
                }
            }
            if (workers.isEmpty())
                return;
            if (System.currentTimeMillis() > end)
                throw new AssertionError("Still at work: " + workers.keySet());
            // The short sleep gives the workers' executor threads time to finish.
            Thread.sleep(5);
        }
    }

    /**
     * Starts the service of the intent's component, creating it unless it runs.
     */
    void start(final Intent intent)
    {
        final String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> worker = workers.get(name);
        // A running worker gets the new start without being created again, as in Android.
        if (worker == null)
        {
            try
            {
                worker = Robolectric.buildService(Class.forName(name).asSubclass(Service.class),
                                                  intent).create();
            } catch (ClassNotFoundException e)
            {
                throw new AssertionError(e);
            }
            workers.put(name,
                        worker);
        }
        // The id is recorded before onStartCommand, so runUntilQuiet compares each stop with it.
        lastStartIds.put(name,
                         ++startId);
        worker.get().onStartCommand(intent,
                                    0,
                                    startId);
    }

    /**
     * Stops a running service, as stopService does.
     */
    void stop(final Class<? extends Service> serviceClass)
    {
        // The worker must be running. Destroying it sets cancelled, so its queued starts answer
        // CANCELLED.
        workers.remove(serviceClass.getName()).destroy();
    }

    /**
     * The actions of the recorded broadcasts, without their prefix.
     */
    List<String> actions()
    {
        final List<String> actions = new ArrayList<>();
        for (Intent intent : broadcasts)
            actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        return actions;
    }
}
