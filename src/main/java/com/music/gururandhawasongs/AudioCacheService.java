/*
 * Runs an Android service that owns the active audio cache map, starts and tracks file downloads,
 * and saves or loads named cache files through helper services, with all coordination done by
 * local broadcasts. Requests arrive as onStartCommand intents or as AudioCacheApi calls on the
 * bound service. Downloads go to FileDownloader, and its DOWNLOADING, PROGRESS, DOWNLOADED,
 * CANCELLED and ERROR broadcasts return to an inner receiver that updates item status, the
 * pending-download set and a foreground progress notification. savingFileName and loadingFileName
 * mark the save and load in flight, and a load asked for during a save waits in queuedFileName. A
 * static registry maps file names to AudioCacheMap instances, and change and save timestamps
 * decide whether a save is needed.
 */
package com.music.gururandhawasongs;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A service that manages the cache of downloaded audio files.
 */
public class AudioCacheService extends Service implements AudioCacheApi
{
    /**
     * Assigned in onCreate and used for every broadcast sent or received here, so nothing may
     * broadcast before onCreate runs.
     */
    LocalBroadcastManager localBroadcaster;
    /**
     * Name of the cache file behind cacheMap, or empty when there is none. It is the fallback name
     * for SAVE_CACHE and LOAD_CACHE, and requestDownload stamps it on each download so the
     * receivers can tell whether a result belongs to the current map.
     */
    String currentFileName = "";
    /**
     * The active map. onDestroy sets it to null, so every accessor below checks for null and
     * returns a neutral default.
     */
    AudioCacheMap cacheMap;

    /**
     * A load asked for while a save was in flight. It is empty when nothing waits, and a later
     * request overwrites an earlier one, so only the newest waits.
     */
    private String queuedFileName = "";

    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Name of the save in flight, or empty when idle. Saver broadcasts for any other name are
     * ignored, and startSaver skips a second save of the same name.
     */
    private String savingFileName;

    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Name of the load in flight, or empty when idle. loadFile skips a repeat request for this
     * name, and the loader receiver ignores CANCELLED, FILE_NOT_FOUND and ERROR for any other
     * name.
     */
    private String loadingFileName;

    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Each receiver is created and registered once in onCreate and set back to null in onDestroy.
     * The null checks keep a receiver from being registered twice.
     */
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * At most one outside listener. setStatusListener replaces it, and null turns forwarding off.
     */
    private StatusListener externalListener;

    /**
     * URIs whose download outcome should end a foreground count. The set is null instead of empty,
     * so isPendingDownload and removePendingDownload both check for null.
     */
    private Set<String> pendingDownloads;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Number of downloads counted against the foreground notification. startForegroundNotification
     * raises it, decrementActiveDownloads lowers it, and reaching zero leaves the foreground.
     */
    private int activeDownloads;

    /**
     * Static registry from cache file name to map. It is created on first registration and is
     * shared by every instance of the service in the process.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    private long lastSaveTime;
    /**
     * Wall-clock times of the last map change and the last confirmed save. A change at 5000 ms
     * after a save at 4000 ms counts as unsaved, and a later SAVED at 6000 ms makes it saved
     * again.
     */
    private long lastChangeTime;


    /**
     * Broadcasts item status changes and forwards them to the external listener.
     */
    private AudioCacheApi.StatusListener statusListener =
                                                       new AudioCacheApi.StatusListener()
    {

        // Marks the cache as changed, then broadcasts STATUS_CHANGE with the status enum name and
        // the item key. After that it forwards to the outside listener if one is set. The map
        // calls this once onCreate, setCurrentFile or mergeAndDelete has attached it.
        @Override
        public final void onStatusChanged(final String key,
                                          final CacheItem.CacheItemStatus status)
        {
            updateLastChangeTime();
            final Intent intent = new Intent();
            intent.setAction("com.music.gururandhawasongs.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.music.gururandhawasongs.extra.STATUS",
                            status.name());
            intent.putExtra("com.music.gururandhawasongs.extra.FILE",
                            key);
            localBroadcaster.sendBroadcast(intent);
            if (externalListener != null)
                externalListener.onStatusChanged(key,
                                                 status);
        }
    };

    /**
     * Replaces any earlier listener. Passing null stops forwarding, but the STATUS_CHANGE
     * broadcast is still sent.
     */
    @Override
    public final void setStatusListener(final StatusListener listener)
    {
        externalListener = listener;
    }

    /**
     * Only the status listener and the loader receiver call this, so those are the only sources of
     * unsaved changes.
     */
    private void updateLastChangeTime()
    {
        lastChangeTime = System.currentTimeMillis();
    }

    /**
     * Attached to each map this service builds or adopts. A successful file removal becomes a
     * DELETED broadcast, and a failed one becomes an ERROR broadcast whose message includes the
     * path.
     */
    private AudioCacheMap.RemovalListener removalListener = new AudioCacheMap.RemovalListener()
    {
        @Override
        public final void onRemoved(final String key,
                                    final String path,
                                    final boolean deleted)
        {
            if (deleted)
                broadcastDeleted(key, path);
            else
                broadcastErrorMessage(key,
                                      getString(R.string.unable_to_delete_file,
                                                path));
        }
    };

    /**
     * Starts with an empty cache map.
     */
    public AudioCacheService()
    {
        super();
        // Built from the static getMaxCacheSize with no status listener attached. onCreate keeps
        // this map and attaches the listener unless the map is null or the shared emptyCacheMap.
        cacheMap = new AudioCacheMap(getMaxCacheSize(),
                                     removalListener);
    }

    @Override
    public IBinder onBind(final Intent intent)
    {
        // A new ServiceBinder around this service is returned on every bind. Clients reach the
        // AudioCacheApi methods through it.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Must be set before any receiver is registered or any broadcast goes out, since
        // everything below uses it.
        localBroadcaster = LocalBroadcastManager
                                                         .getInstance(this);
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26. The id "audio_cache" has to match the one
        // getNotificationBuilder passes, or progress notifications would have no channel there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel notificationChannel =
                    new NotificationChannel("audio_cache",
                                            getString(R.string.audio_manager_notification_channel),
                                            NotificationManager.IMPORTANCE_LOW);
            // Low importance, hidden on the lock screen, with no badge, lights or vibration, so
            // progress updates stay silent.
            notificationChannel
                    .setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager
                                    .createNotificationChannel(notificationChannel);
        }
        // Replaces a missing map or the shared empty one, so listeners set below never go onto
        // that shared empty instance.
        if ((cacheMap == null)
            || (cacheMap == AudioCacheMap.emptyCacheMap))
            cacheMap = new AudioCacheMap(getMaxCacheSize(),
                                         removalListener);
        cacheMap.statusListener = statusListener;
        // The downloader receiver takes all five FileDownloader outcomes through one filter. Its
        // own code tells them apart by action.
        if (downloaderReceiver == null)
        {
            IntentFilter intentFilter =
                    new IntentFilter("com.music.gururandhawasongs.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.music.gururandhawasongs.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.music.gururandhawasongs.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.music.gururandhawasongs.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.music.gururandhawasongs.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            localBroadcaster.registerReceiver(downloaderReceiver,
                                              intentFilter);
        }
        if (saverReceiver == null)
        {
            IntentFilter intentFilter =
                    new IntentFilter("com.music.gururandhawasongs.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.music.gururandhawasongs.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.music.gururandhawasongs.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            localBroadcaster.registerReceiver(saverReceiver,
                                              intentFilter);
            // Starts with no save in flight, so the first saver result is only accepted after
            // startSaver has set a name.
            savingFileName = "";
        }
        if (loaderReceiver == null)
        {
            IntentFilter intentFilter =
                    new IntentFilter("com.music.gururandhawasongs.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.music.gururandhawasongs.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.music.gururandhawasongs.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.music.gururandhawasongs.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            localBroadcaster.registerReceiver(loaderReceiver,
                                              intentFilter);
            // Starts with no load in flight, for the same reason as savingFileName.
            loadingFileName = "";
        }
        if (updaterReceiver == null)
        {
            IntentFilter intentFilter =
                    new IntentFilter("com.music.gururandhawasongs.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.music.gururandhawasongs.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.music.gururandhawasongs.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            localBroadcaster.registerReceiver(updaterReceiver,
                                              intentFilter);
        }
    }

    @Override
    public void onDestroy()
    {
        // Receivers come off first so no broadcast reaches a service that is being torn down.
        if (downloaderReceiver != null)
        {
            localBroadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null)
        {
            localBroadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing savingFileName before saveIfChanged matters: startSaver returns early when
            // the name equals savingFileName, which would otherwise skip this final save.
            savingFileName = "";
        }
        if (loaderReceiver != null)
        {
            localBroadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null)
        {
            localBroadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Runs while cacheMap is still set, because startSaver returns at once for a null map.
        saveIfChanged();
        if (cacheMap != null)
        {
            // The map may still sit in the static registry after an earlier registerCacheMap, so
            // its listeners are detached to stop calls into this destroyed service.
            cacheMap.statusListener = null;
            cacheMap.removalListener = null;
            cacheMap = null;
        }
        super.onDestroy();
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(final Intent intent,
                              final int flags,
                              final int startId)
    {
        // The service is always started with an explicit action. Unknown actions, START and
        // SET_ITEM change nothing.
        final String action = intent.getAction();
        if (action.equals("com.music.gururandhawasongs.AudioCache.action.START"))
        {
            // Nothing to do
        }
        else if (action.equals("com.music.gururandhawasongs.AudioCache.action.SAVE_CACHE"))
        {
            // A missing or empty FILENAME falls back to currentFileName. If both are empty the
            // name stays empty, and startSaver then does nothing.
            String fileName = intent.getStringExtra("com.music.gururandhawasongs.extra.FILENAME");
            if ((fileName == null)
                || (fileName.length() == 0))
                if ((currentFileName != null)
                    && (currentFileName.length() > 0))
                    fileName = currentFileName;
            // Without ONLY_IF_CHANGED the save always starts. With it, the save starts only when
            // lastChangeTime is later than lastSaveTime.
            if (!intent.getBooleanExtra("com.music.gururandhawasongs.extra.ONLY_IF_CHANGED", false)
                || hasUnsavedChanges())
                saveCache(fileName);
        }
        else if (action.equals("com.music.gururandhawasongs.AudioCache.action.LOAD_CACHE"))
        {
            String fileName = intent.getStringExtra("com.music.gururandhawasongs.extra.FILENAME");
            if ((fileName == null)
                || (fileName.length() == 0))
                if ((currentFileName != null)
                    && (currentFileName.length() > 0))
                    fileName = currentFileName;
            // Goes through loadFile, so an empty name is dropped and a load during a save waits in
            // queuedFileName.
            loadFile(fileName);
        }
        else if (action.equals("com.music.gururandhawasongs.AudioCache.action.SET_ITEM"))
        {
        }
        else if (action.equals("com.music.gururandhawasongs.AudioCache.action.DOWNLOAD"))
        {
            // AUTOPLAY_INTENT may be absent, in which case a null PendingIntent is passed and
            // nothing is sent on completion.
            requestDownload(intent.getStringExtra("com.music.gururandhawasongs.extra.FROM_URI"),
                            intent.getBooleanExtra("com.music.gururandhawasongs.extra.OVERWRITE",
                                                   false),
                            intent.getBooleanExtra("com.music.gururandhawasongs.extra.AUTOPLAY",
                                                   false),
                            intent.getParcelableExtra("com.music.gururandhawasongs.extra.AUTOPLAY_INTENT"));
        }
        else if (action.equals("com.music.gururandhawasongs.AudioCache.action.DELETE"))
        {
            // The cache key for DELETE is read from FROM_URI, the same extra used as the key for
            // downloads.
            removeCachedFile(intent.getStringExtra("com.music.gururandhawasongs.extra.FROM_URI"));
        }

        // the system does not recreate the service if it gets killed
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(final Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(final Intent intent)
    {
        // allow rebinding the service later even if no clients are bound
        return true;
    }

    /**
     * Receives FileDownloader results and updates item status, the pending set, the
     * active-download count and the notification. It also passes completed downloads for another
     * cache file on to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context,
                              final Intent intent)
        {
            final String action = intent.getAction();
            final String audioCacheName =
                    intent.getStringExtra("com.music.gururandhawasongs.extra.AUDIO_CACHE_FILENAME");
            // True only when the broadcast carries the name of the current cache file. Otherwise a
            // branch acts only if the current map already holds the URI.
            final boolean isCurrent =
                    (audioCacheName != null)
                    && audioCacheName.equals(currentFileName);
            if ("com.music.gururandhawasongs.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                final String fromUri =
                        intent.getStringExtra("com.music.gururandhawasongs.extra.FROM_URI");
                if ((fromUri != null)
                    && (fromUri.length() > 0)
                    && (isCurrent
                        || cacheMap.hasItem(fromUri)))
                {
                    final String toPath =
                            intent.getStringExtra("com.music.gururandhawasongs.extra.TO_PATH");
                    // Marks the item as downloading, which triggers a STATUS_CHANGE broadcast
                    // through the status listener, and records it as pending so a later
                    // DOWNLOADED, CANCELLED or ERROR lowers the count.
                    cacheMap.setItemStatus(fromUri,
                                           CacheItem.CacheItemStatus.DOWNLOADING);
                    addPendingDownload(fromUri);
                    final Intent intentDownloading = new Intent();
                    intentDownloading.setAction("com.music.gururandhawasongs.AudioCache.broadcast.DOWNLOADING");
                    intentDownloading.addCategory(Intent.CATEGORY_DEFAULT);
                    intentDownloading.putExtra("com.music.gururandhawasongs.extra.FROM_URI",
                                               fromUri);
                    intentDownloading.putExtra("com.music.gururandhawasongs.extra.TO_PATH",
                                               toPath);
                    localBroadcaster.sendBroadcast(intentDownloading);
                }
            }
            // A completed download is pinned before its status becomes DOWNLOADED. The pending
            // bookkeeping follows after the autoplay step.
            if ("com.music.gururandhawasongs.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                final String fromUri =
                        intent.getStringExtra("com.music.gururandhawasongs.extra.FROM_URI");
                if ((fromUri != null)
                    && (fromUri.length() > 0))
                {
                    if (isCurrent
                        || cacheMap.hasItem(fromUri))
                    {
                        final String toPath =
                                intent.getStringExtra("com.music.gururandhawasongs.extra.TO_PATH");
                        cacheMap.setItemPinned(fromUri,
                                               true);
                        cacheMap.setItemStatus(fromUri,
                                               CacheItem.CacheItemStatus.DOWNLOADED);
                        if (intent.getBooleanExtra("com.music.gururandhawasongs.extra.AUTOPLAY",
                                                   false))
                        {
                            final PendingIntent autoplayIntent =
                                    intent.getParcelableExtra("com.music.gururandhawasongs.extra.AUTOPLAY_INTENT");
                            // A cancelled PendingIntent is caught and ignored, so autoplay does
                            // not happen but the rest of the bookkeeping still runs.
                            if (autoplayIntent != null)
                                try
                                {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e)
                                {
                                }
                        }
                        // Read before removePendingDownload, because the removal would make
                        // isPendingDownload return false.
                        final boolean isPendingDownload = isCurrent
                                                          || isPendingDownload(fromUri);
                        removePendingDownload(fromUri);
                        broadcastDownloaded(fromUri,
                                            toPath);
                        // The count drops only for downloads that were counted. Example:
                        // activeDownloads 1 and a pending URI gives 0, which saves and leaves the
                        // foreground.
                        if (isPendingDownload)
                            decrementActiveDownloads();
                    }
                    // A download stamped with another cache file's name is handed to that file's
                    // map through AudioCacheUpdater. When the current map also holds the URI, both
                    // this block and the one above run.
                    if (!isCurrent)
                    {
                        final String toPath =
                                intent.getStringExtra("com.music.gururandhawasongs.extra.TO_PATH");
                        sendSetDownloaded(audioCacheName,
                                          fromUri,
                                          toPath,
                                          intent);
                    }
                }
                return;
            }
            // Progress only changes the notification and leaves item status as it is.
            if ("com.music.gururandhawasongs.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                final String fromUri =
                        intent.getStringExtra("com.music.gururandhawasongs.extra.FROM_URI");
                if ((fromUri != null)
                    && (fromUri.length() > 0)
                    && (isCurrent
                        || cacheMap.hasItem(fromUri)))
                {
                    // Update notification with progress
                    final long progressCount =
                            intent.getLongExtra("com.music.gururandhawasongs.extra.PROGRESS_BYTES",
                                                0);
                    final long totalCount =
                            intent.getLongExtra("com.music.gururandhawasongs.extra.TOTAL_BYTES",
                                                0);
                    final String toPath =
                            intent.getStringExtra("com.music.gururandhawasongs.extra.TO_PATH");
                    // Shows just the last path segment. For example, "/x/cache/a1.mp3" shows
                    // "a1.mp3".
                    final String fileName =
                            (toPath != null) ? fileNameOf(toPath)
                                             : "";
                    // The shared builder is changed in place. Byte counts are narrowed to int, so
                    // 3000000 of 6000000 fills half the bar.
                    final Notification notification =
                            getNotificationBuilder()
                                                    .setContentText(fileName)
                                                    .setProgress((int)totalCount,
                                                                 (int)progressCount,
                                                                 false)
                                                    .build();
                    // Uses the same id as startForeground, so the foreground notification is
                    // updated in place rather than a second one being added.
                    notificationManager.notify(R.id.audio_download_notification,
                                               notification);
                }
                return;
            }
            if ("com.music.gururandhawasongs.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                final String fromUri =
                        intent.getStringExtra("com.music.gururandhawasongs.extra.FROM_URI");
                if ((fromUri != null)
                    && (fromUri.length() > 0)
                    && (isCurrent
                        || cacheMap.hasItem(fromUri)))
                {
                    // The count drops only when the URI was counted, in the same way as the
                    // DOWNLOADED branch.
                    cacheMap.setItemStatus(fromUri,
                                           CacheItem.CacheItemStatus.CANCELLED);
                    if (isCurrent
                        || isPendingDownload(fromUri))
                    {
                        removePendingDownload(fromUri);
                        decrementActiveDownloads();
                    }
                }
                return;
            }
            if ("com.music.gururandhawasongs.FileDownloader.broadcast.ERROR".equals(action))
            {
                final String fromUri =
                        intent.getStringExtra("com.music.gururandhawasongs.extra.FROM_URI");
                if ((fromUri != null)
                    && (fromUri.length() > 0)
                    && (isCurrent
                        || cacheMap.hasItem(fromUri)))
                {
                    cacheMap.setItemStatus(fromUri,
                                           CacheItem.CacheItemStatus.ERROR);
                    // A non-empty message is passed on as ERROR_MESSAGE. Otherwise broadcastError
                    // sends a generic ERROR with an empty FILE.
                    final String errorMessage =
                            intent.getStringExtra("com.music.gururandhawasongs.extra.ERROR_MESSAGE");
                    if ((errorMessage != null)
                        && (errorMessage.length() > 0))
                    {
                        final Intent intentError = new Intent();
                        intentError.setAction("com.music.gururandhawasongs.AudioCache.broadcast.ERROR");
                        intentError.addCategory(Intent.CATEGORY_DEFAULT);
                        intentError.putExtra("com.music.gururandhawasongs.extra.ERROR_MESSAGE",
                                             errorMessage);
                        localBroadcaster.sendBroadcast(intentError);
                    }
                    else
                        broadcastError();
                    if (isCurrent
                        || isPendingDownload(fromUri))
                    {
                        removePendingDownload(fromUri);
                        decrementActiveDownloads();
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads handed off by sendSetDownloaded. These
     * broadcasts carry the URI as KEY and the file path as PATH.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context,
                              final Intent intent)
        {
            final String action = intent.getAction();
            if ("com.music.gururandhawasongs.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                final String fromUri =
                        intent.getStringExtra("com.music.gururandhawasongs.extra.KEY");
                if ((fromUri != null)
                    && (fromUri.length() > 0))
                {
                    final String toPath =
                            intent.getStringExtra("com.music.gururandhawasongs.extra.PATH");
                    // Autoplay is read here from the extras that sendSetDownloaded copied from the
                    // downloader broadcast.
                    if (intent.getBooleanExtra("com.music.gururandhawasongs.extra.AUTOPLAY",
                                               false))
                    {
                        final PendingIntent autoplayIntent =
                                intent.getParcelableExtra("com.music.gururandhawasongs.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null)
                            try
                            {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e)
                            {
                            }
                    }
                    // Both branches broadcast DOWNLOADED. Only a pending URI also clears its entry
                    // and lowers the active-download count.
                    if (isPendingDownload(fromUri))
                    {
                        removePendingDownload(fromUri);
                        broadcastDownloaded(fromUri,
                                            toPath);
                        decrementActiveDownloads();
                    }
                    else broadcastDownloaded(fromUri,
                                             toPath);
                }
                return;
            }
            if ("com.music.gururandhawasongs.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                final String fromUri =
                        intent.getStringExtra("com.music.gururandhawasongs.extra.KEY");
                if ((fromUri != null)
                    && (fromUri.length() > 0))
                {
                    // Cancellation and error only undo the pending bookkeeping. No item status or
                    // broadcast is changed here.
                    if (isPendingDownload(fromUri))
                    {
                        removePendingDownload(fromUri);
                        decrementActiveDownloads();
                    }
                }
                return;
            }
            if ("com.music.gururandhawasongs.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                final String fromUri =
                        intent.getStringExtra("com.music.gururandhawasongs.extra.KEY");
                if ((fromUri != null)
                    && (fromUri.length() > 0))
                {
                    if (isPendingDownload(fromUri))
                    {
                        removePendingDownload(fromUri);
                        decrementActiveDownloads();
                    }
                }
                return;
            }
        }
    }

    /**
     * Handles AudioCacheSaver results, but only for the name in savingFileName. Each outcome
     * clears that name and then starts any waiting load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context,
                              final Intent intent)
        {
            final String action = intent.getAction();
            if ("com.music.gururandhawasongs.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                final String fileName =
                        intent.getStringExtra("com.music.gururandhawasongs.extra.FILENAME");
                if ((fileName != null)
                    && fileName.equals(savingFileName))
                {
                    // Only a confirmed save updates lastSaveTime. A cancelled or failed save
                    // leaves the changes counted as unsaved.
                    updateLastSaveTime();
                    final Intent actionIntent = new Intent();
                    actionIntent.setAction("com.music.gururandhawasongs.AudioCache.broadcast.SAVED");
                    actionIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    actionIntent.putExtra("com.music.gururandhawasongs.extra.FILENAME",
                                          fileName);
                    localBroadcaster.sendBroadcast(actionIntent);
                    // Has to be cleared before loadFile, or loadFile would see a save in flight
                    // and put the name back in the queue.
                    savingFileName = "";
                    if ((queuedFileName != null)
                        && (queuedFileName.length() > 0))
                    {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
                return;
            }
            if ("com.music.gururandhawasongs.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                final String fileName =
                        intent.getStringExtra("com.music.gururandhawasongs.extra.FILENAME");
                if ((fileName != null)
                    && fileName.equals(savingFileName))
                {
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    if ((queuedFileName != null)
                        && (queuedFileName.length() > 0))
                    {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
                return;
            }
            if ("com.music.gururandhawasongs.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                final String fileName =
                        intent.getStringExtra("com.music.gururandhawasongs.extra.FILENAME");
                if ((fileName != null)
                    && fileName.equals(savingFileName))
                {
                    broadcastError();
                    savingFileName = "";
                    if ((queuedFileName != null)
                        && (queuedFileName.length() > 0))
                    {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results. A load can merge a file into the current map, make it the
     * current map, or only register it, depending on MERGE_AND_DELETE and the file name.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context,
                              final Intent intent)
        {
            final String action = intent.getAction();
            if ("com.music.gururandhawasongs.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                final String fileName =
                        intent.getStringExtra("com.music.gururandhawasongs.extra.FILENAME");
                if ((fileName != null)
                    && (fileName.length() > 0))
                {
                    if (intent.getBooleanExtra("com.music.gururandhawasongs.extra.MERGE_AND_DELETE",
                                               false))
                    {
                        // A merge broadcasts LOADED only when mergeAndDelete succeeds.
                        // loadingFileName is left unchanged on this path.
                        if (mergeAndDelete(fileName))
                        {
                            updateLastChangeTime();
                            broadcastLoaded(fileName);
                        }
                    }
                    else if (fileName.equals(currentFileName))
                    {
                        // loadingFileName is still this name here, so if setCurrentFile finds no
                        // registered map, its own loadFile call for the same name is skipped.
                        setCurrentFile(fileName, true);
                        if (fileName.equals(queuedFileName))
                            queuedFileName = "";
                        updateLastChangeTime();
                        broadcastLoaded(fileName);
                        loadingFileName = "";
                    }
                    // Another file's map is only registered; the current map stays in use.
                    else if (fileName.equals(loadingFileName))
                    {
                        broadcastLoaded(fileName);
                        loadingFileName = "";
                    }
                }
                return;
            }
            if ("com.music.gururandhawasongs.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                final String fileName =
                        intent.getStringExtra("com.music.gururandhawasongs.extra.FILENAME");
                if ((fileName != null)
                    && fileName.equals(loadingFileName))
                {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
                return;
            }
            if ("com.music.gururandhawasongs.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                final String fileName =
                        intent.getStringExtra("com.music.gururandhawasongs.extra.FILENAME");
                // A merge source that is missing is recorded in preferences, so isMarkedNotFound
                // reports it later. No error is broadcast and loadingFileName stays as it is.
                if (intent.getBooleanExtra("com.music.gururandhawasongs.extra.MERGE_AND_DELETE",
                                           false))
                {
                    markNotFound(AudioCacheService.this,
                                 fileName);
                    return;
                }
                else if ((fileName != null)
                         && fileName.equals(loadingFileName))
                {
                    broadcastError();
                    loadingFileName = "";
                }
                return;
            }
            if ("com.music.gururandhawasongs.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                final String fileName =
                        intent.getStringExtra("com.music.gururandhawasongs.extra.FILENAME");
                // Errors while loading a merge source are ignored entirely.
                if (intent.getBooleanExtra("com.music.gururandhawasongs.extra.MERGE_AND_DELETE",
                                           false))
                    return;
                if ((fileName != null)
                    && fileName.equals(loadingFileName))
                {
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * This is the capacity passed to every new AudioCacheMap in this class.
     */
    static int getMaxCacheSize()
    {
        return 1024;
    }

    /**
     * Returns the last path segment. Any '/' is used first, and '\' only when there is no '/'.
     * Examples: "a/b.mp3" gives "b.mp3", "C:\x\y.mp3" gives "y.mp3", "a/b\c" gives "b\c",
     * "song.mp3" stays the same, "dir/" gives "", and null gives "".
     */
    static String fileNameOf(final String path)
    {
        if (path == null)
            return "";
        int pos = path.lastIndexOf('/');
        if (pos < 0)
            pos = path.lastIndexOf('\\');
        if (pos >= 0)
            ++pos;
        else return path;
        return path.substring(pos);
    }

    private void sendSetDownloaded(final String audioCacheName,
                                   final String fromUri,
                                   final String toPath,
                                   final Intent intent)
    {
        // All three values are required. A downloader broadcast without a cache file name, for
        // example, is dropped here.
        if ((audioCacheName == null)
            || audioCacheName.isEmpty()
            || (fromUri == null)
            || fromUri.isEmpty()
            || (toPath == null)
            || toPath.isEmpty())
            return;
        final Intent actionIntent = new Intent("com.music.gururandhawasongs.AudioCacheUpdater.action.SET_DOWNLOADED",
                                               null,
                                               getApplicationContext(),
                                               AudioCacheUpdater.class);
        // All downloader extras, including AUTOPLAY and AUTOPLAY_INTENT, are copied first and then
        // overridden by the three explicit values. The AudioCacheUpdaterReceiver filter takes that
        // service's SAVED, CANCELLED and ERROR results.
        if (intent != null)
            actionIntent.putExtras(intent.getExtras());
        actionIntent
                        .putExtra("com.music.gururandhawasongs.extra.AUDIO_CACHE_FILENAME",
                                  audioCacheName);
        actionIntent
                        .putExtra("com.music.gururandhawasongs.extra.KEY",
                                  fromUri);
        actionIntent
                        .putExtra("com.music.gururandhawasongs.extra.PATH",
                                  toPath);
        ContextCompat
                                                    .startForegroundService(this,
                                                                            actionIntent);
    }

    /**
     * Each call counts one more active download. Calling startForeground again with the same id
     * replaces the notification shown.
     */
    private void startForegroundNotification(final Notification notification)
    {
        ++activeDownloads;
        startForeground(R.id.audio_download_notification,
                        notification);
    }

    /**
     * Built once and reused. Callers change it in place, so a progress value set earlier stays
     * until a later setProgress replaces it; requestDownload resets only the content text.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder == null)
            notificationBuilder =
                    new NotificationCompat.Builder(getApplicationContext(),
                                                   "audio_cache")
                                                                   .setContentTitle(getString(R.string.status_downloading))
                                                                   .setCategory(Notification.CATEGORY_SERVICE)
                                                                   .setSmallIcon(android.R.drawable.stat_sys_download)
                                                                   .setTicker("")
                                                                   .setOnlyAlertOnce(true)
                                                                   .setOngoing(true)
                                                                   .setShowWhen(false);
        return notificationBuilder;
    }

    private void updateLastSaveTime()
    {
        lastSaveTime = System.currentTimeMillis();
    }

    /**
     * Strictly later, so both times at their initial zero, or a change and a save in the same
     * millisecond, count as saved.
     */
    private boolean hasUnsavedChanges()
    {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Saves the current map under the given name. startSaver ignores an empty name or one already
     * being saved.
     */
    final void saveCache(final String fileName)
    {
        startSaver(fileName,
                   cacheMap);
    }

    @Override
    public final boolean requestDownload(final String uriString,
                                         final boolean overwrite,
                                         final boolean autoplay,
                                         final PendingIntent autoplayIntent)
    {
        // Checked first, so a repeat request for a pending URI returns true without touching the
        // map or the counter.
        if (isPendingDownload(uriString))
            return true;
        if ((cacheMap == null)
            || (uriString == null)
            || (uriString.length() <= 0))
            return false;
        // A cached entry whose file is gone from disk falls through and is downloaded again.
        // Overwrite true always downloads.
        if (!overwrite && cacheMap.isCached(uriString))
        {
            // Item is already cached, check that the file really exists
            String filePath = cacheMap.getFilePath(uriString);
            File cachedFile = new File(filePath);
            if (cachedFile.exists())
            {
                // File exists, so send a broadcast of ALREADY_IN_CACHE and return true
                cacheMap.setItemStatus(uriString,
                                       CacheItem.CacheItemStatus.READY);
                broadcastAlreadyInCache(uriString,
                                        filePath);
                return true;
            }
        }
        // The network is checked after the cache, so a cached file is still served when offline.
        if (!NetworkChecker.isAvailable())
            return false;
        cacheMap.setItemStatus(uriString,
                               CacheItem.CacheItemStatus.QUEUED);
        File cacheDirFile = new File(cacheMap.getDirectory());
        cacheDirFile.mkdirs();
        String tempFileName = cacheMap.getTempPath(uriString);
        // The item path is set to the temp path before TO_PATH is read back from the map with
        // getFilePath.
        cacheMap.setItemPath(uriString,
                             tempFileName);
        final Intent actionIntent = new Intent(this,
                                               FileDownloader.class);
        actionIntent.putExtra("com.music.gururandhawasongs.extra.FROM_URI",
                              uriString);
        actionIntent.putExtra("com.music.gururandhawasongs.extra.TO_PATH",
                              cacheMap.getFilePath(uriString));
        actionIntent.putExtra("com.music.gururandhawasongs.extra.ACCEPT_HEADER",
                              "audio/*");
        actionIntent.putExtra("com.music.gururandhawasongs.extra.AUTOPLAY",
                              autoplay);
        // This stamp is what makes isCurrent true in the downloader receiver. If currentFileName
        // changes before the download ends, the result goes to sendSetDownloaded instead.
        actionIntent.putExtra("com.music.gururandhawasongs.extra.AUDIO_CACHE_FILENAME",
                              currentFileName);
        actionIntent.putExtra("com.music.gururandhawasongs.extra.TIMESTAMP",
                              System.currentTimeMillis());
        if (autoplayIntent != null)
            actionIntent.putExtra("com.music.gururandhawasongs.extra.AUTOPLAY_INTENT",
                                  autoplayIntent);
        actionIntent
                        .putExtra("com.music.gururandhawasongs.extra.OVERWRITE",
                                  false);
        ArrayList<String> excluded = new ArrayList<>();
        excluded.add("text/html");
        actionIntent.putStringArrayListExtra("com.music.gururandhawasongs.extra.UNACCEPTABLE_MIME_TYPES",
                                             excluded);
        // This raises activeDownloads and enters the foreground only for a download that starts,
        // so that its end, cancellation or failure matches it.
        startForegroundNotification(getNotificationBuilder()
                                                            .setContentText("")
                                                            .build());
        startService(actionIntent);
        // Recorded as pending so that the downloader's outcome lowers activeDownloads exactly
        // once.
        addPendingDownload(uriString);
        return true;
    }

    /**
     * Never lets the count go below zero. Example: with two downloads, 2 to 1 keeps the
     * foreground, and 1 to 0 saves any changes and removes the notification.
     */
    private void decrementActiveDownloads()
    {
        --activeDownloads;
        if (activeDownloads <= 0)
        {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    @Override
    public final String getCacheDirectory()
    {
        if (cacheMap != null)
            return cacheMap.getDirectory();
        return "";
    }

    /**
     * Skips null, empty, or a name already being loaded. During a save the name is only queued,
     * and the saver receiver loads it once the save ends.
     */
    final void loadFile(final String fileName)
    {
        if ((fileName != null)
            && (fileName.length() > 0)
            && !fileName.equals(loadingFileName))
        {
            // A load asked for while a save is in flight waits for the saver's result.
            if ((savingFileName != null)
                && (savingFileName.length() > 0))
            {
                queuedFileName = fileName;
                return;
            }
            final Intent actionIntent = new Intent(this,
                                                   AudioCacheLoader.class);
            actionIntent.putExtra("com.music.gururandhawasongs.extra.FILENAME",
                                  fileName);
            // Set before the loader starts, so loader broadcasts for this name are accepted and a
            // repeat request is skipped.
            loadingFileName = fileName;
            startService(actionIntent);
            if (fileName.equals(queuedFileName))
                queuedFileName = "";
        }
    }

    /**
     * Saves under currentFileName. When that name is empty, startSaver does nothing and the
     * changes stay unsaved.
     */
    private void saveIfChanged()
    {
        if (hasUnsavedChanges())
            startSaver(currentFileName,
                       cacheMap);
    }

    /**
     * The map is registered under the file name before the saver is started with only that name. A
     * save of a different name started meanwhile replaces savingFileName, so the first save's
     * result is then ignored.
     */
    private void startSaver(final String fileName,
                            final AudioCacheMap cacheMap)
    {
        if ((fileName == null)
            || (fileName.length() <= 0)
            || (cacheMap == null))
            return;
        if (fileName.equals(savingFileName))
        {
            // Already saving file
            return;
        }
        final Intent actionIntent = new Intent(this,
                                               AudioCacheSaver.class);
        registerCacheMap(fileName,
                         cacheMap);
        actionIntent.putExtra("com.music.gururandhawasongs.extra.FILENAME",
                              fileName);
        savingFileName = fileName;
        ContextCompat
                                                    .startForegroundService(this,
                                                                            actionIntent);
    }

    /**
     * These setters and the getters below are no-ops or return defaults when cacheMap is null, as
     * it is after onDestroy.
     */
    @Override
    public final void setItemSize(final String key,
                                  final int size)
    {
        if (cacheMap != null)
            cacheMap.setItemSize(key,
                                 size);
    }

    @Override
    public final void setItemSizeAndStatus(String key,
                                           int size,
                                           CacheItem.CacheItemStatus status)
    {
        if (cacheMap != null)
            cacheMap.setItemSizeAndStatus(key,
                                          size,
                                          status);
    }

    @Override
    public final void setItemStatus(final String key,
                                    final CacheItem.CacheItemStatus status)
    {
        if (cacheMap != null)
            cacheMap.setItemStatus(key,
                                   status);
    }

    /**
     * An emptied set is dropped to null, keeping the invariant that pendingDownloads is either
     * null or non-empty.
     */
    private void removePendingDownload(final String uriString)
    {
        if (pendingDownloads != null)
        {
            pendingDownloads.remove(uriString);
            if (pendingDownloads.isEmpty())
                pendingDownloads = null;
        }
    }

    /**
     * The set is created on demand. A duplicate add leaves one entry, so one outcome clears it.
     */
    private void addPendingDownload(final String uriString)
    {
        if (pendingDownloads == null)
            pendingDownloads = new android.support.v4.util.ArraySet<>();
        pendingDownloads.add(uriString);
    }

    /**
     * broadcastDownloaded, broadcastAlreadyInCache and broadcastDeleted send the same FROM_URI and
     * TO_PATH extras and differ only in action.
     */
    final void broadcastDownloaded(final String fromUri,
                                   final String toPath)
    {
        final Intent intent = new Intent();
        intent.setAction("com.music.gururandhawasongs.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.music.gururandhawasongs.extra.FROM_URI",
                        fromUri);
        intent.putExtra("com.music.gururandhawasongs.extra.TO_PATH",
                        toPath);
        localBroadcaster.sendBroadcast(intent);
    }

    final void broadcastAlreadyInCache(final String fromUri,
                                       final String toPath)
    {
        final Intent intent = new Intent();
        intent.setAction("com.music.gururandhawasongs.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.music.gururandhawasongs.extra.FROM_URI",
                        fromUri);
        intent.putExtra("com.music.gururandhawasongs.extra.TO_PATH",
                        toPath);
        localBroadcaster.sendBroadcast(intent);
    }

    final void broadcastDeleted(final String fromUri,
                                final String toPath)
    {
        final Intent intent = new Intent();
        intent.setAction("com.music.gururandhawasongs.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.music.gururandhawasongs.extra.FROM_URI",
                        fromUri);
        intent.putExtra("com.music.gururandhawasongs.extra.TO_PATH",
                        toPath);
        localBroadcaster.sendBroadcast(intent);
    }

    /**
     * Switches to the registered map for fileName. If none is registered, a new empty map is
     * registered and a load is requested. Otherwise the listeners are attached and, with
     * mergeCurrent, the current map is merged into it, skipping the merge when both are the same
     * instance. currentFileName is updated in both cases.
     */
    void setCurrentFile(final String fileName,
                        final boolean mergeCurrent)
    {
        AudioCacheMap newCacheMap = getCacheMap(fileName);
        if (newCacheMap == null)
        {
            cacheMap = new AudioCacheMap(getMaxCacheSize(),
                                         removalListener);
            cacheMap.statusListener = statusListener;
            registerCacheMap(fileName,
                             cacheMap);
            loadFile(fileName);
        }
        else
        {
            newCacheMap.removalListener = removalListener;
            newCacheMap.statusListener = statusListener;
            if (mergeCurrent)
                if ((cacheMap != null)
                    && (newCacheMap != cacheMap))
                    newCacheMap.mergeFrom(cacheMap);
            cacheMap = newCacheMap;
        }
        currentFileName = fileName;
    }

    final void broadcastLoaded(final String fileName)
    {
        final Intent intent = new Intent();
        intent.setAction("com.music.gururandhawasongs.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.music.gururandhawasongs.extra.FILENAME",
                        fileName);
        localBroadcaster.sendBroadcast(intent);
    }

    final void broadcastCancelled(final String fileName)
    {
        final Intent intent = new Intent();
        intent.setAction("com.music.gururandhawasongs.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.music.gururandhawasongs.extra.FILENAME",
                        fileName);
        localBroadcaster.sendBroadcast(intent);
    }

    /**
     * A generic error carries FILE as an empty string and no ERROR_MESSAGE. broadcastErrorMessage
     * below fills in both.
     */
    final void broadcastError()
    {
        final Intent intent = new Intent();
        intent.setAction("com.music.gururandhawasongs.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.music.gururandhawasongs.extra.FILE",
                        "");
        localBroadcaster.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(final String key,
                                     final String errorMessage)
    {
        final Intent intent = new Intent();
        intent.setAction("com.music.gururandhawasongs.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.music.gururandhawasongs.extra.ERROR_MESSAGE",
                        errorMessage);
        intent.putExtra("com.music.gururandhawasongs.extra.FILE",
                        key);
        localBroadcaster.sendBroadcast(intent);
    }

    /**
     * Null-safe for both the set and the URI, so callers can pass raw intent extras.
     */
    final boolean isPendingDownload(final String uriString)
    {
        return (pendingDownloads != null)
               && (uriString != null)
               && pendingDownloads.contains(uriString);
    }

    /**
     * A plain download with no overwrite and no autoplay. It returns what requestDownload returns.
     */
    @Override
    public final boolean queueDownload(final String uriString)
    {
        return requestDownload(uriString,
                               false,
                               false,
                               null);
    }

    @Override
    public final boolean removeCachedFile(final String key)
    {
        // Returns false when there is no map, no key, no network, or the item is not cached.
        // Otherwise it returns true, even though the deletion finishes later and may fail.
        if ((cacheMap == null)
            || (key == null)
            || (key.length() <= 0)
            || !NetworkChecker.isAvailable()
            || !cacheMap.isCached(key))
            return false;
        final String path = cacheMap.getFilePath(key);
        // An empty stored path counts as success, and the item is left as it is.
        if ((path == null)
            || (path.length() <= 0))
            return true;
        File file = new File(path);
        if (file.exists())
        {
            // The file is deleted off the calling thread. On success the item is unpinned, set
            // READY and DELETED is broadcast. On failure only an error naming the path is
            // broadcast.
            new FileDeleteTask(new FileDeleteTask.FileDeleteCallback()
            {
                @Override
                public final void onFileDeleted(final boolean deleted)
                {
                    if (deleted)
                    {
                        cacheMap.setItemPinned(key,
                                               false);
                        cacheMap.setItemStatus(key,
                                               CacheItem.CacheItemStatus.READY);
                        broadcastDeleted(key,
                                         path);
                        return;
                    }
                    broadcastErrorMessage(key,
                                          getString(R.string.unable_to_delete_file,
                                                    path));
                }
            }).execute(path);
        }
        else
        {
            // With no file on disk, the item is unpinned and reset at once, and no DELETED
            // broadcast is sent.
            cacheMap.setItemPinned(key,
                                   false);
            cacheMap.setItemStatus(key,
                                   CacheItem.CacheItemStatus.READY);
        }
        return true;
    }

    /**
     * Merges the current map into the map loaded for fileName, adopts that map as the current one
     * under currentFileName, then deletes the loaded file from app storage and marks it not found.
     * The current file itself is never merged into itself.
     */
    private boolean mergeAndDelete(final String fileName)
    {
        if ((fileName == null)
            || (fileName.length() <= 0)
            || fileName.equals(currentFileName))
            return false;
        final AudioCacheMap addedCacheMap = getCacheMap(fileName);
        if (addedCacheMap != null)
        {
            addedCacheMap.removalListener = removalListener;
            addedCacheMap.statusListener = statusListener;
            if ((addedCacheMap != cacheMap)
                && (cacheMap != null))
                addedCacheMap.mergeFrom(cacheMap);
            cacheMap = addedCacheMap;
            // The adopted map is registered under the current name, so later saves and lookups of
            // currentFileName find the merged result.
            registerCacheMap(currentFileName,
                             cacheMap);
            // getFileStreamPath resolves the name inside the app's private files directory, so the
            // source cache file is deleted there.
            final File file = getFileStreamPath(fileName);
            final String path = file.getAbsolutePath();
            if (file.exists())
                new FileDeleteTask(new FileDeleteTask.FileDeleteCallback()
                {
                    @Override
                    public final void onFileDeleted(final boolean deleted)
                    {
                        // The result is ignored
                    }
                }).execute(path);
            markNotFound(this,
                         fileName);
            if ((fileName != null)
                && (fileName.length() > 0)
                && (cacheMaps != null))
                cacheMaps.remove(fileName);
            return true;
        }
        return false;
    }

    /**
     * Falls back to CacheItem.empty() rather than null when there is no map.
     */
    @Override
    public final CacheItem getItem(final String key)
    {
        if (cacheMap != null)
            return cacheMap.getItem(key);
        return CacheItem.empty();
    }

    @Override
    public final boolean hasItem(final String key)
    {
        if (cacheMap != null)
            return cacheMap.hasItem(key);
        return false;
    }

    @Override
    public final boolean isItemCached(final String key)
    {
        if (cacheMap != null)
            return cacheMap.isCached(key);
        return false;
    }

    @Override
    public final String getItemPath(final String key)
    {
        if (cacheMap != null)
            return cacheMap.getFilePath(key);
        return "";
    }

    @Override
    public final String getItemName(final String key)
    {
        if (cacheMap != null)
            return cacheMap.getFileName(key);
        return "";
    }

    @Override
    public final void setItemPinned(final String key,
                                    final boolean pinned)
    {
        if (cacheMap != null)
            cacheMap.setItemPinned(key,
                                   pinned);
    }

    /**
     * Reads the flag that markNotFound writes under "notfound_" plus the name in the private
     * "AudioCacheService" preferences. An empty name is always reported as not marked.
     */
    static boolean isMarkedNotFound(final Context context,
                                    final String fileName)
    {
        boolean isNotFound = false;
        if (fileName.length() > 0)
        {
            final SharedPreferences sharedPreferences =
                    context.getSharedPreferences("AudioCacheService",
                                                 Context.MODE_PRIVATE);
            if (sharedPreferences != null)
            {
                String prefName = "notfound_" + fileName;
                isNotFound = sharedPreferences.getBoolean(prefName,
                                                          false);
            }
        }
        return isNotFound;
    }

    /**
     * Sets the flag read by isMarkedNotFound. apply writes it asynchronously, and a null or empty
     * name is ignored.
     */
    private static void markNotFound(final Context context,
                                     final String fileName)
    {
        if ((fileName == null)
            || (fileName.length() <= 0))
            return;
        final SharedPreferences sharedPreferences =
                context.getSharedPreferences("AudioCacheService",
                                             Context.MODE_PRIVATE);
        if (sharedPreferences != null)
        {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null)
            {
                String name = "notfound_" + fileName;
                editor.putBoolean(name,
                                  true);
                editor.apply();
            }
        }
    }

    /**
     * A null map removes the entry for that name. An empty name is ignored. The registry is a
     * ConcurrentHashMap created on first use.
     */
    public static void registerCacheMap(final String fileName,
                                        final AudioCacheMap cacheMap)
    {
        if ((fileName == null)
            || (fileName.length() <= 0))
            return;
        if (cacheMaps == null)
            cacheMaps = new ConcurrentHashMap<>();
        if (cacheMap != null)
            cacheMaps.put(fileName,
                          cacheMap);
        else cacheMaps.remove(fileName);
    }

    /**
     * Returns null for a null or empty name, for an unused registry, or for a name never
     * registered.
     */
    public static AudioCacheMap getCacheMap(final String fileName)
    {
        if ((fileName != null)
            && (fileName.length() > 0)
            && (cacheMaps != null))
            return cacheMaps.get(fileName);
        return null;
    }
}
