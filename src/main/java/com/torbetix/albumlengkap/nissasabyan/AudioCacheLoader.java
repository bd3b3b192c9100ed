/*
 * Runs on the IntentService worker thread. onHandleIntent reads the named file through read,
 * registers the parsed map with AudioCacheService and broadcasts the outcome locally. The
 * broadcast action ends with the result word and carries back the file name and the
 * MERGE_AND_DELETE flag (false when absent), so listeners can tell which load finished.
 */
package com.torbetix.albumlengkap.nissasabyan;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a cache file from the app's private files, leaves the map in AudioCacheService's registry
 * under the file name and answers LOADED, FILE_NOT_FOUND or ERROR.
 */
public class AudioCacheLoader extends IntentService
{
	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}

	static AudioCacheMap read(Context context, String fileName) throws IOException, JSONException
	{
		InputStream in = context.openFileInput(fileName);

		try
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int count;

			// Reads in 8 KB chunks until read returns -1; the bytes are decoded only at the end,
			// so a UTF-8 character split across two chunks stays whole.
			while ((count = in.read(buffer)) != -1)
			{
				bytes.write(buffer, 0, count);
			}

			return AudioCacheMap.fromJson(bytes.toString("UTF-8"));
		}
		finally
		{
			// Closed in finally, so the stream is released even when reading or parsing throws.
			in.close();
		}
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String fileName = intent.getStringExtra("com.torbetix.albumlengkap.nissasabyan.extra.FILENAME");
		String result = "LOADED";

		try
		{
			// Nothing is registered when reading or parsing fails.
			AudioCacheService.putCacheMap(fileName, read(this, fileName));
		}
		catch (FileNotFoundException e)
		{
			// Caught ahead of IOException, its superclass, so a missing file is reported apart
			// from other errors.
			result = "FILE_NOT_FOUND";
		}
		catch (IOException | JSONException e)
		{
			result = "ERROR";
		}

		Intent broadcast = new Intent("com.torbetix.albumlengkap.nissasabyan.AudioCacheLoader.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.torbetix.albumlengkap.nissasabyan.extra.FILENAME", fileName);
		broadcast.putExtra("com.torbetix.albumlengkap.nissasabyan.extra.MERGE_AND_DELETE", intent.getBooleanExtra("com.torbetix.albumlengkap.nissasabyan.extra.MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
