package com.torbetix.albumlengkap.nissasabyan;

final class TrackLoadListener implements RemoteMetadataTask.LoadListener {
	final AudioItem item;
	final Audio446438 activity;
	
	TrackLoadListener(Audio446438 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onMetadataLoaded(ShoutcastMetadata m) {
		activity.showTrackInfo(item, m);
	}

	@Override
	public final void onLoadError(final String url, final int statusCode) {
		// Only status codes -3 and -1 record the URL in lastBadHtml. Every failure still shows the
		// track info, with no statistics.
		switch (statusCode) {
		case -3:
		case -1:
			activity.lastBadHtml = url;
			break;
		}
		activity.showTrackInfo(item, ShoutcastMetadata.empty());
	}
}
