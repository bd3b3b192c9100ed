package com.torbetix.albumlengkap.nissasabyan;

/**
 * Passes remote metadata results for one AudioItem back to the Audio446454 instance that asked for
 * them.
 */
final class TrackInfoLoadListener implements RemoteMetadataTask.LoadListener {

	final Audio446454 activity;
	final AudioItem item;
		
	TrackInfoLoadListener(Audio446454 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(ShoutcastMetadata m) {
		activity.loadTrackInfo(item, m);
	}

	@Override
	public final void onLoadError(String err, int code) {
		// Keep the error text only for the codes -3 and -1.
		if (code == -3 || code == -1) activity.lastHtml = err;
		// The dialog then shows the item's own title and description, as without metadata.
		activity.loadTrackInfo(item, ShoutcastMetadata.empty());
	}

}
