/*
 * Keeps an in-memory AudioCacheMap of audio entries for the current cache file. It drives three
 * helper services: FileDownloader fetches audio, and AudioCacheSaver and AudioCacheLoader write
 * and read cache files. Four inner receivers turn those services' local broadcasts into changes to
 * the map, the file-name bookkeeping and the download counter. Those results are re-broadcast
 * under AudioCache actions. The static registry passes maps by file name, because the saver and
 * loader intents carry only the name. onCreate must run first to set up the broadcast manager,
 * notification manager and receivers; onDestroy unregisters them and saves unsaved changes.
 */
package com.torbetix.albumlengkap.nissasabyan;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheLoadTask
{
	/**
	 * URIs whose downloads this service started or saw begin. Each removal that empties the set
	 * resets it to null, so a null set means none are queued.
	 */
	private Set<String> queuedUrls;
	/**
	 * Time of the latest status change. hasUnsavedChanges compares it with lastSaveTime.
	 */
	private long lastChangeTime;
	private long lastSaveTime;
	/**
	 * Set when a save starts and copied into lastSaveTime only when that save is reported SAVED.
	 */
	private long saveStartTime;
	/**
	 * Downloads still in flight. When it drops to zero, unsaved changes are flushed and the
	 * foreground notification is removed.
	 */
	private int activeDownloads;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	/**
	 * File names of the save and load now running. Each is an empty string when idle, and
	 * duplicate requests for the same name are dropped.
	 */
	private String savingFileName;
	private String loadingFileName;
	private String pendingFileName;
	/**
	 * Name the current cacheMap belongs to. Download intents are tagged with it so replies can be
	 * matched as isCurrentFile.
	 */
	private String currentFileName;
	private StatusCallback cacheStatusListener;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	private FileDownloaderReceiver downloaderReceiver;
	LocalBroadcastManager broadcastManager;

	/**
	 * Static, so it is shared by every instance. It is created lazily on the first putCacheMap and
	 * stays null until then.
	 */
	private static Map<String, AudioCacheMap> cacheRegistry;

	private AudioCacheMap.DeleteListener cacheEventCallback;
	private StatusCallback statusListener;

	/**
	 * Map for currentFileName. All accessor methods delegate to it and return defaults once
	 * onDestroy has set it to null.
	 */
	AudioCacheMap cacheMap;

	/**
	 * Handles loader results. A load flagged MERGE_AND_DELETE folds another file's map into the
	 * current one. A normal load only counts when it is for currentFileName.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.torbetix.albumlengkap.nissasabyan.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				boolean mergeAndDeleteOnly = false;
				String fileName = intent.getStringExtra("com.torbetix.albumlengkap.nissasabyan.extra.FILENAME");

				if (fileName != null && fileName.length() > 0)
				{
					mergeAndDeleteOnly = intent.getBooleanExtra("com.torbetix.albumlengkap.nissasabyan.extra.MERGE_AND_DELETE", false);

					if (mergeAndDeleteOnly)
					{
						boolean changed = false;

						if (fileName != null && fileName.length() > 0 && !fileName.equals(currentFileName))
						{
							// The loader is expected to have registered the loaded map under its
							// file name. With no registered map, nothing is merged and no LOADED
							// is sent.
							AudioCacheMap thatCache = getCacheMap(fileName);

							if (thatCache != null)
							{
								thatCache.deleteListener = cacheEventCallback;
								thatCache.statusCallback = cacheStatusListener;

								// The in-memory entries are merged into the loaded map, and the
								// loaded map then becomes current and is re-registered under
								// currentFileName, not under the merged file's name.
								if (thatCache != cacheMap && cacheMap != null)
								{
									thatCache.mergeFrom(cacheMap);
								}

								cacheMap = thatCache;
								putCacheMap(currentFileName, cacheMap);

								File loadedFile = getFileStreamPath(fileName);

								String filePath = loadedFile.getAbsolutePath();

								if (loadedFile.exists())
								{
									// The merged file is deleted asynchronously and its result is
									// ignored. The notfound_ preference written next stops
									// mergeCacheFile from asking for this file again.
									FileDeleteTask loaderDeleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback()
									{
										@Override
										public void onDeleted(boolean success)
										{

										}
									});

									loaderDeleteTask.execute(filePath);
								}

								AudioCacheService.markNotFound(AudioCacheService.this, fileName);

								if (fileName != null && fileName.length() > 0 && cacheRegistry != null)
								{
									// The merged file's registry entry is dropped so that
									// getCacheMap no longer returns it under the old name.
									cacheRegistry.remove(fileName);
								}

								changed = true;
							}
						}

						if (changed)
						{
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(fileName);
						}
					}
					else if (fileName.equals(currentFileName))
					{
						// setCurrentFile with merging: a registered map for this name absorbs the
						// current map. If none is registered, a new map is made and the loader is
						// started again.
						setCurrentFile(fileName, true);

						if (fileName.equals(pendingFileName))
						{
							pendingFileName = "";
						}

						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(fileName);
						loadingFileName = "";
					}
				}
			}
			else if ("com.torbetix.albumlengkap.nissasabyan.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				String fileName = intent.getStringExtra("com.torbetix.albumlengkap.nissasabyan.extra.FILENAME");

				if (fileName != null && fileName.equals(loadingFileName))
				{
					broadcastCancelled(fileName);
					loadingFileName = "";
				}
			}
			else if ("com.torbetix.albumlengkap.nissasabyan.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
			{
				String fileName = intent.getStringExtra("com.torbetix.albumlengkap.nissasabyan.extra.FILENAME");
				boolean mergeAndDeleteOnly = intent.getBooleanExtra("com.torbetix.albumlengkap.nissasabyan.extra.MERGE_AND_DELETE", false);

				// A merge request for a missing file just records it as not found, so later
				// mergeCacheFile calls skip it. No error is broadcast.
				if (mergeAndDeleteOnly)
				{
					AudioCacheService.markNotFound(AudioCacheService.this, fileName);
				}
				else if (fileName != null && fileName.equals(loadingFileName))
				{
					broadcastError();
					loadingFileName = "";
				}
			}
			else if ("com.torbetix.albumlengkap.nissasabyan.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				String fileName = intent.getStringExtra("com.torbetix.albumlengkap.nissasabyan.extra.FILENAME");
				boolean mergeAndDeleteOnly = intent.getBooleanExtra("com.torbetix.albumlengkap.nissasabyan.extra.MERGE_AND_DELETE", false);

				if (!mergeAndDeleteOnly)
				{
					if (fileName != null && fileName.equals(loadingFileName))
					{
						broadcastError();
						loadingFileName = "";
					}
				}
			}
		}
	}


	/**
	 * Handles AudioCacheUpdater results for downloads that finished under a different cache file.
	 * Each outcome for a queued URI releases one slot of activeDownloads.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.torbetix.albumlengkap.nissasabyan.AudioCacheUpdater.broadcast.SAVED".equals(action))
			{
				String uri = intent.getStringExtra("com.torbetix.albumlengkap.nissasabyan.extra.KEY");

				if (uri != null && uri.length() > 0)
				{
					String path = intent.getStringExtra("com.torbetix.albumlengkap.nissasabyan.extra.PATH");
					boolean autoplay = intent.getBooleanExtra("com.torbetix.albumlengkap.nissasabyan.extra.AUTOPLAY", false);

					// The autoplay PendingIntent is fired before the queue bookkeeping. A
					// cancelled PendingIntent is ignored.
					if (autoplay)
					{
						PendingIntent autoplayIntent = intent.getParcelableExtra("com.torbetix.albumlengkap.nissasabyan.extra.AUTOPLAY_INTENT");

						if (autoplayIntent != null)
						{
							try
							{
								autoplayIntent.send();
							}
							catch (PendingIntent.CanceledException e)
							{

							}
						}
					}

					// isQueued proves queuedUrls is non-null here, so no null check is needed. An
					// unqueued URI still gets a DOWNLOADED broadcast but leaves the counter alone.
					if (isQueued(uri))
					{
						queuedUrls.remove(uri);

						if (queuedUrls.isEmpty())
						{
							queuedUrls = null;
						}

						broadcastDownloaded(uri, path);
						activeDownloads--;

						// The counter is clamped at zero, so surplus terminal events cannot push
						// it negative. At zero the service saves unsaved changes and leaves the
						// foreground, removing the notification.
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							flushCurrentCache();
							stopForeground(true);
						}
					}
					else
					{
						broadcastDownloaded(uri, path);
					}
				}
			}
			else if ("com.torbetix.albumlengkap.nissasabyan.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
			{
				String uri = intent.getStringExtra("com.torbetix.albumlengkap.nissasabyan.extra.KEY");

				if (uri != null && uri.length() > 0)
				{
					if (isQueued(uri))
					{
						if (queuedUrls != null)
						{
							queuedUrls.remove(uri);

							if (queuedUrls.isEmpty())
							{
								queuedUrls = null;
							}
						}

						activeDownloads--;

						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							flushCurrentCache();
							stopForeground(true);
						}
					}
				}
			}
			else if ("com.torbetix.albumlengkap.nissasabyan.AudioCacheUpdater.broadcast.ERROR".equals(action))
			{
				String uri = intent.getStringExtra("com.torbetix.albumlengkap.nissasabyan.extra.KEY");

				if (uri != null && uri.length() > 0)
				{
					if (isQueued(uri))
					{
						if (queuedUrls != null)
						{
							queuedUrls.remove(uri);

							if (queuedUrls.isEmpty())
							{
								queuedUrls = null;
							}
						}

						activeDownloads--;

						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							flushCurrentCache();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * Handles FileDownloader events. An event is applied to cacheMap when it was tagged with
	 * currentFileName, or when the map already holds the URI as downloaded.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			boolean isCurrentFile = false;
			String action = intent.getAction();
			String forFileName = intent.getStringExtra("com.torbetix.albumlengkap.nissasabyan.extra.AUDIO_CACHE_FILENAME");

			if (forFileName != null && forFileName.equals(currentFileName))
			{
				isCurrentFile = true;
			}

			if ("com.torbetix.albumlengkap.nissasabyan.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				String uri = intent.getStringExtra("com.torbetix.albumlengkap.nissasabyan.extra.FROM_URI");

				// Marking the URI queued here also catches downloads this service did not start
				// itself. Their later DOWNLOADED event then lowers the counter.
				if (uri != null && uri.length() > 0 && (isCurrentFile || cacheMap.isDownloaded(uri)))
				{
					String filePath = intent.getStringExtra("com.torbetix.albumlengkap.nissasabyan.extra.TO_PATH");

					cacheMap.setStatus(uri, CacheItem.Status.DOWNLOADING);
					markQueued(uri);
					broadcastDownloading(uri, filePath);
				}
			}

			if ("com.torbetix.albumlengkap.nissasabyan.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				boolean cancelNotification = false;
				String uri = intent.getStringExtra("com.torbetix.albumlengkap.nissasabyan.extra.FROM_URI");

				if (uri != null && uri.length() > 0)
				{
					// setFlag(true) and status DOWNLOADED are applied before the DOWNLOADED
					// broadcast, so listeners already see the updated item.
					if (isCurrentFile || cacheMap.isDownloaded(uri))
					{
						String filePath = intent.getStringExtra("com.torbetix.albumlengkap.nissasabyan.extra.TO_PATH");

						cacheMap.setFlag(uri, true);
						cacheMap.setStatus(uri, CacheItem.Status.DOWNLOADED);

						boolean autoplay = intent.getBooleanExtra("com.torbetix.albumlengkap.nissasabyan.extra.AUTOPLAY", false);

						if (autoplay)
						{
							PendingIntent autoplayIntent = intent.getParcelableExtra("com.torbetix.albumlengkap.nissasabyan.extra.AUTOPLAY_INTENT");

							if (autoplayIntent != null)
							{
								try
								{
									autoplayIntent.send();
								}
								catch (PendingIntent.CanceledException e)
								{

								}
							}
						}

						// Only downloads for the current file or queued here lower the counter. A
						// DOWNLOADED event for some other file leaves it unchanged.
						if (isCurrentFile || isQueued(uri))
						{
							cancelNotification = true;
						}

						if (queuedUrls != null)
						{
							queuedUrls.remove(uri);

							if (queuedUrls.isEmpty())
							{
								queuedUrls = null;
							}
						}

						broadcastDownloaded(uri, filePath);

						if (cancelNotification)
						{
							activeDownloads--;

							if (activeDownloads <= 0)
							{
								activeDownloads = 0;
								flushCurrentCache();
								stopForeground(true);
							}
						}
					}

					// A download made for another cache file goes to AudioCacheUpdater as
					// SET_DOWNLOADED, as a foreground-service start. All original extras are
					// copied, then the file name, key and path are set explicitly.
					if (!isCurrentFile)
					{
						String fileName = intent.getStringExtra("com.torbetix.albumlengkap.nissasabyan.extra.AUDIO_CACHE_FILENAME");
						String filePath = intent.getStringExtra("com.torbetix.albumlengkap.nissasabyan.extra.TO_PATH");

						if (fileName != null && !fileName.isEmpty() && uri != null && !uri.isEmpty() && filePath != null && !filePath.isEmpty())
						{
							Intent updaterIntent = new Intent("com.torbetix.albumlengkap.nissasabyan.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);

							if (intent != null)
							{
								updaterIntent.putExtras(intent.getExtras());
							}

							updaterIntent.putExtra("com.torbetix.albumlengkap.nissasabyan.extra.AUDIO_CACHE_FILENAME", fileName);
							updaterIntent.putExtra("com.torbetix.albumlengkap.nissasabyan.extra.KEY", uri);
							updaterIntent.putExtra("com.torbetix.albumlengkap.nissasabyan.extra.PATH", filePath);

							ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
						}
					}
				}
			}
			else if ("com.torbetix.albumlengkap.nissasabyan.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String uri = intent.getStringExtra("com.torbetix.albumlengkap.nissasabyan.extra.FROM_URI");

				if (uri != null && uri.length() > 0)
				{
					if (isCurrentFile || cacheMap.isDownloaded(uri))
					{
						long current = intent.getLongExtra("com.torbetix.albumlengkap.nissasabyan.extra.PROGRESS_BYTES", 0);
						long max = intent.getLongExtra("com.torbetix.albumlengkap.nissasabyan.extra.TOTAL_BYTES", 0);
						String fileName = "";
						String path = intent.getStringExtra("com.torbetix.albumlengkap.nissasabyan.extra.TO_PATH");

						// The bare file name follows the last '/', or the last '\' if there is no
						// '/'. For example, "/music/a/song.mp3" gives "song.mp3", and a path with
						// neither separator is shown whole.
						if (path != null)
						{
							int pos = path.lastIndexOf('/');

							if (pos < 0)
							{
								pos = path.lastIndexOf('\\');
							}

							if (pos >= 0)
							{
								fileName = path.substring(pos + 1);
							}
							else
							{
								fileName = path;
							}
						}

						// The shared builder is reused, so every progress event re-posts the same
						// notification id with new text and bar values. The long byte counts are
						// cast to int for setProgress.
						Notification notification = getNotificationBuilder()
							.setContentText(fileName)
							.setProgress((int)max, (int)current, false)
							.build();

						notificationManager.notify(R.id.audio_download_notification, notification);

					}
				}
			}
			else if ("com.torbetix.albumlengkap.nissasabyan.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String uri = intent.getStringExtra("com.torbetix.albumlengkap.nissasabyan.extra.FROM_URI");

				if (uri != null && uri.length() > 0)
				{
					if (isCurrentFile || cacheMap.isDownloaded(uri))
					{
						cacheMap.setStatus(uri, CacheItem.Status.CANCELLED);
					}

					// Cancel and error share the counter release of the DOWNLOADED branch. Events
					// for the current file release a slot even if the URI was never marked queued.
					if (isCurrentFile || isQueued(uri))
					{
						if (queuedUrls != null)
						{
							queuedUrls.remove(uri);

							if (queuedUrls.isEmpty())
							{
								queuedUrls = null;
							}
						}

						activeDownloads--;

						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							flushCurrentCache();
							stopForeground(true);
						}
					}
				}
			}
			else if ("com.torbetix.albumlengkap.nissasabyan.FileDownloader.broadcast.ERROR".equals(action))
			{
				String uri = intent.getStringExtra("com.torbetix.albumlengkap.nissasabyan.extra.FROM_URI");

				if (uri != null && uri.length() > 0)
				{
					if (isCurrentFile || cacheMap.isDownloaded(uri))
					{
						cacheMap.setStatus(uri, CacheItem.Status.ERROR);
						String errorMessage = intent.getStringExtra("com.torbetix.albumlengkap.nissasabyan.extra.ERROR_MESSAGE");

						// A downloader message goes out in the FILE extra of AudioCache ERROR.
						// Without one, the generic error with an empty FILE is sent.
						if (errorMessage != null && errorMessage.length() > 0)
						{
							Intent broadcast = new Intent();
							broadcast.setAction("com.torbetix.albumlengkap.nissasabyan.AudioCache.broadcast.ERROR");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							broadcast.putExtra("com.torbetix.albumlengkap.nissasabyan.extra.FILE", errorMessage);
							broadcastManager.sendBroadcast(broadcast);
						}
						else
						{
							broadcastError();
						}
					}

					if (isCurrentFile || isQueued(uri))
					{
						if (queuedUrls != null)
						{
							queuedUrls.remove(uri);

							if (queuedUrls.isEmpty())
							{
								queuedUrls = null;
							}
						}

						activeDownloads--;

						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							flushCurrentCache();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * Handles saver results for the file in savingFileName only. Every outcome clears
	 * savingFileName, so a later save of that name can start, and then starts any pending load.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.torbetix.albumlengkap.nissasabyan.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				String fileName = intent.getStringExtra("com.torbetix.albumlengkap.nissasabyan.extra.FILENAME");

				if (fileName != null && fileName.equals(savingFileName))
				{
					// lastSaveTime takes the start time, not the finish time, so changes stamped
					// during the save stay newer than it and remain unsaved.
					lastSaveTime = saveStartTime;
					broadcastSaved(fileName);
					savingFileName = "";

					if (pendingFileName != null && pendingFileName.length() > 0)
					{
						startLoader(pendingFileName);
						pendingFileName = "";
					}
				}
			}
			else if ("com.torbetix.albumlengkap.nissasabyan.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				String fileName = intent.getStringExtra("com.torbetix.albumlengkap.nissasabyan.extra.FILENAME");

				if (fileName != null && fileName.equals(savingFileName))
				{
					broadcastCancelled(fileName);
					savingFileName = "";

					if (pendingFileName != null && pendingFileName.length() > 0)
					{
						startLoader(pendingFileName);
						pendingFileName = "";
					}
				}
			}
			else if ("com.torbetix.albumlengkap.nissasabyan.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				String fileName = intent.getStringExtra("com.torbetix.albumlengkap.nissasabyan.extra.FILENAME");

				if (fileName != null && fileName.equals(savingFileName))
				{
					broadcastError();
					savingFileName = "";

					if (pendingFileName != null && pendingFileName.length() > 0)
					{
						startLoader(pendingFileName);
						pendingFileName = "";
					}
				}
			}
		}
	}

	/**
	 * The callbacks are built here so every map created later can be wired to them. An initial map
	 * exists even before onCreate.
	 */
	public AudioCacheService()
	{
		super();

		queuedUrls = null;
		broadcastManager = null;
		activeDownloads = 0;
		// Turns per-item delete results from the map into DELETED broadcasts, or into an error
		// broadcast carrying the localized message with the path.
		cacheEventCallback = new AudioCacheMap.DeleteListener()
		{
			@Override
			public void onDeleteResult(String uri, String path, boolean ok)
			{
				if (ok)
				{
					broadcastDeleted(uri, path);
				}
				else
				{
					broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
				}
			}
		};

		cacheMap = new AudioCacheMap(cacheEventCallback);
		notificationManager = null;
		notificationBuilder = null;
		lastChangeTime = 0L;
		lastSaveTime = 0L;
		currentFileName = "";
		pendingFileName = "";
		statusListener = null;
		// Stamps lastChangeTime on every item status change, which is what makes hasUnsavedChanges
		// true. It then re-broadcasts the change and forwards it to statusListener if one is set.
		cacheStatusListener = new StatusCallback()
		{
			@Override
			public void onStatusChanged(String key, CacheItem.Status status)
			{
				lastChangeTime = System.currentTimeMillis();
				AudioCacheService.this.broadcastStatusChange(key, status);

				if (statusListener != null)
				{
					statusListener.onStatusChanged(key, status);
				}
			}
		};
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		int channelImportance = 0;

		broadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

		// Notification channels exist only from API 26. The "audio_cache" id must match the id
		// given to the notification builder. Low importance, with no lights or vibration, keeps
		// progress updates quiet.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			channelImportance = NotificationManager.IMPORTANCE_LOW;
			NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), channelImportance);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}

		// Covers a map that is null or the shared AudioCacheMap.EMPTY instance, so that status
		// callbacks are never attached to that shared instance.
		if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
		{
			cacheMap = new AudioCacheMap(cacheEventCallback);
		}

		cacheMap.statusCallback = cacheStatusListener;

		// Each receiver is created and registered only when its field is null, which keeps a
		// receiver from being registered twice. onDestroy nulls the fields again.
		if (downloaderReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.torbetix.albumlengkap.nissasabyan.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.torbetix.albumlengkap.nissasabyan.FileDownloader.broadcast.DOWNLOADING");
			intentFilter.addAction("com.torbetix.albumlengkap.nissasabyan.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("com.torbetix.albumlengkap.nissasabyan.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.torbetix.albumlengkap.nissasabyan.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();

			if (downloaderReceiver != null)
			{
				broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
			}
		}

		if (saverReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.torbetix.albumlengkap.nissasabyan.AudioCacheSaver.broadcast.SAVED");
			intentFilter.addAction("com.torbetix.albumlengkap.nissasabyan.AudioCacheSaver.broadcast.CANCELLED");
			intentFilter.addAction("com.torbetix.albumlengkap.nissasabyan.AudioCacheSaver.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();

			if (saverReceiver != null)
			{
				broadcastManager.registerReceiver(saverReceiver, intentFilter);
				savingFileName = "";
			}
		}

		if (loaderReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.torbetix.albumlengkap.nissasabyan.AudioCacheLoader.broadcast.LOADED");
			intentFilter.addAction("com.torbetix.albumlengkap.nissasabyan.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			intentFilter.addAction("com.torbetix.albumlengkap.nissasabyan.AudioCacheLoader.broadcast.CANCELLED");
			intentFilter.addAction("com.torbetix.albumlengkap.nissasabyan.AudioCacheLoader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();

			if (loaderReceiver != null)
			{
				broadcastManager.registerReceiver(loaderReceiver, intentFilter);
				loadingFileName = "";
			}
		}

		if (updaterReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.torbetix.albumlengkap.nissasabyan.AudioCacheUpdater.broadcast.SAVED");
			intentFilter.addAction("com.torbetix.albumlengkap.nissasabyan.AudioCacheUpdater.broadcast.CANCELLED");
			intentFilter.addAction("com.torbetix.albumlengkap.nissasabyan.AudioCacheUpdater.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();

			if (updaterReceiver != null)
			{
				broadcastManager.registerReceiver(updaterReceiver, intentFilter);
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		// Binding clients get a ServiceBinder wrapping this instance, so they can call the public
		// methods directly on the main service object.
		return new ServiceBinder<AudioCacheService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// START_NOT_STICKY: the system does not recreate the service after killing it unless start
		// intents are still pending.
		int ret = Service.START_NOT_STICKY;
		String action = intent.getAction();

		if (action.equals("com.torbetix.albumlengkap.nissasabyan.AudioCache.action.START"))
		{
			ret = Service.START_NOT_STICKY;
		}
		else if (action.equals("com.torbetix.albumlengkap.nissasabyan.AudioCache.action.SAVE_CACHE"))
		{
			String fileName = intent.getStringExtra("com.torbetix.albumlengkap.nissasabyan.extra.FILENAME");

			// SAVE_CACHE and LOAD_CACHE fall back to currentFileName when no name is given. If
			// both are empty, startSaver and startLoader do nothing.
			if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0)
			{
				fileName = currentFileName;
			}

			boolean onlyIfChanged = intent.getBooleanExtra("com.torbetix.albumlengkap.nissasabyan.extra.ONLY_IF_CHANGED", false);

			// With ONLY_IF_CHANGED set, the save is skipped when no status change is newer than
			// the last completed save.
			if (!onlyIfChanged || hasUnsavedChanges())
			{
				saveCache(fileName);
			}
		}
		else if (action.equals("com.torbetix.albumlengkap.nissasabyan.AudioCache.action.LOAD_CACHE"))
		{
			String fileName = intent.getStringExtra("com.torbetix.albumlengkap.nissasabyan.extra.FILENAME");

			if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0)
			{
				fileName = currentFileName;
			}

			startLoader(fileName);
		}
		else if (action.equals("com.torbetix.albumlengkap.nissasabyan.AudioCache.action.SET_ITEM"))
		{
		}
		else if (action.equals("com.torbetix.albumlengkap.nissasabyan.AudioCache.action.DOWNLOAD"))
		{
			String uri = intent.getStringExtra("com.torbetix.albumlengkap.nissasabyan.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.torbetix.albumlengkap.nissasabyan.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.torbetix.albumlengkap.nissasabyan.extra.AUTOPLAY", false);
			PendingIntent autoplayIntent = intent.getParcelableExtra("com.torbetix.albumlengkap.nissasabyan.extra.AUTOPLAY_INTENT");

			startDownload(uri, overwrite, autoplay, autoplayIntent);
		}
		else if (action.equals("com.torbetix.albumlengkap.nissasabyan.AudioCache.action.DELETE"))
		{
			String uri = intent.getStringExtra("com.torbetix.albumlengkap.nissasabyan.extra.FROM_URI");
			deleteCacheFile(uri);
		}

		return ret;
	}

	@Override
	public boolean onUnbind(Intent intent)
	{
		// Returning true makes the system call onRebind, not onBind, when clients bind again
		// later.
		return true;
	}

	@Override
	public void onDestroy()
	{
		// Receivers are unregistered before flushing and before cacheMap is cleared, so no
		// broadcast reaches a receiver after the map is gone.
		if (downloaderReceiver != null)
		{
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if (saverReceiver != null)
		{
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFileName = "";
		}

		if (loaderReceiver != null)
		{
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFileName = "";
		}

		if (updaterReceiver != null)
		{
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		flushCurrentCache();

		if (cacheMap != null)
		{
			cacheMap.statusCallback = null;
			cacheMap.deleteListener = null;
		}

		cacheMap = null;

		super.onDestroy();
	}

	/**
	 * Saves the current map under currentFileName only when hasUnsavedChanges is true. An empty
	 * currentFileName makes startSaver ignore the request.
	 */
	private void flushCurrentCache()
	{
		if (hasUnsavedChanges())
		{
			startSaver(currentFileName, cacheMap);
		}
	}

	@Override
	public void onTaskRemoved(Intent intent)
	{
		super.onTaskRemoved(intent);
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}

	/**
	 * The broadcast helpers below send only through LocalBroadcastManager, so they reach receivers
	 * in this app process. Each adds CATEGORY_DEFAULT.
	 */
	final void broadcastDownloading(String uri, String path)
	{
		Intent intent = new Intent();
		intent.setAction("com.torbetix.albumlengkap.nissasabyan.AudioCache.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.torbetix.albumlengkap.nissasabyan.extra.FROM_URI", uri);
		intent.putExtra("com.torbetix.albumlengkap.nissasabyan.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastSaved(String fileName)
	{
		Intent broadcast = new Intent();
		broadcast.setAction("com.torbetix.albumlengkap.nissasabyan.AudioCache.broadcast.SAVED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.torbetix.albumlengkap.nissasabyan.extra.FILENAME", fileName);
		broadcastManager.sendBroadcast(broadcast);
	}

	final void broadcastDownloaded(String uri, String path)
	{
		Intent broadcast = new Intent();
		broadcast.setAction("com.torbetix.albumlengkap.nissasabyan.AudioCache.broadcast.DOWNLOADED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.torbetix.albumlengkap.nissasabyan.extra.FROM_URI", uri);
		broadcast.putExtra("com.torbetix.albumlengkap.nissasabyan.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(broadcast);
	}

	final void broadcastLoaded(String fileName)
	{
		Intent broadcast = new Intent();
		broadcast.setAction("com.torbetix.albumlengkap.nissasabyan.AudioCache.broadcast.LOADED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.torbetix.albumlengkap.nissasabyan.extra.FILENAME", fileName);
		broadcastManager.sendBroadcast(broadcast);
	}

	final void broadcastCancelled(String fileName)
	{
		Intent broadcast = new Intent();
		broadcast.setAction("com.torbetix.albumlengkap.nissasabyan.AudioCache.broadcast.CANCELLED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.torbetix.albumlengkap.nissasabyan.extra.FILENAME", fileName);
		broadcastManager.sendBroadcast(broadcast);
	}

	final void broadcastDeleted(String uri, String filePath)
	{
		Intent broadcast = new Intent();
		broadcast.setAction("com.torbetix.albumlengkap.nissasabyan.AudioCache.broadcast.DELETED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.torbetix.albumlengkap.nissasabyan.extra.FROM_URI", uri);
		broadcast.putExtra("com.torbetix.albumlengkap.nissasabyan.extra.TO_PATH", filePath);
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * The generic error has an empty FILE and no ERROR_MESSAGE extra. broadcastErrorMessage fills
	 * both.
	 */
	final void broadcastError()
	{
		Intent broadcast = new Intent();
		broadcast.setAction("com.torbetix.albumlengkap.nissasabyan.AudioCache.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.torbetix.albumlengkap.nissasabyan.extra.FILE", "");
		broadcastManager.sendBroadcast(broadcast);
	}

	final void broadcastErrorMessage(String file, String error)
	{
		Intent broadcast = new Intent();
		broadcast.setAction("com.torbetix.albumlengkap.nissasabyan.AudioCache.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.torbetix.albumlengkap.nissasabyan.extra.ERROR_MESSAGE", error);
		broadcast.putExtra("com.torbetix.albumlengkap.nissasabyan.extra.FILE", file);
		broadcastManager.sendBroadcast(broadcast);
	}

	final void broadcastStatusChange(String key, CacheItem.Status status)
	{
		Intent broadcast = new Intent();
		broadcast.setAction("com.torbetix.albumlengkap.nissasabyan.AudioCache.broadcast.STATUS_CHANGE");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The status travels as its enum constant name, so receivers have to map it back with
		// valueOf.
		broadcast.putExtra("com.torbetix.albumlengkap.nissasabyan.extra.STATUS", status.name());
		broadcast.putExtra("com.torbetix.albumlengkap.nissasabyan.extra.FILE", key);
		broadcastManager.sendBroadcast(broadcast);
	}

	private void saveCache(String fileName)
	{
		startSaver(fileName, cacheMap);
	}

	private void startSaver(String fileName, AudioCacheMap map)
	{
		// A second save of the name already being saved is dropped. A save of a different name
		// replaces savingFileName, so results for the earlier name are then ignored.
		if (fileName != null && fileName.length() > 0 && map != null && !fileName.equals(savingFileName))
		{
			Intent intent = new Intent(this, AudioCacheSaver.class);
			// Only the name goes in the intent; the map itself is handed over through the static
			// registry under that name.
			AudioCacheService.putCacheMap(fileName, map);
			intent.putExtra("com.torbetix.albumlengkap.nissasabyan.extra.FILENAME", fileName);
			savingFileName = fileName;
			saveStartTime = System.currentTimeMillis();

			ContextCompat.startForegroundService(this, intent);
		}
	}

	final void startLoader(String fileName)
	{
		// A repeat load of the file already loading is dropped. The loader is started with plain
		// startService, unlike the saver's foreground start.
		if (fileName != null && fileName.length() > 0 && !fileName.equals(loadingFileName))
		{
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("com.torbetix.albumlengkap.nissasabyan.extra.FILENAME", fileName);
			loadingFileName = fileName;
			startService(intent);

			if (fileName.equals(pendingFileName))
			{
				pendingFileName = "";
			}
		}
	}

	/**
	 * Writes a notfound_ flag for the name into the private "AudioCacheService" preferences,
	 * applied asynchronously. mergeCacheFile reads it to skip files known to be gone.
	 */
	private static void markNotFound(Context context, String fileName)
	{
		if (fileName != null && fileName.length() > 0)
		{
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);

			if (prefs != null)
			{
				SharedPreferences.Editor edit = prefs.edit();

				if (edit != null)
				{
					edit.putBoolean("notfound_" + fileName, true);
					edit.apply();
				}
			}
		}
	}

	/**
	 * A null map removes the name's entry. The check is needed because ConcurrentHashMap rejects
	 * null values. Empty or null names are ignored.
	 */
	public static void putCacheMap(String fileName, AudioCacheMap cache)
	{
		if (fileName != null && fileName.length() > 0)
		{
			if (cacheRegistry == null)
			{
				cacheRegistry = new ConcurrentHashMap<String, AudioCacheMap>();
			}

			if (cacheRegistry != null)
			{
				if (cache != null)
				{
					cacheRegistry.put(fileName, cache);
				}
				else
				{
					cacheRegistry.remove(fileName);
				}
			}
		}
	}

	/**
	 * Returns null for an empty name, an unknown name, or when nothing has been registered yet.
	 */
	public static AudioCacheMap getCacheMap(String fileName)
	{
		AudioCacheMap map = null;

		if (fileName != null && fileName.length() > 0 && cacheRegistry != null)
		{
			map = cacheRegistry.get(fileName);
		}

		return map;
	}

	/**
	 * Asks the loader to load another cache file in merge-and-delete mode. The loader receiver
	 * then folds the current map into it, deletes the file and marks it not found. Files flagged
	 * not found and the current file are skipped.
	 */
	public final void mergeCacheFile(String fileName)
	{
		if (fileName.length() > 0)
		{
			boolean fileNotFound = false;

			if (fileName.length() > 0)
			{
				SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);

				if (prefs != null)
				{
					fileNotFound = prefs.getBoolean("notfound_" + fileName, false);
				}
			}

			if (!fileNotFound && !fileName.equals(currentFileName))
			{
				Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra("com.torbetix.albumlengkap.nissasabyan.extra.FILENAME", fileName);

				intent.putExtra("com.torbetix.albumlengkap.nissasabyan.extra.MERGE_AND_DELETE", true);
				startService(intent);
			}
		}
	}

	/**
	 * With a registered map for the name, it is reused and re-wired to this service's callbacks.
	 * Otherwise a fresh map is created, registered and filled by starting the loader. With
	 * mergeFrom true, the old current map's entries are merged into the new one.
	 */
	private void setCurrentFile(String fileName, boolean mergeFrom)
	{
		AudioCacheMap thisCache = getCacheMap(fileName);

		if (thisCache == null)
		{
			thisCache = new AudioCacheMap(cacheEventCallback);

			if (mergeFrom && cacheMap != null)
			{
				thisCache.mergeFrom(cacheMap);
			}

			cacheMap = thisCache;
			cacheMap.statusCallback = cacheStatusListener;
			putCacheMap(fileName, cacheMap);
			startLoader(fileName);
		}
		else
		{
			thisCache.deleteListener = cacheEventCallback;
			thisCache.statusCallback = cacheStatusListener;

			if (mergeFrom && cacheMap != null && thisCache != cacheMap)
			{
				thisCache.mergeFrom(cacheMap);
			}

			cacheMap = thisCache;
		}

		currentFileName = fileName;
	}

	/**
	 * Switching from a named file registers and saves the old map first, then switches without
	 * merging. With no current name, the new file absorbs the entries gathered so far. The same
	 * name does nothing.
	 */
	public final void changeCurrentFile(String fileName)
	{
		if (fileName.length() > 0)
		{
			if (cacheMap != null)
			{
				if (fileName.equals(currentFileName))
				{
					return;
				}

				if (currentFileName != null && currentFileName.length() > 0)
				{
					putCacheMap(currentFileName, cacheMap);
					saveCache(currentFileName);
				}
				else
				{
					setCurrentFile(fileName, true);
					return;
				}
			}

			setCurrentFile(fileName, false);
		}
	}

	private boolean hasUnsavedChanges()
	{
		// Equal timestamps count as saved. With a change at 5000 ms and a save at 4000 ms this is
		// true; a later save at 6000 ms makes it false. lastSaveTime is set only when the saver
		// reports SAVED for the file it was given, to the time that save started, so a change
		// made while it ran still counts as unsaved.
		return lastChangeTime > lastSaveTime;
	}

	/**
	 * The ArraySet is created on first use. Adding a URI that is already present changes nothing.
	 */
	private void markQueued(String uri)
	{
		if (queuedUrls == null)
		{
			queuedUrls = new ArraySet<String>();
		}

		queuedUrls.add(uri);
	}

	final boolean isQueued(String uri)
	{
		return queuedUrls != null && uri != null && queuedUrls.contains(uri);
	}

	public final boolean download(String uri)
	{
		return startDownload(uri, false, false, null);
	}

	/**
	 * Built once and cached, so later calls share one builder. Callers overwrite the content text
	 * and progress before each build.
	 */
	private NotificationCompat.Builder getNotificationBuilder()
	{
		if (notificationBuilder == null)
		{
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
				.setContentTitle(getString(R.string.status_downloading))
				.setCategory(NotificationCompat.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setTicker("")
				.setOnlyAlertOnce(true) // progress updates don't alert again
				.setOngoing(true)
				.setShowWhen(false);
		}

		return notificationBuilder;
	}

	/**
	 * Returns true when the URI is already queued, already cached, or a download was started.
	 * Returns false when there is no map, the URI is empty, or external storage is not writable.
	 */
	public final boolean startDownload(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
	{
		Notification notification;

		if (isQueued(uri))
		{
			return true;
		}

		notification = getNotificationBuilder()
			.setContentText("")
			.build();

		if (cacheMap != null && uri != null && uri.length() > 0)
		{
			// The overwrite argument only skips this cache check. The downloader is always sent
			// OVERWRITE false.
			if (!overwrite && cacheMap.hasEntry(uri))
			{
				String filePath = cacheMap.getFilePath(uri);

				// A cached entry whose file still exists is reported as ALREADY_IN_CACHE with
				// status READY. Autoplay then fires right away, without a download.
				if (new File(filePath).exists())
				{
					cacheMap.setStatus(uri, CacheItem.Status.READY);

					Intent broadcast = new Intent();
					broadcast.setAction("com.torbetix.albumlengkap.nissasabyan.AudioCache.broadcast.ALREADY_IN_CACHE");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.torbetix.albumlengkap.nissasabyan.extra.FROM_URI", uri);
					broadcast.putExtra("com.torbetix.albumlengkap.nissasabyan.extra.TO_PATH", filePath);
					broadcastManager.sendBroadcast(broadcast);

					try
					{
						if (autoplay && autoplayIntent != null)
						{
							autoplayIntent.send();
						}
					}
					catch (PendingIntent.CanceledException e)
					{

					}
					return true;
				}
			}

			if (StorageUtils.isExternalStorageWritable())
			{
				cacheMap.setStatus(uri, CacheItem.Status.QUEUED);
				// The cache directory is created first so the downloader can write to the path
				// recorded in the map.
				new File(cacheMap.getDirectory()).mkdirs();
				String filePath = cacheMap.createFilePath(uri);
				cacheMap.setFilePath(uri, filePath);

				Intent intent = new Intent(this, FileDownloader.class);
				intent.putExtra("com.torbetix.albumlengkap.nissasabyan.extra.FROM_URI", uri);
				intent.putExtra("com.torbetix.albumlengkap.nissasabyan.extra.TO_PATH", cacheMap.getFilePath(uri));
				intent.putExtra("com.torbetix.albumlengkap.nissasabyan.extra.ACCEPT_HEADER", "audio/*");
				intent.putExtra("com.torbetix.albumlengkap.nissasabyan.extra.AUTOPLAY", autoplay);
				// Tagging the download with currentFileName lets FileDownloaderReceiver tell
				// replies for the current file from replies for a file switched away from
				// meanwhile.
				intent.putExtra("com.torbetix.albumlengkap.nissasabyan.extra.AUDIO_CACHE_FILENAME", currentFileName);
				intent.putExtra("com.torbetix.albumlengkap.nissasabyan.extra.TIMESTAMP", System.currentTimeMillis());

				if (autoplayIntent != null)
				{
					intent.putExtra("com.torbetix.albumlengkap.nissasabyan.extra.AUTOPLAY_INTENT", autoplayIntent);
				}

				intent.putExtra("com.torbetix.albumlengkap.nissasabyan.extra.OVERWRITE", false);
				// text/html is refused as a download result.
				ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
				unacceptableMimeTypes.add("text/html");
				intent.putStringArrayListExtra("com.torbetix.albumlengkap.nissasabyan.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
				// The counter rises and the service goes foreground only for a download that is
				// started; each terminal downloader or updater event for a queued URI lowers it again.
				activeDownloads++;
				startForeground(R.id.audio_download_notification, notification);
				startService(intent);
				markQueued(uri);
				return true;
			}
		}

		return false;
	}

	/**
	 * Only QUEUED or DOWNLOADING items are cancelled. The queue and the counter are cleaned up
	 * later, when the downloader's CANCELLED broadcast arrives.
	 */
	public final void cancelDownload(String uri)
	{
		if (cacheMap != null && uri != null && uri.length() > 0)
		{
			CacheItem.Status status = cacheMap.getStatus(uri);

			if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING)
			{
				Intent intent = new Intent("com.torbetix.albumlengkap.nissasabyan.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);

				intent.putExtra("com.torbetix.albumlengkap.nissasabyan.extra.FROM_URI", uri);
				intent.putExtra("com.torbetix.albumlengkap.nissasabyan.extra.TIMESTAMP", System.currentTimeMillis());
				intent.putExtra("com.torbetix.albumlengkap.nissasabyan.extra.AUDIO_CACHE_FILENAME", currentFileName);
				startService(intent);
			}
		}
	}

	/**
	 * Returns true whenever storage is writable and the map has the entry, even when there is no
	 * path. The outcome of the actual deletion comes later as DELETED or as an error broadcast.
	 */
	public final boolean deleteCacheFile(final String uri)
	{
		if (cacheMap != null && uri != null && uri.length() > 0 && StorageUtils.isExternalStorageWritable() && cacheMap.hasEntry(uri))
		{
			final String path = cacheMap.getFilePath(uri);

			if (path != null && path.length() > 0)
			{
				if (new File(path).exists())
				{
					FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback()
					{
						@Override
						public void onDeleted(boolean success)
						{
							if (success)
							{
								cacheMap.setFlag(uri, false);
								cacheMap.setStatus(uri, CacheItem.Status.READY);
								broadcastDeleted(uri, path);
							}
							else
							{
								broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
							}
						}
					});

					deleteTask.execute(path);
				}
				else
				{
					cacheMap.setFlag(uri, false);
					cacheMap.setStatus(uri, CacheItem.Status.READY);
				}
			}

			return true;
		}

		return false;
	}

	/**
	 * After onDestroy clears the map, getCacheItem returns CacheItem.empty(), the boolean queries
	 * return false, the setters do nothing and getFilePath returns "".
	 */
	public final CacheItem getCacheItem(String key)
	{
		if (cacheMap != null)
		{
			return cacheMap.getItem(key);
		}

		return CacheItem.empty();
	}

	public final boolean isDownloaded(String key)
	{
		if (cacheMap != null)
		{
			return cacheMap.isDownloaded(key);
		}

		return false;
	}

	public final boolean hasEntry(String key)
	{
		if (cacheMap != null)
		{
			return cacheMap.hasEntry(key);
		}

		return false;
	}

	public final void setFlag(String key, boolean newState)
	{
		if (cacheMap != null)
		{
			cacheMap.setFlag(key, newState);
		}
	}

	public final void setPosition(String key, int position)
	{
		if (cacheMap != null)
		{
			cacheMap.setPosition(key, position);
		}
	}

	public final void setItemStatus(String key, CacheItem.Status status)
	{
		if (cacheMap != null)
		{
			cacheMap.setStatus(key, status);
		}
	}

	public final String getFilePath(String key)
	{
		if (cacheMap != null)
		{
			return cacheMap.getFilePath(key);
		}

		return "";
	}

}
