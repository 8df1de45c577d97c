/*
 * Each download request runs on the IntentService worker thread, one at a time. The response is
 * streamed into a sibling ".part" file, which is renamed onto the target path only after the whole
 * body has been read. The main thread's onStartCommand records cancellations in cancelTimes, and
 * the worker's fetch loop polls that map between chunks. The outcome broadcast starts as
 * DOWNLOADED, is replaced on cancellation or failure, and is sent exactly once at the end of
 * onHandleIntent.
 */
package com.bravenix.degung.terbaik.terlengkap;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one request after another, and broadcasts DOWNLOADING, PROGRESS,
 * then DOWNLOADED, CANCELLED or ERROR, each with the request's extras. A CANCEL request is taken
 * as soon as it arrives, so that it reaches a running download: it cancels the requests for its
 * FROM_URI stamped (TIMESTAMP) no later than itself.
 */
public class FileDownloader extends IntentService
{
    /**
     * Maps a FROM_URI to the TIMESTAMP of its latest CANCEL. It is written on the main thread and
     * read on the worker thread, hence the concurrent map.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader()
    {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // This runs on the main thread before the intent is queued, so a cancel is recorded even
        // while the worker is still busy with an earlier download.
        if ("com.bravenix.degung.terbaik.terlengkap.FileDownloader.action.CANCEL".equals(intent.getAction()))
        {
            cancelTimes.put(intent.getStringExtra("com.bravenix.degung.terbaik.terlengkap.extra.FROM_URI"),
                    intent.getLongExtra("com.bravenix.degung.terbaik.terlengkap.extra.TIMESTAMP", 0));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // The cancel was already recorded in onStartCommand; the queued copy has nothing left to
        // do.
        if ("com.bravenix.degung.terbaik.terlengkap.FileDownloader.action.CANCEL".equals(intent.getAction()))
        {
            return;
        }

        File file = new File(intent.getStringExtra("com.bravenix.degung.terbaik.terlengkap.extra.TO_PATH"));
        // Writing to ".part" keeps a half-received body from ever sitting at TO_PATH.
        File part = new File(file.getPath() + ".part");
        // Stays DOWNLOADED when the existing file is kept without fetching.
        Intent result = broadcast(intent, "DOWNLOADED");
        try
        {
            // A file already there is kept unless OVERWRITE
            if (!file.exists() || intent.getBooleanExtra("com.bravenix.degung.terbaik.terlengkap.extra.OVERWRITE", false))
            {
                if (!fetch(intent, part))
                {
                    // A cancelled download leaves no partial file behind.
                    part.delete();
                    result = broadcast(intent, "CANCELLED");
                }
                else if (!part.renameTo(file))
                {
                    throw new IOException("Cannot rename " + part);
                }
            }
        }
        catch (IOException e)
        {
            part.delete();
            result = broadcast(intent, "ERROR");
            result.putExtra("com.bravenix.degung.terbaik.terlengkap.extra.ERROR_MESSAGE", e.toString());
        }
        send(result);
    }

    /**
     * Copies the response body into the part file.
     *
     * @return false if the request was cancelled first
     */
    private boolean fetch(Intent request, File part) throws IOException
    {
        if (isCancelled(request))
        {
            return false;
        }

        // The cancel check above happens before this line, so a request cancelled while queued
        // never opens a connection.
        HttpURLConnection connection = (HttpURLConnection) new URL(request.getStringExtra("com.bravenix.degung.terbaik.terlengkap.extra.FROM_URI")).openConnection();
        try
        {
            // The Accept header must be set before getContentType, because that call connects and
            // request properties can no longer change afterwards.
            connection.setRequestProperty("Accept", request.getStringExtra("com.bravenix.degung.terbaik.terlengkap.extra.ACCEPT_HEADER"));
            String type = connection.getContentType();
            ArrayList<String> unacceptable = request.getStringArrayListExtra("com.bravenix.degung.terbaik.terlengkap.extra.UNACCEPTABLE_MIME_TYPES");
            // Parameters are dropped before comparing: "audio/mpeg; charset=x" is checked as
            // "audio/mpeg".
            if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim()))
            {
                throw new IOException("Unacceptable content type " + type);
            }

            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try
            {
                // An unknown length (-1) becomes 0, so receivers see a total of 0 rather than a
                // negative number.
                long total = Math.max(connection.getContentLength(), 0);
                // This is sent only once the response stream has opened, so it never precedes a
                // failed connection.
                send(broadcast(request, "DOWNLOADING"));

                byte[] buffer = new byte[8192];
                long received = 0;
                long reportTime = SystemClock.uptimeMillis();
                int count;
                while ((count = in.read(buffer)) > 0)
                {
                    // Checked before each write, so a cancel takes effect within one 8192-byte
                    // chunk.
                    if (isCancelled(request))
                    {
                        return false;
                    }
                    out.write(buffer, 0, count);
                    received += count;

                    // at most two progress reports a second
                    if (SystemClock.uptimeMillis() - reportTime >= 500)
                    {
                        // With reports every 500 ms, a 3-second download sends about six PROGRESS
                        // broadcasts.
                        reportTime = SystemClock.uptimeMillis();
                        Intent progress = broadcast(request, "PROGRESS");
                        progress.putExtra("com.bravenix.degung.terbaik.terlengkap.extra.PROGRESS_BYTES", received);
                        progress.putExtra("com.bravenix.degung.terbaik.terlengkap.extra.TOTAL_BYTES", total);
                        send(progress);
                    }
                }
                return true;
            }
            finally
            {
                out.close();
                in.close();
            }
        }
        finally
        {
            connection.disconnect();
        }
    }

    private boolean isCancelled(Intent request)
    {
        Long cancelTime = cancelTimes.get(request.getStringExtra("com.bravenix.degung.terbaik.terlengkap.extra.FROM_URI"));
        // Request stamped 100, cancel stamped 150: cancelled. A later request stamped 200 for the
        // same URI proceeds. A missing stamp counts as 0.
        return cancelTime != null && cancelTime >= request.getLongExtra("com.bravenix.degung.terbaik.terlengkap.extra.TIMESTAMP", 0);
    }

    private static Intent broadcast(Intent request, String event)
    {
        Intent broadcast = new Intent("com.bravenix.degung.terbaik.terlengkap.FileDownloader.broadcast." + event);
        // Copies every request extra, so receivers can match the event to its FROM_URI and
        // TO_PATH.
        broadcast.putExtras(request);
        return broadcast;
    }

    private void send(Intent broadcast)
    {
        // Local broadcasts reach only receivers inside this app's process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
