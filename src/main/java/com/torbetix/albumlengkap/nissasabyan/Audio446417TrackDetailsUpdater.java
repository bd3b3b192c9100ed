/*
 * A Runnable that swaps the progress dialog for the track-info dialog, filling the activity's
 * fields from the item's own title and description only.
 */
package com.torbetix.albumlengkap.nissasabyan;

final class Audio446417TrackDetailsUpdater implements Runnable {
	final Audio446417 activity;
	final AudioItem item;
	
	Audio446417TrackDetailsUpdater(Audio446417 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void run() {
		activity.removeDialog(Audio446417.PROGRESS_DIALOG);
		activity.clearTrackInfo();
		activity.updateTrackInfoDetailsTextView();
		activity.trackInfoTitle = item.title;
		// Empty strings here keep an earlier track's artist, album, year and stream text out of
		// the dialog.
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.resetTrackInfoScroll();
		activity.showingTrackInfo = true;
		activity.showDialog(Audio446417.TRACK_INFO_DIALOG);
	}

}
