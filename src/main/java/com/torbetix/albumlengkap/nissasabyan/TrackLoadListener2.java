package com.torbetix.albumlengkap.nissasabyan;

final class TrackLoadListener2 implements RemoteMetadataTask.LoadListener {
	final AudioItem item;
	final Audio446442 activity;
	
	TrackLoadListener2(Audio446442 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onMetadataLoaded(ShoutcastMetadata m) {
		activity.showTrackInfo(item, m);
	}

	@Override
	public final void onLoadError(final String url, final int statusCode) {
		// Only status codes -3 and -1 store the URL in lastFailedUrl; other failure codes are
		// not kept. Every failure shows the item without stream statistics.
		switch (statusCode) {
		case -3:
		case -1:
			activity.lastFailedUrl = url;
			break;
		}
		activity.showTrackInfo(item, ShoutcastMetadata.empty());
	}
}
