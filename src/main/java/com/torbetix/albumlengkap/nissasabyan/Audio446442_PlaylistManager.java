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
 * IntentService that loads, expands and saves playlists one intent at a time on its worker thread.
 * Each outcome goes out as a local broadcast and as a status persisted to SharedPreferences.
 * Cancel is the exception: it acts in onStartCommand, on the main thread, before it is queued.
 */
public class Audio446442_PlaylistManager extends IntentService {
	// Intent actions
	/**
	 * Denotes an Intent action to load a playlist in a background thread. 
	 */
	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD"; 
	/**
	 * Denotes an Intent action to expand the currently loaded playlist
	 * in a background thread. 
	 */
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	/**
	 * Denotes an Intent action to save the currently loaded playlist
	 * in a background thread. 
	 */
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	
	/**
	 * Denotes an Intent action to cancel any current or pending
	 * actions.
	 */
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	/**
	 * Used to name the action that is broadcasted when a playlist has been 
	 * loaded successfully.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	/**
	 * Used to name the action that is broadcasted when a playlist has been 
	 * expanded successfully.
	 */
	private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	/**
	 * Used to name the action that is broadcasted when a playlist has been 
	 * saved successfully.
	 */
	private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	/**
	 * Used to name the action that is broadcasted when loading a playlist
	 * gave no playlist.
	 */
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	/**
	 * Used to name the action that is broadcasted when an error has been 
	 * encountered while handling a playlist.
	 */
	private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
	
	/**
	 * Returns the prefix of the Intent actions used by this class.
	 */
	public static String getActionPrefix() {
		// Every action and broadcast name is built from this prefix, so changing it renames all of
		// them at once and receivers must match.
		return "com.torbetix.albumlengkap.nissasabyan.Audio446442.PlaylistManager."; 
	}
	
	/**
	 * Extra keys use a different prefix from the actions; senders and receivers must use these
	 * constants rather than retyping the strings.
	 */
	public static final String EXTRA_FILENAME = "com.torbetix.albumlengkap.nissasabyan.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "com.torbetix.albumlengkap.nissasabyan.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.torbetix.albumlengkap.nissasabyan.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.torbetix.albumlengkap.nissasabyan.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.torbetix.albumlengkap.nissasabyan.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.torbetix.albumlengkap.nissasabyan.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.torbetix.albumlengkap.nissasabyan.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = "com.torbetix.albumlengkap.nissasabyan.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.torbetix.albumlengkap.nissasabyan.PlaylistManager.extra.STATUS";
	
	/**
	 * Name of the {@link android.content.SharedPreferences} used by the
	 * methods of this class.
	 */
	private static final String PREFERENCES_NAME = "com.torbetix.albumlengkap.nissasabyan.Audio446442.PlaylistManager";
	private static final String PREFERENCE_STATUS = "STATUS";
	
	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because onStartCommand and onDestroy touch these on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;

	private volatile Playlist.PlaylistFile playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	/**
	 * Static so it outlives this service instance. Every successful load or expand replaces it,
	 * and the expand and save actions read it.
	 */
	private static Playlist loadedPlaylist;
	
	public Audio446442_PlaylistManager() {
		super("Audio446442_PlaylistManager");
	}

	static void setCurrentPlaylist(Playlist pl) {
		loadedPlaylist = pl;
	}
	
	static Playlist getCurrentPlaylist() {
		return loadedPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Cancel any running loader or expander. The loader is not
		// cancelled while saving.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null) {
				if (playlistLoader.isLoading() || playlistLoader.isSaving()) {
					playlistLoader.mode = Playlist.PlaylistFile.LoaderMode.CANCEL;
				}
			}
		}
		if (playlistExpander != null) {
			if (playlistExpander.isRunning() || playlistExpander.isPending()) {
				playlistExpander.cancel();
			}
		}
		
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			
			// Cancel any current operation right away, before the intent
			// is queued for onHandleIntent().
			if (ACTION_CANCEL.equals(action)) {
				// Nothing in this class resets the flag, so every later load or expand handled by
				// this instance reports cancellation.
				cancelled = true;
				
				if (playlistLoader != null) {
					playlistLoader.mode = Playlist.PlaylistFile.LoaderMode.CANCEL;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// Stopping runs onDestroy, which also cancels the loader and expander. Intents
				// still queued behind the current one are not handled.
				stopSelf();
			}
		}
		
		// The cancel intent is still queued here, and onHandleIntent treats it as a no-op.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				// Persisted before any work starts, so getStatus reports LOADING to other
				// components while the file is read.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day.
				long maxAge = 
						intent.getLongExtra(Audio446442_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 
						DateUtils.DAY_IN_MILLIS);
				Playlist newPlaylist = null;
				
				// A null or empty filename fails at once with ERROR_LOADING, and no loader is
				// created.
				if (filename != null && !"".equals(filename)) {
					newPlaylist = loadPlaylist(filename, maxAge);
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					// broadcast error loading event
					broadcastError(filename, null);
					return;
				}
				
				if (!cancelled) {
					// if neither has been cancelled
					if ((playlistLoader == null || !playlistLoader.isCancelled()) &&
							(playlistExpander == null || !playlistExpander.isCancelled())) {
						// A null playlist here means the file was missing, stale or unreadable. The
						// status extra tells these apart.
						if (newPlaylist != null) {
							// broadcast Succeeded event
							broadcastPlaylistLoaded(newPlaylist, filename);
						}
						else {
							// broadcast not loaded event
							Intent b = new Intent();
							b.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							b.addCategory(Intent.CATEGORY_DEFAULT);
							b.putExtra(EXTRA_STATUS, status.name());
							b.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(b);
						}
					}
					else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						// broadcast cancelled error event
						broadcastError(filename, null);
					}
				}
				else {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					// broadcast cancelled error event
					broadcastError(filename, null);
				}
			} // end action load
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Snapshot of the static field, so the whole expansion works on one playlist even
				// if a load replaces loadedPlaylist meanwhile.
				Playlist playlistToExpand = loadedPlaylist;
				Playlist expandedPlaylist = null;
				String expandingPlaylistId = null;
				
				if (playlistToExpand != null) {
					expandingPlaylistId = playlistToExpand.id;
					// All four array ids must be supplied. A missing extra yields 0, which is
					// never a valid resource id.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0),
						titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0),
						descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0),
						trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this check, so with the flag set savePlaylist runs
					// and reports ERROR_SAVING.
					boolean save = (!"".equals(filename) && 
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						// broadcast cancelled error event
						broadcastError(null, playlistToExpand.id);
						return;
					}
					else {
						if (playlistToExpand != null) {
							Resources res = getResources();
							if (res != null) {
								playlistExpander = new Playlist.PlaylistBuilder(
										playlistToExpand.id, 
										playlistToExpand.title);
								if (playlistExpander != null) {
									// Create the four String arrays for use with
									// the PlaylistBuilder.
									String[] files = res.getStringArray(
											filesResId);
									String[] titles = res.getStringArray(
											titlesResId);
									String[] descriptions = res.getStringArray(
											descriptionsResId);
									String[] trackTypes = res.getStringArray(
											trackTypesResId);
									
									// On the new PlaylistBuilder instance, set
									// the properties from the original Playlist.
									playlistExpander.bufferSizeInSecs = 
											playlistToExpand.bufferSizeInSecs;
									playlistExpander.listener = 
											playlistToExpand.listener;
									playlistExpander.type = 
											playlistToExpand.type;
									playlistExpander.description = 
											playlistToExpand.description;
									
									// Add the tracks and build the expanded
									// Playlist.
									expandedPlaylist = playlistExpander
											.addTracks(files, titles, descriptions, 
													trackTypes).build();
								}
							}
						}
					}
					// If the PlaylistBuilder is in a cancelled state, clean up
					// to allow for another operation to begin. 
					if (playlistExpander != null && 
							playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, expandingPlaylistId);
					}
					else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						
						// Only a successful expansion unregisters the original; on cancel or error
						// it stays registered.
						AudioService.releasePlaylist(playlistToExpand);
						
						// Broadcast that the original Playlist has been
						// expanded.
						broadcastPlaylistExpanded(expandedPlaylist);
						
						
						// Status moves on from EXPANDED to SAVING and then to SAVED or
						// ERROR_SAVING. By this point the broadcast has already made the expanded
						// playlist the loaded one.
						if (save) {
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						// broadcast error expanding event
						broadcastError(null, expandingPlaylistId);
					}
				} // end if playlistToExpand != null
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					// broadcast error expanding event
					broadcastError(null, null);
				}
			} // end action expand
			else if (ACTION_SAVE.equals(action)) {
				// A null loadedPlaylist or a null or empty filename ends in ERROR_SAVING and an
				// error broadcast.
				setStatus(PlaylistStatus.SAVING);
				// note that loadedPlaylist will usually reference the expanded
				// Playlist when this section is reached in a same operation.
				savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} // end action save
			else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand().
			}
		}
	}
	
	/**
	 * Returns a playlist only if the file loaded without cancel or abort and is fresh; otherwise
	 * it returns null with the status set to say why. The loader is kept in a field so a cancel
	 * can reach it mid-load.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist newPlaylist = null;
		
		playlistLoader = new Playlist.PlaylistFile();
		
		if (playlistLoader != null) {
			try {
				// Read before loading, so the time spent reading the file is not counted in its
				// age.
				long now = System.currentTimeMillis();
				playlistLoader.read(this, filename);
				if (playlistLoader.isCancelled() || 
						playlistLoader.hasFailed()) {
					newPlaylist = null;
					if (playlistLoader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
				else {
					// With maxAge 86400000 (one day), a file stamped 90000000 ms before now is
					// STALE. A timestamp in the future gives a negative age, which is also STALE.
					// A maxAge of 0 or less accepts any age.
					long age = (now - playlistLoader.timestamp);
					// If need be, determine if the Playlist is stale.
					if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
						newPlaylist = playlistLoader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						
						// Only fresh playlists are registered with AudioService.
						AudioService.onPlaylistLoaded(newPlaylist);
					}
					else {
						newPlaylist = null;
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return newPlaylist;
	}
	
	/**
	 * Success sends BROADCAST_PLAYLIST_SAVED. A null playlist, a null or empty filename, or an
	 * IOException ends in ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlistToSave, String filename) {
		if (playlistToSave != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Reuses the loader field. While status is SAVING, onDestroy leaves this loader alone,
			// but a cancel intent still sets its mode.
			playlistLoader = new Playlist.PlaylistFile(playlistToSave);
			if (playlistLoader == null) {
				return;
			}
			try {
				playlistLoader.write(this, filename);

				setStatus(PlaylistStatus.SAVED);
				Intent b = new Intent();
				b.setAction(BROADCAST_PLAYLIST_SAVED);
				b.addCategory(Intent.CATEGORY_DEFAULT);
				b.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(b);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			} 
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		// broadcast the error saving event
		broadcastError(filename, null);
	}
	
	/**
	 * commit() writes synchronously, so the new status is on disk before the broadcast that
	 * follows it.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		// use SharedPreferences to persist the status as the Service might
		// be killed and restarted.
		SharedPreferences prefs = 
				getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREFERENCE_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Used to get the status of the Audio446442_PlaylistManager. <p>
	 * 
	 * The status is persisted to a SharedPreference so, should 
	 * Audio446442_PlaylistManager be killed and restarted, 
	 * its status will not be lost. 
	 * 
	 * @param context
	 * 			Used to get the SharedPreferences.
	 * @return the persisted status, or UNKNOWN if none is stored
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;

		SharedPreferences p = 
				context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE); 
		if (p != null) {
			if (p.contains(PREFERENCE_STATUS)) {
				// valueOf throws IllegalArgumentException if the stored name matches no
				// PlaylistStatus constant, for example after a constant is renamed.
				ret = PlaylistStatus.valueOf(p.getString(PREFERENCE_STATUS, 
						PlaylistStatus.UNKNOWN.name()));
			}
		}	
		return ret;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || 
				status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || 
				status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Builds a load intent that accepts a saved file of any age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent i = new Intent(Audio446442_PlaylistManager.ACTION_LOAD, null, context, 
				Audio446442_PlaylistManager.class);
		i.putExtra(Audio446442_PlaylistManager.EXTRA_FILENAME, filename);
		// A max age of 0 ms turns off the staleness check.
		i.putExtra(Audio446442_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0l);
		
		return i;
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent b = new Intent();
		b.setAction(BROADCAST_ERROR);
		b.addCategory(Intent.CATEGORY_DEFAULT);
		// Every failure shares BROADCAST_ERROR, so receivers tell failures apart by this status
		// extra.
		b.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) b.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) b.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(b);
	}

	private void broadcastPlaylistLoaded(Playlist newPlaylist, String filename) {
		broadcastPlaylist(newPlaylist, filename, BROADCAST_PLAYLIST_LOADED);
	}

	private void broadcastPlaylistExpanded(Playlist newPlaylist) {
		broadcastPlaylist(newPlaylist, null, BROADCAST_PLAYLIST_EXPANDED);
	}

	private void broadcastPlaylist(Playlist newPlaylist, String filename,
			String action) {
		if (newPlaylist != null) {
			Intent i = new Intent();
			i.setAction(action);
			i.addCategory(Intent.CATEGORY_DEFAULT);
			// Set before sending, so receivers of the broadcast already see the new playlist
			// through getCurrentPlaylist().
			loadedPlaylist = newPlaylist;
			if (filename != null) i.putExtra(EXTRA_FILENAME, filename);
			i.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
			broadcastManager.sendBroadcast(i);
		}
	}
}
