package com.bravenix.degung.terbaik.terlengkap;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and tells the listener whether all are gone; a file that is
 * already absent counts as deleted.
 */
class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
    interface DeleteResultListener
    {
        void onDeleteResult(boolean deleteSuccessful);
    }

    private final DeleteResultListener listener;

    FileDeleteTask(DeleteResultListener listener)
    {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths)
    {
        boolean deleted = true;
        for (String path : paths)
        {
            File file = new File(path);
            deleted &= file.delete() || !file.exists();
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean deleted)
    {
        if (listener != null)
        {
            listener.onDeleteResult(deleted);
        }
    }
}
