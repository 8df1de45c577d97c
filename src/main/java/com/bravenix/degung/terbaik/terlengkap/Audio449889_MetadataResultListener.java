/*
 * Forwards one audio item's metadata fetch result to the activity. On error, it only records the
 * failing URL in lastBadUrl for two specific codes, and it ignores all other codes.
 */
package com.bravenix.degung.terbaik.terlengkap;

final class Audio449889_MetadataResultListener implements MetadataFetchTask.ResultListener {
    final Audio449889 activity;
    final AudioItem item;

    Audio449889_MetadataResultListener(Audio449889 activity, AudioItem item) {
	this.activity = activity;
	this.item = item;
    }

    @Override
    public final void onResult(StreamMetadata metadata) {
	activity.onTrackInfoLoaded(item, metadata);
    }

    @Override
    public final void onError(String url, int errorCode) {
	// Only the -3 and -1 error codes keep their URL
	if (errorCode == -3 || errorCode == -1) {
	    activity.lastBadUrl = url;
	}
    }
}
