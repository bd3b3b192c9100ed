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
	public final void onLoadError(final String html, final int code) {
		// Only codes -3 and -1 record html (the page or the stream URL) in lastBadHtml. Every failure still shows the
		// track info, with no statistics.
		switch (code) {
		case -3:
		case -1:
			activity.lastBadHtml = html;
			break;
		}
		activity.showTrackInfo(item, ShoutcastMetadata.empty());
	}
}
