/*
 * Tests downloads end to end against a local com.sun.net.httpserver server. The static serve and
 * uri helpers are shared with CacheFileTest. Each test sends or queues a DOWNLOAD for a fresh
 * AudioCacheHost. It then checks the item's status, the file in the cache directory, the broadcast
 * actions, and that the service has left the foreground. Two latches let a test hold the /slow.mp3
 * response halfway, stop the downloader and then let the server finish.
 */
package com.music.gururandhawasongs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Downloads from a server on 127.0.0.1, and how they end (jobs 2, 3).
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest
{
    /**
     * Static so the server handler can reach it; setUp fills it with (byte)i, a pattern repeating
     * every 256 bytes, so a shifted or truncated copy does not compare equal.
     */
    static final byte[] SONG = new byte[100000];

    /**
     * Counted down by the server once half of /slow.mp3 has been sent.
     */
    private final CountDownLatch slowStarted = new CountDownLatch(1);
    /**
     * Holds the second half of /slow.mp3 until released, or for at most 10 seconds.
     */
    private final CountDownLatch slowGoOn = new CountDownLatch(1);
    private HttpServer server;
    private AudioCacheHost host;

    /**
     * Serves /song.mp3 as audio/mpeg, /page.mp3 as text/html, /slow.mp3 in two halves with a
     * pause between them, and 404 for anything else.
     */
    static HttpServer serve(final CountDownLatch slowStarted,
                            final CountDownLatch slowGoOn) throws Exception
    {
        // Port 0 lets the system choose a free port, which uri then reads back; a backlog of 0
        // takes the default.
        final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1",
                                                                          0),
                                                    0);
        // A single context on "/" handles every path, so unknown paths are answered here with 404.
        server.createContext("/", exchange ->
        {
            final String path = exchange.getRequestURI().getPath();
            // A length of -1 sends the 404 without any body.
            if (!path.equals("/song.mp3")
                && !path.equals("/page.mp3")
                && !path.equals("/slow.mp3"))
                exchange.sendResponseHeaders(404,
                                             -1);
            else
            {
                // /page.mp3 is served as HTML so the download can be rejected by its content type
                // even though the status is 200.
                exchange.getResponseHeaders().set("Content-Type",
                                                  path.equals("/page.mp3") ? "text/html; charset=utf-8"
                                                                           : "audio/mpeg");
                // The full length is declared even for /slow.mp3, so a transfer stopped halfway is
                // short of the length it announced.
                exchange.sendResponseHeaders(200,
                                             SONG.length);
                try (OutputStream out = exchange.getResponseBody())
                {
                    // Sends the first half, flushes so the client really receives it, signals the
                    // test and only then waits to send the rest.
                    if (path.equals("/slow.mp3"))
                    {
                        out.write(SONG,
                                  0,
                                  SONG.length / 2);
                        out.flush();
                        slowStarted.countDown();
                        slowGoOn.await(10,
                                       TimeUnit.SECONDS);
                        out.write(SONG,
                                  SONG.length / 2,
                                  SONG.length / 2);
                    }
                    else out.write(SONG);
                } catch (InterruptedException e)
                {
                    // Keeps the interrupt flag set instead of dropping it.
                    Thread.currentThread().interrupt();
                }
            }
            // Closing ends every exchange, including the 404 that had no body.
            exchange.close();
        });
        server.start();
        return server;
    }

    /**
     * Builds the URI from the port actually bound, which also serves as the item's key.
     */
    static String uri(final HttpServer server,
                      final String path)
    {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Before
    public void setUp() throws Exception
    {
        for (int i = 0; i < SONG.length; ++i)
            SONG[i] = (byte)i;
        server = serve(slowStarted,
                       slowGoOn);
        host = new AudioCacheHost();
    }

    @After
    public void tearDown()
    {
        // Releases a handler still waiting on /slow.mp3, so stopping the server is not held up by
        // it.
        slowGoOn.countDown();
        server.stop(0);
    }

    /**
     * A DOWNLOAD action for a path on this test's server.
     */
    private Intent download(final String path)
    {
        return host.action("DOWNLOAD")
                   .putExtra("com.music.gururandhawasongs.extra.FROM_URI",
                             uri(server,
                                 path));
    }

    private CacheItem.CacheItemStatus status(final String path)
    {
        return host.service.getItem(uri(server,
                                        path)).status;
    }

    @Test
    public void aDownloadEndsInTheCachePinnedAndAutoplays() throws Exception
    {
        // An immutable PendingIntent for a PLAY activity, handed to the download as its autoplay
        // intent.
        final PendingIntent autoplay =
                PendingIntent.getActivity(RuntimeEnvironment.getApplication(),
                                          0,
                                          new Intent("com.music.gururandhawasongs.PLAY"),
                                          PendingIntent.FLAG_IMMUTABLE);
        host.send(download("/song.mp3")
                               .putExtra("com.music.gururandhawasongs.extra.AUTOPLAY",
                                         true)
                               .putExtra("com.music.gururandhawasongs.extra.AUTOPLAY_INTENT",
                                         autoplay));
        final String key = uri(server,
                               "/song.mp3");
        // The item is DOWNLOADED and cached, and its file sits directly in the cache directory
        // with the same bytes that were served.
        assertEquals(CacheItem.CacheItemStatus.DOWNLOADED,
                     status("/song.mp3"));
        assertTrue(host.service.isItemCached(key));
        final File file = new File(host.service.getItemPath(key));
        assertEquals(host.service.getCacheDirectory(),
                     file.getParent());
        assertArrayEquals(SONG,
                          Files.readAllBytes(file.toPath()));
        // containsAll rather than equality, because other broadcasts may come between these two.
        assertTrue(host.actions().containsAll(java.util.List.of("DOWNLOADING", "DOWNLOADED")));
        // Autoplay starts the PendingIntent's activity once the download has finished.
        assertEquals("com.music.gururandhawasongs.PLAY",
                     shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
        assertTrue(shadowOf(host.service).isForegroundStopped());

        // A second DOWNLOAD of an item already cached sends ALREADY_IN_CACHE instead of fetching
        // again, and still leaves the foreground.
        host.broadcasts.clear();
        host.send(download("/song.mp3"));
        assertEquals(java.util.List.of("STATUS_CHANGE", "ALREADY_IN_CACHE"),
                     host.actions());
        assertTrue(shadowOf(host.service).isForegroundStopped());
    }

    @Test
    public void anUnacceptableTypeOrAnHttpErrorEndsInError() throws Exception
    {
        // A wrong content type and a 404 both end in ERROR, and no file is left at the item's
        // path.
        for (String path : new String[] {"/page.mp3", "/missing.mp3"})
        {
            host.broadcasts.clear();
            host.send(download(path));
            assertEquals(CacheItem.CacheItemStatus.ERROR,
                         status(path));
            assertFalse(new File(host.service.getItemPath(uri(server,
                                                              path))).exists());
            assertTrue(host.actions().contains("ERROR"));
            assertTrue(shadowOf(host.service).isForegroundStopped());
        }
    }

    @Test
    public void aDownloadStoppedMidwayEndsCancelled() throws Exception
    {
        // Queuing asks for FileDownloader to be started; the shadow captures that intent and
        // host.start runs it.
        host.service.queueDownload(uri(server,
                                       "/slow.mp3"));
        host.start(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        // Waits until half of the file has arrived, so the stop below lands mid-transfer.
        assertTrue(slowStarted.await(10,
                                     TimeUnit.SECONDS));
        // Stops the downloader first and then releases the server, so that the rest of the body
        // arrives after the stop.
        host.stop(FileDownloader.class);
        slowGoOn.countDown();
        // The transfer is not on the test thread, so the main looper is idled repeatedly, for up
        // to 10 seconds, until the status turns CANCELLED.
        final long end = System.currentTimeMillis() + 10000;
        while ((status("/slow.mp3") != CacheItem.CacheItemStatus.CANCELLED)
               && (System.currentTimeMillis() < end))
        {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        assertEquals(CacheItem.CacheItemStatus.CANCELLED,
                     status("/slow.mp3"));
        // A cancelled download leaves no partial file behind, and the service leaves the
        // foreground.
        assertFalse(new File(host.service.getItemPath(uri(server,
                                                          "/slow.mp3"))).exists());
        assertTrue(shadowOf(host.service).isForegroundStopped());
    }
}
