package com.torbetix.albumlengkap.nissasabyan;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.net.URL;
import java.util.HashMap;

/** Reads the tags of a remote file from its URL; an IFactory gets the file downloaded. */
public class FetchStreamTask extends MetadataTask<String> {

	public FetchStreamTask(MetadataListener listener) {
		super(listener, null, null);
	}

	public FetchStreamTask(MetadataTask.IFactory factory) {
		super(null, factory, null);
	}

	public FetchStreamTask(TrackInfoListener listener) {
		super(null, null, listener);
	}

	@Override
	protected Object doInBackground(String... urls) {
		String url = urls[0];
		if (factory != null) {
			try {
				return saveToCache(new URL(url).openStream());
			} catch (IOException e) {
				return null;
			}
		}
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(url, new HashMap<String, String>());
			return readTags(retriever, url);
		} catch (RuntimeException e) {
			return null;
		} finally {
			release(retriever);
		}
	}
}
