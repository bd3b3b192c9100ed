/*
 * Replaces the progress dialog with the track-info dialog, showing only the item's own title and
 * description, with artist, album, year and Shoutcast text blank.
 */
package com.torbetix.albumlengkap.nissasabyan;

final class TrackInfoRunnable implements Runnable {

	final Audio446454 activity;
	final AudioItem item;
	
	TrackInfoRunnable(Audio446454 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(Audio446454.PROGRESS_DIALOG);
		activity.clearTrackInfo();
		// Unlike the result listener, this refreshes the details view before the fields below are
		// assigned.
		activity.updateTrackInfoDetailsTextView();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.resetTrackInfoScroll();
		
		activity.showingTrackInfo = true;
		activity.showDialog(Audio446454.TRACK_INFO_DIALOG);	
	}

}
