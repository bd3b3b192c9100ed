/*
 * Runs on the IntentService worker thread after onStartCommand has put the service in the
 * foreground. onHandleIntent fetches the map registered under the intent's file name, writes its
 * JSON to the private file of that name and broadcasts a SAVED or ERROR action with the file name.
 * startForeground and write are static, so AudioCacheUpdater reuses them for its own foreground
 * start and save.
 */
package com.torbetix.albumlengkap.nissasabyan;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map registered under a file name (AudioCacheService.putCacheMap) to that file in the
 * app's private files and answers SAVED or ERROR. Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService
{
	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
	}

	/**
	 * Puts a service started with startForegroundService into the foreground, creating the
	 * "audio_cache" channel when AudioCacheService has not.
	 */
	static void startForeground(Service service)
	{
		// Notification channels exist only from Android O; on earlier versions the builder's
		// channel id goes unused.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			NotificationManager manager = (NotificationManager)service.getSystemService(Context.NOTIFICATION_SERVICE);

			if (manager.getNotificationChannel("audio_cache") == null)
			{
				manager.createNotificationChannel(new NotificationChannel("audio_cache", service.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW));
			}
		}

		service.startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(service, "audio_cache")
			.setContentTitle(service.getString(R.string.audio_cache_updating))
			.setSmallIcon(android.R.drawable.stat_sys_download_done)
			.build());
	}

	static void write(Context context, String fileName, AudioCacheMap map) throws IOException, JSONException
	{
		// The map is serialised before the file is opened, so a JSON failure leaves the existing
		// file as it was.
		byte[] bytes = map.toJson().getBytes("UTF-8");
		OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);

		try
		{
			out.write(bytes);
		}
		finally
		{
			out.close();
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Going foreground here, before the worker thread handles the intent, keeps the service
		// within the time allowed to a service started with startForegroundService.
		startForeground(this);
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String fileName = intent.getStringExtra("com.torbetix.albumlengkap.nissasabyan.extra.FILENAME");
		AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
		String result = "SAVED";

		try
		{
			write(this, fileName, map);
		}
		catch (IOException | JSONException e)
		{
			result = "ERROR";
		}

		Intent broadcast = new Intent("com.torbetix.albumlengkap.nissasabyan.AudioCacheSaver.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.torbetix.albumlengkap.nissasabyan.extra.FILENAME", fileName);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
