package com.bravenix.degung.terbaik.terlengkap;

/**
 * Where a track comes from. Stored by name() in the playlist file: keep the names.
 */
public enum TrackType
{
    ASSET,
    REMOTE,
    LIVE_STREAM,
    PODCAST;

    public boolean isLiveStream()
    {
        return this == LIVE_STREAM;
    }

    public boolean isExpandable()
    {
        return this == PODCAST;
    }

    /**
     * @param token a row of a screen's _track_types array: asset, remote, stream or podcast, in
     * any case
     * @param file the row of the _track_files array, which decides when the token is empty or
     * unknown: a web URL is REMOTE, anything else an ASSET
     */
    static TrackType parse(String token, String file)
    {
        if ("asset".equalsIgnoreCase(token))
        {
            return ASSET;
        }
        if ("remote".equalsIgnoreCase(token))
        {
            return REMOTE;
        }
        if ("stream".equalsIgnoreCase(token))
        {
            return LIVE_STREAM;
        }
        if ("podcast".equalsIgnoreCase(token))
        {
            return PODCAST;
        }
        return AudioItem.isWebUrl(file) ? REMOTE : ASSET;
    }
}
