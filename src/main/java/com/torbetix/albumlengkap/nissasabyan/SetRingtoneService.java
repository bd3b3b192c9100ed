/*
 * Runs on the IntentService worker thread, one request at a time. onHandleIntent reads the track,
 * its asset folder and the ringtone type from the extras, then picks the public folder for that
 * type. open() chooses where the bytes come from, and copy() writes them into that folder. The
 * file is then registered with the media store and made the default sound. The outcome always goes
 * out as one local broadcast, whose action is PREFIX followed by the result name.
 */
package com.torbetix.albumlengkap.nissasabyan;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track to the shared Ringtones, Notifications or Alarms folder, adds it to the media
 * store and makes it the default sound of its RingtoneManager type. Broadcasts RINGTONE_SET, or
 * ERROR when any step fails.
 */
public class SetRingtoneService extends IntentService {
	/**
	 * Namespace for the extra keys and the broadcast actions, e.g. the success action is PREFIX +
	 * "RINGTONE_SET".
	 */
	private static final String PREFIX = "com.torbetix.albumlengkap.nissasabyan.SetRingtoneService.";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
		String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
		// A missing type falls back to TYPE_RINGTONE; any type other than alarm or notification
		// also goes to the Ringtones folder.
		int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		// Stays ERROR unless the media store insert returns a uri, so an exception at any step, or
		// a null uri, still ends in an ERROR broadcast.
		String result = "ERROR";
		try {
			File dir = Environment.getExternalStoragePublicDirectory(type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
					: type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES);
			// The result of mkdirs is ignored; a folder that still cannot be made surfaces as an
			// IOException when copy() opens the file.
			dir.mkdirs();
			// The copy keeps the last path segment of the item's url, e.g. a url ending in
			// /sounds/chime.mp3 gives chime.mp3; an existing file of that name is overwritten.
			File file = new File(dir, new File(item.url).getName());
			copy(open(item, folder), file);

			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
			values.put(MediaStore.MediaColumns.TITLE, item.title);
			// Each flag is true only for its own type, and IS_MUSIC is always false.
			values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			values.put(MediaStore.Audio.Media.IS_MUSIC, false);
			Uri uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
			if (uri != null) {
				RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
				result = "RINGTONE_SET";
			}
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
		}
		// Sent after the try in every case, so a listener hears back exactly once per request.
		Intent broadcast = new Intent(PREFIX + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

	/** A bundled asset in the folder, else the cached copy of a downloaded file, else the remote file. */
	private InputStream open(AudioItem item, String folder) throws IOException {
		// With a non-empty folder the asset path is "folder/url", e.g. folder Audio and url a.mp3
		// give Audio/a.mp3; otherwise it is the url alone.
		if (item.isAsset()) {
			return getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.url : item.url);
		}
		// Same cache file name as PlaylistAdapter.CACHE_FILE_NAME, so a track downloaded from the
		// list is read from disk rather than the network.
		AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
		if (cache != null && cache.isDownloaded(item.url)) {
			return new FileInputStream(cache.getFilePath(item.url));
		}
		return new URL(item.url).openStream();
	}

	/**
	 * Both streams are closed whatever happens: the inner finally closes out, and the outer
	 * finally closes in even when the file cannot be opened.
	 */
	static void copy(InputStream in, File file) throws IOException {
		try {
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) > 0; ) {
					out.write(buffer, 0, n);
				}
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}
}
