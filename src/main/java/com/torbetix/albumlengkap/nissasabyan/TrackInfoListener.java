package com.torbetix.albumlengkap.nissasabyan;

/** Gets the tags of a track file; info is null when the file could not be read. */
public interface TrackInfoListener {
	void onTrackInfoLoaded(TrackInfo info);
}
