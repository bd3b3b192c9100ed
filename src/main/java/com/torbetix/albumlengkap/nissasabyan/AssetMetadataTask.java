package com.torbetix.albumlengkap.nissasabyan;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of a bundled asset; the descriptor is closed afterwards. */
public class AssetMetadataTask extends MetadataTask<AssetFileDescriptor> {

	public AssetMetadataTask(MetadataListener listener) {
		super(listener, null, null);
	}

	public AssetMetadataTask(MetadataTask.IFactory factory) {
		super(null, factory, null);
	}

	public AssetMetadataTask(TrackInfoListener listener) {
		super(null, null, listener);
	}

	@Override
	protected Object doInBackground(AssetFileDescriptor... files) {
		AssetFileDescriptor file = files[0];
		try {
			if (factory != null) {
				return saveToCache(file.createInputStream());
			}
			MediaMetadataRetriever retriever = new MediaMetadataRetriever();
			try {
				retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
				return readTags(retriever, null);
			} catch (RuntimeException e) {
				return null;
			} finally {
				release(retriever);
			}
		} catch (IOException e) {
			return null;
		} finally {
			try {
				file.close();
			} catch (IOException e) {
				// Already closed.
			}
		}
	}
}
