package com.bravenix.degung.terbaik.terlengkap;

/**
 * Receives on the main thread the tags that an AssetInfoTask or a FileMetadataTask read.
 */
interface InfoCallback
{
    /**
     * @param info the track's tags, or null if they could not be read
     */
    void onTrackInfo(TrackInfo info);
}
