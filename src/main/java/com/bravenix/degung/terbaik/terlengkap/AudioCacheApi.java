package com.bravenix.degung.terbaik.terlengkap;

/**
 * What the screens hold of AudioCacheService while it is bound; they call nothing through it.
 */
public interface AudioCacheApi
{
}
