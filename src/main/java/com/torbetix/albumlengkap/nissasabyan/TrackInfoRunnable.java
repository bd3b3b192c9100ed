package com.torbetix.albumlengkap.nissasabyan;

/**
 * Shows track info using only the item's own title and description, clearing every lookup field so
 * nothing from an earlier track remains.
 */
final class TrackInfoRunnable implements Runnable {

	final Audio446454 activ;
	final AudioItem i;
	
	TrackInfoRunnable(Audio446454 a, AudioItem item) {
		activ = a;
		i = item;
	}

	@Override
	public final void run() {
		activ.removeDialog(3);
		activ.clearTrackInfo();
		activ.updateTrackInfoDetailsTextView();
		activ.trackInfoTitle = i.title;
		activ.trackInfoArtist = "";
		activ.trackInfoAlbum = "";
		activ.trackInfoYear = "";
		activ.trackInfoShoutcast = "";
		activ.trackInfoDescription = i.description;
		activ.configurePlaybackFromTrackInfo();
		
		activ.showingTrackInfo = true;
		activ.showDialog(2);	
	}

}
