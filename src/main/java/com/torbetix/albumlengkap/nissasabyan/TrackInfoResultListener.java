/*
 * Handles a track-info result by filling the activity's track-info fields from the result and the
 * item, then swapping the progress dialog for the track-info dialog.
 */
package com.torbetix.albumlengkap.nissasabyan;

final class TrackInfoResultListener implements TrackInfoListener {

	final Audio446454 activity;
	final AudioItem item;
	
	TrackInfoResultListener(Audio446454 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo info) {
		activity.removeDialog(Audio446454.PROGRESS_DIALOG);
		activity.clearTrackInfo();
		activity.trackInfoTitle = item.title;
		// A null result still opens the dialog, with artist, album and year set to empty strings.
		if (info != null) {
			activity.trackInfoArtist = info.artist;
			activity.trackInfoAlbum = info.album;
			activity.trackInfoYear = info.year;
		}
		else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.resetTrackInfoScroll();
		activity.showingTrackInfo = true;
		// Called only after every field is assigned, just before the dialog is shown.
		activity.updateTrackInfoDetailsTextView();			
		activity.showDialog(Audio446454.TRACK_INFO_DIALOG);
	}

}
