package com.bravenix.degung.terbaik.terlengkap;

/**
 * The status of a SHOUTcast server, as its /7.html page gives it.
 */
final class StreamMetadata
{
    private static final StreamMetadata EMPTY = new StreamMetadata("");

    private final String title;

    /**
     * Non-zero while the stream is online.
     */
    int status;

    int currentListeners;

    int uniqueListeners;

    int peakListeners;

    int maxListeners;

    int bitrate;

    StreamMetadata(String title)
    {
        this.title = title;
    }

    /**
     * @return the one instance that stands for "no status"; callers compare with it by identity
     */
    static StreamMetadata empty()
    {
        return EMPTY;
    }

    /**
     * @return the song now playing, or "" if the server names none; never null
     */
    String getTitle()
    {
        return title;
    }
}
