/*
 * Wraps one file delete in an AsyncTask: doInBackground does the delete, and onPostExecute hands
 * the result to the callback given at construction.
 */
package com.music.gururandhawasongs;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the given path in the background and tells the callback, on the main
 * thread, whether it is gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
    public interface FileDeleteCallback
    {
        void onFileDeleted(boolean deleted);
    }

    private final FileDeleteCallback callback;

    public FileDeleteTask(final FileDeleteCallback callback)
    {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(final String... paths)
    {
        final File file = new File(paths[0]);
        // Only the first path is used. The result is true when the delete worked or the file was
        // absent anyway.
        return file.delete()
               || !file.exists();
    }

    @Override
    protected void onPostExecute(final Boolean deleted)
    {
        callback.onFileDeleted(deleted);
    }
}
