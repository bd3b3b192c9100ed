package com.torbetix.albumlengkap.nissasabyan;

/**
 * Result of a metadata task, called on the main thread. Callers implement the method they use;
 * the task calls both.
 */
public interface MetadataListener {
	/** result holds the file's title, artist, album and year; metadata is the stream's statistics or ShoutcastMetadata.empty(). */
	default void onMetadataRetrieved(AudioItem result, ShoutcastMetadata metadata) {
	}

	/** metadata is the stream's statistics, or ShoutcastMetadata.empty() for files and failures. */
	default void onMetadataLoaded(ShoutcastMetadata metadata) {
	}
}
