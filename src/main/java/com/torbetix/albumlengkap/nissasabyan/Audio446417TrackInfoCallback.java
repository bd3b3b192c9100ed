package com.torbetix.albumlengkap.nissasabyan;

final class Audio446417TrackInfoCallback implements TrackInfoListener {
	final Audio446417 activity;
	final AudioItem item;
	
	Audio446417TrackInfoCallback(Audio446417 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfoLoaded(TrackInfo ti) {
		// The progress dialog is removed before the info dialog is shown. A null result still
		// opens the info dialog, with empty artist, album and year.
		activity.removeDialog(Audio446417.PROGRESS_DIALOG);
		activity.clearTrackInfo();
		activity.trackInfoTitle = item.title;
		if (ti != null) {
			activity.trackInfoArtist = ti.artist;
			activity.trackInfoAlbum = ti.album;
			activity.trackInfoYear = ti.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.resetTrackInfoScroll();
		activity.showingTrackInfo = true;
		activity.updateTrackInfoDetailsTextView();
		activity.showDialog(Audio446417.TRACK_INFO_DIALOG);
	}
	
}
