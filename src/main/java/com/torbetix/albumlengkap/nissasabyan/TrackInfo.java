package com.torbetix.albumlengkap.nissasabyan;

/** Tags read from a track file. */
public final class TrackInfo {
	public final String artist;
	public final String album;
	public final String year;

	TrackInfo(String artist, String album, String year) {
		this.artist = artist;
		this.album = album;
		this.year = year;
	}
}
