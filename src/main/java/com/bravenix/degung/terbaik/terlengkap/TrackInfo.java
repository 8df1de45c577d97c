package com.bravenix.degung.terbaik.terlengkap;

import android.media.MediaMetadataRetriever;

/**
 * The tags of an asset or file track. A tag the track lacks is null.
 */
final class TrackInfo
{
    final String artist;

    final String album;

    final String year;

    /**
     * Reads the tags from a retriever whose data source is set.
     */
    TrackInfo(MediaMetadataRetriever retriever)
    {
        artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
    }
}
