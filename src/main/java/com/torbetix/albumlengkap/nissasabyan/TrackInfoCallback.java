/*
 * When track info loads, removes dialog 3, refills the Audio446438 activity's track info fields
 * and shows dialog 2. Title and description always come from the AudioItem. Artist, album and year
 * come from the info, or become empty strings when it is null, and the shoutcast field is always
 * cleared.
 */
package com.torbetix.albumlengkap.nissasabyan;

final class TrackInfoCallback implements TrackInfoListener {
	private final AudioItem item;
	private final Audio446438 activity;
	
	TrackInfoCallback(Audio446438 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfoLoaded(TrackInfo info) {
		activity.removeDialog(3);
		// Clear any old TrackInfo
		activity.clearTrackInfo();
		// Display new TrackInfo
		activity.trackInfoTitle = item.title;
		if(null != info) {
			activity.trackInfoArtist = info.artist;
			activity.trackInfoAlbum = info.album;
			activity.trackInfoYear = info.year;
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
		activity.showDialog(2);
	}
}
