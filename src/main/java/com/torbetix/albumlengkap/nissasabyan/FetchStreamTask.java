/*
 * Reads the title, artist, album and year tags of a remote file in the background through
 * MediaMetadataRetriever; MetadataTask's onPostExecute hands them to the listener.
 */
package com.torbetix.albumlengkap.nissasabyan;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the tags of a remote file from its URL. */
public class FetchStreamTask extends MetadataTask<String> {

	public FetchStreamTask(TrackInfoListener listener) {
		super(listener);
	}

	@Override
	protected Object doInBackground(String... urls) {
		String url = urls[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(url, new HashMap<String, String>());
			return readTags(retriever, url);
		} catch (RuntimeException e) {
			// A URL the retriever can't open or read throws here, and null makes the listener get
			// null instead of track info.
			return null;
		} finally {
			release(retriever);
		}
	}
}
