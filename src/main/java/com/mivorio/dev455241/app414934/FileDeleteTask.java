/*
 * Deletes the file at the first path passed to execute on a background thread. It then hands
 * File.delete's result to the callback on the main thread.
 */
package com.mivorio.dev455241.app414934;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file in the background and tells the callback on the main thread whether it did.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
    public interface DeleteCallback
    {
        void onDeleteFinished(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback)
    {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths)
    {
        // Only paths[0] is used. A missing file or a directory that is not empty gives false.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean success)
    {
        this.callback.onDeleteFinished(success);
    }
}
