package com.torbetix.albumlengkap.nissasabyan;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Started with action SET_DOWNLOADED: marks KEY as downloaded to PATH in the cache file AUDIO_CACHE_FILENAME (the
 * registered map, else the file; a missing file starts a new map), saves the file and answers
 * SAVED (with KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT handed back) or ERROR. Started as a
 * foreground service.
 */
public class AudioCacheUpdater extends IntentService
{
	public AudioCacheUpdater()
	{
		super("AudioCacheUpdater");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		AudioCacheSaver.startForeground(this);
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String fileName = intent.getStringExtra("com.torbetix.albumlengkap.nissasabyan.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.torbetix.albumlengkap.nissasabyan.extra.KEY");
		String result = "SAVED";

		try
		{
			AudioCacheMap map = AudioCacheService.getCacheMap(fileName);

			if (map == null)
			{
				try
				{
					map = AudioCacheLoader.read(this, fileName);
				}
				catch (FileNotFoundException e)
				{
					map = new AudioCacheMap(null);
				}
			}

			map.setFlag(key, true);
			map.setStatus(key, CacheItem.Status.DOWNLOADED);
			map.setFilePath(key, intent.getStringExtra("com.torbetix.albumlengkap.nissasabyan.extra.PATH"));
			AudioCacheSaver.write(this, fileName, map);
		}
		catch (IOException | JSONException e)
		{
			result = "ERROR";
		}

		Intent broadcast = new Intent("com.torbetix.albumlengkap.nissasabyan.AudioCacheUpdater.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
