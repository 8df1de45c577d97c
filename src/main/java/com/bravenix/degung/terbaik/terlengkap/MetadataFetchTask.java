package com.bravenix.degung.terbaik.terlengkap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the SHOUTcast status page /7.html of a live stream's server and hands the result to the
 * listener on the main thread.
 */
class MetadataFetchTask extends BackgroundTask<String, Void, StreamMetadata>
{
    /**
     * Receives the result of a lookup. After a failure onError comes first, then onResult with
     * StreamMetadata.empty().
     */
    interface ResultListener
    {
        void onResult(StreamMetadata metadata);

        /**
         * @param url  the stream URL the task was given
         * @param code -1: the server answered with an error page; -3: its answer is no status
         *             line (both: this URL has no status page); -2: no answer
         */
        void onError(String url, int code);
    }

    private static final int TIMEOUT_MS = 10000;

    private static final int MAX_BYTES = 8192;

    private final ResultListener listener;

    private String url;

    private int errorCode;

    MetadataFetchTask(ResultListener listener)
    {
        this.listener = listener;
    }

    @Override
    protected StreamMetadata doInBackground(String... params)
    {
        url = params[0];
        try
        {
            URL stream = new URL(url);
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) page.openConnection();
            try
            {
                // Servers send the audio stream instead of the page to agents that are no browser.
                connection.setRequestProperty("User-Agent", "Mozilla/5.0");
                connection.setConnectTimeout(TIMEOUT_MS);
                connection.setReadTimeout(TIMEOUT_MS);
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                {
                    errorCode = -1;
                    return null;
                }

                StreamMetadata metadata = parse(read(connection.getInputStream()));
                if (metadata == null)
                {
                    errorCode = -3;
                }
                return metadata;
            }
            finally
            {
                connection.disconnect();
            }
        }
        catch (IOException e)
        {
            errorCode = -2;
            return null;
        }
    }

    @Override
    protected void onPostExecute(StreamMetadata metadata)
    {
        if (metadata == null)
        {
            listener.onError(url, errorCode);
            metadata = StreamMetadata.empty();
        }
        listener.onResult(metadata);
    }

    private static String read(InputStream in) throws IOException
    {
        try
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int count;
            while ((out.size() < MAX_BYTES) && ((count = in.read(buffer)) != -1))
            {
                out.write(buffer, 0, count);
            }
            return out.toString("UTF-8");
        }
        finally
        {
            in.close();
        }
    }

    /**
     * @param page the page, whose text is one line
     *             "current,status,peak,max,unique,bitrate,title"; the title may hold commas
     * @return its values, or null if the page holds no such line
     */
    private static StreamMetadata parse(String page)
    {
        String[] values = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (values.length < 6)
        {
            return null;
        }

        try
        {
            StreamMetadata metadata = new StreamMetadata((values.length == 7) ? values[6] : "");
            metadata.currentListeners = Integer.parseInt(values[0].trim());
            metadata.status = Integer.parseInt(values[1].trim());
            metadata.peakListeners = Integer.parseInt(values[2].trim());
            metadata.maxListeners = Integer.parseInt(values[3].trim());
            metadata.uniqueListeners = Integer.parseInt(values[4].trim());
            metadata.bitrate = Integer.parseInt(values[5].trim());
            return metadata;
        }
        catch (NumberFormatException e)
        {
            return null;
        }
    }
}
