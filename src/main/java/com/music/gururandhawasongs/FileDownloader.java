/*
 * Runs as a background worker that fetches one URL over HttpURLConnection and streams the body
 * into a file. It answers by local broadcast with DOWNLOADING at the start, PROGRESS while bytes
 * arrive, then one of DOWNLOADED, ERROR or CANCELLED. A failure at any step, from opening the
 * connection to writing the file, goes to one catch that deletes the partial file. The finally
 * block disconnects the connection whenever one was opened.
 */
package com.music.gururandhawasongs;

import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads FROM_URI (http or https) to TO_PATH, sending ACCEPT_HEADER as the Accept header. A
 * failed connection, an HTTP error status or a reply of one of the UNACCEPTABLE_MIME_TYPES ends in
 * ERROR with an ERROR_MESSAGE, and a stop before the end in CANCELLED; neither leaves a file.
 */
public class FileDownloader extends WorkerService
{
    /**
     * PROGRESS is broadcast at most this often.
     */
    private static final long PROGRESS_INTERVAL_MILLIS = 250;

    public FileDownloader()
    {
        super("com.music.gururandhawasongs.FileDownloader.broadcast.CANCELLED",
              false);
    }

    @Override
    final void work(final Intent intent)
    {
        final File file = new File(intent.getStringExtra("com.music.gururandhawasongs.extra.TO_PATH"));
        // This is sent before connecting, so a listener learns of the start even when the
        // connection then fails.
        answer(reply("com.music.gururandhawasongs.FileDownloader.broadcast.DOWNLOADING",
                     intent));
        HttpURLConnection connection = null;
        try
        {
            // A URL that is neither http nor https gives a connection of another class, so the
            // cast throws ClassCastException, a RuntimeException that the catch turns into ERROR.
            connection =
                    (HttpURLConnection)new URL(intent.getStringExtra("com.music.gururandhawasongs.extra.FROM_URI"))
                                                                                                                    .openConnection();
            final String accept =
                    intent.getStringExtra("com.music.gururandhawasongs.extra.ACCEPT_HEADER");
            if (accept != null)
                connection.setRequestProperty("Accept",
                                              accept);
            final int responseCode = connection.getResponseCode();
            // Only 2xx statuses go on. A 404 or a 500, for example, ends in ERROR with the code
            // and the server's reason phrase in the message.
            if ((responseCode < 200)
                || (responseCode >= 300))
                throw new IOException("HTTP " + responseCode + " " + connection.getResponseMessage());
            final String contentType = connection.getContentType();
            final ArrayList<String> unacceptable =
                    intent.getStringArrayListExtra("com.music.gururandhawasongs.extra.UNACCEPTABLE_MIME_TYPES");
            // Only the media type before any parameters is compared, trimmed and lower-cased:
            // "Audio/MPEG; charset=x" becomes "audio/mpeg", so the list must hold lower-case types
            // to match. A reply with no Content-Type passes.
            if ((contentType != null)
                && (unacceptable != null)
                && unacceptable.contains(contentType.split(";")[0].trim().toLowerCase(Locale.ROOT)))
                throw new IOException("Unacceptable MIME type " + contentType);
            // This is -1 when the length is unknown, and that -1 is passed on as TOTAL_BYTES.
            final long totalCount = connection.getContentLengthLong();
            long progressCount = 0;
            long lastProgressTime = System.currentTimeMillis();
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(file))
            {
                final byte[] buffer = new byte[8192];
                for (int count = in.read(buffer); count >= 0; count = in.read(buffer))
                {
                    if (cancelled)
                        break;
                    out.write(buffer,
                              0,
                              count);
                    progressCount += count;
                    // The clock starts before the body is opened, so the first PROGRESS comes at
                    // least 250 ms after that point, and a quicker download sends none.
                    if (System.currentTimeMillis() - lastProgressTime >= PROGRESS_INTERVAL_MILLIS)
                    {
                        lastProgressTime = System.currentTimeMillis();
                        answer(reply("com.music.gururandhawasongs.FileDownloader.broadcast.PROGRESS",
                                     intent)
                                           .putExtra("com.music.gururandhawasongs.extra.PROGRESS_BYTES",
                                                     progressCount)
                                           .putExtra("com.music.gururandhawasongs.extra.TOTAL_BYTES",
                                                     totalCount));
                    }
                }
            }
            // A stop seen after the last chunk still deletes the file, even though it is complete.
            if (cancelled)
            {
                file.delete();
                answerCancelled(intent);
                return;
            }
            answer(reply("com.music.gururandhawasongs.FileDownloader.broadcast.DOWNLOADED",
                         intent));
        } catch (IOException | RuntimeException e)
        {
            file.delete();
            answer(reply("com.music.gururandhawasongs.FileDownloader.broadcast.ERROR",
                         intent)
                               .putExtra("com.music.gururandhawasongs.extra.ERROR_MESSAGE",
                                         e.toString()));
        } finally
        {
            if (connection != null)
                connection.disconnect();
        }
    }
}
