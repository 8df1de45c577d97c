package com.bravenix.degung.terbaik.terlengkap;

/**
 * Bound to one item, so stream metadata is always forwarded together with the item this listener
 * was made for.
 */
final class Audio449891_MetadataResultListener implements MetadataFetchTask.ResultListener {
	final Audio449891 owner;
	final AudioItem item;

	Audio449891_MetadataResultListener(final Audio449891 owner_, final AudioItem item_) {
		owner = owner_;
		item = item_;
	}

	@Override
	public final void onResult(final StreamMetadata streamMetadata) {
		owner.showTrackInfoDialog(item, streamMetadata);
	}

	// Only messages sent with code -3 or -1 are kept.
	@Override
	public final void onError(final String url, final int code) {
		if (code == -3 || code == -1) {
			// Other codes leave the previously kept value as it was.
			owner.lastBadUrl = url;
		}
	}
}
