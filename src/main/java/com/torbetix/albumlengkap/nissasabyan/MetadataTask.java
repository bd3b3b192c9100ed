package com.torbetix.albumlengkap.nissasabyan;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * A cancellable track-info lookup. The file tasks read title, artist, album and year and give them
 * on the main thread to the one listener they were made with.
 */
public abstract class MetadataTask<P> extends AsyncTask<P, Void, Object> {

	/** Gets the path of a local copy of the file, or null when it could not be made. */
	public interface IFactory {
		void done(String path);
	}

	final TrackInfoListener trackInfoListener;

	MetadataTask(TrackInfoListener trackInfoListener) {
		this.trackInfoListener = trackInfoListener;
	}

	/** The tags of the retriever's source as an item (missing tags are ""), or null when the source can't be read. */
	static AudioItem readTags(MediaMetadataRetriever retriever, String url) {
		AudioItem item = new AudioItem(url, tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE), "", StreamType.FILE);
		item.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
		item.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
		item.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
		return item;
	}

	private static String tag(MediaMetadataRetriever retriever, int key) {
		String value = retriever.extractMetadata(key);
		return value != null ? value : "";
	}

	static void release(MediaMetadataRetriever retriever) {
		try {
			retriever.release();
		} catch (IOException e) {
			// Nothing is left to free.
		}
	}

	@Override
	protected void onPostExecute(Object result) {
		AudioItem tags = (AudioItem) result;
		if (trackInfoListener != null) {
			trackInfoListener.onTrackInfoLoaded(tags != null ? new TrackInfo(tags.artist, tags.album, tags.year) : null);
		}
	}
}
