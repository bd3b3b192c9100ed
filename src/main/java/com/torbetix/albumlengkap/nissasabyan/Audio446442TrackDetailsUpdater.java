/*
 * A Runnable that resets the activity's track-info fields to the item alone, with artist, album,
 * year and stream fields left empty, then removes dialog 3 and shows dialog 2.
 */
package com.torbetix.albumlengkap.nissasabyan;

final class Audio446442TrackDetailsUpdater implements Runnable {
	private final AudioItem item;
	private final Audio446442 activity;
	
	Audio446442TrackDetailsUpdater(Audio446442 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.clearTrackInfo();
		activity.updateTrackInfoDetailsTextView();
		// Show only the item's own title and description
		activity.trackInfoTitle = item.title;
		// Empty strings keep an earlier track's values out of the dialog.
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.resetTrackInfoScroll();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
