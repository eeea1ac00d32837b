/*
 * Tests AudioCacheService under Robolectric through the AudioCacheApi that a bound client gets.
 * Each test builds a fresh AudioCacheHost and changes items through the API or the service's
 * cacheMap. It then runs the host until quiet, so queued work and broadcasts finish, and checks
 * both the item state and the broadcast actions in the order they were sent. The cache helper puts
 * a real empty file in the cache directory and pins its item, so removal and eviction act on files
 * that exist. Tests that need a deletion to fail replace that file with a non-empty directory.
 */
package com.music.gururandhawasongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Start, removal of cached files, the API's items and the cache's capacity (jobs 1, 4, 9, 10).
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
    /**
     * Rebuilt before every test, so no items, files or broadcasts carry over between tests.
     */
    private AudioCacheHost host;
    private AudioCacheApi api;

    @Before
    public void setUp() throws Exception
    {
        host = new AudioCacheHost();
        // Binding through the controller and unwrapping the ServiceBinder gives exactly what a
        // client would receive; startCreatesTheChannelAndBindingGivesTheApi checks that it is the
        // service object itself.
        api = (AudioCacheApi)((ServiceBinder<?>)host.controller.bind().get().onBind(new Intent()))
                                                                                                  .getService();
    }

    /**
     * A cached item whose file is at the given path in the cache directory.
     */
    private File cache(final String key,
                       final String name) throws Exception
    {
        final File file = new File(api.getCacheDirectory(),
                                   name);
        // Creates the cache directory if it is missing, because createNewFile fails when the
        // parent does not exist.
        file.getParentFile().mkdirs();
        // createNewFile returns false if the file already exists, so each name may be used only
        // once per test.
        assertTrue(file.createNewFile());
        // The path is written straight into cacheMap and the item is then pinned through the API;
        // the eviction test shows that neither step adds a broadcast.
        host.service.cacheMap.setItemPath(key,
                                          file.getPath());
        api.setItemPinned(key,
                          true);
        return file;
    }

    @Test
    public void startCreatesTheChannelAndBindingGivesTheApi() throws Exception
    {
        final NotificationManager notificationManager =
                (NotificationManager)host.service.getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel "audio_cache" already exists once the host has created the service, before
        // any start command is sent.
        assertEquals(NotificationManager.IMPORTANCE_LOW,
                     notificationManager.getNotificationChannel("audio_cache").getImportance());
        assertEquals(Service.START_NOT_STICKY,
                     host.service.onStartCommand(host.action("START"),
                                                 0,
                                                 1));
        // Compares identities, not equality, so a wrapper around the service would fail here.
        assertTrue(api == host.service);
    }

    @Test
    public void itemChangesReachTheClientAndAreBroadcast() throws Exception
    {
        final List<String> heard = new ArrayList<>();
        api.setStatusListener((key, status) -> heard.add(key + " " + status));
        api.setItemSizeAndStatus("http://a/1.mp3",
                                 42,
                                 CacheItem.CacheItemStatus.QUEUED);
        api.setItemStatus("http://a/1.mp3",
                          CacheItem.CacheItemStatus.ERROR);
        // A size change alone reaches neither the listener nor the broadcasts, which is why only
        // two entries are expected below.
        api.setItemSize("http://a/1.mp3",
                        43);
        host.runUntilQuiet();
        assertEquals(List.of("http://a/1.mp3 QUEUED", "http://a/1.mp3 ERROR"),
                     heard);
        assertEquals(List.of("STATUS_CHANGE", "STATUS_CHANGE"),
                     host.actions());
        // The second broadcast is the ERROR change; it carries the status name and the item key as
        // extras.
        final Intent last = host.broadcasts.get(1);
        assertEquals("ERROR",
                     last.getStringExtra("com.music.gururandhawasongs.extra.STATUS"));
        assertEquals("http://a/1.mp3",
                     last.getStringExtra("com.music.gururandhawasongs.extra.FILE"));
        assertTrue(api.hasItem("http://a/1.mp3"));
        assertEquals(43,
                     api.getItem("http://a/1.mp3").size);
        // The item is known and has a size, but it counts as cached only after a file path is set.
        assertFalse(api.isItemCached("http://a/1.mp3"));
        // Reuses the existing key, so the earlier item gains a path rather than a second item
        // being made.
        final File file = cache("http://a/1.mp3",
                                "one.mp3");
        assertTrue(api.isItemCached("http://a/1.mp3"));
        assertEquals(file.getPath(),
                     api.getItemPath("http://a/1.mp3"));
        assertEquals("one.mp3",
                     api.getItemName("http://a/1.mp3"));
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception
    {
        final File file = cache("http://a/1.mp3",
                                "one.mp3");
        host.send(host.action("DELETE")
                      .putExtra("com.music.gururandhawasongs.extra.FROM_URI",
                                "http://a/1.mp3"));
        assertFalse(file.exists());
        assertFalse(api.isItemCached("http://a/1.mp3"));
        // Deletion keeps the item in the map and sets it back to READY.
        assertEquals(CacheItem.CacheItemStatus.READY,
                     api.getItem("http://a/1.mp3").status);
        // The READY change is broadcast first, then DELETED, and the DELETED broadcast carries the
        // removed file's path in TO_PATH.
        assertEquals(List.of("STATUS_CHANGE", "DELETED"),
                     host.actions());
        assertEquals(file.getPath(),
                     host.broadcasts.get(1).getStringExtra("com.music.gururandhawasongs.extra.TO_PATH"));
    }

    @Test
    public void aFailedDeletionIsBroadcastAsAnErrorAndKeepsTheItem() throws Exception
    {
        // A directory that holds a file cannot be deleted.
        final File directory = cache("http://a/1.mp3",
                                     "dir");
        // Removes the empty file so that a directory holding a child can take its place at the
        // same path.
        directory.delete();
        assertTrue(new File(directory,
                            "inside").mkdirs());
        // Returns true because the item had a file; the deletion itself fails later, and that
        // failure only shows after the host runs until quiet.
        assertTrue(api.removeCachedFile("http://a/1.mp3"));
        host.runUntilQuiet();
        // A failed deletion sends ERROR alone, with no status change.
        assertEquals(List.of("ERROR"),
                     host.actions());
        assertEquals("Unable to delete file " + directory.getPath(),
                     host.broadcasts.get(0).getStringExtra("com.music.gururandhawasongs.extra.ERROR_MESSAGE"));
        assertTrue(api.isItemCached("http://a/1.mp3"));
    }

    @Test
    public void removingAnItemThatIsNotCachedChangesNothing() throws Exception
    {
        api.setItemStatus("http://a/1.mp3",
                          CacheItem.CacheItemStatus.READY);
        // Returns false both for an item without a file and for a key the service has never seen.
        assertFalse(api.removeCachedFile("http://a/1.mp3"));
        assertFalse(api.removeCachedFile("http://a/2.mp3"));
        host.runUntilQuiet();
        // The single STATUS_CHANGE comes from setItemStatus; neither removal attempt broadcasts
        // anything.
        assertEquals(List.of("STATUS_CHANGE"),
                     host.actions());
    }

    @Test
    public void itemsBeyondTheCapacityPushTheEldestOutWithTheirFiles() throws Exception
    {
        final File eldest = cache("http://a/0.mp3",
                                  "zero.mp3");
        final File undeletable = cache("http://a/1.mp3",
                                       "dir");
        undeletable.delete();
        assertTrue(new File(undeletable,
                            "inside").mkdirs());
        // Keys 2 to max+1 add max items to the two already cached, for max+2 in total; with max =
        // N, that is two over capacity, so the two eldest, 0 and 1, are pushed out.
        for (int i = 2; i <= AudioCacheService.getMaxCacheSize() + 1; ++i)
            host.service.cacheMap.setItemPinned("http://a/" + i + ".mp3",
                                                true);
        host.runUntilQuiet();
        assertFalse(eldest.exists());
        assertFalse(api.hasItem("http://a/0.mp3"));
        assertFalse(api.hasItem("http://a/1.mp3"));
        assertTrue(api.hasItem("http://a/2.mp3"));
        // Evicting 0 deletes its file, and evicting 1 fails on the directory. Unlike
        // removeCachedFile, the item is dropped from the map even though its file stays.
        assertEquals(List.of("DELETED", "ERROR"),
                     host.actions());
        assertEquals("http://a/0.mp3",
                     host.broadcasts.get(0).getStringExtra("com.music.gururandhawasongs.extra.FROM_URI"));
        assertEquals("Unable to delete file " + undeletable.getPath(),
                     host.broadcasts.get(1).getStringExtra("com.music.gururandhawasongs.extra.ERROR_MESSAGE"));
    }
}
