/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. onHandleIntent dispatches on the intent
 * action: loading goes through loadPlaylist, and expanding builds a larger playlist from resource
 * string arrays and may then call savePlaylist. The resulting playlist is kept in the static
 * currentPlaylist, which is set before each success broadcast so receivers can fetch it there and
 * match it against the id extra. setStatus records progress in shared preferences so that static
 * helpers such as getStatus can read it from any context.
 */
package com.torbetix.albumlengkap.nissasabyan;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
  * An {@link IntentService} subclass that loads, expands and saves playlists
  * in a background thread and broadcasts the results locally. Helper methods
  * are provided for creating the {@link Intent}s and reading the status.
  */
public class Audio446438_PlaylistManager extends IntentService {
	/**
	  * The current Playlist in memory 
	  */
	private static Playlist currentPlaylist = null; 
	/**
	 * The file reader or writer of the most recent load or save. Both replace it, so a cancel and
	 * onDestroy act on whichever one ran last.
	 */
	private volatile Playlist.PlaylistFile loader;
	/**
	 * Builder of the most recent expand. It stays set after that expand ends, so later loads still
	 * see its cancelled state.
	 */
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set on the main thread by a cancel request and never cleared, so every later load or expand
	 * that this service instance handles ends as cancelled.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcaster;
	/**
	 * Last value passed to setStatus. Error broadcasts send its name, so setStatus must run before
	 * broadcastError.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Audio446438_PlaylistManager() {
		super("Audio446438_PlaylistManager");
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// While status is SAVING the loader is not cancelled, so a write under way can finish.
		// Otherwise a load or save that is still running is stopped.
		if(status != PlaylistStatus.SAVING && loader != null) {
			if(loader.isLoading() || loader.isSaving()) {
				loader.mode = Playlist.PlaylistFile.LoaderMode.CANCEL;
			}
		}
		
		if(expander != null) {
			if(expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			final String action = intent.getAction();
			if(Audio446438_PlaylistManager.ACTION_CANCEL.equals(action)) {
				// Set here, before the queued intents are handled, so they see the cancellation
				cancelled = true;
				
				// Cancel the loader
				if(loader != null) {
					loader.mode = Playlist.PlaylistFile.LoaderMode.CANCEL;
				}
				
				// Cancel the expander
				if(expander != null) {
					expander.cancel();
				}
				
				stopSelf();
			} 
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent != null) {
			final String action = intent.getAction();
			if(Audio446438_PlaylistManager.ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(Audio446438_PlaylistManager.EXTRA_FILENAME);
				// One day by default
				long maxAgeInMilliseconds = intent.getLongExtra(Audio446438_PlaylistManager.EXTRA_MAX_AGE_MILLISECONDS, DateUtils.DAY_IN_MILLIS);
				// A null or empty filename fails at once with ERROR_LOADING and an ACTION_ERROR
				// broadcast, without creating a loader.
				if(null == filename || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				// A null result means the file was stale, missing, unreadable or cancelled.
				// loadPlaylist has already set the status that says which.
				final Playlist playlist = loadPlaylist(filename, maxAgeInMilliseconds);
				
				// Checked after the read, so a cancel that arrived during it discards any result.
				// An expander still cancelled from an earlier expand also counts.
				if(cancelled == true || loader != null && loader.isCancelled() == true || expander != null && expander.isCancelled() == true) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				if(playlist != null) {
					if(playlist != null) {
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(Audio446438_PlaylistManager.ACTION_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
						// Store the loaded object for use in receiver(s)
						setCurrentPlaylist(playlist);
						// Also give the id as an added safety net to ensure we are 
						// fetching the right object on the receiver side
						broadcastIntent.putExtra(Audio446438_PlaylistManager.EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(Audio446438_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
						// Broadcast the event!
						broadcaster.sendBroadcast(broadcastIntent);
					}
					return;
				} else {
					// Broadcast information about the error
					final Intent broadcastIntent = new Intent();
					// The status extra says why: STALE, NOT_FOUND or ERROR_LOADING.
					broadcastIntent.setAction(Audio446438_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(Audio446438_PlaylistManager.EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(Audio446438_PlaylistManager.EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(broadcastIntent);
					return;
				}
			} else if(Audio446438_PlaylistManager.ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				final Playlist oldPlaylist = currentPlaylist;
				Playlist newPlaylist = null;
								
				if(oldPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				
				final String playlistId = oldPlaylist.id;
				// Each of the four resource ids must be supplied. A missing extra gives 0, which
				// getStringArray cannot resolve.
				final int fileUrlsRes = intent.getIntExtra(Audio446438_PlaylistManager.EXTRA_FILES_RES_ID, 0);
				final int titlesRes = intent.getIntExtra(Audio446438_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
				final int descriptionsRes = intent.getIntExtra(Audio446438_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesRes = intent.getIntExtra(Audio446438_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(Audio446438_PlaylistManager.EXTRA_FILENAME);
				// Saving needs the save extra set to true and a filename other than the empty
				// string. A null filename passes this test and is then rejected by savePlaylist
				// with ERROR_SAVING.
				boolean save = (!"".equals(filename)
						&& intent.getBooleanExtra(Audio446438_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false) == true);
				
				// A cancel received before this point stops the expand before any resources are
				// read.
				if(cancelled == true) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, oldPlaylist.id);
					return;
				} else if(oldPlaylist != null) {
					final Resources res = getResources();
					if(res != null) {
						// The new playlist keeps the old id and title. It takes its tracks from
						// the four arrays through addTracks before build() produces it.
						expander = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.title);
						if(expander != null) {
							final String[] files = res.getStringArray(fileUrlsRes);
							final String[] titles = res.getStringArray(titlesRes);
							final String[] descriptions = res.getStringArray(descriptionsRes);
							final String[] trackTypes = res.getStringArray(trackTypesRes);
							
							// Copy the settings of the old playlist
							expander.shuffle = oldPlaylist.shuffle;
							expander.continuous = oldPlaylist.continuous;
							expander.repeat = oldPlaylist.repeat;
							expander.position = oldPlaylist.position;
							newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes)
									.build();
						}
					}
				}
				
				if(expander != null) {
					// A cancel that arrives while addTracks or build runs wins over any playlist
					// they produced.
					if(expander.isCancelled() == true) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
				}
				
				if(newPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// The old playlist is released only once a new one exists. On failure
					// currentPlaylist stays unchanged.
					AudioService.releasePlaylist(oldPlaylist);
					if(newPlaylist != null)
					{
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(Audio446438_PlaylistManager.ACTION_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
						// Store the expanded object for use in receiver(s)
						setCurrentPlaylist(newPlaylist);
						// Also give the id as an added safety net to ensure we are 
						// fetching the right object on the receiver side
						broadcastIntent.putExtra(Audio446438_PlaylistManager.EXTRA_PLAYLIST_ID, newPlaylist.id);
						// Broadcast the event!
						broadcaster.sendBroadcast(broadcastIntent);
					}
					
					// The EXPANDED broadcast goes out before the save starts. The stored status
					// then moves on to SAVING, and to SAVED or ERROR_SAVING.
					if(save == true) {
						savePlaylist(newPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if(Audio446438_PlaylistManager.ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(Audio446438_PlaylistManager.EXTRA_FILENAME);
				// Saves whatever the static field holds. With no current playlist or no filename,
				// the save fails with ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if(Audio446438_PlaylistManager.ACTION_CANCEL.equals(action)) {
				
			}
			
			return;
		}
	}
	
	/**
	 * Returns a playlist only when the file is read and fresh enough, otherwise null. The age is
	 * counted from a time taken before the read. Example: with the default maximum of 86,400,000
	 * ms, a file stamped 25 hours earlier has an age of 90,000,000 ms and is STALE. A future stamp
	 * gives a negative age and is STALE too. A maximum of 0 or less skips the test. A cancelled
	 * read sets no status here, and the caller reports it as CANCELLED_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeInMilliseconds) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistFile();
		if(loader != null) {
			try {
				final long now = System.currentTimeMillis();
				loader.read(this, filename);
				if(loader.isCancelled() == true || loader.hasFailed() == true) {
					// Nothing to load; a file that holds no playlist is an error
					if(loader.hasFailed() == true) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					final long age = now - loader.timestamp;
					final boolean stale = age < 0 || age > maxAgeInMilliseconds;
					if(maxAgeInMilliseconds > 0
							&& stale == true) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				// This catch must stay ahead of the IOException catch, because
				// FileNotFoundException extends IOException and would otherwise be reported as
				// ERROR_LOADING instead of NOT_FOUND.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * Writes the playlist through a new PlaylistFile and broadcasts ACTION_PLAYLIST_SAVED. If the
	 * playlist or filename is missing, or the write throws, it sets ERROR_SAVING and sends
	 * ACTION_ERROR. It replaces loader, so a later cancel targets this write.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if(playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		
		loader = new Playlist.PlaylistFile(playlist);
		if(loader == null) {
			return;
		}
		
		try {
			loader.write(this, filename);
			setStatus(PlaylistStatus.SAVED);
			final Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(Audio446438_PlaylistManager.ACTION_PLAYLIST_SAVED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(Audio446438_PlaylistManager.EXTRA_FILENAME, filename);
			broadcaster.sendBroadcast(broadcastIntent);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Keeps the status both in the field and in private shared preferences under STATUS, so static
	 * helpers can read it. commit writes synchronously, so the stored value is current when this
	 * returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		final SharedPreferences settings = getSharedPreferences("com.torbetix.albumlengkap.nissasabyan.Audio446438.PlaylistManager", MODE_PRIVATE);
		if(settings != null) {
			final SharedPreferences.Editor editor = settings.edit();
			if(editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * A maximum age of 0 makes loadPlaylist skip the staleness test and accept the file whatever
	 * its timestamp.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(Audio446438_PlaylistManager.ACTION_LOAD, null, context, Audio446438_PlaylistManager.class);
		intent.putExtra(Audio446438_PlaylistManager.EXTRA_FILENAME, filename);
		// No max age, always reload the file
		intent.putExtra(Audio446438_PlaylistManager.EXTRA_MAX_AGE_MILLISECONDS, 0l);
		return intent;
	}
	
	/**
	 * Falls back to UNKNOWN when nothing is stored. The preferences name must match the one in
	 * setStatus, and the stored text must be a PlaylistStatus name, because valueOf rejects
	 * anything else.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences settings = context.getSharedPreferences("com.torbetix.albumlengkap.nissasabyan.Audio446438.PlaylistManager", MODE_PRIVATE);
		if(settings != null && settings.contains("STATUS") == true) {
			status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	public static String getActionPrefix() {
		return "com.torbetix.albumlengkap.nissasabyan.Audio446438.PlaylistManager.";
	}
	
	/**
	 * Adds the filename and playlist id only when they are not null. Receivers read the failure
	 * kind from the status extra.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(Audio446438_PlaylistManager.ACTION_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(Audio446438_PlaylistManager.EXTRA_STATUS, status.name());
		if(filename != null) {
			broadcastIntent.putExtra(Audio446438_PlaylistManager.EXTRA_FILENAME, filename);
		}
		if(playlistId != null) {
			broadcastIntent.putExtra(Audio446438_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(broadcastIntent);
	}
	
	public static final String ACTION_LOAD = 
			Audio446438_PlaylistManager.getActionPrefix() + "action.LOAD";
	public static final String ACTION_SAVE = 
			Audio446438_PlaylistManager.getActionPrefix() + "action.SAVE";
	public static final String ACTION_CANCEL = 
			Audio446438_PlaylistManager.getActionPrefix() + "action.CANCEL";
	public static final String ACTION_EXPAND = 
			Audio446438_PlaylistManager.getActionPrefix() + "action.EXPAND";
	public static final String EXTRA_FILENAME = 
			"com.torbetix.albumlengkap.nissasabyan.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECONDS = 
			"com.torbetix.albumlengkap.nissasabyan.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = 
			"com.torbetix.albumlengkap.nissasabyan.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILES_RES_ID = 
			"com.torbetix.albumlengkap.nissasabyan.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = 
			"com.torbetix.albumlengkap.nissasabyan.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = 
			"com.torbetix.albumlengkap.nissasabyan.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = 
			"com.torbetix.albumlengkap.nissasabyan.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID = 
			"com.torbetix.albumlengkap.nissasabyan.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = 
			"com.torbetix.albumlengkap.nissasabyan.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String ACTION_PLAYLIST_LOADED = 
			Audio446438_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_SAVED = 
			Audio446438_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	public static final String ACTION_ERROR = 
			Audio446438_PlaylistManager.getActionPrefix() + "broadcast.ERROR";
	public static final String ACTION_PLAYLIST_NOT_LOADED = 
			Audio446438_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_EXPANDED = 
			Audio446438_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
}
