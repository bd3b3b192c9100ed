package com.torbetix.albumlengkap.nissasabyan;

/**
 * Handles a finished track info lookup for one AudioItem and then opens the info dialog.
 */
final class TrackInfoResultListener implements TrackInfoListener {

	final Audio446454 activ;
	final AudioItem i;
	
	TrackInfoResultListener(Audio446454 a, AudioItem item) {
		activ = a;
		i = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo info) {
		activ.removeDialog(3);
		activ.clearTrackInfo();
		activ.trackInfoTitle = i.title;
		// A null result blanks artist, album and year, so values from an earlier track are not
		// shown.
		if (info != null) {
			activ.trackInfoArtist = info.artist;
			activ.trackInfoAlbum = info.album;
			activ.trackInfoYear = info.year;
		}
		else {
			activ.trackInfoArtist = "";
			activ.trackInfoAlbum = "";
			activ.trackInfoYear = "";
		}
		activ.trackInfoShoutcast = "";
		activ.trackInfoDescription = i.description;
		activ.configurePlaybackFromTrackInfo();
		activ.showingTrackInfo = true;
		activ.updateTrackInfoDetailsTextView();			
		activ.showDialog(2);
	}

}
