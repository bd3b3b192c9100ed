package com.torbetix.albumlengkap.nissasabyan;

/**
 * How a track is played: FILE for a bundled asset or a remote file (track type "audio"), STREAM
 * for a live stream (track type "live").
 */
public enum StreamType {
	FILE, STREAM;

	/**
	 * A live stream has no end: it is not downloaded, not set as a ringtone, and its track info
	 * comes from the stream server.
	 */
	public boolean isLive() {
		return this == STREAM;
	}
}
