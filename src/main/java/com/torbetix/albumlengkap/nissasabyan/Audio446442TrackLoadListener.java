package com.torbetix.albumlengkap.nissasabyan;

final class Audio446442TrackLoadListener implements RemoteMetadataTask.LoadListener {
	final AudioItem item;
	final Audio446442 activity;
	
	Audio446442TrackLoadListener(Audio446442 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onMetadataLoaded(ShoutcastMetadata metadata) {
		activity.showTrackInfo(item, metadata);
	}

	@Override
	public final void onLoadError(final String html, final int code) {
		// Only codes -3 and -1 store html (the page or the stream URL) in lastBadHtml; other
		// failure codes are not kept. Every failure shows the item without stream statistics.
		switch (code) {
		case -3:
		case -1:
			activity.lastBadHtml = html;
			break;
		}
		activity.showTrackInfo(item, ShoutcastMetadata.empty());
	}
}
