/*
 * Reads the tags of a bundled asset with MediaMetadataRetriever and gives null when the retriever
 * throws a runtime exception.
 */
package com.torbetix.albumlengkap.nissasabyan;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of a bundled asset; the descriptor is closed afterwards. */
public class AssetMetadataTask extends MetadataTask<AssetFileDescriptor> {

	public AssetMetadataTask(TrackInfoListener listener) {
		super(listener);
	}

	@Override
	protected Object doInBackground(AssetFileDescriptor... files) {
		AssetFileDescriptor file = files[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// An asset is a slice of the packed file, so its offset and length must be passed
			// along with the descriptor.
			retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
			return readTags(retriever, null);
		} catch (RuntimeException e) {
			return null;
		} finally {
			release(retriever);
			try {
				file.close();
			} catch (IOException e) {
				// Already closed.
			}
		}
	}
}
