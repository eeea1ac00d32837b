/*
 * Tests cache files written and read by AudioCacheSaver and AudioCacheLoader. saveTwoItems fills a
 * service with one pinned, downloaded item that has a path and one unpinned error item that has a
 * size, saves both under a name and destroys that service. A fresh AudioCacheHost then reads the
 * file back by loading it, by merging it in, or by a download that finishes after the current file
 * has changed. The ShadowApplication records which services were asked to start, which shows
 * whether a save or load was queued rather than run at once; host.start runs such a queued intent
 * by hand.
 */
package com.music.gururandhawasongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * Saving, loading and merging cache files, and downloads that end in another file (jobs 5 to 8).
 */
@RunWith(RobolectricTestRunner.class)
public class CacheFileTest
{
    private AudioCacheHost host;
    /**
     * Shadow of the application, used to see the next service start that the code under test has
     * requested.
     */
    private ShadowApplication application;

    @Before
    public void setUp() throws Exception
    {
        host = new AudioCacheHost();
        application = shadowOf(RuntimeEnvironment.getApplication());
    }

    /**
     * Builds an action intent that names a cache file.
     */
    private Intent named(final String action,
                         final String fileName)
    {
        return host.action(action)
                   .putExtra("com.music.gururandhawasongs.extra.FILENAME",
                             fileName);
    }

    /**
     * Gives the service two items and saves them in the cache file of that name.
     */
    private void saveTwoItems(final String fileName) throws Exception
    {
        // Sets the path directly on the map so the item gets a path without any file being
        // created.
        host.service.cacheMap.setItemPath("http://a/1.mp3",
                                          "/cache/1.mp3");
        host.service.setItemPinned("http://a/1.mp3",
                                   true);
        host.service.setItemStatus("http://a/1.mp3",
                                   CacheItem.CacheItemStatus.DOWNLOADED);
        host.service.setItemSizeAndStatus("http://a/2.mp3",
                                          7,
                                          CacheItem.CacheItemStatus.ERROR);
        host.send(named("SAVE_CACHE",
                        fileName));
        // Only the last action is checked, since the item changes before it also produce
        // broadcasts.
        assertEquals("SAVED",
                     host.actions().get(host.actions().size() - 1));
        // Destroys the saving service so that a later host starts from the file alone.
        host.controller.destroy();
    }

    private void assertTwoItems(final AudioCacheApi api)
    {
        // Checks every field that was saved: the first item's path, pin and status, and the second
        // item's size, pin and status.
        final CacheItem first = api.getItem("http://a/1.mp3");
        assertEquals("/cache/1.mp3",
                     first.path);
        assertTrue(first.pinned);
        assertEquals(CacheItem.CacheItemStatus.DOWNLOADED,
                     first.status);
        final CacheItem second = api.getItem("http://a/2.mp3");
        assertEquals(7,
                     second.size);
        assertFalse(second.pinned);
        assertEquals(CacheItem.CacheItemStatus.ERROR,
                     second.status);
    }

    @Test
    public void aSavedCacheIsLoadedByANewService() throws Exception
    {
        saveTwoItems("main");
        // A new host begins with an empty service; the two items can come back only from the file
        // "main".
        host = new AudioCacheHost();
        // With false, switching the current file to "main" loads it; that load produces the first
        // LOADED below.
        host.service.setCurrentFile("main",
                                    false);
        host.runUntilQuiet();
        assertTwoItems(host.service);
        // LOAD_CACHE with no file name reloads the current file, giving the second LOADED and the
        // same items.
        host.send(host.action("LOAD_CACHE"));
        assertEquals(List.of("LOADED", "LOADED"),
                     host.actions());
        assertTwoItems(host.service);
    }

    @Test
    public void onlyIfChangedSavesOnlyAChangedCache() throws Exception
    {
        // Makes the cache differ from any saved state, so the first save has something to write.
        host.service.setItemStatus("http://a/1.mp3",
                                   CacheItem.CacheItemStatus.READY);
        host.send(named("SAVE_CACHE",
                        "main"));
        final Intent onlyIfChanged = named("SAVE_CACHE",
                                           "main")
                                                  .putExtra("com.music.gururandhawasongs.extra.ONLY_IF_CHANGED",
                                                            true);
        // Called directly rather than sent, so any saver it requested would still be waiting in
        // the application's started-service queue.
        host.service.onStartCommand(onlyIfChanged,
                                    0,
                                    1);
        // Nothing has changed since the save, so no saver is started and no broadcast appears for
        // this request.
        assertNull(application.getNextStartedService());
        // The pause puts the next change at a later clock time than the save.
        Thread.sleep(2);
        host.service.setItemStatus("http://a/1.mp3",
                                   CacheItem.CacheItemStatus.QUEUED);
        host.send(onlyIfChanged);
        // Only the first and third requests saved; the unchanged request left no trace.
        assertEquals(List.of("STATUS_CHANGE", "SAVED", "STATUS_CHANGE", "SAVED"),
                     host.actions());
    }

    @Test
    public void aLoadAskedForDuringASaveStartsAfterIt() throws Exception
    {
        host.send(named("SAVE_CACHE",
                        "main"));
        // Switching to "main" here produces no LOADED in the final list, as the assertion shows.
        host.service.setCurrentFile("main",
                                    false);
        // The save and load are only requested here, with start ids 1 and 2, and neither is run
        // yet.
        host.service.onStartCommand(named("SAVE_CACHE",
                                          "main"),
                                    0,
                                    1);
        host.service.onStartCommand(host.action("LOAD_CACHE"),
                                    0,
                                    2);
        // Exactly one service was started, the saver; the load is held back while that save is
        // pending.
        final Intent saver = application.getNextStartedService();
        assertEquals(AudioCacheSaver.class.getName(),
                     saver.getComponent().getClassName());
        assertNull(application.getNextStartedService());
        host.start(saver);
        host.runUntilQuiet();
        // Both saves finish before the load; the load runs only after the saver has run.
        assertEquals(List.of("SAVED", "SAVED", "LOADED"),
                     host.actions());
    }

    @Test
    public void aMissingFileEndsInError() throws Exception
    {
        // Loading a file that does not exist ends with a single ERROR broadcast and nothing else.
        host.send(named("LOAD_CACHE",
                        "none"));
        assertEquals(List.of("ERROR"),
                     host.actions());
    }

    @Test
    public void mergeAndDeleteFoldsAnOldFileIntoTheCurrentCache() throws Exception
    {
        saveTwoItems("old");
        host = new AudioCacheHost();
        // The new service already holds an item that the old file lacks, so the merge has to keep
        // it.
        host.service.setItemStatus("http://a/3.mp3",
                                   CacheItem.CacheItemStatus.READY);
        // Starts the loader directly with MERGE_AND_DELETE, because this path is not tested
        // through an action of the service.
        host.start(new Intent(host.service,
                              AudioCacheLoader.class)
                                                     .putExtra("com.music.gururandhawasongs.extra.FILENAME",
                                                               "old")
                                                     .putExtra("com.music.gururandhawasongs.extra.MERGE_AND_DELETE",
                                                               true));
        host.runUntilQuiet();
        // After the merge the service holds both old items as saved, and item 3 is still present.
        assertTwoItems(host.service);
        assertTrue(host.service.hasItem("http://a/3.mp3"));
        assertEquals("LOADED",
                     host.actions().get(host.actions().size() - 1));
        // The merged file is deleted and marked not found, and no map is kept under its name.
        assertFalse(host.service.getFileStreamPath("old").exists());
        assertTrue(AudioCacheService.isMarkedNotFound(host.service,
                                                      "old"));
        assertNull(AudioCacheService.getCacheMap("old"));
    }

    @Test
    public void aDownloadThatEndsInAnotherCacheFileLandsThere() throws Exception
    {
        // Only /song.mp3 is requested, so the first latch is never counted down; the second starts
        // at zero, so it could never hold a response back.
        final HttpServer server = DownloadTest.serve(new CountDownLatch(1),
                                                     new CountDownLatch(0));
        try
        {
            final String key = DownloadTest.uri(server,
                                                "/song.mp3");
            // Makes "old" current and runs to quiet, so that the download is queued against it.
            host.service.setCurrentFile("old",
                                        false);
            host.runUntilQuiet();
            host.service.queueDownload(key);
            // The current file changes before the queued download runs, so the download finishes
            // while another file is current.
            host.service.setCurrentFile("new",
                                        false);
            // Clears earlier broadcasts so the check below sees only what followed the switch.
            host.broadcasts.clear();
            host.runUntilQuiet();
            assertTrue(host.actions().contains("DOWNLOADED"));
            // The finished item is not in the new current map; it is found pinned and DOWNLOADED
            // in the saved file "old".
            assertFalse(host.service.hasItem(key));
            final CacheItem item = AudioCacheMap.load(host.service,
                                                      "old").getItem(key);
            assertTrue(item.pinned);
            assertEquals(CacheItem.CacheItemStatus.DOWNLOADED,
                         item.status);
        } finally
        {
            // Stops the server even when an assertion fails, so its port and thread do not outlive
            // the test.
            server.stop(0);
        }
    }
}
