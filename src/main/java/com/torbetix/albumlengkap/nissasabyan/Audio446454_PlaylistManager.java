/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, records each
 * step as a PlaylistStatus and reports every outcome as a local broadcast. LOAD, EXPAND and SAVE
 * intents are handled one at a time in onHandleIntent, while CANCEL is also seen in onStartCommand
 * on the main thread so it can flag work already running. The loaded or expanded playlist lives in
 * a static field, so EXPAND and SAVE act on whatever the last successful LOAD or EXPAND produced.
 * Each setStatus call also writes the status to shared preferences, which the static query helpers
 * read back.
 */
package com.torbetix.albumlengkap.nissasabyan;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio446454_PlaylistManager extends IntentService {
    public static final String ACTION_PREFIX = "com.torbetix.albumlengkap.nissasabyan.Audio446454.PlaylistManager.";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    public static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    public static final String PLAYLIST_LOADED_BROADCAST = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String PLAYLIST_NOT_LOADED_BROADCAST = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String PLAYLIST_EXPANDED_BROADCAST = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String PLAYLIST_SAVED_BROADCAST = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String ERROR_BROADCAST = BROADCAST_PREFIX + "ERROR";

    /**
     * One day: 1000 * 60 * 60 * 24 = 86,400,000 ms, which still fits in int arithmetic before
     * widening to long; used when a LOAD intent carries no max age.
     */
    public static final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24;

    private static final String EXTRA_PREFIX = "com.torbetix.albumlengkap.nissasabyan.PlaylistManager.extra.";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    /**
     * These three are written on the worker thread and read on the main thread in onStartCommand
     * and onDestroy, hence volatile.
     */
    private volatile boolean cancelRequested;
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistBuilder playlistBuilder;
    /**
     * Set in onCreate, which runs before any intent reaches onHandleIntent, so the broadcast
     * helpers can use it unchecked.
     */
    private LocalBroadcastManager broadcastManager;

    // current playlist; use setCurrentPlaylist() to set it, and it can be read directly
    private static Playlist currentPlaylist;

    // use setStatus() to set it, so that it is also stored in the shared preferences;
    // use getStatus() to read the stored value
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so the playlist is shared by all instances and outlives a destroyed service for as
     * long as the process lives.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public Audio446454_PlaylistManager() {
        super("Audio446454_PlaylistManager");
   }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // let an in-progress save finish
        if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isLoading() ||
                playlistFile.isSaving())) {
            playlistFile.mode = Playlist.PlaylistFile.LoaderMode.CANCEL;
        }
        if (playlistBuilder != null && (playlistBuilder.isPending() || playlistBuilder.isRunning())) {
            playlistBuilder.cancel();
        }
        super.onDestroy();
   }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
        if (ACTION_CANCEL.equals(action)) {
            cancelRequested = true;
            if (playlistFile != null) {
                playlistFile.mode = Playlist.PlaylistFile.LoaderMode.CANCEL;
            }
            if (playlistBuilder != null) {
                playlistBuilder.cancel();
            }
            stopSelf();
        }
        }
        // The CANCEL intent is still queued by the superclass and later reaches onHandleIntent,
        // where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(
            Intent workIntent) {
        final String workAction;
        //noinspection ConstantConditions
        final String fileName;
        Resources res;
        Playlist workPlaylist = null; // can be loaded or expanded
        if (workIntent != null) {
            workAction = workIntent.getAction();
            if (ACTION_LOAD.equals(workAction)) {
                setStatus(PlaylistStatus.LOADING);
                fileName = workIntent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillisecs = workIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DEFAULT_MAX_AGE_MILLISECS);
                // A null or empty name ends as ERROR_LOADING; with a null name the error broadcast
                // carries no filename extra.
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                workPlaylist = loadPlaylistFile(fileName, maxAgeMillisecs);
                // Checked after the load returns: the flag set by CANCEL, a read cancelled through
                // the file object, or a builder cancelled during an earlier expand all turn the
                // result into CANCELLED_LOADING.
                if (cancelRequested || (playlistFile != null && playlistFile.isCancelled()) ||
                        (playlistBuilder != null && playlistBuilder.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                if (workPlaylist != null) {
                    if (workPlaylist != null) {
                        Intent broadcastIntent =
                                new Intent();
                        broadcastIntent.setAction(PLAYLIST_LOADED_BROADCAST);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The current playlist is replaced before the broadcast is sent, so
                        // receivers that call getCurrentPlaylist see the new one.
                        setCurrentPlaylist(workPlaylist);
                        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, workPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    Intent broadcastIntent =
                            new Intent();
                    broadcastIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // EXTRA_STATUS tells receivers why nothing was loaded, for example STALE,
                    // NOT_FOUND or ERROR_LOADING as set in loadPlaylistFile.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(workAction)) {
                // Rebuilds the current playlist under its old id and title with extra tracks taken
                // from four string-array resources; there must already be a current playlist.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist oldPlaylist = getCurrentPlaylist();
                if (oldPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String oldPlaylistId = oldPlaylist.id;
                // All four ids are expected from the caller; the default 0 does not name a
                // resource.
                int filesResId = workIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = workIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = workIntent.getIntExtra(
                        EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = workIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                fileName = workIntent.getStringExtra(EXTRA_FILENAME);
                // An empty name turns saving off; a null name leaves it on, and savePlaylist then
                // rejects the null and reports ERROR_SAVING.
                boolean saveAfterExpanding = (!"".equals(fileName)) && workIntent.getBooleanExtra(
                        EXTRA_SAVE_AFTER_EXPANDING, false);
                if (cancelRequested) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylist.id);
                    return;
                } else if ((oldPlaylist != null) &&
                        ((res = getResources()) != null) &&
                        ((playlistBuilder =
                                (new Playlist.PlaylistBuilder(
                                        oldPlaylist.id, oldPlaylist.title)))
                                != null)) {
                    String[] files = res.getStringArray(filesResId);
                    String[] titles = res.getStringArray(titlesResId);
                    String[] descriptions = res.getStringArray(descriptionsResId);
                    String[] trackTypes = res.getStringArray(trackTypesResId);
                    // Metadata is copied from the old playlist so the expanded one differs only in
                    // its tracks.
                    playlistBuilder.description = oldPlaylist.description;
                    playlistBuilder.category = oldPlaylist.category;
                    playlistBuilder.author = oldPlaylist.author;
                    playlistBuilder.artwork = oldPlaylist.artwork;
                    workPlaylist = playlistBuilder.addTracks(files, titles,
                            descriptions, trackTypes).build();
                }
                // A cancel that arrived during the build wins over a built playlist, ending as
                // CANCELLED_EXPANDING.
                if (playlistBuilder != null && playlistBuilder.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylistId);
                    return;
                }
                if (workPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // The old playlist is released from AudioService before the new one becomes
                    // current.
                    AudioService.releasePlaylist(oldPlaylist);

                    if (workPlaylist != null) {
                        Intent broadcastIntent =
                                new Intent();
                        broadcastIntent.setAction(PLAYLIST_EXPANDED_BROADCAST);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        setCurrentPlaylist(workPlaylist);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, workPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    // Saving reuses this worker pass, so status moves EXPANDED, then SAVING, then
                    // SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(workPlaylist, fileName);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, oldPlaylistId);
                }
            } else if (ACTION_SAVE.equals(workAction)) {
                // Writes the current playlist; a null current playlist or a null or empty name
                // ends as ERROR_SAVING with an error broadcast.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(getCurrentPlaylist(),
                        workIntent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(workAction)) {
                // do nothing
            }
        }
    }

    /**
     * Returns a playlist only when the file was read and is fresh; every other path returns null
     * and leaves the reason in status. The reader is kept in the field so a cancel can reach it
     * mid-read.
     */
    private Playlist loadPlaylistFile(String fileName, long maxAgeMillisecs) {
        Playlist workPlaylist = null;
        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile != null) {
            try {
                long now = System.currentTimeMillis();
                playlistFile.read(this, fileName);
                // On a cancelled read, status stays LOADING and null is returned; a failed read
                // sets ERROR_LOADING. The caller then reports either a cancellation or
                // PLAYLIST_NOT_LOADED.
                if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
                    if (playlistFile.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    // Example with the default one-day limit: a file written two hours ago has age
                    // 7,200,000 ms and loads as FRESH; one written 25 hours ago gives 90,000,000
                    // ms and is STALE.
                    long fileAge = now - playlistFile.timestamp;
                    // A max age of zero or less accepts any age; a negative age, from a timestamp
                    // later than now, counts as STALE unless the check is off.
                    if (maxAgeMillisecs <= 0 || (fileAge >= 0 && fileAge <= maxAgeMillisecs)) {
                        workPlaylist = playlistFile.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told only about fresh loads, not about stale or failed
                        // ones.
                        AudioService.onPlaylistLoaded(workPlaylist);

                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException fnfe) {
                // Caught ahead of IOException, its superclass, so a missing file is reported as
                // NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return workPlaylist;
    }

    /**
     * The successful write is the only path that returns early; every rejected argument or
     * IOException falls through to ERROR_SAVING and one error broadcast.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            // Held in the field so onDestroy can see it; because status is SAVING here, onDestroy
            // does not cancel this write.
            playlistFile = new Playlist.PlaylistFile(playlist);
            if (playlistFile != null) {
                try {
                    playlistFile.write(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcastIntent =
                            new Intent();
                    broadcastIntent.setAction(PLAYLIST_SAVED_BROADCAST);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                    broadcastManager.sendBroadcast(broadcastIntent);
                    return;
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * Updates the in-memory status and the stored copy; commit writes synchronously, so the stored
     * value is current before the next step, such as a broadcast, runs. The preferences name must
     * match the one in getStatus.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs =
                getSharedPreferences("com.torbetix.albumlengkap.nissasabyan.Audio446454.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();

            }
        }
    }

    /**
     * Reads the stored status, so it works from any component without a service instance; it
     * returns UNKNOWN when no status has been stored.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus returnStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
                contextWrapper.getSharedPreferences("com.torbetix.albumlengkap.nissasabyan.Audio446454.PlaylistManager",
                        MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            returnStatus = PlaylistStatus.valueOf(
                    prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return returnStatus;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = getStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.LOADING ||
                playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = getStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.SAVING ||
                playlistStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * A max age of 0 switches off the freshness check in loadPlaylistFile, so an existing file
     * loads whatever its age.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent loadIntent = new Intent(ACTION_LOAD, null, context,
                Audio446454_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, fileName);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    /**
     * Every error broadcast carries the current status; filename and playlist id are added only
     * when non-null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent broadcastIntent =
                new Intent();
        broadcastIntent.setAction(ERROR_BROADCAST);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
    
}
