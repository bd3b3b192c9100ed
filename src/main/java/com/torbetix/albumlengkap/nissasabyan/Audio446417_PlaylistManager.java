/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a local broadcast. Each step writes a PlaylistStatus both to a volatile
 * field and to shared preferences, so other components can poll it through the static getStatus
 * helpers without binding. The last loaded or expanded playlist is kept in a static field that
 * expansion and saving read and that the broadcast helpers replace. Cancellation arrives in
 * onStartCommand on the main thread and sets flags that the worker checks after loading or
 * building finishes.
 */
package com.torbetix.albumlengkap.nissasabyan;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.torbetix.albumlengkap.nissasabyan.Playlist.PlaylistBuilder;
import com.torbetix.albumlengkap.nissasabyan.Playlist.PlaylistFile;
import com.torbetix.albumlengkap.nissasabyan.Playlist.PlaylistFile.LoaderMode;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves the playlist in the background and reports the results
 * through local broadcasts.
 */
public class Audio446417_PlaylistManager extends IntentService {

	/**
	 * Every action and broadcast name starts with this prefix. The extras use a different prefix.
	 */
	private static final String ACTION_PREFIX = "com.torbetix.albumlengkap.nissasabyan.Audio446417.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	
	private static final String EXTRA_FILENAME = "com.torbetix.albumlengkap.nissasabyan.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.torbetix.albumlengkap.nissasabyan.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.torbetix.albumlengkap.nissasabyan.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.torbetix.albumlengkap.nissasabyan.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.torbetix.albumlengkap.nissasabyan.PlaylistManager.extra.PLAYLIST_ID";
	
	private static final String EXTRA_FILES_RES_ID = "com.torbetix.albumlengkap.nissasabyan.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.torbetix.albumlengkap.nissasabyan.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.torbetix.albumlengkap.nissasabyan.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.torbetix.albumlengkap.nissasabyan.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	private static final String PREFS_NAME = "com.torbetix.albumlengkap.nissasabyan.Audio446417.PlaylistManager";
	
	/**
	 * These chain up to one day, 86,400,000 ms, which becomes the default maximum age for a loaded
	 * playlist.
	 */
	private static final long MILLISECS_IN_SECS = 1000;
	private static final long MILLISECS_IN_MINS = MILLISECS_IN_SECS*60;
	private static final long MILLISECS_IN_HOURS = MILLISECS_IN_MINS*60;
	private static final long MILLISECS_IN_DAYS = MILLISECS_IN_HOURS*24;
	// stale after the above period of time:
	private static final long MILLISECS_BEFORE_STALE = MILLISECS_IN_DAYS; 
	
	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because the worker thread writes these fields, while onStartCommand and onDestroy
	 * read or change them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	
	private volatile PlaylistFile playlistFile;
	private volatile PlaylistBuilder expandTask;
	
	/**
	 * Shared across the process. Expand and save take their input from here, and successful load
	 * or expand broadcasts replace it before sending.
	 */
	private static Playlist currentPlaylist;
	
	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	public Audio446417_PlaylistManager() {
        super("Audio446417_PlaylistManager");
    }
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// An in-progress file operation is cancelled on destroy only when the status is not
		// SAVING, so a save is left to finish.
		if (status != PlaylistStatus.SAVING &&
				playlistFile != null && (playlistFile.isLoading() || playlistFile.isSaving())) {
			playlistFile.mode = LoaderMode.CANCEL;
		}
		if (expandTask != null && (expandTask.isRunning() || expandTask.isPending()))
			expandTask.cancel();
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Handled here rather than in onHandleIntent, because intents there are queued behind the
		// running one. This way cancellation reaches the current load or build right away.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistFile != null) {
				playlistFile.mode = LoaderMode.CANCEL;
			}
			if (expandTask != null) {
				expandTask.cancel();
			}
			stopSelf();
	    }
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// When no age is given, a playlist older than one day counts as stale.
			long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECS_BEFORE_STALE);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist p = loadPlaylist(filename, maxAgeMillisecs);
			// Success is broadcast only if nothing was cancelled: the service flag, the file
			// reader and any earlier build task are all checked.
			if (!cancelled && (playlistFile == null || !playlistFile.isCancelled())
					&& (expandTask == null || !expandTask.isCancelled())) {
				if (p != null)
					broadcastPlaylistLoaded(p, filename);
				else
					broadcastPlaylistNotLoaded(filename);
			} else {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			}
			 
	    } else if (ACTION_EXPAND.equals(action)) {
	    	setStatus(PlaylistStatus.EXPANDING);
	    	// Expansion needs a current playlist, so it only works after a load or an earlier
	    	// expansion.
	    	final Playlist oldPlaylist = currentPlaylist;
	    	if (oldPlaylist == null) {
	    		setStatus(PlaylistStatus.ERROR_EXPANDING);
	    		broadcastError(null, null);
	    		return;
	    	}
	    	Playlist p = null;
	    	final String oldPlaylistId = oldPlaylist.id;
	    	Resources r = null;
	    	int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	    	int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	    	int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	    	int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	    	String newFilename = intent.getStringExtra(EXTRA_FILENAME);
	    	// A null filename passes this test, so the save is attempted and reports its own
	    	// error.
	    	boolean saveAfterExpanding = !"".equals(newFilename)
	    			&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, oldPlaylist.id);
				return;
			} else if ((r = getResources()) != null) {
				// The new playlist keeps the old id and title. The track lists come from four
				// string-array resources whose ids arrive as extras.
				expandTask = new
					PlaylistBuilder(oldPlaylist.id, oldPlaylist.title);
		        
		        if (expandTask != null) {
		        	String[] fileArr = r.getStringArray(filesResId);
		        	String[] titleArr = r.getStringArray(titlesResId);
		        	String[] descriptionArr = r.getStringArray(descriptionsResId);
		        	String[] trackTypeArr = r.getStringArray(trackTypesResId);
		        	// Copy old playlist values to the new one
		        	expandTask.creator = oldPlaylist.creator;
		        	expandTask.info = oldPlaylist.info;
		        	expandTask.annotation = oldPlaylist.annotation;
		        	expandTask.image = oldPlaylist.image;
		        	p = expandTask.addTracks(fileArr, titleArr, descriptionArr, trackTypeArr).build();
		        }
			}
			// Cancellation is checked first, so a build that was cancelled reports
			// CANCELLED_EXPANDING even if it returned a playlist.
			if (expandTask != null && expandTask.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, oldPlaylistId);
			} else if (p != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// The old playlist is released only after a successful build. On failure it stays
				// current.
				AudioService.releasePlaylist(oldPlaylist);
				if (p != null) {
					broadcastPlaylistExpanded(p, null);
				}
				if (saveAfterExpanding == true) {
					savePlaylist(p, newFilename);
					// if the new filename is null, then the error message will be broadcast
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, oldPlaylistId);
			}
			
	    } else if (ACTION_SAVE.equals(action)) {
	    	setStatus(PlaylistStatus.SAVING);
	        savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
	       
	    } else if (ACTION_CANCEL.equals(action)) {
	        // cancelling is handled in onStartCommand
	    }
	}

	/**
	 * Returns a playlist only when the file reads fully and is fresh. Otherwise it returns null
	 * and leaves a status of STALE, NOT_FOUND or ERROR_LOADING. The reader is kept in playlistFile
	 * so cancellation can reach it.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist p = null;
		playlistFile = new PlaylistFile();
		if (playlistFile != null) {
			try {
				long now = System.currentTimeMillis();
				playlistFile.read(this, filename); 
				if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
					// if file is not found, an exception will be thrown
					// and FileNotFound status will be set
					
					// check if file is too old...
					final long ageMillisecs = now - playlistFile.timestamp;
					// A max age of zero or less turns the check off. A timestamp in the future
					// also counts as stale. For example, with now at 100000, a timestamp of 10000
					// and the one-day default, the age is 90000 and the playlist is fresh.
					if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						p = playlistFile.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(p);
					}
				} else if (playlistFile.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fne) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return p;
	}
	
	private void savePlaylist(Playlist p, String filename) {
		// Any null playlist, null or empty filename, or write failure falls through to the
		// ERROR_SAVING broadcast below.
		if (p != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new PlaylistFile(p);
			if (playlistFile == null)
				return;
			try {
				playlistFile.write(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * commit writes synchronously, so a status read through getStatus right after this call sees
	 * the new value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences config = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (config != null) {
			final SharedPreferences.Editor prefEd = config.edit();
			if (prefEd != null) {
				prefEd.putString("STATUS", newStatus.name());
				prefEd.commit();
			}
		}
	}
	
	/**
	 * Reads the last persisted status. It returns UNKNOWN if no status has been stored yet, even
	 * across service restarts.
	 */
	static PlaylistStatus getStatus(ContextWrapper c) {
		PlaylistStatus retval = PlaylistStatus.UNKNOWN;
		SharedPreferences config = c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (config != null && config.contains("STATUS")) {
			retval = PlaylistStatus.valueOf(
					config.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return retval;
		
	}
	
	// Reads the last status stored in the shared preferences.
	static boolean isExpanding(ContextWrapper c) {
		return getStatus(c)	== PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper c) {
		PlaylistStatus ps = getStatus(c);
		return ps == PlaylistStatus.LOADING || ps == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper c) {
		PlaylistStatus ps = getStatus(c);
		return ps == PlaylistStatus.SAVING || ps == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Builds a load request for the given file.
	 */
	static Intent createLoadIntent(Context c, String filename) {
		Intent i = new Intent(ACTION_LOAD, null, c, Audio446417_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		// set the max age to 0 so that a playlist is never stale
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}
	
	private void broadcastPlaylistLoaded(Playlist p, String newFilename) {
		if (p == null)
			return;
		Intent i = new Intent();
		i.setAction(BROADCAST_PLAYLIST_LOADED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// The static field is set before sending, so receivers calling getCurrentPlaylist get the
		// new playlist.
		currentPlaylist = p;
		i.putExtra(EXTRA_FILENAME, newFilename);
		i.putExtra(EXTRA_PLAYLIST_ID, p.id);
		broadcastManager.sendBroadcast(i);
	}
	
	private void broadcastPlaylistNotLoaded(String filename) {
		Intent i = new Intent();
		i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// The status tells receivers why nothing loaded, such as STALE or NOT_FOUND.
		i.putExtra(EXTRA_STATUS, status.name());
		i.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(i);
	}
	
	private void broadcastPlaylistExpanded(Playlist p, String newFilename) {
		if (p == null)
			return;
		Intent i = new Intent();
		i.setAction(BROADCAST_PLAYLIST_EXPANDED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		currentPlaylist = p;
		i.putExtra(EXTRA_PLAYLIST_ID, p.id);
		broadcastManager.sendBroadcast(i);
	}
	
	private void broadcastPlaylistSaved(String newFilename) {
		Intent i = new Intent();
		i.setAction(BROADCAST_PLAYLIST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FILENAME, newFilename);
		broadcastManager.sendBroadcast(i);
	}
	
	/**
	 * Carries the current status, and the filename and playlist id when they are known. Receivers
	 * use the status to tell cancellation apart from failure.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			i.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) 
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(i);
	}

	/**
	 * Lets other components match this service's action and broadcast names by their shared
	 * prefix.
	 */
	static public String getActionPrefix() {
		return ACTION_PREFIX;
	}
}
