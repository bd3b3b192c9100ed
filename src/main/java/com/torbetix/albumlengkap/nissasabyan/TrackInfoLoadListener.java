package com.torbetix.albumlengkap.nissasabyan;

/**
 * Passes remote metadata results for one AudioItem back to the Audio446454 instance that asked for
 * them.
 */
final class TrackInfoLoadListener implements RemoteMetadataTask.LoadListener {

	final Audio446454 activ;
	final AudioItem i;
		
	TrackInfoLoadListener(Audio446454 a, AudioItem item) {
		activ = a;
		i = item;
	}

	@Override
	public final void onMetadataLoaded(ShoutcastMetadata m) {
		activ.loadTrackInfo(i, m);
	}

	@Override
	public final void onLoadError(String err, int code) {
		// Keep the error text only for the codes -3 and -1.
		if (code == -3 || code == -1) activ.lastHtml = err;
		// The dialog then shows the item's own title and description, as without metadata.
		activ.loadTrackInfo(i, ShoutcastMetadata.empty());
	}

}
