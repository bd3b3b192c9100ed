package com.torbetix.albumlengkap.nissasabyan;

final class Audio446417$17 implements TrackInfoListener {
	final Audio446417 this$0;
	final AudioItem val$item;
	
	Audio446417$17(Audio446417 this$0, AudioItem item) {
		this.this$0 = this$0;
		this.val$item = item;
	}
	
	@Override
	public final void onTrackInfoLoaded(TrackInfo ti) {
		// Dialog 3 is removed before dialog 2 is shown. A null result still opens the info dialog,
		// with empty artist, album and year.
		this$0.removeDialog(3);
		this$0.clearTrackInfo();
		this$0.trackInfoTitle = val$item.title;
		if (ti != null) {
			this$0.trackInfoArtist = ti.artist;
			this$0.trackInfoAlbum = ti.album;
			this$0.trackInfoYear = ti.year;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.configurePlaybackFromTrackInfo();
		this$0.showingTrackInfo = true;
		this$0.updateTrackInfoDetailsTextView();
		this$0.showDialog(2);
	}
	
}
