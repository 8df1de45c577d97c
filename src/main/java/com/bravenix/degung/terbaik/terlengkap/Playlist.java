package com.bravenix.degung.terbaik.terlengkap;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * A screen's tracks in display order, with the current track and the play order. A screen, its
 * playlist manager and AudioService share one instance: the index and order are synchronized.
 */
public class Playlist
{
    public enum RepeatMode
    {
        OFF, ONE_TRACK, ALL_TRACKS
    }

    public enum ShuffleMode
    {
        SEQUENTIAL, SHUFFLE
    }

    /**
     * Stored by name() in the playlist file. NONE is the mode of a playlist whose builder set
     * none.
     */
    public enum ExpandMode
    {
        NONE, AUTOMATIC
    }

    public enum AdvanceReason
    {
        MANUAL, TRACK_ENDED
    }

    private static final Random RANDOM = new Random();

    /** The owning screen's class name */
    public String id;
    public String name;
    /** The asset folder that asset uris are relative to */
    public String folder;
    public ExpandMode expandMode = ExpandMode.NONE;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    /** When the playlist was built or expanded, in ms */
    public long timestamp;

    private final List<AudioItem> items;
    private int currentIndex;
    /** The play order in SHUFFLE mode: display indices */
    private int[] order;

    private Playlist(String id, String name, String folder, List<AudioItem> items)
    {
        this.id = id;
        this.name = name;
        this.folder = folder;
        this.items = items;
        currentIndex = items.isEmpty() ? -1 : 0;
        order = new int[items.size()];
        for (int i = 0; i < order.length; i++)
        {
            order[i] = i;
        }
    }

    /**
     * Sets the modes of a playlist just made, and its time: in SHUFFLE mode it gets a shuffled
     * play order.
     */
    private Playlist withModes(ExpandMode expandMode, ShuffleMode shuffleMode, RepeatMode repeatMode)
    {
        this.expandMode = expandMode;
        this.shuffleMode = shuffleMode;
        if (shuffleMode == ShuffleMode.SHUFFLE)
        {
            shuffle();
        }
        this.repeatMode = repeatMode;
        timestamp = System.currentTimeMillis();
        return this;
    }

    /**
     * Has no state to check; the screens call it before they reconcile with the service.
     */
    public static void checkState()
    {
    }

    /**
     * @return true if a row of the arrays is a podcast feed, so that the playlist comes from
     * expansion
     */
    public static boolean isExpandable(Context context, int typesResId, int filesResId)
    {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesResId);
        String[] files = resources.getStringArray(filesResId);
        for (int i = 0; i < files.length; i++)
        {
            if (TrackType.parse(types[i], files[i]).isExpandable())
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Turns the four parallel arrays' rows into items, podcast rows included.
     */
    private static List<AudioItem> toItems(String[] files, String[] titles, String[] descriptions, String[] types)
    {
        List<AudioItem> items = new ArrayList<AudioItem>();
        for (int i = 0; i < files.length; i++)
        {
            items.add(new AudioItem(titles[i], descriptions[i], files[i], TrackType.parse(types[i], files[i])));
        }
        return items;
    }

    public int size()
    {
        return items.size();
    }

    /**
     * @return the item at a display index, or null if there is none
     */
    public AudioItem getItem(int index)
    {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /**
     * @return the uri of the item at a display index (the cache key), or null if there is none
     */
    public String getUri(int index)
    {
        AudioItem item = getItem(index);
        return (item != null) ? item.uri : null;
    }

    public boolean isValidIndex(int index)
    {
        return index >= 0 && index < items.size();
    }

    /**
     * @return the display index of the current track, or -1 if there is none
     */
    public synchronized int getCurrentIndex()
    {
        return currentIndex;
    }

    public synchronized void setCurrentIndex(int index)
    {
        currentIndex = index;
    }

    public synchronized boolean isCurrentIndex(int index)
    {
        return index == currentIndex;
    }

    public synchronized AudioItem getCurrentItem()
    {
        return getItem(currentIndex);
    }

    /**
     * @return the display index of the first item that is the same track, or -1
     */
    public int indexOf(AudioItem item)
    {
        for (int i = 0; i < items.size(); i++)
        {
            if (items.get(i).isSameAs(item))
            {
                return i;
            }
        }
        return -1;
    }

    /**
     * @return the display index of the first item with this uri, or -1
     */
    public int indexOfUri(String uri)
    {
        for (int i = 0; i < items.size(); i++)
        {
            if (items.get(i).uri.equals(uri))
            {
                return i;
            }
        }
        return -1;
    }

    /**
     * @return true if other is a playlist of the same screen
     */
    public boolean isSamePlaylist(Playlist other)
    {
        return other != null && id.equals(other.id);
    }

    public boolean isSameInstance(Object other)
    {
        return this == other;
    }

    /**
     * @return true if other has this playlist's shuffle order
     */
    public synchronized boolean hasSameOrder(Playlist other)
    {
        return other != null && Arrays.equals(order, other.order);
    }

    /**
     * Makes a new random play order; the display order stays.
     */
    public synchronized void shuffle()
    {
        for (int i = order.length - 1; i > 0; i--)
        {
            int j = RANDOM.nextInt(i + 1);
            int swap = order[i];
            order[i] = order[j];
            order[j] = swap;
        }
        for (int i = 0; i < order.length; i++)
        {
            if (order[i] == currentIndex)
            {
                order[i] = order[0];
                order[0] = currentIndex;
                break;
            }
        }
    }

    /**
     * Moves to the next track of the play order. TRACK_ENDED in ONE_TRACK mode keeps the track;
     * at the end of the order only ALL_TRACKS wraps.
     *
     * @return true if there is a track to play at the new current index
     */
    public synchronized boolean advance(AdvanceReason reason)
    {
        if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK)
        {
            return isValidIndex(currentIndex);
        }
        return moveBy(1);
    }

    /**
     * Moves to the previous track of the play order; at the start only ALL_TRACKS wraps.
     *
     * @return true if there is a track to play at the new current index
     */
    public synchronized boolean previous()
    {
        return moveBy(-1);
    }

    private boolean moveBy(int step)
    {
        int count = items.size();
        if (count == 0)
        {
            return false;
        }
        int position = playPosition() + step;
        if (position < 0 || position >= count)
        {
            if (repeatMode != RepeatMode.ALL_TRACKS)
            {
                return false;
            }
            position = (position < 0) ? count - 1 : 0;
        }
        currentIndex = (shuffleMode == ShuffleMode.SHUFFLE) ? order[position] : position;
        return true;
    }

    /**
     * @return the place of the current track in the play order, or -1
     */
    private int playPosition()
    {
        if (shuffleMode != ShuffleMode.SHUFFLE)
        {
            return currentIndex;
        }
        for (int i = 0; i < order.length; i++)
        {
            if (order[i] == currentIndex)
            {
                return i;
            }
        }
        return -1;
    }

    /**
     * Builds a screen's playlist: from its arrays as they are, or empty, as the shell that the
     * playlist manager expands.
     */
    public static class PlaylistBuilder
    {
        /** The playlist's name and asset folder */
        public String path;
        public ExpandMode expandMode = ExpandMode.NONE;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        /** The owning screen's class name, which becomes the playlist's id */
        public String ownerClassName;

        private List<AudioItem> items = new ArrayList<AudioItem>();

        /**
         * The screens pass their context here and again to fromResources, which is where it is
         * used.
         */
        public PlaylistBuilder(Context context)
        {
        }

        public PlaylistBuilder fromResources(Context context, int filesResId, int titlesResId, int descriptionsResId,
                int typesResId)
        {
            Resources resources = context.getResources();
            items = toItems(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
                    resources.getStringArray(descriptionsResId), resources.getStringArray(typesResId));
            return this;
        }

        public Playlist build()
        {
            return new Playlist(ownerClassName, path, path, items).withModes(expandMode, shuffleMode, repeatMode);
        }
    }

    /**
     * Writes a playlist to a JSON file of the app's private files, and reads one back.
     */
    public static class PlaylistLoader
    {
        public enum LoaderState
        {
            IDLE, READING, WRITING, DONE, FAILED, CANCELLED
        }

        /** Other threads set CANCELLED; the loader never overwrites it */
        public volatile LoaderState state = LoaderState.IDLE;
        /** The expansion time of the playlist in the file opened */
        public long timestamp;

        private Playlist playlist;
        private JSONObject json;

        public PlaylistLoader()
        {
        }

        public PlaylistLoader(Playlist playlist)
        {
            this.playlist = playlist;
        }

        private void setState(LoaderState newState)
        {
            if (state != LoaderState.CANCELLED)
            {
                state = newState;
            }
        }

        public boolean isCancelled()
        {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed()
        {
            return state == LoaderState.FAILED;
        }

        public boolean isReading()
        {
            return state == LoaderState.READING;
        }

        public boolean isWriting()
        {
            return state == LoaderState.WRITING;
        }

        /**
         * Reads and parses the file, and sets timestamp.
         *
         * @throws java.io.FileNotFoundException if there is no such file
         * @throws IOException if it cannot be read or parsed
         */
        public void open(Context context, String fileName) throws IOException
        {
            setState(LoaderState.READING);
            try
            {
                InputStream in = context.openFileInput(fileName);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try
                {
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = in.read(buffer)) != -1)
                    {
                        bytes.write(buffer, 0, count);
                    }
                }
                finally
                {
                    in.close();
                }
                if (isCancelled())
                {
                    return;
                }
                json = new JSONObject(bytes.toString("UTF-8"));
                timestamp = json.getLong("timestamp");
            }
            catch (IOException e)
            {
                setState(LoaderState.FAILED);
                throw e;
            }
            catch (JSONException e)
            {
                setState(LoaderState.FAILED);
                throw new IOException(e);
            }
        }

        /**
         * @return the playlist of the file opened
         */
        public Playlist read(Context context) throws IOException
        {
            try
            {
                JSONArray rows = json.getJSONArray("items");
                List<AudioItem> items = new ArrayList<AudioItem>();
                for (int i = 0; i < rows.length(); i++)
                {
                    JSONObject row = rows.getJSONObject(i);
                    items.add(new AudioItem(row.optString("title", null), row.optString("description", null),
                            row.getString("uri"), TrackType.valueOf(row.getString("type"))));
                }
                Playlist result = new Playlist(json.optString("id", null), json.optString("name", null),
                        json.optString("folder", null), items);
                result.expandMode = ExpandMode.valueOf(json.getString("expandMode"));
                result.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                result.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                result.currentIndex = json.getInt("currentIndex");
                JSONArray order = json.getJSONArray("order");
                for (int i = 0; i < order.length(); i++)
                {
                    result.order[i] = order.getInt(i);
                }
                result.timestamp = timestamp;
                setState(LoaderState.DONE);
                return result;
            }
            catch (JSONException | IllegalArgumentException e)
            {
                setState(LoaderState.FAILED);
                throw new IOException(e);
            }
        }

        /**
         * Writes the playlist given to the constructor, with its expansion time.
         */
        public void write(Context context, String fileName) throws IOException
        {
            setState(LoaderState.WRITING);
            try
            {
                JSONObject file = new JSONObject();
                file.put("timestamp", playlist.timestamp);
                file.put("id", playlist.id);
                file.put("name", playlist.name);
                file.put("folder", playlist.folder);
                file.put("expandMode", playlist.expandMode.name());
                file.put("shuffleMode", playlist.shuffleMode.name());
                file.put("repeatMode", playlist.repeatMode.name());
                JSONArray rows = new JSONArray();
                JSONArray order = new JSONArray();
                synchronized (playlist)
                {
                    file.put("currentIndex", playlist.currentIndex);
                    for (int index : playlist.order)
                    {
                        order.put(index);
                    }
                }
                for (AudioItem item : playlist.items)
                {
                    JSONObject row = new JSONObject();
                    row.put("title", item.title);
                    row.put("description", item.description);
                    row.put("uri", item.uri);
                    row.put("type", item.type.name());
                    rows.put(row);
                }
                file.put("order", order);
                file.put("items", rows);
                OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
                try
                {
                    out.write(file.toString().getBytes("UTF-8"));
                }
                finally
                {
                    out.close();
                }
                setState(LoaderState.DONE);
            }
            catch (IOException e)
            {
                setState(LoaderState.FAILED);
                throw e;
            }
            catch (JSONException e)
            {
                setState(LoaderState.FAILED);
                throw new IOException(e);
            }
        }
    }

    /**
     * Makes a screen's playlist from its arrays, each podcast row replaced by the episodes of its
     * RSS feed. build() fetches: it runs on the playlist manager's worker thread.
     */
    public static class PlaylistExpander
    {
        private static final int TIMEOUT_MILLISECS = 15000;

        public String folder;
        public ExpandMode expandMode = ExpandMode.NONE;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        private final String id;
        private final String name;
        private String[] files;
        private String[] titles;
        private String[] descriptions;
        private String[] types;
        private volatile boolean started;
        private volatile boolean running;
        private volatile boolean cancelled;

        public PlaylistExpander(String id, String name)
        {
            this.id = id;
            this.name = name;
        }

        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types)
        {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.types = types;
            return this;
        }

        public void cancel()
        {
            cancelled = true;
        }

        public boolean isCancelled()
        {
            return cancelled;
        }

        /**
         * @return true if build has not started yet
         */
        public boolean isPending()
        {
            return !started;
        }

        public boolean isRunning()
        {
            return running;
        }

        /**
         * Fetches each podcast row's feed; a feed that fails is left out.
         *
         * @return the expanded playlist, or null if cancelled or if no item resulted
         */
        public Playlist build()
        {
            started = true;
            running = true;
            try
            {
                List<AudioItem> items = new ArrayList<AudioItem>();
                for (AudioItem row : toItems(files, titles, descriptions, types))
                {
                    if (cancelled)
                    {
                        return null;
                    }
                    if (!row.type.isExpandable())
                    {
                        items.add(row);
                        continue;
                    }
                    try
                    {
                        items.addAll(fetchEpisodes(row.uri));
                    }
                    catch (IOException | XmlPullParserException e)
                    {
                        e.printStackTrace();
                    }
                }
                if (cancelled || items.isEmpty())
                {
                    return null;
                }
                return new Playlist(id, name, folder, items).withModes(expandMode, shuffleMode, repeatMode);
            }
            finally
            {
                running = false;
            }
        }

        /**
         * @return a REMOTE item for each item of the RSS feed that has an enclosure
         */
        private static List<AudioItem> fetchEpisodes(String feedUrl) throws IOException, XmlPullParserException
        {
            List<AudioItem> episodes = new ArrayList<AudioItem>();
            HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLISECS);
            connection.setReadTimeout(TIMEOUT_MILLISECS);
            try
            {
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(connection.getInputStream(), null);
                AudioItem episode = null;
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next())
                {
                    if (event == XmlPullParser.START_TAG)
                    {
                        String tag = parser.getName();
                        if ("item".equals(tag))
                        {
                            episode = new AudioItem(null, null, null, TrackType.REMOTE);
                        }
                        else if (episode != null && "title".equals(tag))
                        {
                            episode.title = parser.nextText();
                        }
                        else if (episode != null && "description".equals(tag))
                        {
                            episode.description = parser.nextText();
                        }
                        else if (episode != null && "enclosure".equals(tag))
                        {
                            episode.uri = parser.getAttributeValue(null, "url");
                        }
                    }
                    else if (event == XmlPullParser.END_TAG && "item".equals(parser.getName()))
                    {
                        if (episode.uri != null)
                        {
                            episodes.add(episode);
                        }
                        episode = null;
                    }
                }
            }
            finally
            {
                connection.disconnect();
            }
            return episodes;
        }
    }
}
