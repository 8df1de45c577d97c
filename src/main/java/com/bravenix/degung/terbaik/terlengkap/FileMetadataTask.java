package com.bravenix.degung.terbaik.terlengkap;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a track given by a file path or an http(s) URL and hands them (null on
 * failure) to the callback on the main thread.
 */
class FileMetadataTask extends BackgroundTask<String, Void, TrackInfo>
{
    private final InfoCallback callback;

    FileMetadataTask(InfoCallback callback)
    {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... params)
    {
        String url = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            if (url.startsWith("http"))
            {
                retriever.setDataSource(url, new HashMap<String, String>());
            }
            else
            {
                retriever.setDataSource(url);
            }
            return new TrackInfo(retriever);
        }
        catch (RuntimeException e)
        {
            return null;
        }
        finally
        {
            try
            {
                retriever.release();
            }
            catch (IOException e)
            {
                // nothing is left to free
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info)
    {
        callback.onTrackInfo(info);
    }
}
