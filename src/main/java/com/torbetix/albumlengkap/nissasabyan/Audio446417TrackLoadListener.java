/*
 * Passes the result of a remote metadata lookup for one item to Audio446417's showTrackInfo. A
 * failure still shows the item, with empty metadata, and codes -3 and -1 also keep the failing
 * html.
 */
package com.torbetix.albumlengkap.nissasabyan;

final class Audio446417TrackLoadListener implements RemoteMetadataTask.LoadListener {
	final Audio446417 activity;
	final AudioItem item;
	
	Audio446417TrackLoadListener(Audio446417 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onMetadataLoaded(ShoutcastMetadata smd) {
		activity.showTrackInfo(item, smd);
	}

	@Override
	public final void onLoadError(String html, int error_code) {
		// Other error codes leave lastBadHtml unchanged.
		if (error_code == -3 || error_code == -1) {
			activity.lastBadHtml = html;
		}
		activity.showTrackInfo(item, ShoutcastMetadata.empty());
	}
	
}
