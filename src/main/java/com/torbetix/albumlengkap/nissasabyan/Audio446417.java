/*
 * Shows a list of audio tracks with player controls and keeps it in step with a bound playback
 * service and a bound download-cache service. onCreate either builds the playlist from resource
 * arrays or asks the playlist manager service to load or expand it. onStart binds both services
 * and registers local broadcast receivers, and onStop undoes all of it. Playlist, service and
 * cache state meet in the shared playlist field, which the adapter, the playback service and the
 * manager can all hold. Shuffle and repeat modes persist in private preferences, and per-track
 * context actions (set as a system sound, share, track info, download) run through permission and
 * dialog callbacks.
 */
package com.torbetix.albumlengkap.nissasabyan;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.torbetix.albumlengkap.nissasabyan.AudioService.State;
import com.torbetix.albumlengkap.nissasabyan.Playlist.Advance;
import com.torbetix.albumlengkap.nissasabyan.Playlist.RepeatMode;
import com.torbetix.albumlengkap.nissasabyan.Playlist.ShuffleMode;
import com.torbetix.albumlengkap.nissasabyan.Playlist.Trigger;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the transport buttons and as the row and context-menu listener
 * that PlaylistAdapter calls back into, so selecting or long-pressing a row ends up in
 * onTrackRowSelected and onCreateRowContextMenu.
 */
public class Audio446417 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.PlaylistRowListener, PlaylistAdapter.PlaylistContextListener
{
	private static boolean enabled = true;

	/**
	 * Static, so one reachability record is shared by every instance of this activity;
	 * isParentReachable asks it under the "material" key.
	 */
	private static ParentReachability sharedState = new ParentReachability();

	@Override protected boolean isParentReachable() { return sharedState.isReachable(this, "material"); }
	@Override public String[] getParentClassNamesArray()
	{
		// The parent activity class names come from a string-array resource, not from code.
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	@Override protected String getActivityTitleForAnalytics() { return getString(R.string.Audio446417_activity_title); }
	@Override protected void setContentView() { setContentView(R.layout.audio_main); }

	private static String getAnalyticsEventName()
	{
		// Lower-casing "Audio" and appending the suffix gives "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	private int toolbarColor;
	/**
	 * Both start as the same translucent white and are overwritten by applyToolbarColors;
	 * secondaryColor is derived from accentColor, and the icon updaters tint "on" states with
	 * accent and "off" states with secondary.
	 */
	private int accentColor = 0xdfffffff, secondaryColor = 0xdfffffff;
	/**
	 * This private file holds only the REPEAT_MODE and PLAYLIST_MODE names; list scroll and player
	 * state go to getPreferences, which is a different file.
	 */
	private SharedPreferences getPrefs() { return getSharedPreferences("com.torbetix.albumlengkap.nissasabyan.AudioActivity", Context.MODE_PRIVATE); }

	private MenuItem refreshItem;
	private ImageButton playButton, pauseButton;

	/**
	 * Picked once in onCreate while still -1; the share actions use it to name the default art
	 * when no track text is available.
	 */
	int defaultArtIndex = -1;
	/**
	 * Group id and track position of a sound action waiting on a permission or settings screen; -1
	 * in both means nothing is pending, and every outcome path resets them to -1.
	 */
	private int pendingAction = -1, pendingArg = -1;

	private StreamType playerType = StreamType.STREAM;
	private Toast toast = null;

	/**
	 * serviceStarting covers the gap between bindService and onServiceConnected, so onStart does
	 * not bind twice; onStop unbinds if either it or serviceBound is set.
	 */
	private boolean serviceBound = false, serviceStarting = false, cacheBound, playlistExpandable, playFirstOnLoad, configChanging;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra; consumed once by
	 * onServiceConnected or refreshAdapter, whichever has both playlist and service first, then
	 * reset to -1.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Last text given to setTrackTitle; it survives recreation through the saved state and is
	 * compared with the no_track string to decide whether a new title may replace it.
	 */
	private String statusText;

	private boolean allowRingtone = true;
	private boolean allowNotificationSound = true;
	private boolean allowAlarmSound = true;
	private boolean allowShare = true;
	private boolean sendMenu = true;

	private int rotation = -1;

	//-------------------------------------------------------------------------------------
	// ServiceConnection for when we bind to the AudioService.
	//-------------------------------------------------------------------------------------
	private AudioService audioService;
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override public final void onServiceConnected(ComponentName name, IBinder binder)
		{
			// The binder is cast to ServiceBinder and the service taken from its serviceRef; the
			// null checks below allow for get() returning null.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			// Runs before the playlist hand-off so the seek bar and buttons reflect whatever the
			// service is already doing.
			updateControls();
			if ((audioService != null) && isPlayingCurrentPlaylist())
			{
				// A paused service on this playlist stops the elapsed-time blink that
				// updateControls may have started.
				if ((audioService.getState() == State.Paused) && (blinkTimer != null))
				{
					blinkTimer.stop();
				}
			}
			if ((playlist != null) && (audioService != null))
			{
				Playlist audioServicePlaylist = audioService.getPlaylist();
				// An empty or missing service playlist is replaced by ours from the start, with no
				// kept position.
				if ((audioServicePlaylist == null) || (audioServicePlaylist.size() == 0))
				{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setKeepPosition(false);
				}
				else if (playlist.matches(audioServicePlaylist))
				{
					// When the service already holds a matching playlist, its instance is adopted
					// so the activity, adapter and service all share one object and its current
					// index.
					playlist = audioServicePlaylist;
					audioService.startIndex = 0;
					audioService.setKeepPosition(false);
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.setPlaylist(playlist);
					}
				}

				// An explicit track from the intent wins over playFirstOnLoad; both are cleared so
				// a later reconnect does not start playback again.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					playFirstOnLoad = false;
				}
				else if (playFirstOnLoad)
				{
					playTrack(0);
					playFirstOnLoad = false;
				}
			}
			// The icons follow the stored modes, which may differ from what the service reported.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override public final void onServiceDisconnected(ComponentName name)
		{
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};

	//-------------------------------------------------------------------------------------
	// ServiceConnection for when we bind to the AudioCacheService.
	//-------------------------------------------------------------------------------------
	private AudioCacheService cacheService;
	private CacheLoadTask metadataTask;
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override public final void onServiceConnected(ComponentName name, IBinder binder)
		{
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;

			// The shared cache file is made current and this activity's own cache file is merged
			// into it before the cache pass reads any entry.
			cacheService.changeCurrentFile("audio_cache.dat");
			cacheService.mergeCacheFile("Audio446417_cache.dat");
			// syncCache does nothing while playlist is still null; refreshAdapter calls it again
			// once a playlist arrives.
			syncCache();
		}

		@Override public final void onServiceDisconnected(ComponentName name)
		{
			// metadataTask is cleared along with the bound flag.
			cacheBound = false;
			metadataTask = null;
		}
	};

	//-------------------------------------------------------------------------------------
	// Background task that brings the cached state of every playlist item in line with the
	// files on storage and with what the player is currently doing.
	//-------------------------------------------------------------------------------------
	private CacheLoadTask cacheTask;

	/**
	 * Runs the cache pass once both the cache service and the playlist are there.
	 */
	private void syncCache()
	{
		// Needs both the cache service and a playlist; a pass already running is cancelled so only
		// the newest one reports back.
		if ((cacheService != null) && (playlist != null))
		{
			if (cacheTask != null) { cacheTask.cancel(true); }
			cacheTask = new CacheLoadTask();
			cacheTask.execute();
		}
	}

	/**
	 * Runs the reconciliation on a worker thread and returns a Boolean telling onPostExecute
	 * whether any cache entry was changed.
	 */
	final class CacheLoadTask extends AsyncTask<Object, Object, Object>
	{
		/**
		 * For each item with a cache entry, a cached flag whose file is gone or whose storage is
		 * disabled is cleared, and a DOWNLOADED entry is flagged cached if its file exists or
		 * reset to NONE if not. For example an entry with cached set while caching is turned off
		 * gets its flag cleared and changed becomes true. With a playback service present it also
		 * starts queued downloads and rewrites playback statuses.
		 */
		@Override protected final Object doInBackground(Object... params)
		{
			boolean changed = false;
			if ((playlist != null) && (cacheService != null))
			{
				boolean storageAvailable = CacheSettings.isCacheEnabled();
				boolean downloadAllowed = CacheSettings.isAutoDownloadEnabled();
				if (audioService != null)
				{
					boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
					// When the service plays another playlist the current item is the empty
					// placeholder, so isSameAs is never asked to compare against null.
					AudioItem currentItem = isCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
					int count = playlist.size();
					// The loop checks isCancelled on each item so cancel(true) from syncCache or
					// onStop ends the pass early.
					for (int i = 0; (i < count) && !isCancelled(); i++)
					{
						AudioItem audioItem = playlist.get(i);
						if (audioItem == null) { continue; }

						String url = audioItem.url;
						boolean isCurrentItem = audioItem.isSameAs(currentItem);
						if (cacheService.hasEntry(url))
						{
							CacheItem cacheItem = cacheService.getCacheItem(url);
							if (cacheItem.cached)
							{
								if (!(storageAvailable && cachedFileExists(cacheItem.fileName)))
								{
									cacheService.setFlag(url, false);
									changed = true;
								}
							}
							else if (cacheItem.status == CacheItem.Status.DOWNLOADED)
							{
								if (storageAvailable && cachedFileExists(cacheItem.fileName))
								{
									cacheService.setFlag(url, true);
								}
								else
								{
									cacheService.setItemStatus(url, CacheItem.Status.NONE);
								}
								changed = true;
							}

							// A QUEUED entry is downloaded only when auto-download is on and the
							// item is downloadable and not a live stream; otherwise PLAYING or
							// STREAMING on any item that is not the service's current one becomes
							// STOPPED.
							CacheItem.Status status = cacheItem.status;
							if (downloadAllowed && (status == CacheItem.Status.QUEUED))
							{
								if (audioItem.isDownloadable() && !audioItem.streamType.isLive())
								{
									cacheService.download(audioItem.url);
								}
							}
							else if (((status == CacheItem.Status.PLAYING) || (status == CacheItem.Status.STREAMING)) && (!isCurrentPlaylist || !isCurrentItem))
							{
								cacheService.setItemStatus(url, CacheItem.Status.STOPPED);
								changed = true;
							}
						}

						// The current item's status is overwritten from the live player state even
						// when no cache entry existed at the hasEntry check.
						if (isCurrentPlaylist && isCurrentItem)
						{
							// Playing maps to STREAMING or PLAYING depending on isStreaming,
							// paused maps to PAUSED, and any other player state leaves the status
							// as it was.
							if (audioService.isPlaying())
							{
								if (audioService.isStreaming())
								{
									cacheService.setItemStatus(url, CacheItem.Status.STREAMING);
								}
								else
								{
									cacheService.setItemStatus(url, CacheItem.Status.PLAYING);
								}
								changed = true;
							}
							else if (audioService.isPaused())
							{
								cacheService.setItemStatus(url, CacheItem.Status.PAUSED);
								changed = true;
							}
						}
					}
				}
				else
				{
					// Without a playback service only the file-state checks run; playback statuses
					// are not touched.
					int count = playlist.size();
					for (int i = 0; (i < count) && !isCancelled(); i++)
					{
						AudioItem audioItem = playlist.get(i);
						if (audioItem == null) { continue; }

						String url = audioItem.url;
						if (cacheService.hasEntry(url))
						{
							CacheItem cacheItem = cacheService.getCacheItem(url);
							if (cacheItem.cached)
							{
								if (!(storageAvailable && cachedFileExists(cacheItem.fileName)))
								{
									cacheService.setFlag(url, false);
									changed = true;
								}
							}
							else if (cacheItem.status == CacheItem.Status.DOWNLOADED)
							{
								if (storageAvailable && cachedFileExists(cacheItem.fileName))
								{
									cacheService.setFlag(url, true);
								}
								else
								{
									cacheService.setItemStatus(url, CacheItem.Status.NONE);
								}
								changed = true;
							}
						}
					}
				}
			}
			// The result is boxed so it can pass through the Object-typed AsyncTask result.
			return new Boolean(changed);
		}

		@Override protected final void onPostExecute(Object result)
		{
			Boolean notify = (Boolean) result;
			// The list is redrawn only when the pass was not cancelled and something actually
			// changed.
			if (!isCancelled() && notify && (recyclerView != null))
			{
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}

		/**
		 * A cancelled pass posts nothing, so the rows keep their previous state.
		 */
		@Override protected final void onCancelled() {}
	}

	private boolean cachedFileExists(String path)
	{
		// Null or empty names count as missing; the name is resolved to a full path by the cache
		// service before the existence check.
		return (cacheService != null) && (path != null) && (path.length() > 0) && new File(cacheService.getFilePath(path)).exists();
	}

	//-------------------------------------------------------------------------------------
	// BroadcastReceiver used to receive broadcasts from the audio service.
	//-------------------------------------------------------------------------------------
	private final Handler handler = new Handler();
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver ringtoneReceiver;

	/**
	 * Reacts to playback-service broadcasts by updating the seek bar, time labels, title and
	 * play/pause buttons.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			// If we're not playing the current playlist, ignore the intent.
			if (!isPlayingCurrentPlaylist()) { return; }

			if ("com.torbetix.albumlengkap.nissasabyan.broadcast.STATE_CHANGED".equals(action))
			{
				String stateName = intent.getStringExtra("com.torbetix.albumlengkap.nissasabyan.extra.STATE");
				intent.getIntExtra("com.torbetix.albumlengkap.nissasabyan.extra.PLAYER_TYPE", 0);

				// Enum.valueOf throws if the extra is missing or names no State.
				State state = State.valueOf(stateName);
				switch(state)
				{
				case Paused:
					updatePlayPauseButtons(false);
					if (blinkTimer != null) { blinkTimer.stop(); }
					break;

				// seekBar is nulled in onStop, so it is looked up again before being reset; the
				// title is cleared unless it already shows the no_track text.
				case Stopped:
					if (seekBar == null) { seekBar = (SeekBar) findViewById(R.id.seekbar); }
					if (seekBar != null) { seekBar.setProgress(0); }
					setCurrentTimeText("0:00");
					updatePlayPauseButtons(false);
					startBlink();
					if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) { setTrackTitle(""); }
					break;

				// While preparing, the pause button shows and the time resets to 0:00 until
				// positions arrive.
				case Preparing:
					if (audioService != null) { setTrackTitle(audioService.getNowPlayingText()); }
					updatePlayPauseButtons(true);
					startBlink();
					if (seekBar != null) { seekBar.setProgress(0); }
					setCurrentTimeText("0:00");
					break;

				case Playing:
					// updateControls resets the seek range to the new duration and schedules
					// progressUpdater.
					updateControls();
					updatePlayPauseButtons(true);
					startBlink();
					break;

				default:
					break;
				}

				// Every state change redraws the rows so each one shows its new playback state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) { adapter.notifyDataSetChanged(); }
			}

			// Move the SeekBar's progress indicator and update the time elapsed.
			else if ("com.torbetix.albumlengkap.nissasabyan.broadcast.POSITION_CHANGED".equals(action))
			{
				// Positions that arrive while no seek bar is known are dropped.
				if (seekBar != null)
				{
					int position = intent.getIntExtra("com.torbetix.albumlengkap.nissasabyan.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormat.format(position));
				}
			}

			// The service reports a new "now playing" text; show it as the track title.
			else if ("com.torbetix.albumlengkap.nissasabyan.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String text = intent.getStringExtra("com.torbetix.albumlengkap.nissasabyan.extra.NOW_PLAYING_TEXT");
				// A non-empty text is blanked when the service is stopped and the title is not the
				// no_track text; a null or empty text becomes the no_track string instead.
				if ((text != null) && (text.length() != 0))
				{
					if ((audioService != null) && (audioService.getState() == State.Stopped) &&
							(statusText != null) && !statusText.equals(getString(R.string.no_track)))
					{
						text = "";
					}
				}
				else
				{
					text = getString(R.string.no_track);
				}
				setTrackTitle(text);
			}

			else if ("com.torbetix.albumlengkap.nissasabyan.broadcast.ERROR".equals(action))
			{
				// A null error message leaves the title unchanged.
				String message = intent.getStringExtra("com.torbetix.albumlengkap.nissasabyan.extra.ERROR_MESSAGE");
				if (message != null)
				{
					setTrackTitle(message);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Handles results from the playlist manager service: a loaded or expanded playlist replaces
	 * the current one, a failed load starts an expansion, and an expansion error stops the refresh
	 * spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			if ("com.torbetix.albumlengkap.nissasabyan.Audio446417.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before the playlist field is replaced, so it compares the service's
				// list with the old playlist; true also when the service has no playlist.
				boolean newPlaylist = ((audioService != null) &&
						((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist)));
				// The stored modes are read first and copied onto the loaded playlist, so a loaded
				// file does not override the user's choice.
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();

				// The manager publishes its result through a static current playlist rather than
				// in the broadcast.
				Playlist loadedPlaylist = Audio446417_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshAdapter();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// Only this LOADED path saves here; expansions ask the manager to save through
					// SAVE_AFTER_EXPANDING.
					savePlaylistToFile();
					// newPlaylist can only be true with a non-null service, so audioService is
					// safe to use here.
					if (newPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updateControls();
					if ((audioService != null) && isPlayingCurrentPlaylist())
					{
						if ((audioService.getState() == State.Paused) && (blinkTimer != null))
						{
							blinkTimer.stop();
						}
					}
				}
			}

			else if ("com.torbetix.albumlengkap.nissasabyan.Audio446417.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// A failed load falls back to building the playlist from the resource arrays.
				expandPlaylist();
			}

			else if ("com.torbetix.albumlengkap.nissasabyan.Audio446417.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean newPlaylist = ((audioService != null) &&
						((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist)));
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio446417_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshAdapter();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					if (newPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				// The spinner stops even when the manager has no playlist to hand over.
				stopRefreshAnimation();
			}

			else if ("com.torbetix.albumlengkap.nissasabyan.Audio446417.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String status = intent.getStringExtra("com.torbetix.albumlengkap.nissasabyan.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					// Enum.valueOf throws if the status names no PlaylistStatus; only
					// ERROR_EXPANDING changes anything here.
					PlaylistStatus pstatus = PlaylistStatus.valueOf(status);
					switch(pstatus)
					{
					case ERROR_LOADING:
						break;

					case ERROR_SAVING:
						break;

					case ERROR_EXPANDING:
						stopRefreshAnimation();
						break;

					default:
						break;
					}
				}
			}
		}
	}

	// Carries the service's current track and player state over to the given playlist, then hands it to the service.
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Nothing happens without a service or a new list; a service with no playlist simply
		// receives the new one.
		if ((audioService != null) && (newPlaylist != null))
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.prepareMatch();
				// When the lists differ but still match, the service's current track is located in
				// the new list. Its own index is kept if the item there is the service's current
				// item; otherwise the current item is searched by indexOf, then by URL. For
				// example, a track at index 3 in the old list that sits at index 5 after expansion
				// gives 5.
				if (!servicePlaylist.isEqualTo(playlist))
				{
					// A service list that does not match this one is left alone and the new list
					// is not handed over.
					if (!servicePlaylist.matches(newPlaylist)) { return; }

					int currentIndex = servicePlaylist.getCurrentIndex();
					if ((currentIndex == -1) || !AudioItem.areSame(servicePlaylist.get(currentIndex), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							currentIndex = newPlaylist.indexOf(currentItem);
							if (currentIndex == -1) { currentIndex = newPlaylist.indexOfUrl(currentItem.url); }
						}
						else
						{
							currentIndex = -1;
						}
					}
					// An index of -1, or one out of range for the new list, leaves the new list's
					// current index unchanged.
					if (newPlaylist.isValidIndex(currentIndex))
					{
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				// The service's player state is copied even when the lists are equal, so rows show
				// the right state.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	//-------------------------------------------------------------------------------------
	// Receives the results of SetRingtoneService; neither result needs handling here.
	//-------------------------------------------------------------------------------------
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Shared by the adapter and, after setPlaylist, by the playback service; replaced on load or
	 * expansion, or swapped for the service's instance when they match.
	 */
	private Playlist playlist;
	private TextView trackTitleView, currentTimeView, totalTimeView;
	private SeekBar seekBar;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * False whenever either side is missing or the service holds a non-matching playlist.
	 */
	private boolean isPlayingCurrentPlaylist() { return (audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist()); }

	/**
	 * Builds the view, restores saved dialog and refresh state, then either starts a load, builds
	 * the playlist directly, or waits for a manager already busy; the services are bound later, in
	 * onStart.
	 */
	@Override public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio446417_activity_title);

		ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlsStub != null)
		{
			// With NO_ID as the inflated id, the inflated root keeps the id from its own layout.
			controlsStub.setLayoutResource(R.layout.music_controls);
			controlsStub.setInflatedId(View.NO_ID);
			if (controlsStub.inflate() == null)
			{
				controlsStub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) { playButton = (ImageButton) findViewById(R.id.play); }
		if (playButton != null) { playButton.setOnClickListener(this); }

		if (pauseButton == null) { pauseButton = (ImageButton) findViewById(R.id.pause); }
		if (pauseButton != null) { pauseButton.setOnClickListener(this); }

		final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) { prevButton.setOnClickListener(this); }

		final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) { nextButton.setOnClickListener(this); }

		final ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) { shuffleIndicator.setOnClickListener(this); }

		final ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) { repeatIndicator.setOnClickListener(this); }

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// setHasFixedSize tells RecyclerView that its own size does not change with adapter
		// content.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (defaultArtIndex == -1) { defaultArtIndex = ThemeHelper.randomArtIndex(this); }
		boolean gettingInfo = false;

		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
			lastBadHtml = savedInstanceState.getString(LAST_BAD7_HTML);
			pendingItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
			// A saved pending item means a track-info lookup was under way, which the load below
			// treats like an open info dialog.
			if (pendingItem != null) { gettingInfo = true; }
			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(STATUS_TEXT);
			if (statusText != null) { setTrackTitle(statusText); }

			refreshAnimating = savedInstanceState.getBoolean(REFRESH_ANIMATING);
			needsRefresh = savedInstanceState.getBoolean(NEEDS_REFRESH);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE);
		}

		Intent intent = getIntent();
		if (intent != null)
		{
			// -1 when the extra is absent, so no track is auto-played.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		playFirstOnLoad = false;

		// If the manager is idle, expandable playlists are loaded from file through the manager
		// and fixed ones are built here from the resource arrays.
		if (!Audio446417_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio446417_track_types, R.array.Audio446417_track_files);
			if (playlistExpandable)
			{
				needsRefresh = true;
				// A maximum age of 0 is sent while track info was shown or being fetched,
				// otherwise one day (86,400,000 ms).
				loadPlaylist(( (showingTrackInfo || gettingInfo) ? 0L : DateUtils.DAY_IN_MILLIS ));
			}
			else
			{
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.playlistPath = "Audio446417/playlist_871506_245788_446417";
				Playlist.PlaylistBuilder trackBuilder = builder.withTracks(
						this, R.array.Audio446417_track_files, R.array.Audio446417_track_titles, R.array.Audio446417_track_descriptions, R.array.Audio446417_track_types);
				// The fixed playlist gets the same path, id and stored modes that expandPlaylist
				// gives its builder.
				trackBuilder.trigger = Trigger.AUTOMATIC;
				trackBuilder.shuffleMode = getShuffleMode();
				trackBuilder.repeatMode = getRepeatMode();
				trackBuilder.playlistId = getClass().getName();
				playlist = trackBuilder.build();
				// Installs or updates the adapter and runs the cache pass, which waits until the
				// cache service is bound.
				refreshAdapter();
			}
		}
		else
		{
			// While the manager is busy, a fresh start recomputes the flags and a recreated
			// activity keeps its restored ones; the result arrives later through the receiver
			// registered in onStart.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio446417_track_types, R.array.Audio446417_track_files);
				needsRefresh = playlistExpandable;
			}
			if (Audio446417_PlaylistManager.isExpanding(this))
			{
				startRefreshAnimation();
			}
		}

		// Makes the hardware volume keys adjust the music stream while this screen is visible.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// show a banner ad
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Remember the starting rotation.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		// The rotation is recorded only when a display is available.
		if (display != null) { rotation = display.getRotation(); }
		// -1 asks applyToolbarColors to take the accent from the toolbar theme.
		applyToolbarColors(-1);
	}

	/**
	 * color -1 takes the accent from the toolbar theme's primary color, any other value is used as
	 * given. Since -1 is 0xFFFFFFFF, an opaque white argument also falls back to the theme. The
	 * secondary color comes from the same theme, or equals the accent when the theme attribute
	 * does not resolve. Transport icons and time labels get the accent, shuffle and repeat the
	 * secondary.
	 */
	private void applyToolbarColors(int color)
	{
		if (color  == -1)
		{
			int themeId = ThemeAttrs.resolveAttr(this, R.attr.toolbar_theme);
			if (themeId != 0)
			{
				accentColor = ThemeAttrs.getPrimaryColor(ThemeAttrs.getTheme(this, themeId));
			}
		}
		else
		{
			accentColor = color;
		}
		secondaryColor = accentColor;
		int themeId = ThemeAttrs.resolveAttr(this, R.attr.toolbar_theme);
		if (themeId != 0)
		{
			secondaryColor = ThemeAttrs.getSecondaryColor(ThemeAttrs.getTheme(this, themeId), accentColor);
		}

		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) { play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN); }

		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) { pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN); }

		TextView title = (TextView) findViewById(R.id.track_title);
		if (title != null) { title.setTextColor(accentColor); }

		TextView ct = (TextView) findViewById(R.id.time_current);
		if (ct != null) { ct.setTextColor(accentColor); }

		ImageView previous = (ImageView) findViewById(R.id.prev);
		if (previous != null) { previous.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN); }

		ImageView next = (ImageView) findViewById(R.id.next);
		if (next != null) { next.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN); }

		ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) { shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN); }

		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeat != null) { repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN); }

		TextView total = (TextView) findViewById(R.id.time_total);
		if (total != null) { total.setTextColor(accentColor); }
	}

	@Override protected void onToolbarSwatchReady(int color, int textColor)
	{
		// A -1 swatch leaves the controls' background alone, but the text color is still applied,
		// so -1 there also falls back to the theme.
		if (color != -1)
		{
			toolbarColor = color;

			LinearLayout musicView = (LinearLayout) findViewById(R.id.music_controls);
			if (musicView != null)
			{
				musicView.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarColors(textColor);
	}

	/**
	 * Binds the playback and cache services and registers the three local receivers; each step is
	 * guarded so repeated onStart calls do not bind or register twice, and onStop reverses each
	 * one.
	 */
	@Override protected void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getStreamType(this);

		if (!serviceBound && !serviceStarting)
		{
			serviceStarting = true;
			// The START action and a player type of 0 go in the bind intent; playTrack later
			// reuses a play intent for binding in the same way.
			Intent intent = new Intent("com.torbetix.albumlengkap.nissasabyan.audio.action.START", null, Audio446417.this, AudioService.class);
			intent.putExtra("com.torbetix.albumlengkap.nissasabyan.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound)
		{
			bindService(new Intent("com.torbetix.albumlengkap.nissasabyan.AudioCache.action.START", null, Audio446417.this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
			// Set straight after bindService rather than in the callback, so a second onStart
			// before the connection arrives does not bind again.
			cacheBound = true;
		}

		if (audioServiceReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.torbetix.albumlengkap.nissasabyan.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.torbetix.albumlengkap.nissasabyan.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.torbetix.albumlengkap.nissasabyan.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.torbetix.albumlengkap.nissasabyan.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.torbetix.albumlengkap.nissasabyan.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) { broadcastManager.registerReceiver(audioServiceReceiver, intentFilter); }
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.torbetix.albumlengkap.nissasabyan.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.torbetix.albumlengkap.nissasabyan.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) { broadcastManager.registerReceiver(ringtoneReceiver, intentFilter); }
		}

		if (playlistReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.torbetix.albumlengkap.nissasabyan.Audio446417.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.torbetix.albumlengkap.nissasabyan.Audio446417.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.torbetix.albumlengkap.nissasabyan.Audio446417.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.torbetix.albumlengkap.nissasabyan.Audio446417.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.torbetix.albumlengkap.nissasabyan.Audio446417.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) { broadcastManager.registerReceiver(playlistReceiver, intentFilter); }
		}

		// Runs before any connection callback, so without a service the controls show the idle
		// state until onServiceConnected refreshes them.
		updateControls();
	}

	@Override protected void onRestart()
	{
		super.onRestart();

		// Only expandable playlists are refreshed: an EXPANDED status triggers a new expansion and
		// a SAVED status reloads the file with a one-day maximum age.
		if (playlistExpandable)
		{
			AdManager.refresh();
			PlaylistStatus status = Audio446417_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// The list scroll position and player state are written on every pause, so refreshAdapter
		// can scroll back on the next build.
		savePlaylistPosition();
		configChanging = false;
	}

	@Override public void onDelayedAdLoad() { super.onDelayedAdLoad(); AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout)); }

	@Override protected void onStop()
	{
		super.onStop();
		// The save is skipped while the manager is already saving or expanding.
		if (playlistExpandable && !Audio446417_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylistToFile();
		}

		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbinding is needed even if the connection never arrived, because bindService already
		// registered it.
		if (serviceBound || serviceStarting)
		{
			unbindService(playerConnection);
			serviceBound = false;
			serviceStarting = false;
		}
		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
		}

		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Dropping these references makes setTrackTitle and updateControls look the views up
		// again, and stops progressUpdater, which returns when seekBar is null.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override protected void onDestroy()
	{
		// A running metadata lookup is cancelled so its callback does not reach a destroyed
		// activity.
		if (pendingTask != null)
		{
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		audioService = null;

		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that the activity is being recreated for a configuration change; onPause clears
		// the flag.
		configChanging = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Bundle keys shared by onSaveInstanceState and the restore block in onCreate; the key strings
	 * need not match the constant names.
	 */
	private static final String LAST_BAD7_HTML = "LastBad7Html";
	private static final String STATUS_TEXT = "StatusText";
	private static final String REFRESH_ANIMATING = "StartProgressWhenActionReady";
	private static final String NEEDS_REFRESH = "NeedRefreshAction";
	private static final String PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";

	private static final String GETTING_TRACK_INFO = "GettingTrackInfo";

	private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
		// The pending item is written only when present, and onCreate reads its presence as "a
		// lookup was running".
		if (pendingItem != null) { savedInstanceState.putParcelable(GETTING_TRACK_INFO, pendingItem); }
		savedInstanceState.putString(LAST_BAD7_HTML, lastBadHtml);

		savedInstanceState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
		// The scroll offset is read from the open dialog's scroll view so reopening the dialog
		// restores it.
		if (showingTrackInfo && (trackInfoView != null))
		{
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null)
			{
				trackInfoScrollY = view.getScrollY();
				savedInstanceState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		savedInstanceState.putString(TRACK_INFO_TITLE, trackInfoTitle);
		savedInstanceState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
		savedInstanceState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
		savedInstanceState.putString(TRACK_INFO_YEAR, trackInfoYear);
		savedInstanceState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		savedInstanceState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

		savedInstanceState.putBoolean(REFRESH_ANIMATING, refreshAnimating);
		savedInstanceState.putBoolean(NEEDS_REFRESH, needsRefresh);
		savedInstanceState.putBoolean(PLAYLIST_EXPANDABLE, playlistExpandable);
		savedInstanceState.putString(STATUS_TEXT, statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	private void expandPlaylist()
	{
		// Seeds the manager with an empty playlist carrying this screen's path, id and modes, then
		// sends the resource array ids it expands from. The file name and the save-after-expanding
		// flag make the manager write the result, which arrives as a PLAYLIST_EXPANDED broadcast.
		Intent intent = new Intent("com.torbetix.albumlengkap.nissasabyan.Audio446417.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio446417_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.playlistPath = "Audio446417/playlist_871506_245788_446417";
		builder.trigger = Trigger.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.playlistId = getClass().getName();
		Audio446417_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.torbetix.albumlengkap.nissasabyan.PlaylistManager.extra.FILES_RES_ID", R.array.Audio446417_track_files);
		intent.putExtra("com.torbetix.albumlengkap.nissasabyan.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio446417_track_titles);
		intent.putExtra("com.torbetix.albumlengkap.nissasabyan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio446417_track_descriptions);
		intent.putExtra("com.torbetix.albumlengkap.nissasabyan.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio446417_track_types);
		intent.putExtra("com.torbetix.albumlengkap.nissasabyan.PlaylistManager.extra.FILENAME", "Audio446417_playlist.json");
		intent.putExtra("com.torbetix.albumlengkap.nissasabyan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// Runs after startService, so the spinner starts, or is remembered until the menu exists,
		// once the request is sent.
		startRefreshAnimation();
	}

	private void refreshAdapter()
	{
		// The adapter is created once with this activity as all three listeners; later calls only
		// swap in the current playlist.
		if (recyclerView == null) { return; }

		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio446417));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}
		// Each new playlist gets a fresh cache pass.
		syncCache();

		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			// Scrolls to the first fully visible row saved by savePlaylistPosition, or to row 0.
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}

		if ((playlist != null) && (audioService != null))
		{
			// Pending auto-play starts a track only when the service is active, or paused on
			// another playlist; either way the request is cleared so it is not retried. For
			// example, with autoPlayTrack 2 and the service paused on this same playlist and not
			// active, nothing plays and autoPlayTrack becomes -1.
			if (autoPlayTrack >= 0)
			{
				boolean samePlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isActive() || (audioService.isPaused() && !samePlaylist))
				{
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				playFirstOnLoad = false;
			}
			else if (playFirstOnLoad)
			{
				boolean samePlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isActive() || (audioService.isPaused() && !samePlaylist))
				{
					playTrack(0);
				}
				playFirstOnLoad = false;
			}
		}
	}

	@Override
	public final void onTrackRowSelected(int position)
	{
		// Negative positions, which a row may report when it has no adapter position, are ignored.
		if (position < 0) { return; }
		playTrack(position);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	private void playTrack(int position)
	{
		if (playlist != null)
		{
			// The current index is set before the service gets the playlist, so the service and
			// the rows agree on the track.
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		// The item comes from the adapter; without an adapter, or with no item at that position,
		// nothing is played.
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;

		if (item != null)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				audioService.setKeepPosition(false);
				Intent intent = new Intent(audioService.getPlayAction(), null, Audio446417.this, audioService.getClass());
				intent.putExtra("com.torbetix.albumlengkap.nissasabyan.extra.TRACK_INDEX", position);
				startService(intent);
				// Dropping the title view makes the next updateControls replace the title with the
				// service's now-playing text.
				trackTitleView = null;
				// An unbound service is bound with the same play intent; once bound, the controls
				// are refreshed directly.
				if (!serviceBound)
				{
					serviceStarting = true;
					bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				}
				else
				{
					updateControls();
				}
			}
		}
	}

	private void setRepeatMode(RepeatMode repeatMode, String message)
	{
		// The mode goes to the service, the playlist, the icon and the preferences, in that order;
		// commit writes synchronously.
		if (audioService != null) { audioService.setRepeatMode(repeatMode); }
		if (playlist != null) { playlist.repeatMode = repeatMode; }
		updateRepeatIcon(repeatMode);
		SharedPreferences prefs = getPrefs();
		SharedPreferences.Editor editor = prefs != null ? prefs.edit() : null;
		if (editor != null)
		{
			editor.putString("REPEAT_MODE", repeatMode.name());
			editor.commit();
		}

		// The menu passes null and stays silent; the repeat indicator passes a message to show.
		if ((message != null) && (message.length() > 0))
		{
			showToast(message);
		}
	}

	private void setShuffleMode(ShuffleMode shuffleMode, String message)
	{
		// Choosing SHUFFLE reshuffles this playlist on every call, while SEQUENTIAL only changes
		// the mode field.
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE)
			{
				// The service's list is shuffled only when no local playlist exists or when
				// isSameSet reports the two differ.
				if (playlist != null ? !servicePlaylist.isSameSet(playlist) : true)
				{
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIcon(shuffleMode);
		SharedPreferences prefs = getPrefs();
		SharedPreferences.Editor editor = prefs != null ? prefs.edit() : null;
		if (editor != null)
		{
			editor.putString("PLAYLIST_MODE", shuffleMode.name());
			editor.commit();
		}

		if ((message != null) && (message.length() > 0))
		{
			showToast(message);
		}
	}

	private RepeatMode getRepeatMode()
	{
		SharedPreferences prefs = getPrefs();
		// The stored name defaults to OFF; Enum.valueOf throws if the stored name is no
		// RepeatMode. The playlist and then the service are consulted only when no preferences
		// object is returned.
		RepeatMode repeatMode = prefs != null ? RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name())) : null;
		if (repeatMode == null)
		{
			if (playlist != null)
			{
				repeatMode = playlist.repeatMode;
			}
			else
			{
				repeatMode = (audioService != null ? audioService.getRepeatMode() : RepeatMode.OFF);
			}
		}
		return repeatMode;
	}

	private ShuffleMode getShuffleMode()
	{
		SharedPreferences prefs = getPrefs();
		// Same lookup as getRepeatMode, with PLAYLIST_MODE and a SEQUENTIAL default.
		ShuffleMode shuffleMode = prefs != null ? ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name())) : null;
		if (shuffleMode == null)
		{
			if (playlist != null)
			{
				shuffleMode = playlist.shuffleMode;
			}
			else
			{
				shuffleMode = (audioService != null ? audioService.getShuffleMode() : ShuffleMode.SEQUENTIAL);
			}
		}
		return shuffleMode;
	}

	private void savePlaylistPosition()
	{
		if (layoutManager != null)
		{
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			// -1 means no row is completely visible, which is saved as row 0.
			if (index == -1) { index = 0; }
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs != null ? prefs.edit() : null;
			if (editor != null)
			{
				// this is the index/offset of the list scroller.
				editor.putInt("listIndex", index);

				// the player state and the current track index.
				if (playlist != null)
				{
					// The player state and current index are stored only when a playlist exists.
					editor.putString("playerState", playlist.playerState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu items for use in the action bar
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// With sendMenu set, share is forced into the action bar with the share icon; otherwise it
		// is removed from the menu.
		if (sendMenu)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// The refresh item stays only for playlists that need refreshing, and a spinner requested
		// before the menu existed is started now.
		if (needsRefresh)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshAnimating)
			{
				startRefreshAnimation();
			}
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null)
		{
			SubMenu submenu = menuItem.getSubMenu();
			if (submenu != null)
			{
				// The submenu's checked items follow the stored modes, not the service's.
				boolean sequential = (getShuffleMode() == ShuffleMode.SEQUENTIAL);
				MenuItem item = submenu.findItem(sequential ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (item != null) { item.setChecked(true); }
			}
		}

		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null)
		{
			SubMenu submenu = menuItem.getSubMenu();
			if (submenu != null)
			{
				// Any repeat mode other than ALL_TRACKS or ONE_TRACK checks the "off" item.
				int id = R.id.repeat_mode_off;
				switch (getRepeatMode())
				{
				case ALL_TRACKS: id = R.id.repeat_mode_all; break;
				case ONE_TRACK: id = R.id.repeat_mode_single; break;
				default: break;
				}
				MenuItem item = submenu.findItem(id);
				if (item != null) { item.setChecked(true); }
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		switch (item.getItemId())
		{
		case R.id.refresh:
			// The scroll position is saved before expanding, so the rebuilt list can return to it.
			savePlaylistPosition();
			expandPlaylist();
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;

		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;

		case R.id.share:
		{
			String what = "";
			// With a loaded track the text is the "listening to" sentence for the service's
			// now-playing title, unless that is the no_track text, followed by the track URL. For
			// example, title T and URL u give the formatted sentence for T plus " u".
			if ((audioService != null) && (audioService.hasTrack()))
			{
				String title = audioService.getNowPlayingText();
				if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track)))
				{
					what = getString(R.string.listening_to, title);
				}
				AudioItem audioItem = audioService.getCurrentItem();
				if ((audioItem != null) && audioItem.hasUrl())
				{
					if (what.length() > 0) { what += " "; }
					what += audioItem.url;
				}
			}
			else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
			{
				what = describeTrack(playlist.getCurrentItem());
			}

			// An empty text falls back to naming the default art picked in onCreate.
			if (what.length() == 0)
			{
				what = getString(R.string.listening_to, ThemeHelper.getDefaultArtName(this, defaultArtIndex));
			}
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, what);
			startActivity(intent);
			handled = true;
			break;
		}

		case R.id.shuffle_mode_on:
			// The shuffle cases leave handled false, so the result comes from
			// super.onOptionsItemSelected.
			setShuffleMode(ShuffleMode.SHUFFLE, null);
			break;

		case R.id.shuffle_mode_off:
			setShuffleMode(ShuffleMode.SEQUENTIAL, null);
			break;

		case R.id.repeat_mode_off:
			// Repeat changes from the menu are ignored until a playlist exists.
			if (playlist != null)
			{
				setRepeatMode(RepeatMode.OFF, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_single:
			if (playlist != null)
			{
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_all:
			if (playlist != null)
			{
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;

		case R.id.stop:
			if (audioService != null)
			{
				startService(new Intent(audioService.getStopAction(), null, Audio446417.this, audioService.getClass()));
			}
			handled = true;
			break;

		default:
			break;
		}

		return (handled || super.onOptionsItemSelected(item));
	}

	@Override
	public final void onCreateRowContextMenu(ContextMenu menu, int position)
	{
		// The menu item id is the row position and the group id selects the action: 6 track info,
		// 1 ringtone, 2 notification, 3 alarm, 4 share. Nothing is added for an invalid position.
		if ((playlist != null) && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.get(position);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// Ringtone is offered only on devices hasTelephony reports as phones.
			if (allowRingtone && hasTelephony())
			{
				menu.add(STORAGE_RINGTONE_ACTION, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (allowNotificationSound)
			{
				menu.add(STORAGE_NOTIFICATION_ACTION, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (allowAlarmSound)
			{
				menu.add(STORAGE_ALARM_ACTION, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (allowShare)
			{
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The menu item id is the track position given in onCreateRowContextMenu.
		int position = item.getItemId();
		if (position != -1)
		{
			int groupId = item.getGroupId();
			switch (groupId)
			{
			// Groups 1 to 3 need the system write-settings permission first; without it
			// requestWriteSettings asks, and the action resumes in onActivityResult.
			case STORAGE_RINGTONE_ACTION: // Ringtone
				if (allowRingtone)
				{
					if (canWriteSettings()) { setAsSound(STORAGE_RINGTONE_ACTION, position); }
					else { requestWriteSettings(STORAGE_RINGTONE_ACTION, position); }
				}
				return true;

			case STORAGE_NOTIFICATION_ACTION: // Notification
				if (allowNotificationSound)
				{
					if (canWriteSettings()) { setAsSound(STORAGE_NOTIFICATION_ACTION, position); }
					else { requestWriteSettings(STORAGE_NOTIFICATION_ACTION, position); }
				}
				return true;

			case STORAGE_ALARM_ACTION: // Alarm
				if (allowAlarmSound)
				{
					if (canWriteSettings()) { setAsSound(STORAGE_ALARM_ACTION, position); }
					else { requestWriteSettings(STORAGE_ALARM_ACTION, position); }
				}
				return true;

			case 4: // Share
			{
				// Share builds its text with describeTrack and falls back to the default art name;
				// a missing item or playlist shows an error toast instead.
				Intent intent = null;
				if (allowShare)
				{
					if (playlist != null)
					{
						AudioItem audioItem = playlist.get(position);
						if (audioItem != null)
						{
							String what = describeTrack(audioItem);
							if (what.length() == 0)
							{
								what = getString(R.string.listening_to, ThemeHelper.getDefaultArtName(this, defaultArtIndex));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, what);
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null)
					{
						startActivity(intent);
					}
				}
				return true;
			}

			case 6: // Track info
				if (playlist != null)
				{
					AudioItem audioItem = playlist.get(position);
					if (audioItem != null)
					{
						audioItem.streamType.isLive();
						// Setting the pending item and showing PROGRESS_DIALOG makes
						// onPrepareDialog start the metadata lookup.
						pendingItem = audioItem;
						showDialog(PROGRESS_DIALOG);
					}
				}
				return true;

			case 11: // Download and play
				if (playlist != null)
				{
					AudioItem audioItem = playlist.get(position);
					if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.streamType.isLive())
					{
						// Each PendingIntent gets a fresh request code from RequestCodes, so the
						// play and load intents do not replace earlier ones with equal intents.
						int requestCode = RequestCodes.next();
						Playlist playlist = this.playlist;
						String title = audioItem.title;

						Intent playIntent = new Intent("com.torbetix.albumlengkap.nissasabyan.audio.action.PLAY", null, Audio446417.this, AudioService.class);
						playIntent.putExtra("com.torbetix.albumlengkap.nissasabyan.extra.TRACK_INDEX", position);
						playIntent.putExtra("com.torbetix.albumlengkap.nissasabyan.extra.PLAYER_TYPE", 0);
						if (playlist != null) { playIntent.putExtra("com.torbetix.albumlengkap.nissasabyan.extra.PLAYLIST_ID", playlist.id); }
						playIntent.putExtra("com.torbetix.albumlengkap.nissasabyan.extra.PLAYLIST_MANAGER_PREFIX", Audio446417_PlaylistManager.getActionPrefix());
						if ((title != null) && !title.isEmpty()) { playIntent.putExtra("com.torbetix.albumlengkap.nissasabyan.extra.TITLE", title); }

						// The load intent lets the service reload this playlist from its file
						// before it plays the downloaded track.
						Intent loadIntent = Audio446417_PlaylistManager.createLoadIntent(this, "Audio446417_playlist.json");
						playIntent.putExtra("com.torbetix.albumlengkap.nissasabyan.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

						if (pendingIntent != null)
						{
							// A bound cache service is called directly; otherwise the download,
							// with its auto-play intent, is sent as a DOWNLOAD intent to the cache
							// service.
							if (cacheService != null)
							{
								cacheService.startDownload(audioItem.url, false, true, pendingIntent);
							}
							else
							{
								Intent cacheIntent = new Intent("com.torbetix.albumlengkap.nissasabyan.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.torbetix.albumlengkap.nissasabyan.extra.FROM_URI", audioItem.url);
								cacheIntent.putExtra("com.torbetix.albumlengkap.nissasabyan.extra.AUTOPLAY", true);
								cacheIntent.putExtra("com.torbetix.albumlengkap.nissasabyan.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(cacheIntent);
							}
							getAnalyticsEventName();
							getActivityTitleForAnalytics();
						}
						else
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				return true;

			case 12: // Download
				if (playlist != null)
				{
					// Only downloadable items that are not live streams are downloaded, directly
					// or through a DOWNLOAD intent with auto-play off.
					AudioItem audioItem = playlist.get(position);
					if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.streamType.isLive())
					{
						if (cacheService != null)
						{
							cacheService.download(audioItem.url);
						}
						else
						{
							Intent downloadIntent = new Intent("com.torbetix.albumlengkap.nissasabyan.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.torbetix.albumlengkap.nissasabyan.extra.FROM_URI", audioItem.url);
							downloadIntent.putExtra("com.torbetix.albumlengkap.nissasabyan.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
					}
				}
				return true;

			case 13: // Cancel download
				// Cancelling needs the bound cache service; there is no intent fallback.
				if ((playlist != null) && (cacheService != null))
				{
					AudioItem audioItem = playlist.get(position);
					if (audioItem != null)
					{
						cacheService.cancelDownload(audioItem.url);
					}
				}
				return true;

			case 14:
				playTrack(position);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				return true;

			case 15:
				playTrack(position);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				return true;

			case 16: // Pause
				// Pause and stop act only when the service holds this playlist and
				// isCurrentTrack(position) holds.
				if ((audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentTrack(position))
				{
					audioService.startIndex = 0;
					audioService.setKeepPosition(false);
					startService(new Intent(audioService.getPauseAction(), null, Audio446417.this, audioService.getClass()));
				}
				return true;

			case 17: // Stop
				if ((audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentTrack(position))
				{
					audioService.startIndex = 0;
					audioService.setKeepPosition(false);
					startService(new Intent(audioService.getStopAction(), null, Audio446417.this, audioService.getClass()));
				}
				return true;

			case 18: // Reset the playback position
				// For the service's current track the player seeks to 0 and the cached position is
				// cleared too; for any other track only the cached position is reset, and only if
				// the cache service is bound.
				if ((audioService != null) && (playlist != null))
				{
					boolean changed = false;
					if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentTrack(position))
					{
						audioService.startIndex = 0;
						audioService.setKeepPosition(false);
						audioService.seekTo(0);
						if (cacheService != null)
						{
							cacheService.setPosition(playlist.getUrl(position), 0);
						}
						changed = true;
					}
					else if (cacheService != null)
					{
						cacheService.setPosition(playlist.getUrl(position), 0);
						changed = true;
					}

					if (changed)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) { adapter.notifyDataSetChanged(); }
					}
				}
				return true;

			case 19: // Delete download
				if (playlist != null)
				{
					AudioItem audioItem = playlist.get(position);
					if (audioItem != null)
					{
						// Deletion goes through the bound cache service, or through a DELETE
						// intent when unbound.
						if (cacheService != null)
						{
							cacheService.deleteCacheFile(audioItem.url);
						}
						else
						{
							Intent deleteIntent = new Intent("com.torbetix.albumlengkap.nissasabyan.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.torbetix.albumlengkap.nissasabyan.extra.FROM_URI", audioItem.url);
							startService(deleteIntent);
						}
					}
				}
				return true;

			default:
				break;
			}
		}
		// Position -1 or an unknown group falls through to the base class.
		return super.onContextItemSelected(item);
	}

	/**
	 * These group ids double as the permission request codes, which lets
	 * onRequestPermissionsResult tell the three sound types apart.
	 */
	private static final int STORAGE_RINGTONE_ACTION = 1;
	private static final int STORAGE_NOTIFICATION_ACTION = 2;
	private static final int STORAGE_ALARM_ACTION = 3;

	/**
	 * Request code for returning from the system write-settings screen to onActivityResult.
	 */
	private static final int WRITE_SETTINGS_REQUEST = 50;

	private void setAsSound(int groupId, int position)
	{
		// The action is recorded first so the permission callbacks know which sound and track to
		// set.
		pendingAction = groupId;
		pendingArg = position;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// When Android asks for a rationale, a confirm dialog explains the request and OK
			// starts it; Cancel, any other button or dismissal clears the pending action.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
				{
					@Override public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
						case DialogInterface.BUTTON_POSITIVE: // "OK", clicked
							ActivityCompat.requestPermissions(Audio446417.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingAction); break;

						case DialogInterface.BUTTON_NEGATIVE: // "Cancel", clicked
							pendingAction = -1;
							pendingArg = -1;
							break;

						default:
							pendingAction = -1;
							pendingArg = -1;
							break;
						}
					}
				};

				DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingAction = -1;
						pendingArg = -1;
					}
				};
				showConfirmDialog(getString(R.string.file_save_permission_request), onClickListener, onCancelListener);
			}
			else { ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, groupId); }
		}
		else
		{
			// With storage permission already held, the group maps straight to a RingtoneManager
			// type and the pending action is cleared.
			switch (groupId)
			{
			case STORAGE_RINGTONE_ACTION: setRingtone(position, RingtoneManager.TYPE_RINGTONE); break;
			case STORAGE_NOTIFICATION_ACTION: setRingtone(position, RingtoneManager.TYPE_NOTIFICATION); break;
			case STORAGE_ALARM_ACTION: setRingtone(position, RingtoneManager.TYPE_ALARM); break;
			default: break;
			}
			pendingAction = -1;
			pendingArg = -1;
		}
	}

	private void showConfirmDialog(String msg, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// One click listener serves both buttons, and it tells them apart by the which argument.
		builder.setMessage(msg).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener);
		Dialog dialog = builder.create();
		dialog.show();
	}

	@Override	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
		case STORAGE_RINGTONE_ACTION:
		{
			// An empty grantResults array, which a cancelled request gives, counts as denied, so
			// nothing is set.
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
			{
				setRingtone(pendingArg, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		}

		case STORAGE_NOTIFICATION_ACTION:
		{
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
			{
				setRingtone(pendingArg, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		}

		case STORAGE_ALARM_ACTION:
		{
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
			{
				setRingtone(pendingArg, RingtoneManager.TYPE_ALARM);
			}
			break;
		}

		default: super.onRequestPermissionsResult(requestCode, permissions, grantResults); break;
		}
		// The pending action is cleared after every result, granted or not, including unknown
		// codes passed to super.
		pendingAction = -1;
		pendingArg = -1;
	}

	private void requestWriteSettings(int groupId, int position)
	{
		// The action stays pending while the settings screen is open and is resumed or dropped in
		// onActivityResult.
		pendingAction = groupId;
		pendingArg = position;
		DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
		{
			@Override public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
				case DialogInterface.BUTTON_POSITIVE: // "OK", clicked
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					// Opens the system screen that lets this package modify settings, addressed by
					// the package URI.
					intent.setData(Uri.parse("package:com.torbetix.albumlengkap.nissasabyan"));
					startActivityForResult(intent, WRITE_SETTINGS_REQUEST); break;

				case DialogInterface.BUTTON_NEGATIVE: // "Cancel", clicked
					pendingAction = -1;
					pendingArg = -1;
					break;

				default:
					pendingAction = -1;
					pendingArg = -1;
					break;
				}
			}
		};

		DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingAction = -1;
				pendingArg = -1;
			}
		};
		showConfirmDialog(getString(R.string.write_settings_permission_request), onClickListener, onCancelListener);
	}

	private boolean canWriteSettings()
	{
		boolean canWrite = true;
		// Before API 23 (M) no runtime check exists, so writing is taken as allowed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

	/**
	 * Dialog ids for the managed dialogs built in onCreateDialog.
	 */
	static final int TRACK_INFO_DIALOG = 2;
	static final int PROGRESS_DIALOG = 3;

	boolean showingTrackInfo;
	int trackInfoScrollY;
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;

	AudioItem pendingItem;
	MetadataTask pendingTask;

	/**
	 * URL for which showing track info skips the remote lookup and uses empty metadata; volatile
	 * so a value written on another thread is seen.
	 */
	volatile String lastBadHtml;

	/**
	 * May run on a task's thread, so the UI work is posted to handler, created with the activity.
	 * The progress dialog is replaced by the info dialog, and the station details appear only when
	 * metadata is not the ShoutcastMetadata.empty() instance.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastMetadata metadata)
	{
		// Cleared before posting, so cancelling the progress dialog afterwards finds no task to
		// cancel.
		pendingTask = null;
		pendingItem = null;
		if (handler != null)
		{
			handler.post(new Runnable() { @Override public void run()
			{
				removeDialog(PROGRESS_DIALOG);
				// With real metadata the song title, if non-empty, goes under the track title
				// after a blank line, and the station summary lists online status, current and
				// unique listeners, peak and maximum listeners, and bitrate, one per line.
				if ((metadata != null) && (metadata != ShoutcastMetadata.empty()))
				{
					String newline = System.getProperty("line.separator");
					// metadata.getSongTitle() must be non-null here.
					if (metadata.getSongTitle().length() > 0)
					{
						trackInfoTitle = item.title + newline + newline + metadata.getSongTitle();
					}
					else
					{
						trackInfoTitle = item.title;
					}
					trackInfoShoutcast = getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
							getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newline +
							getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newline +
							getString(R.string.metadata_max_listeners, metadata.maxListeners) + newline +
							getString(R.string.metadata_bitrate, metadata.bitrate);
				}
				else
				{
					trackInfoTitle = item.title;
					trackInfoShoutcast = "";
				}
				// Artist, album and year are always blank here, so onPrepareDialog hides those
				// sections.
				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";
				trackInfoDescription = item.description;
				trackInfoScrollY = 0;

				showingTrackInfo = true;
				showDialog(TRACK_INFO_DIALOG);
				isNewHtml(item.url);
			}});
		}
	}

	private boolean isNewHtml(String url)
	{
		// A null URL counts as not new; any other URL is new unless it equals lastBadHtml.
		return (url != null) && !url.equals(lastBadHtml);
	}

	/**
	 * The lookup is over, so no task or item is pending any more.
	 */
	void clearTrackInfo()
	{
		pendingTask = null;
		pendingItem = null;
	}

	/**
	 * The info dialog opens scrolled to its top.
	 */
	void resetTrackInfoScroll()
	{
		trackInfoScrollY = 0;
	}

	/**
	 * onPrepareDialog fills the info view's text views from the trackInfo fields on every
	 * showDialog(TRACK_INFO_DIALOG), so there is nothing to push here.
	 */
	void updateTrackInfoDetailsTextView()
	{
	}

	private View trackInfoView;

	/**
	 * PROGRESS_DIALOG is a cancellable progress spinner whose cancel also stops the lookup.
	 * TRACK_INFO_DIALOG inflates trackInfoView, which onPrepareDialog fills on every show.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		switch (id)
		{
		case PROGRESS_DIALOG: // progress shown while the track metadata is being read
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					// Cancelling only does work while a lookup is pending; the task is cancelled
					// and the dialog removed so the next showDialog builds it again.
					if (pendingTask != null)
					{
						pendingTask.cancel(true);
						pendingTask = null;
						pendingItem = null;
						removeDialog(PROGRESS_DIALOG);
					}
				}
			});
			break;

		case TRACK_INFO_DIALOG: // shows the retrieved track metadata
			// The view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState can
			// reach its text views and scroll view.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			AlertDialog.Builder isdBuilder = new AlertDialog.Builder(this);
			isdBuilder.setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int whichButton)
				{
					// Both OK and cancel clear showingTrackInfo, which stops onPrepareDialog from
					// refilling the view and keeps it from being saved as open.
					showingTrackInfo = false;
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					showingTrackInfo = false;
				}
			});
			dialog = isdBuilder.create();
			break;

		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		// Each section is shown with its heading and rule only when its field is non-empty and
		// hidden otherwise; an empty title shows the track_has_no_title text.
		if (id == TRACK_INFO_DIALOG)
		{
			if (showingTrackInfo && (trackInfoView != null))
			{
				TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleView != null)
				{
					if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
					{
						titleView.setText(trackInfoTitle);
					}
					else
					{
						titleView.setText(getString(R.string.track_has_no_title));
					}
				}

				View artistHeader = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
				{
					if (artistHeader != null) { artistHeader.setVisibility(View.VISIBLE); }
					if (artistLine != null) { artistLine.setVisibility(View.VISIBLE); }
					if (artistView != null) { artistView.setText(trackInfoArtist); artistView.setVisibility(View.VISIBLE); }
				}
				else
				{
					if (artistHeader != null) { artistHeader.setVisibility(View.GONE); }
					if (artistLine != null) { artistLine.setVisibility(View.GONE); }
					if (artistView != null) { artistView.setVisibility(View.GONE); }
				}

				View albumHeader = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
				{
					if (albumHeader != null) { albumHeader.setVisibility(View.VISIBLE); }
					if (albumLine != null) { albumLine.setVisibility(View.VISIBLE); }
					if (albumView != null) { albumView.setText(trackInfoAlbum); albumView.setVisibility(View.VISIBLE); }
				}
				else
				{
					if (albumHeader != null) { albumHeader.setVisibility(View.GONE); }
					if (albumLine != null) { albumLine.setVisibility(View.GONE); }
					if (albumView != null) { albumView.setVisibility(View.GONE); }
				}

				View yearHeader = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
				{
					if (yearHeader != null) { yearHeader.setVisibility(View.VISIBLE); }
					if (yearLine != null) { yearLine.setVisibility(View.VISIBLE); }
					if (yearView != null) { yearView.setText(trackInfoYear); yearView.setVisibility(View.VISIBLE); }
				}
				else
				{
					if (yearHeader != null) { yearHeader.setVisibility(View.GONE); }
					if (yearLine != null) { yearLine.setVisibility(View.GONE); }
					if (yearView != null) { yearView.setVisibility(View.GONE); }
				}

				View scHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
				View scLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView scView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
				{
					if (scHeader != null) { scHeader.setVisibility(View.VISIBLE); }
					if (scLine != null) { scLine.setVisibility(View.VISIBLE); }
					if (scView != null) { scView.setText(trackInfoShoutcast); scView.setVisibility(View.VISIBLE); }
				}
				else
				{
					if (scHeader != null) { scHeader.setVisibility(View.GONE); }
					if (scLine != null) { scLine.setVisibility(View.GONE); }
					if (scView != null) { scView.setVisibility(View.GONE); }
				}

				View descriptionHeader = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
				{
					if (descriptionHeader != null) { descriptionHeader.setVisibility(View.VISIBLE); }
					if (descriptionLine != null) { descriptionLine.setVisibility(View.VISIBLE); }
					if (descriptionView != null)
					{
						descriptionView.setText(trackInfoDescription); descriptionView.setVisibility(View.VISIBLE);
						final ScrollView scrollview = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollview != null)
						{
							// The scroll is posted so it runs after the new text has been laid
							// out; an earlier scrollTo could be cut to the old content height.
							scrollview.post(new Runnable()
							{
								@Override
								public void run()
								{
									scrollview.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (descriptionHeader != null) { descriptionHeader.setVisibility(View.GONE); }
					if (descriptionLine != null) { descriptionLine.setVisibility(View.GONE); }
					if (descriptionView != null) { descriptionView.setVisibility(View.GONE); }
				}
			}
		}

		else if (id == PROGRESS_DIALOG)
		{
			// Picks the lookup by item type: live streams use the remote task unless the URL
			// equals lastBadHtml, assets read a file descriptor from the app's assets, and
			// everything else fetches the stream. Each task reports back through a listener that
			// holds this activity and the item.
			final AudioItem item = pendingItem;
			if (item != null)
			{
				if (item.streamType.isLive())
				{
					if (isNewHtml(item.url))
					{
						pendingItem = item;
						RemoteMetadataTask task = new RemoteMetadataTask(new Audio446417TrackLoadListener(this, item));
						pendingTask = task;
						task.execute(item.url);
					}
					else
					{
						showTrackInfo(item, ShoutcastMetadata.empty());
					}
				}
				else
				{
					pendingItem = item;
					TrackInfoListener listener = new Audio446417TrackInfoCallback(this, item);

					if (item.isAsset())
					{
						AssetMetadataTask task = new AssetMetadataTask(listener);
						pendingTask = task;
						try
						{
							String asset = item.url;
							// A non-empty playlist folder is prefixed to the asset name, so folder
							// "audio" and item "a.mp3" open "audio/a.mp3".
							String folder = playlist.folder;
							if ((folder != null) && !"".equals(folder))
							{
								asset = folder + "/" + asset;
							}
							task.execute(getAssets().openFd(asset));
						}
						catch (IOException ie) { ie.printStackTrace(); pendingTask = null; pendingItem = null;
							if (handler != null) { handler.post(new Audio446417TrackDetailsUpdater(this, item));
							}
						}
					}
					else
					{
						FetchStreamTask task = new FetchStreamTask(listener);
						pendingTask = task;
						task.execute(item.url);
					}
				}
			}
			else
			{
				// With no pending item, for example after a restore without one, an error updater
				// is posted rather than starting a task.
				if (handler != null)
				{
					handler.post(new Audio446417TrackInfoErrorUpdater(this));
				}
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == WRITE_SETTINGS_REQUEST)
		{
			// Back from the settings screen with permission granted, the recorded action runs
			// again through setAsSound, which then checks storage permission; otherwise it is
			// dropped.
			if (canWriteSettings())
			{
				if ((pendingAction != -1) && (pendingArg != -1))
				{
					setAsSound(pendingAction, pendingArg);
				}
			}
			else
			{
				pendingAction = -1;
				pendingArg = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private boolean hasTelephony()
	{
		TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager is treated as a phone; only PHONE_TYPE_NONE means no
		// telephony.
		return ((telephony == null) || (telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
	}

	private void setRingtone(int position, int type)
	{
		// Needs mounted external storage, a valid item, not a live stream, and for ringtones a
		// phone; the work itself is done by SetRingtoneService, and each refusal is reported in a
		// toast naming the sound type.
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			if (playlist != null)
			{
				AudioItem audioItem = playlist.isValidIndex(position) ? playlist.get(position) : null;
				if (audioItem != null)
				{
					if (audioItem.streamType.isLive())
					{
						String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type));
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					}
					else if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE))
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else
					{
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.torbetix.albumlengkap.nissasabyan.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.torbetix.albumlengkap.nissasabyan.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.torbetix.albumlengkap.nissasabyan.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	private String getRingtoneTypeName(int type)
	{
		String name = "";
		switch(type)
		{
		case RingtoneManager.TYPE_RINGTONE: name = getString(R.string.ringtone); break;
		case RingtoneManager.TYPE_ALARM: name = getString(R.string.alarm_sound); break;
		case RingtoneManager.TYPE_NOTIFICATION: name = getString(R.string.notification_sound); break;
		// Only the three RingtoneManager types are accepted; any other value throws.
		default: throw(new IllegalArgumentException("Invalid type: " + type));
		}
		return name;
	}

	private String describeTrack(AudioItem item)
	{
		// Builds "title (album, artist, year) url" from whichever of these are present; without a title the url alone is used.
		String what = "";
		if (item != null)
		{
			String s = item.title;
			if ((s != null) && (s.length() > 0))
			{
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);
				if (hasAlbum || hasArtist || hasYear)
				{
					s = s + " (";
					if (hasAlbum)
					{
						s = s + album;
						if (hasArtist) { s = s + ", " + artist; }
						if (hasYear) { s = s + ", " + year; }
					}
					else if (hasArtist)
					{
						s = s + artist;
						if (hasYear) { s = s + ", " + year; }
					}
					else if (hasYear)
					{
						s = s + year;
					}
					s = s + ")";
				}
				what = s;
				if (item.hasUrl())
				{
					if (what.length() > 0) { what += " "; }
					what += item.url;
				}
			}
			else
			{
				s = item.url;
				if ((s != null) && (s.length() > 0)) { what = item.url; }
			}
		}
		return getString(R.string.listening_to, what);
	}

	@Override public void onClick(View v)
	{
		if (v == null) { return; }
		switch(v.getId())
		{
		// Play hands over the playlist and starts its current index, or 0 without a playlist, with
		// player type 0.
		case R.id.play:
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, Audio446417.this, audioService.getClass());
				intent.putExtra("com.torbetix.albumlengkap.nissasabyan.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.torbetix.albumlengkap.nissasabyan.extra.PLAYER_TYPE", 0);
				startService(intent);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
			break;

		case R.id.pause:
			if (audioService != null)
			{
				startService(new Intent(audioService.getPauseAction(), null, Audio446417.this, audioService.getClass()));
			}
			break;

		case R.id.stop:
			if (audioService != null)
			{
				startService(new Intent(audioService.getStopAction(), null, Audio446417.this, audioService.getClass()));
			}
			break;

		case R.id.prev:
			// Previous and next go through the service only while it plays this playlist;
			// otherwise they move the local current index and redraw the rows.
			if (isPlayingCurrentPlaylist())
			{
				startService(new Intent(audioService.getPrevAction(), null, Audio446417.this, audioService.getClass()));
			}
			else if (playlist != null)
			{
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) { adapter.notifyDataSetChanged(); }
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			break;

		case R.id.next:
			if (isPlayingCurrentPlaylist())
			{
				startService(new Intent(audioService.getNextAction(), null, Audio446417.this, audioService.getClass()));
			}
			else if (playlist != null)
			{
				playlist.advance(Advance.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) { adapter.notifyDataSetChanged(); }
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			break;

		case R.id.indicator_shuffle:
			// The indicator toggles between SEQUENTIAL and SHUFFLE and toasts the new state.
			if (getShuffleMode() == ShuffleMode.SEQUENTIAL)
			{
				setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else
			{
				setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
			break;

		case R.id.indicator_repeat:
			// The indicator cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, with a toast for
			// each step.
			switch (getRepeatMode())
			{
			case OFF:
				setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
				break;

			case ONE_TRACK:
				setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
				break;

			case ALL_TRACKS:
				setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
				break;

			default:
				break;
			}
			break;

		default:
			break;
		}
	}

	/**
	 * refreshAnimating records a spinner requested before the menu existed; needsRefresh decides
	 * whether the refresh item is kept in the menu.
	 */
	private boolean refreshAnimating, needsRefresh;

	private void startRefreshAnimation()
	{
		// With the menu item present the action view expands at once; otherwise the request is
		// remembered and onCreateOptionsMenu replays it.
		if (refreshItem != null)
		{
			MenuItemCompat.expandActionView(refreshItem);
			refreshAnimating = false;
		}
		else
		{
			refreshAnimating = true;
		}
	}

	private void stopRefreshAnimation()
	{
		if (refreshItem != null)
		{
			// The flag is cleared even when there is no menu item, so a spinner request made
			// earlier is dropped.
			MenuItemCompat.collapseActionView(refreshItem);
		}
		refreshAnimating = false;
	}

	private void updateControls()
	{
		// Looked up on every call because onStop drops the reference; without a seek bar nothing
		// on the controls is changed.
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null)
		{
			// With the service on this playlist the bar is enabled and ranges over the track
			// duration in the same units as getPosition; a position or duration of -1 shows as
			// 0:00.
			if ((audioService != null) && isPlayingCurrentPlaylist())
			{
				seekBar.setEnabled(true);
				if (audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());
					// The title is replaced only when the view reference was dropped, no title is
					// recorded, or it shows the no_track text, so an error message set earlier
					// stays visible.
					if ((trackTitleView == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track))))
					{
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormat.format(position));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1)
					{
						setTotalTimeText(TimeFormat.format(duration));
					}
					else
					{
						setTotalTimeText("0:00");
					}
					if (audioService.isPlaying())
					{
						// Starts the one-second progress loop only while playing.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onStartTrackingTouch(SeekBar seekbar)
					{
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekbar)
					{
					}

					@Override
					public void onProgressChanged(SeekBar seekbar, int position, final boolean fromUser)
					{
						// Only user drags seek, and only when the service plays this playlist; the
						// time label follows the thumb either way.
						if (fromUser && (audioService != null))
						{
							// only send the seekTo if we're playing this playlist
							if (isPlayingCurrentPlaylist())
							{
								audioService.seekTo(position);
							}
							setCurrentTimeText(TimeFormat.format(position));
						}
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
				return;
			}
			else
			{
				// Any other case resets to the idle display with the no_track title and blinking
				// time.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				startBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) { adapter.notifyDataSetChanged(); }
				return;
			}
		}
	}

	private void loadPlaylist(long maxAgeMilliseconds)
	{
		// The result comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast; the latter
		// triggers expandPlaylist.
		Intent intent = new Intent("com.torbetix.albumlengkap.nissasabyan.Audio446417.PlaylistManager.action.LOAD", null, this, Audio446417_PlaylistManager.class);
		intent.putExtra("com.torbetix.albumlengkap.nissasabyan.PlaylistManager.extra.FILENAME", "Audio446417_playlist.json");
		intent.putExtra("com.torbetix.albumlengkap.nissasabyan.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		startService(intent);
	}

	private void savePlaylistToFile()
	{
		Intent intent = new Intent("com.torbetix.albumlengkap.nissasabyan.Audio446417.PlaylistManager.action.SAVE", null, this, Audio446417_PlaylistManager.class);
		intent.putExtra("com.torbetix.albumlengkap.nissasabyan.PlaylistManager.extra.FILENAME", "Audio446417_playlist.json");
		// The manager reads the playlist from its static slot, so it is published before the SAVE
		// action is sent.
		Audio446417_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private boolean blinkVisible = false;
	private void startBlink()
	{
		// Blinking needs the time view, which setCurrentTimeText looks up on first use; the view
		// is made visible before the timer starts toggling it.
		if ((blinkTimer != null) && (currentTimeView != null))
		{
			blinkTimer.start();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() { @Override public void run()
	{
		// Each tick flips the time view between visible and invisible.
		if (currentTimeView != null)
		{
			if (blinkVisible) { currentTimeView.setVisibility(View.VISIBLE); }
			else { currentTimeView.setVisibility(View.INVISIBLE); }
			blinkVisible = !blinkVisible;
		}
	}});

	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			// The loop ends when the service or seek bar is gone, or when the service is not
			// playing.
			if (audioService == null) { return; }
			if (seekBar == null) { return; }
			int position = audioService.getPosition();
			if (position != -1)
			{
				seekBar.setProgress(position);
				setCurrentTimeText(TimeFormat.format(position));
			}
			else
			{
				// A position of -1 is passed on as it is, and the label shows 0:00.
				seekBar.setProgress(position);
				setCurrentTimeText("0:00");
			}
			if (audioService.isPlaying())
			{
				seekBar.postDelayed(progressUpdater, 1000);
			}
		}
	};

	private void updatePlayPauseButtons(boolean playing)
	{
		// Pause shows only while playing this playlist; exactly one of the two buttons is visible
		// at a time.
		boolean showPause = playing && isPlayingCurrentPlaylist();
		if (playButton == null) { playButton = (ImageButton) findViewById(R.id.play); }
		if (playButton != null)
		{
			if (showPause) { playButton.setVisibility(View.GONE); }
			else { playButton.setVisibility(View.VISIBLE); }
		}

		if (pauseButton == null) { pauseButton = (ImageButton) findViewById(R.id.pause); }
		if (pauseButton != null)
		{
			if (showPause) { pauseButton.setVisibility(View.VISIBLE); }
			else { pauseButton.setVisibility(View.GONE); }
		}
	}

	private void updateShuffleIcon(ShuffleMode shuffleMode)
	{
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null)
		{
			// SHUFFLE keeps the current drawable and tints it with the accent color; every other
			// mode restores the shuffle icon in the secondary color.
			switch (shuffleMode)
			{
			case SEQUENTIAL:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;

			case SHUFFLE:
				shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;

			default:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	private void updateRepeatIcon(RepeatMode repeatMode)
	{
		ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
		{
			// ONE_TRACK swaps in the repeat-one drawable; ONE_TRACK and ALL_TRACKS end with the
			// accent tint, while OFF and anything else use the secondary color.
			switch (repeatMode)
			{
			case OFF:
				repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;

			case ONE_TRACK:
				repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;

			case ALL_TRACKS:
				repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatButton.setColorFilter(ThemeAttrs.getColor(this, R.attr.colorPrimary));
				repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;

			default:
				repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	private void showToast(String text)
	{
		if ((text != null) && (text.length() > 0))
		{
			// One Toast is reused, so a new message replaces the text of the one already showing
			// instead of queueing another.
			if (toast == null) { toast = Toast.makeText(this, "", Toast.LENGTH_SHORT); }
			if (toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}

	private void setTotalTimeText(String text)
	{
		// These setters find their view lazily and change nothing if the layout has no such view.
		if (totalTimeView == null) { totalTimeView = (TextView) findViewById(R.id.time_total); }
		if (totalTimeView != null) { totalTimeView.setText(text); }
	}

	private void setCurrentTimeText(String text)
	{
		if (currentTimeView == null) { currentTimeView = (TextView) findViewById(R.id.time_current); }
		if (currentTimeView != null) { currentTimeView.setText(text); }
	}

	private void setTrackTitle(String text)
	{
		// statusText is recorded even when no title view exists, so the saved state and later
		// comparisons still see it.
		statusText = text;
		if (trackTitleView == null) { trackTitleView = (TextView) findViewById(R.id.track_title); }
		if (trackTitleView != null) { trackTitleView.setText(text); }
	}

	@Override protected boolean isDetailActivity() { return false; }

	@Override protected String getActivityTypeForAnalytics() { return "Audio"; }

	@Override protected boolean isToolbarEnabled() { return true; }

	@Override protected boolean getHandleCustomWindowColor() { return false; }

	@Override
	protected void onUserLeaveHint() { }
}
