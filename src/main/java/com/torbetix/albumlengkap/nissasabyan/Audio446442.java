/*
 * Runs a track-list player screen. It builds its playlist from resource arrays, or for expandable
 * lists gets it from the playlist manager service through load, expand and save requests. It binds
 * to AudioService for playback and AudioCacheService for per-track cache state, and listens for
 * local broadcasts from those services, the ringtone service and the playlist manager. The
 * playlist field, the audioService reference and the title text are shared by the receivers,
 * service connections, click handlers and dialogs. onCreate builds or requests the playlist,
 * onStart binds and registers receivers, onServiceConnected reconciles the two playlists and runs
 * pending auto-play, and onStop saves, unbinds and unregisters in reverse. Context-menu actions
 * cover track info dialogs, sharing, cache downloads and setting a track as ringtone, notification
 * or alarm sound after the needed permissions are granted.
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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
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

import java.io.File;
import java.io.IOException;

/**
 * Audio player activity for a fixed playlist of tracks.
 */
public class Audio446442 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.PlaylistRowListener, PlaylistAdapter.PlaylistContextListener {

    private static boolean enabled = true;

    /**
     * One static helper is shared by every instance of this activity; isParentReachable queries it
     * with this activity and the "material" key.
     */
    private static ParentReachability materialHelper = new ParentReachability();

    @Override
    protected boolean isParentReachable()
    {
        // The answer comes only from the shared helper; this activity adds no check of its own.
        return materialHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // The parent class names are read from a string-array resource, so changing them means
        // editing that array rather than this code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    { return getString(R.string.Audio446442_activity_title); }

    @Override
    protected String getActivityTypeForAnalytics()
    { return "Audio"; }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected void setContentView()
    {
        // The audio_main layout must hold the views found later by id: the recycler (used without
        // a null check in onCreate), the music_controls stub, the seek bar, the time labels, the
        // track title and contentAdLayout.
        setContentView(R.layout.audio_main);
    }

    /**
     * Receiver for broadcasts from {@link AudioService}.
     */
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Registered in onStart for the audio service's STATE_CHANGED, NOW_PLAYING_TEXT_CHANGED,
     * POSITION_CHANGED, TRACK_CHANGED and ERROR actions, and unregistered in onStop.
     * LocalBroadcastManager delivers on the main thread, so the UI can be changed directly here.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The action may be null; every test below calls equals on the constant string, so a
            // null action matches no branch.
            String action = intent.getAction();

            // Only react to the service when it is playing this activity's playlist.
            if (!isPlaylistPlaying()) {
                // isPlaylistPlaying needs a bound service whose playlist matches ours, so every
                // broadcast is dropped before the service connects or while it plays another
                // activity's list.
                return;
            }

            if ("com.torbetix.albumlengkap.nissasabyan.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.torbetix.albumlengkap.nissasabyan.extra.STATE");
                intent.getIntExtra("com.torbetix.albumlengkap.nissasabyan.extra.PLAYER_TYPE", 0);
                // State.valueOf throws NullPointerException if the STATE extra is missing,
                // and IllegalArgumentException if it is not a constant name.
                switch (AudioService.State.valueOf(state)) {
                    // A new track is being prepared: the title takes the service's now-playing
                    // text and the seek bar and current time go back to zero before any position
                    // arrives.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        // Passing true shows the pause button, because the playlist check inside
                        // setPlayPauseVisibility already passed at the top of this method.
                        setPlayPauseVisibility(true);
                        // Ends any paused-state blinking and leaves the current-time label
                        // visible.
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        // Stopped: resetProgress looks the seek bar up again if it was dropped,
                        // then zeroes it and the current time.
                        resetProgress();
                        setPlayPauseVisibility(false);
                        stopTitleBlink();
                        // The title is cleared unless it already shows the no-track placeholder,
                        // so the placeholder survives a stop while a stale track title does not;
                        // statusText is null-checked first because equals is called on it.
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        shouldRefreshPlayback();
                        // Playing: updatePlaybackUi rereads duration, position and title from the
                        // service and schedules progressUpdater.
                        updatePlaybackUi();
                        setPlayPauseVisibility(true);
                        stopTitleBlink();
                        break;
                    case Paused:
                        setPlayPauseVisibility(false);
                        // Paused: the current-time label starts blinking until a later Preparing,
                        // Stopped or Playing state stops it.
                        startTitleBlink();
                        break;
                    default:
                        break;
                }
                // Every state change redraws the track list so row states follow the service;
                // recyclerView is assumed set, as onCreate always assigns it.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }

            if ("com.torbetix.albumlengkap.nissasabyan.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position extra defaults to 0 when absent, which puts the seek bar at its
                    // start and shows the formatted zero time.
                    int position = intent.getIntExtra("com.torbetix.albumlengkap.nissasabyan.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    // formatTime hands the value to TimeFormat.format, the same formatter
                    // updatePlaybackUi uses for positions and durations.
                    setCurrentTime(formatTime(position));
                    return;
                }
                isSeekBarRequired();
                return;
            }

            if ("com.torbetix.albumlengkap.nissasabyan.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                shouldShowNowPlaying();
                String text = intent.getStringExtra("com.torbetix.albumlengkap.nissasabyan.extra.NOW_PLAYING_TEXT");
                // A non-empty text is blanked when the service is stopped and the title shows
                // something other than the placeholder, so a stopped player does not bring back an
                // old track name; null or empty text becomes the no-track placeholder.
                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.State.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
                return;
            }

            // The first test is true whenever the second is, so this branch runs only for ERROR;
            // TRACK_CHANGED reaches no branch and changes nothing.
            if (!"com.torbetix.albumlengkap.nissasabyan.broadcast.TRACK_CHANGED".equals(action)
                    && "com.torbetix.albumlengkap.nissasabyan.broadcast.ERROR".equals(action)) {
                // The error text replaces the track title; a missing message leaves the current
                // title in place.
                String errorMessage = intent.getStringExtra("com.torbetix.albumlengkap.nissasabyan.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    } // class AudioServiceReceiver

    /**
     * Receiver for broadcasts from {@link AudioCacheService}.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        public AudioCacheServiceReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            isAutoPlayEnabled();
        }
    } // class AudioCacheServiceReceiver

    /**
     * Receiver for broadcasts from {@link SetRingtoneService}.
     */
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR actions and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        public SetRingtoneReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.torbetix.albumlengkap.nissasabyan.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.torbetix.albumlengkap.nissasabyan.SetRingtoneService.ERROR".equals(action);
            }
        }
    } // class SetRingtoneReceiver

    /**
     * Receiver for broadcasts from {@link Audio446442_PlaylistManager}.
     */
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Receives the results of the load, expand and save requests that loadPlaylistFile,
     * expandPlaylist and savePlaylistFile send to the playlist manager; registered in onStart and
     * unregistered in onStop.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        public PlaylistManagerReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String status;
            String action = intent.getAction();

            // A saved playlist file was read by the manager and is now available from its static
            // getter.
            if ("com.torbetix.albumlengkap.nissasabyan.Audio446442.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean startPlaying = false;

                // startPlaying is decided before the playlist field is replaced, so it compares
                // the service's list with the old one: true when the service holds no list or
                // holds one matching ours.
                if (audioService != null) {
                    // Hand the new playlist to the service if it has none or is playing this one.
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.matches(playlist)) {
                        startPlaying = true;
                    }
                }

                // Modes come from the shared preferences and are read before the swap, so the
                // loaded list takes the user's current settings rather than those stored in the
                // file.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // A null result means nothing to apply, and the receiver then changes no state at
                // all.
                Playlist newPlaylist = Audio446442_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    // Keep the repeat and shuffle modes currently in effect.
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The field has just been set to the new list, so the service is handed the
                    // new list and keeps its current track selected when an equivalent item is
                    // found there.
                    syncServicePlaylist(playlist);

                    // The adapter gets the new list, the cache-status task runs and the list
                    // scrolls back to the saved position.
                    refreshPlaylistAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // The loaded list, now carrying the current modes, is written back through the
                    // manager.
                    savePlaylistFile();

                    // startPlaying can only be true when audioService was non-null above, so the
                    // service is not null here.
                    if (startPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    shouldRefreshPlayback();
                    updatePlaybackUi();
                    isSeekBarRequired();

                    // If the service is paused on this playlist, the current-time label blinks
                    // again as after a Paused broadcast.
                    if (audioService != null && isPlaylistPlaying()
                            && audioService.getState() == AudioService.State.Paused) {
                        startTitleBlink();
                    }
                    isAutoPlayEnabled();
                }
            }
            else if ("com.torbetix.albumlengkap.nissasabyan.Audio446442.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The manager could not load a saved file, so the list is rebuilt from the
                // resource arrays through an expand request, which also shows the refresh
                // progress.
                expandPlaylist();
            }
            else if ("com.torbetix.albumlengkap.nissasabyan.Audio446442.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as after a load, except that no save is requested here, because
                // expandPlaylist already asks the manager to save after expanding, and the
                // playback UI is not refreshed.
                boolean startPlaying = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.matches(playlist)) {
                        startPlaying = true;
                    }
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio446442_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    // Keep the repeat and shuffle modes currently in effect.
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (startPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    isAutoPlayEnabled();
                }
                // The refresh progress is collapsed once expansion reports back, even when the
                // manager returned no playlist.
                hideRefreshItem();
            }
            else if ("com.torbetix.albumlengkap.nissasabyan.Audio446442.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do.
            }
            else if ("com.torbetix.albumlengkap.nissasabyan.Audio446442.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra uses the manager's shared extra prefix, unlike the action
                // names, which carry this activity's prefix.
                status = intent.getStringExtra("com.torbetix.albumlengkap.nissasabyan.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // PlaylistStatus.valueOf throws IllegalArgumentException if the extra is not the
                    // name of a constant.
                    PlaylistStatus loadStatus = PlaylistStatus.valueOf(status);
                    // Only an expand failure changes the UI, by collapsing the refresh progress;
                    // load and save errors leave the screen as it is.
                    switch (loadStatus) {
                        case ERROR_LOADING:
                            break;

                        case ERROR_SAVING:
                            break;

                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    } // class PlaylistManagerReceiver

    /**
     * Obtained in onCreate; onStart and onStop register and unregister all three receivers through
     * it.
     */
    private LocalBroadcastManager broadcastManager;

    /*
    Internal audio service variables
     */
    private boolean serviceBound = false;
    /**
     * Set when bindService is called and cleared in onStop; with serviceBound it keeps onStart
     * from binding twice and lets onStop unbind a bind that has not connected yet.
     */
    private boolean serviceBinding = false;
    /**
     * Taken from the binder in onServiceConnected and dropped in onDestroy; nearly every use
     * checks it for null first because it is absent until the connection arrives.
     */
    private AudioService audioService;
    /**
     * Set true right after bindService in onStart, before the connection arrives, so onStop
     * unbinds a pending bind as well; set false again on disconnect.
     */
    private boolean cacheBound;
    /**
     * Non-null only after cacheConnection connects; the download and delete actions fall back to
     * service intents when it is null.
     */
    private AudioCacheService audioCacheService;
    private CacheLoadTask cacheStatusHelper;

    /*
    Playlist object that contains this activity's track list definition.
     */
    private Playlist playlist;

    /*
    Utility toast for informing the user.
     */
    private Toast toast = null;

    /*
    RecyclerView for selecting tracks from the playlist.
    */
    protected RecyclerView recyclerView;
    /**
     * Used to scroll the list back to the saved "listIndex" and to read the first fully visible
     * row when saving it.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * -1 means no default art has been picked yet.
     */
    int defaultArtIndex = -1;

    /*
    Play, Pause and track labels
    */
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Looked up again by updatePlaybackUi and resetProgress, and set to null in onStop so a
     * stopped activity's view is not reused.
     */
    private SeekBar seekBar;
    /**
     * Cached by setTrackTitle; onStop and playTrack set it to null so the next title update finds
     * the view again.
     */
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    /**
     * Both colors are replaced by applyToolbarColors in onCreate and when the toolbar swatch
     * arrives; activeColor tints the transport buttons, labels and enabled mode icons,
     * inactiveColor the mode icons that are off.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    /**
     * Handler used to post updates to the main thread.
     */
    private final Handler handler = new Handler();

    /**
     * Updates the progress bar once a second while the service is playing.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Each run copies the service position to the seek bar and time label, then posts
            // itself again 1000 ms later while the service is playing, so the chain ends on pause
            // or stop, or when the seek bar is gone.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();

                    // A position of -1 means the service has none; the bar is still given -1 but
                    // the label shows "0:00" instead of a formatted time.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(formatTime(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                    return;
                }
                isSeekBarRequired();
            }
        }
    };

    // Blinking of the current time label
    private boolean blinkVisible = false;
    /**
     * Each time the timer fires, the runnable flips the current-time label: with blinkVisible
     * false it hides the label and sets the flag true, so the next run shows it again, giving an
     * on/off blink.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        /**
         * Toggles the visibility of the current time label.
         */
        @Override
        public void run() {
            if (timeCurrentView != null) {
                if (blinkVisible)
                    timeCurrentView.setVisibility(View.VISIBLE);
                else
                    timeCurrentView.setVisibility(View.INVISIBLE);

                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * These flags decide which context-menu entries onCreateRowContextMenu adds and whether the
     * chosen action goes ahead; the ringtone entry also needs a phone radio.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;

    /**
     * shareEnabled gates the row context-menu share entry; shareMenuEnabled decides whether the
     * toolbar share item is kept or removed.
     */
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Swatch color from the toolbar, applied as the background of the music controls bar.
     */
    private int toolbarColor;

    /**
     * Remembers which action (1 ringtone, 2 notification, 3 alarm) and which track position wait
     * on a permission; -1 means none, and both are reset after each permission result or refusal.
     */
    private int pendingRequestCode = -1;
    private int pendingActionId = -1;

    /**
     * Last device rotation.
     */
    private int lastRotation = -1;
    /**
     * True when Playlist.isExpandable reports that the resource track list needs the playlist
     * manager; decides file loading, saving on stop, the refresh menu item and the onRestart
     * reload. Kept in the saved instance state.
     */
    private boolean playlistExpandable;
    /**
     * Set only when the refresh action is kept in the menu; null otherwise, which makes
     * showRefreshItem defer its request.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh-progress request made before the menu existed; onCreateOptionsMenu replays
     * it once the item is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh item stays in the options menu; true for expandable playlists.
     */
    private boolean needRefreshAction;

    /**
     * Latest cache-status task; onStop cancels it.
     */
    private PlaylistCacheTask playlistCacheTask;

    private boolean autoPlayPending;
    /**
     * Track index from the launch intent's "AutoPlayTrack" extra, -1 when absent; the first of
     * onServiceConnected or refreshPlaylistAdapter that sees a bound service plays it and sets
     * this back to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Refreshed from the podcast preferences in every onStart.
     */
    private StreamType streamType = StreamType.STREAM;

    /**
     * Item whose track info is being fetched.
     */
    AudioItem pendingItem;

    /**
     * Variable to keep track of a metadata task.
     */
    MetadataTask pendingMetadataTask;

    /**
     * A live item whose URL equals this value skips the remote metadata fetch. Saved and restored
     * with the instance state; being volatile, a write on one thread is seen by reads on others.
     */
    volatile String lastBadHtml;

    // Indicates when the Track Info panel is being displayed.
    boolean showingTrackInfo;
    /**
     * Inflated once when dialog 2 is created; onPrepareDialog fills its views and
     * onSaveInstanceState reads its scroll view.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track info text, saved while the dialog shows and reapplied when it is
     * prepared again; new track info resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * The track info fields are filled by applyTrackInfo and restored from the bundle in onCreate;
     * onPrepareDialog shows only the sections whose field is non-empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    // Set while the activity is being recreated for a configuration change.
    private boolean retainingConfig;

    /*
    Text currently shown as the track title.
     */
    private String statusText;


    /** Defines callbacks for service binding, passed to bindService() */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        // Runs on the main thread once bindService connects; it adopts or hands over the playlist
        // and then plays any pending auto-play track.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The service comes from a reference held by the binder, and the steps below check
            // audioService for null rather than assume it is there.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // The controls are redrawn first so they reflect whatever the service was already
            // doing before any playlist change.
            updatePlaybackUi();
            isSeekBarRequired();

            if (audioService != null && isPlaylistPlaying()
                    && audioService.getState() == AudioService.State.Paused) {
                startTitleBlink();
            }

            if (playlist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                // The service already holds tracks; if they match ours, the service's instance is
                // adopted so both sides share one object and current index; if they don't match,
                // the service keeps playing its other list untouched.
                if (audioServicePlaylist != null && audioServicePlaylist.size() != 0) {
                    if (playlist.matches(audioServicePlaylist)) {
                        // Use the playlist the service is already playing.
                        playlist = audioServicePlaylist;
                        audioService.startIndex = 0;
                        // isAutoPlayEnabled always returns false, so keep-position is switched off
                        // here.
                        audioService.setKeepPosition(isAutoPlayEnabled());
                        isAutoPlayEnabled();
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (playlistAdapter != null)
                            playlistAdapter.setPlaylist(audioServicePlaylist);
                    }
                }
                else {
                    // The service has no playlist yet; give it ours.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setKeepPosition(isAutoPlayEnabled());
                }
                isAutoPlayEnabled();

                // A launch-intent track is played here if refreshPlaylistAdapter did not consume
                // it first; for an extra of 3 this plays track 3 and resets the field to -1 so it
                // plays only once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Icons follow the shared preferences, which hold the modes last chosen on any audio
            // screen.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; the audioService reference stays until onDestroy.
            serviceBound = false;
        }
    };

    /** Callbacks for binding to the audio cache service. */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The service is taken from the binder's reference, as for the audio service, and is
            // used without a null check.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // The cache works on a common file, and this activity's own cache file is merged into
            // it.
            audioCacheService.changeCurrentFile("audio_cache.dat");
            audioCacheService.mergeCacheFile("Audio446442_cache.dat");
            isAutoPlayEnabled();
            // Both refreshPlaylistAdapter and this connection start the cache task, and it only
            // runs when the cache service and the playlist are both present, so whichever arrives
            // second starts it.
            runPlaylistCacheTask();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing cacheBound lets the next onStart bind again.
            cacheBound = false;
            cacheStatusHelper = null;
            isAutoPlayEnabled();
        }
    };

    @Override
    protected boolean isToolbarEnabled()
    { return true; }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Stores the first fully visible row, the player state and the current track in the
        // activity's preferences; refreshPlaylistAdapter later scrolls back to that row.
        savePlaylistPosition();
        // Cleared on every pause; only onRetainCustomNonConfigurationInstance sets it.
        retainingConfig = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Reloads the ad into the same contentAdLayout that onCreate fills.
        LinearLayout adWrapper = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adWrapper);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable list is saved on stop, except while the manager is already saving or
        // expanding.
        if (playlistExpandable && !Audio446442_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }

        // Cancelling the cache task stops its loop at the next item and keeps onPostExecute from
        // touching the list.
        if (playlistCacheTask != null) {
            playlistCacheTask.cancel(true);
            playlistCacheTask = null;
        }

        // Unbinds even when only a bind request is pending, and clears both flags so onStart binds
        // again next time.
        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        // Unregister broadcast receivers
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // These views are dropped so the next title and progress updates look them up again.
        trackTitleView = null;
        seekBar = null;

        // Collapses the refresh progress and clears any deferred request.
        hideRefreshItem();
    }

    @Override
    protected void onDestroy() {
        // Cancels any track-info fetch still running and drops its item before the activity goes
        // away.
        if (pendingMetadataTask != null) {
            pendingMetadataTask.cancel(true);
            pendingMetadataTask = null;
        }
        pendingItem = null;

        // Dropping the service reference makes every later service check fail.
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being kept for a configuration change; onPause clears it
        // again.
        retainingConfig = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        // Restoring happens in onCreate, which reads each key written here.
        super.onSaveInstanceState(bundle);

        if (pendingItem != null) {
            // The item whose info is being fetched is kept so onCreate treats the screen as
            // restoring track info.
            bundle.putParcelable("GettingTrackInfo", pendingItem);
        }
        bundle.putString("LastBad7Html", lastBadHtml);

        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                // The scroll offset is read from the live view only while the dialog shows;
                // otherwise no offset is written and onCreate falls back to 0.
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);

        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        // The title text is saved so onCreate can show it again before the service reconnects.
        bundle.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        // Nothing extra happens here; the saved values are read back in onCreate.
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base class sets the content view through the setContentView override, so the views
        // below exist before they are looked up.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio446442_activity_title);

        // The stub is replaced by the music_controls layout; with NO_ID as the inflated id, the
        // inflated view keeps the id declared in that layout.
        ViewStub mediaControlsProxy = (ViewStub) findViewById(R.id.music_controls);
        if (mediaControlsProxy != null) {
            mediaControlsProxy.setLayoutResource(R.layout.music_controls);
            mediaControlsProxy.setInflatedId(View.NO_ID);
            View mediaControlsView = mediaControlsProxy.inflate();
            // A null inflation result hides the stub instead of leaving an empty slot.
            if (mediaControlsView == null) {
                mediaControlsProxy.setVisibility(View.GONE);
            }
        }

        // Play, pause, previous, next, shuffle and repeat all route to onClick, which dispatches
        // on the view id.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The recycler must exist in the layout, since it is used here without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Picked at random only once per instance.
        if (defaultArtIndex == -1)
            defaultArtIndex = ThemeHelper.randomArtIndex(this);

        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            // A dialog that was showing, or a pending fetch just below, makes the playlist load
            // pass a zero age instead of a day.
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // The restored title is shown at once, before the service reconnects and supplies
                // a new one.
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // The extra defaults to -1, which means no auto-play.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // No auto-play of the first track is pending at creation.
        autoPlayPending = false;

        // When the manager is idle the list is prepared here; when it is already loading or
        // expanding, its result arrives later through PlaylistManagerReceiver.
        if (!Audio446442_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                                            R.array.Audio446442_track_types,
                                            R.array.Audio446442_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Accept a saved playlist up to a day old unless track info is being restored.
                loadPlaylistFile(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            }
            else {
                // Build the playlist directly from the resources.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // Built from four parallel resource arrays; the id is the class name, as in
                // expandPlaylist, so both routes label the list the same way.
                builder.playlistPath = "Audio446442/playlist_871506_245788_446442";
                Playlist.PlaylistBuilder resourceBuilder = builder.withTracks(this, R.array.Audio446442_track_files,
                                          R.array.Audio446442_track_titles,
                                          R.array.Audio446442_track_descriptions,
                                          R.array.Audio446442_track_types);
                resourceBuilder.trigger = Playlist.Trigger.AUTOMATIC;
                // Modes come from the shared preferences rather than from the resources.
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.playlistId = getClass().getName();

                playlist = resourceBuilder.build();

                // The list is ready at once here, so the adapter is created now instead of in the
                // receiver.
                refreshPlaylistAdapter();
            }
        }
        else {
            // On a fresh start the expandable flag is computed here; after recreation it was
            // already restored from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                                                R.array.Audio446442_track_types,
                                                R.array.Audio446442_track_files);
                needRefreshAction = playlistExpandable;
            }
            // While the manager expands, the refresh progress is shown, or deferred until the menu
            // exists.
            if (Audio446442_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load the ad.
        LinearLayout adWrapper = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adWrapper);

        // The current display rotation is recorded.
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            lastRotation = defaultDisplay.getRotation();
        }

        // -1 asks applyToolbarColors to take the color from the toolbar theme.
        applyToolbarColors(-1);
    }

    /**
     * Colors the player controls; -1 takes the color from the toolbar theme.
     */
    private void applyToolbarColors(int toolbarColor) {
        // -1 picks the toolbar theme's primary color; when that theme attribute does not resolve
        // (0), activeColor keeps its previous value.
        if (toolbarColor == -1) {
            int themeId = ThemeAttrs.resolveAttr(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                activeColor = ThemeAttrs.getPrimaryColor(ThemeAttrs.getTheme(this, themeId));
            }
        }
        else {
            activeColor = toolbarColor;
        }
        // inactiveColor starts equal to activeColor and becomes the theme's secondary color when
        // the theme resolves, with activeColor passed in as well.
        inactiveColor = activeColor;
        int themeId = ThemeAttrs.resolveAttr(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveColor = ThemeAttrs.getSecondaryColor(ThemeAttrs.getTheme(this, themeId), activeColor);
        }

        // SRC_IN keeps each icon's shape but fills it with the color, so play, pause, previous and
        // next all take activeColor.
        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(activeColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(activeColor);
        }

        ImageView prevImage = (ImageView) findViewById(R.id.prev);
        if (prevImage != null) {
            prevImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextImage = (ImageView) findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat start with the inactive color; updateShuffleIcon and updateRepeatIcon
        // later set them per mode.
        ImageView shuffleImage = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            shuffleImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            repeatImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(activeColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // -1 means no swatch, so the controls bar keeps its background.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(toolbarColor);
            }
        }

        // The swatch text color becomes activeColor; a -1 text color falls back to the theme as in
        // onCreate.
        applyToolbarColors(textColor);
    }

    /**
     * Builds the analytics event name.
     *
     * @return String with the Event's name.
     */
    private static String getEventName() {
        // Returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The stream type is read from the podcast preferences on every start.
        streamType = PodcastPreferences.getStreamType(this);

        // Bind to Audio Service
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // BIND_AUTO_CREATE creates the service if it is not running; player type 0 matches the
            // value sent with the play requests.
            Intent intent = new Intent("com.torbetix.albumlengkap.nissasabyan.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.torbetix.albumlengkap.nissasabyan.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // cacheBound is set right after the request, not on connection, so a second onStart
            // before the connection arrives does not bind again.
            bindService(new Intent("com.torbetix.albumlengkap.nissasabyan.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
            cacheBound = true;
        }

        // Register broadcast receivers

        if (audioServiceReceiver == null) {
            // The filter lists every action AudioServiceReceiver checks; an action left out here
            // never reaches the receiver.
            IntentFilter intentFilter = new IntentFilter("com.torbetix.albumlengkap.nissasabyan.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.torbetix.albumlengkap.nissasabyan.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.torbetix.albumlengkap.nissasabyan.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.torbetix.albumlengkap.nissasabyan.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.torbetix.albumlengkap.nissasabyan.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.torbetix.albumlengkap.nissasabyan.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.torbetix.albumlengkap.nissasabyan.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            // The five playlist manager actions handled by PlaylistManagerReceiver.
            IntentFilter intentFilter = new IntentFilter("com.torbetix.albumlengkap.nissasabyan.Audio446442.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.torbetix.albumlengkap.nissasabyan.Audio446442.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.torbetix.albumlengkap.nissasabyan.Audio446442.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.torbetix.albumlengkap.nissasabyan.Audio446442.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.torbetix.albumlengkap.nissasabyan.Audio446442.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Runs before the service has connected on a first start, so it usually shows the stopped
        // placeholder until onServiceConnected redraws.
        updatePlaybackUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists depend on the manager, so only they refresh the ad and reload
        // here.
        if (playlistExpandable) {
            AdManager.refresh();

            // Reload or expand the playlist based on the current state.
            PlaylistStatus loadStatus = Audio446442_PlaylistManager.getStatus(this);
            // EXPANDED status expands again, SAVED status reloads the file with a one-day age
            // limit; any other status changes nothing.
            if (loadStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (loadStatus == PlaylistStatus.SAVED) {
                loadPlaylistFile(86400000L);
                return;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private void expandPlaylist() {
        // The application context is used for the intent, so the request does not hold on to this
        // activity.
        Intent intent = new Intent("com.torbetix.albumlengkap.nissasabyan.Audio446442.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio446442_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistInfoBuilder;

        playlistInfoBuilder = new Playlist.PlaylistBuilder(this);
        playlistInfoBuilder.playlistPath = "Audio446442/playlist_871506_245788_446442";
        playlistInfoBuilder.trigger = Playlist.Trigger.AUTOMATIC;
        playlistInfoBuilder.shuffleMode = getShuffleMode();
        playlistInfoBuilder.repeatMode = getRepeatMode();
        playlistInfoBuilder.playlistId = getClass().getName();

        // The manager is given this track-less template, with path, modes and id, through its
        // static setter before the service is started.
        Audio446442_PlaylistManager.setCurrentPlaylist(playlistInfoBuilder.build());

        intent.putExtra("com.torbetix.albumlengkap.nissasabyan.PlaylistManager.extra.FILES_RES_ID", R.array.Audio446442_track_files);
        intent.putExtra("com.torbetix.albumlengkap.nissasabyan.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio446442_track_titles);
        intent.putExtra("com.torbetix.albumlengkap.nissasabyan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio446442_track_descriptions);
        intent.putExtra("com.torbetix.albumlengkap.nissasabyan.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio446442_track_types);
        intent.putExtra("com.torbetix.albumlengkap.nissasabyan.PlaylistManager.extra.FILENAME", "Audio446442_playlist.json");
        // The manager saves the expanded list to the JSON file itself, which is why the EXPANDED
        // handler does not save.
        intent.putExtra("com.torbetix.albumlengkap.nissasabyan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Shows the refresh progress until EXPANDED or an expand error collapses it.
        showRefreshItem();
    }

    /**
     * Populates the list adapter with the playlist and handles a pending auto-play.
     */
    private void refreshPlaylistAdapter() {
        // Returns without doing anything until onCreate has set up the list.
        if (recyclerView == null) {
            return;
        }

        // The first call creates the adapter with this activity as row and context-menu listener;
        // later calls only swap in the new playlist.
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio446442);
            recyclerView.setAdapter(adapter);
        }
        else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }
        // The cache task runs only once the cache service is bound; otherwise the cache connection
        // starts it.
        runPlaylistCacheTask();

        // Scroll the track list to the last saved position.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            // With no saved index the list starts at row 0.
            int index = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        // Auto-play is handled here only when the service is already bound; otherwise
        // onServiceConnected handles it.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playlistsMatch = playlist.matches(audioService.getPlaylist());

                // The requested track plays when the service is active, or paused on a different
                // list; in either case the request is consumed so it never plays later.
                if (audioService.isActive() || (audioService.isPaused() && !playlistsMatch)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            }
            else {
                if (!autoPlayPending) {
                    return;
                }
                boolean playlistsMatch = playlist.matches(audioService.getPlaylist());

                if (audioService.isActive() || (audioService.isPaused() && !playlistsMatch)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     *  Listener for touch events in a playlist row.
     */
    @Override
    public final void onTrackRowSelected(int position) {
        // A negative position is ignored, which covers RecyclerView.NO_POSITION (-1).
        if (position < 0) {
            return;
        }

        playTrack(position);

        String eventName = getEventName();
        String eventCategory = getActivityTitleForAnalytics();
    }

    /**
     * Marks the index on the playlist, hands the whole list to the service and sends a play
     * request for that index; with no service or no adapter item only the index changes.
     */
    private void playTrack(int clickedIndex) {
        // Update the playlist with the current track index.
        if (playlist != null)
            playlist.setCurrentIndex(clickedIndex);

        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item comes from the adapter rather than the playlist, so both must agree on
        // positions.
        AudioItem selection = playlistAdapter != null ? playlistAdapter.getItem(clickedIndex) : null;

        if (selection != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setKeepPosition(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.torbetix.albumlengkap.nissasabyan.extra.TRACK_INDEX", clickedIndex);
            startService(intent);

            // The title view is dropped so the next title update finds it again.
            trackTitleView = null;

            // Not bound yet: the same play intent is used to bind, so onServiceConnected redraws
            // the controls when the connection arrives.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updatePlaybackUi();
            }
        }
    }


    /**
     * Returns the shared preferences of the audio activities.
     *
     * @return          SharedPreferences object or null.
     */
    private SharedPreferences getAppPrefs() {
        // A fixed-name preferences file, unlike the per-activity getPreferences used for the list
        // position; REPEAT_MODE and PLAYLIST_MODE are stored here.
        return getSharedPreferences("com.torbetix.albumlengkap.nissasabyan.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Sets the repeat mode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeat, String msg) {
        // The mode goes to the service, the playlist, the icon and the preferences; commit writes
        // synchronously before the optional toast.
        if (audioService != null)
            audioService.setRepeatMode(repeat);
        if (playlist != null)
            playlist.repeatMode = repeat;
        updateRepeatIcon(repeat);

        SharedPreferences prefs = getAppPrefs();
        if ((prefs != null)) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeat.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Sets the shuffle mode.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg) {
        // Our list is shuffled each time SHUFFLE is chosen; choosing SEQUENTIAL only changes the
        // mode.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist audioServicePlaylist = null;
        if (audioService != null) {
            audioServicePlaylist = audioService.getPlaylist();
        }
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    // When isSameSet reports the service's list as the same set as ours, which was
                    // just shuffled above, it is not shuffled a second time.
                    if (!audioServicePlaylist.isSameSet(playlist))
                        audioServicePlaylist.shuffle();
                }
                else {
                    audioServicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = getAppPrefs();
        if ((prefs != null)) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // The shuffle mode is stored under the PLAYLIST_MODE key, which getShuffleMode
                // reads back.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getAppPrefs();
        if ((prefs != null)) {
            // valueOf throws IllegalArgumentException for a stored name that is no constant, and
            // never returns null, so the fallback below runs only when no preferences object is
            // returned.
            String repeatName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatName);
        }

        if (repeatMode == null) {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getAppPrefs();
        if ((prefs != null)) {
            // Same rule as getRepeatMode: a stored name that is not a constant throws, and the
            // fallback below runs only without preferences.
            String shuffleName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleName);
        }

        if (shuffleMode == null) {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    private void savePlaylistPosition() {
        int firstVisibleItem = 0;

        if (layoutManager != null) {
            // NO_POSITION, returned when no row is fully visible, is stored as 0.
            firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == RecyclerView.NO_POSITION) {
                firstVisibleItem = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItem);

                    if (playlist != null) {
                        // The player state is saved by its constant name, along with the current
                        // index, which may be -1.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When enabled, the share item is always shown as an action with the share icon; otherwise
        // it is removed from the menu.
        if (shareMenuEnabled) {
            // Setup share menu
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        // The refresh item is kept only for expandable lists; a refresh-progress request made
        // before the menu existed is replayed now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshItem();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu subMenu = shuffleMenuItem.getSubMenu();
            if (subMenu != null) {
                MenuItem selectedItem = null;

                // Check marks are set from the stored modes each time the menu opens; for example
                // a stored "ONE_TRACK" checks the repeat single item, and any other repeat value
                // leaves the off item checked.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    selectedItem = subMenu.findItem(R.id.shuffle_mode_off);
                else
                    selectedItem = subMenu.findItem(R.id.shuffle_mode_on);

                if (selectedItem != null)
                    selectedItem.setChecked(true);
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu subMenu = repeatMenuItem.getSubMenu();
            if (subMenu != null) {
                MenuItem selectedItem = null;

                int selectedId = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ONE_TRACK:
                        selectedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        selectedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                selectedItem = subMenu.findItem(selectedId);
                if (selectedItem != null)
                    selectedItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                // Shuffle items leave result false so the base class also receives them.
                result = false;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = false;
                break;

            case R.id.repeat_mode_all:
                // Repeat items are handled only when a playlist exists; otherwise the base class
                // receives them.
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                else
                    result = false;
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                else
                    result = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                else
                    result = false;
                break;
            case R.id.refresh:
                // Save the list position before refreshing the playlist.
                savePlaylistPosition();

                // Asks the manager to rebuild the list from the resource arrays, with the refresh
                // progress shown.
                expandPlaylist();
                String eventName = getEventName();
                String eventCategory = getActivityTitleForAnalytics();
                break;
            case R.id.stop:
                // The stop request uses the service's own stop action.
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                break;
            case R.id.goto_current_track:
                // Always shows the no-current-track message.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.share:
            {
                // Share the track the service is playing, or else the selected track.
                String text = "";
                // When the service has a track, the share text is the formatted listening_to
                // string with the now-playing text, followed by the item's URL if it has one;
                // otherwise the playlist's selected item is described through buildListeningText.
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasUrl()) {
                        if (text.length() > 0)
                            text += " ";
                        text += currentItem.url;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildListeningText(playlist.getCurrentItem());
                }

                // The default art name fills the text when nothing else is available.
                if (text.length() == 0)
                    text = getString(R.string.listening_to, ThemeHelper.getDefaultArtName(this, defaultArtIndex));

                // Plain-text share intent carrying the built text.
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                break;
            }

            default:
                result = false;
                break;
        }

        // Items left with result false fall through to the base class.
        return result || super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int controlId = view.getId();
            if (controlId == R.id.play) {
                if (audioService != null) {
                    // The play button sends the playlist's current index, which can be -1 when no
                    // track is selected, and that value is sent as it is.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.torbetix.albumlengkap.nissasabyan.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.torbetix.albumlengkap.nissasabyan.extra.PLAYER_TYPE", 0);

                    startService(intent);

                    String eventName = getEventName();
                    String eventCategory = getActivityTitleForAnalytics();
                }
            }
            else if (controlId == R.id.pause) {
                if (audioService != null) {
                    // Pause and stop go to the service only when it is bound.
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if (controlId == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            else if (controlId == R.id.prev) {
                // Let the service handle it only when it is playing this playlist.
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    // Without playback of this list, previous and next only move the selection and
                    // redraw the rows; nothing starts playing.
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (controlId == R.id.next) {
                // Let the service handle it only when it is playing this playlist.
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    // MANUAL advance is used for the next button.
                    playlist.advance(Playlist.Advance.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (controlId == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    // Shuffle toggles between its two modes, with a toast for the new state.
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (controlId == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatFlag = getRepeatMode();
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast at
                // each step.
                switch (repeatFlag) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    private void showRefreshItem() {
        // With the menu item available, expanding its action view shows the progress at once;
        // otherwise the request is remembered for onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshItem() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Clears any deferred request, so a later menu creation does not show the progress.
        startProgressWhenReady = false;
    }

    private boolean isPlaylistPlaying() {
        // True only when the service is bound and its playlist matches ours; this is the guard
        // used by the receivers, the seek bar and the previous and next buttons.
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    private void updatePlaybackUi() {
        // The seek bar is looked up on every call, since onStop drops the cached one.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlaylistPlaying()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    // The seek bar's maximum is the service's duration, so seek bar progress and
                    // service positions use the same units.
                    seekBar.setMax(audioService.getDuration());

                    // The service's title replaces the shown one only when no title view is
                    // cached, no title is set or the placeholder shows, so an error or blank title
                    // set by a broadcast is kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getNowPlayingText());

                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);

                        setCurrentTime(TimeFormat.format(currentPosition));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    // A duration of -1 shows "0:00" as the total time.
                    if (duration != -1)
                        setTotalTime(TimeFormat.format(duration));
                    else
                        setTotalTime("0:00");

                    // While playing, progressUpdater takes over position updates every second.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
                else {
                    seekBar.setProgress(0);
                }

                // A new listener is set on every call; a user drag seeks the service only while
                // this playlist plays, but updates the time label either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTime(formatTime(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // The play or pause button follows the service's playing state.
                setPlayPauseVisibility(audioService.isPlaying());
            }
            else {
                // Without playback of this list, the bar is disabled and the labels, buttons and
                // title are all reset to their idle values.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                setPlayPauseVisibility(false);

                setCurrentTime("0:00");
                setTotalTime("0:00");

                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Asks the playlist manager to load the saved playlist file.
     *
     * @param maxAge maximum age of the file in milliseconds
     */
    private void loadPlaylistFile(long maxAge) {
        // The outcome comes back as PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR to
        // PlaylistManagerReceiver.
        Intent intent = new Intent("com.torbetix.albumlengkap.nissasabyan.Audio446442.PlaylistManager.action.LOAD", null, this, Audio446442_PlaylistManager.class);
        intent.putExtra("com.torbetix.albumlengkap.nissasabyan.PlaylistManager.extra.FILENAME", "Audio446442_playlist.json");
        intent.putExtra("com.torbetix.albumlengkap.nissasabyan.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(intent);
    }

    /**
     * Asks the playlist manager to save the current playlist to a file.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent("com.torbetix.albumlengkap.nissasabyan.Audio446442.PlaylistManager.action.SAVE", null, this, Audio446442_PlaylistManager.class);
        intent.putExtra("com.torbetix.albumlengkap.nissasabyan.PlaylistManager.extra.FILENAME", "Audio446442_playlist.json");
        // The manager saves whatever playlist its static setter last received, so ours is set
        // right before the request is sent.
        Audio446442_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void setPlayPauseVisibility(boolean isPlaying) {
        // Exactly one button shows: pause only while playing this activity's list, play in every
        // other case.
        boolean onAudio446442Playlist = (isPlaying && isPlaylistPlaying());

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (onAudio446442Playlist) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (onAudio446442Playlist) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode shuffleFlag)
    {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            // SHUFFLE only changes the tint to activeColor and keeps the current drawable; other
            // modes reset the drawable and use inactiveColor.
            switch (shuffleFlag) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatFlag)
    {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            // ONE_TRACK uses its own icon, ALL_TRACKS the plain repeat icon, and both take
            // activeColor; OFF gets the inactive tint.
            switch (repeatFlag) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeAttrs.getColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void showToast(String message) {
        // One toast object is created on first use and reused, its text replaced before each show.
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void setTotalTime(String totalTime) {
        if (timeTotalView == null)
            timeTotalView = (TextView) findViewById(R.id.time_total);
        if (timeTotalView != null)
            timeTotalView.setText(totalTime);
    }

    private void setCurrentTime(String currentTime) {
        if (timeCurrentView == null)
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null)
            timeCurrentView.setText(currentTime);
    }

    private void setTrackTitle(String text) {
        // statusText is updated even when the view is missing, so the saved state and the
        // placeholder checks see the latest text.
        statusText = text;

        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    private void stopTitleBlink() {
        // Besides stopping the timer, the label is forced visible so blinking never ends with it
        // hidden.
        if (titleBlinker != null && timeCurrentView != null) {
            titleBlinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void startTitleBlink() {
        if (titleBlinker != null) {
            titleBlinker.start();
        }
    }

    private void resetProgress() {
        // Looks the seek bar up again if onStop dropped it.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private boolean canWriteSettings() {
        boolean canWrite = true;

        // Before API 23 (M) writing system settings needs no runtime grant, so this returns true;
        // from M on Settings.System.canWrite decides.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * Shows the track info dialog for the given item on the main thread.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastMetadata info) {
        // The pending task and item are cleared at once, so onSaveInstanceState no longer saves a
        // fetch in progress.
        pendingMetadataTask = null;
        pendingItem = null;

        if (handler != null) {
            // The dialog work is posted to the main-thread handler, since this can be reached from
            // a fetch callback.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is destroyed so the next track-info request creates a
                    // new one.
                    removeDialog(3);

                    applyTrackInfo(item, info);

                    // Reset the scroll position.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    // showDialog(2) runs onPrepareDialog, which fills the views from the fields
                    // applyTrackInfo just set.
                    showDialog(2);

                    hasNewUrl(item.url);
                }
            });
        }
    }

    /**
     * Static entry point that forwards a finished fetch to this activity's showTrackInfo.
     */
    static void onTrackInfoLoaded(Audio446442 activity, AudioItem item, ShoutcastMetadata info) {
        activity.showTrackInfo(item, info);
    }

    void clearTrackInfo() {
        // The fetch is over, so onSaveInstanceState no longer saves it, as in showTrackInfo.
        pendingMetadataTask = null;
        pendingItem = null;
    }

    void resetTrackInfoScroll() {
        // Reset the scroll position.
        trackInfoScrollY = 0;
    }

    void updateTrackInfoDetailsTextView() {
        // Nothing to do here: onPrepareDialog(2) fills the dialog's views from the fields on every
        // showDialog(2).
    }

    private void applyTrackInfo(AudioItem item, ShoutcastMetadata info) {
        // A null info or the ShoutcastMetadata.empty() value (compared by reference) means no stream
        // statistics.
        if (info != null && info != ShoutcastMetadata.empty()) {
            String separator = System.getProperty("line.separator");
            // With a song title, the title becomes the item title, two line separators and the
            // song title, e.g. "T" and "S" give "T\n\nS" where the separator is "\n".
            if (info.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + separator + separator + info.getSongTitle();
            }
            else {
                trackInfoTitle = item.title;
            }
            // The statistics text puts online or offline status, current and unique listeners,
            // peak, maximum and bitrate each on its own line.
            trackInfoShoutcast = getString(
                    info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                    separator + getString(R.string.metadata_current_listeners,
                            info.currentListeners, info.uniqueListeners) +
                    separator + getString(R.string.metadata_peak_listeners, info.peakListeners) +
                    separator + getString(R.string.metadata_max_listeners, info.maxListeners) +
                    separator + getString(R.string.metadata_bitrate, info.bitrate);
        }
        else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }

        // Artist, album and year are always cleared here, so onPrepareDialog hides those sections
        // for freshly fetched info.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";

        trackInfoDescription = item.description;
    }

    private boolean hasNewUrl(String url) {
        // A null URL counts as not new; any other URL is new unless it equals lastBadHtml.
        return url != null && !url.equals(lastBadHtml);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result = null;

        // Dialog 2 shows track info and dialog 3 is the indeterminate fetch progress; both are
        // managed dialogs, so onPrepareDialog runs on each showDialog.
        switch (id) {
            case 2:
                // The view is inflated once per created dialog and kept in trackInfoView for
                // onPrepareDialog and onSaveInstanceState.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                AlertDialog alertDialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Closing by OK or by cancelling clears the flag, so a later state
                                // save does not bring the dialog back.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

                result = alertDialog;
                break;

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress stops a running fetch, drops its item and
                        // destroys the dialog so the next request builds a fresh one.
                        if (pendingMetadataTask != null) {
                            pendingMetadataTask.cancel(true);
                            pendingMetadataTask = null;

                            pendingItem = null;

                            removeDialog(3);
                        }
                    }
                });
                result = progressDialog;
                break;

            default:
                result = super.onCreateDialog(id);
                break;
        }
        return result;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            // The views are filled only when the dialog is meant to be showing and its view
            // exists.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    // An empty or null title shows the no-title string instead.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleTextView.setText(trackInfoTitle);
                    }
                    else {
                        titleTextView.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Artist
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each section's heading, divider and text are shown only when its field is
                // non-empty and hidden otherwise; artist, album, year, statistics and description
                // all follow this rule.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                // Album
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }

                // Year
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                // Shoutcast Title
                View songHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View songLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView songTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (songHeading != null) {
                        songHeading.setVisibility(View.VISIBLE);
                    }
                    if (songLine != null) {
                        songLine.setVisibility(View.VISIBLE);
                    }
                    if (songTextView != null) {
                        songTextView.setText(trackInfoShoutcast);
                        songTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (songHeading != null) {
                        songHeading.setVisibility(View.GONE);
                    }
                    if (songLine != null) {
                        songLine.setVisibility(View.GONE);
                    }
                    if (songTextView != null) {
                        songTextView.setVisibility(View.GONE);
                    }
                }

                // Description
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine= trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the new description text is set,
                        // using the saved offset.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3) {
            // Preparing dialog 3 starts the fetch for pendingItem: live items fetch remote
            // statistics, asset items read the file's metadata, and other items fetch from their
            // URL.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.streamType.isLive()) {
                    // A URL equal to lastBadHtml is not fetched again. The dialog then shows
                    // without stream statistics.
                    if (hasNewUrl(item.url)) {
                        pendingItem = item;

                        Audio446442TrackLoadListener listener = new Audio446442TrackLoadListener(this, item);
                        // The task is kept in pendingMetadataTask so cancelling the progress,
                        // onDestroy or a state save can find it.
                        RemoteMetadataTask task = new RemoteMetadataTask(listener);
                        pendingMetadataTask = task;
                        task.execute(item.url);
                    }
                    else {
                        showTrackInfo(item, ShoutcastMetadata.empty());
                    }
                }
                else {
                    pendingItem = item;
                    Audio446442TrackInfoCallback trackInfoCallback = new Audio446442TrackInfoCallback(this, item);
                    if (item.isAsset()) {
                        AssetMetadataTask task = new AssetMetadataTask(trackInfoCallback);
                        pendingMetadataTask = task;

                        try {
                            String trackUrl = item.url;
                            String folderPath = playlist.folder;

                            // A non-empty folder is prefixed to the asset path, e.g. folder "f"
                            // and URL "a.mp3" give "f/a.mp3"; a null or empty folder uses the URL
                            // as it is.
                            if (folderPath != null && !"".equals(folderPath)) {
                                trackUrl = folderPath + "/" + trackUrl;
                            }

                            // openFd throws an IOException (FileNotFoundException) for a missing
                            // or compressed asset, which leads to the catch below.
                            AssetFileDescriptor assetFileDescriptor = getAssets().openFd(trackUrl);
                            task.execute(assetFileDescriptor);
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                            // On failure the pending state is cleared and a details updater is
                            // posted for the item instead of a fetch result.
                            pendingMetadataTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Audio446442TrackDetailsUpdater(this, item));
                            }
                        }
                    }
                    else {
                        // Non-asset, non-live items are fetched from their URL.
                        FetchStreamTask task = new FetchStreamTask(trackInfoCallback);
                        pendingMetadataTask = task;

                        task.execute(item.url);
                    }
                }
            }
            else {
                // With no pending item, an error updater is posted instead of starting a fetch.
                if (handler != null) {
                    handler.post(new Audio446442TrackInfoErrorUpdater(this));
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code requestWriteSettingsPermission uses for the system write-settings
        // screen.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Permission to write settings was granted; continue the pending request.
                if (pendingRequestCode != -1 && pendingActionId != -1) {
                    requestStoragePermission(pendingRequestCode, pendingActionId);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingActionId = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public final void onCreateRowContextMenu(ContextMenu menu, int position) {
        // The menu item id is the row position, so onContextItemSelected recovers the row from
        // getItemId; the group id picks the action. An invalid position adds nothing.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.get(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);

                // Group 6 is track info; it is added only when the row's item exists.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Groups 1, 2, 3 and 4 are ringtone, notification sound, alarm sound and share; the
            // ringtone entry also needs a phone radio.
            if (ringtoneEnabled && isPhoneDevice())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationEnabled)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the row position set when the menu was built.
        int position = item.getItemId();
        if (position != -1) {
            int groupId = item.getGroupId();
            if (groupId != 6) {
                switch (groupId) {
                    case 1:
                        if (ringtoneEnabled) {
                            // With write-settings access the storage permission step runs at once;
                            // without it, the write-settings rationale is shown first and
                            // onActivityResult resumes the request.
                            if (canWriteSettings())
                                requestStoragePermission(1, position);
                            else
                                requestWriteSettingsPermission(1, position);
                        }
                        break;

                    case 2:
                        if (notificationEnabled) {
                            if (canWriteSettings())
                                requestStoragePermission(2, position);
                            else
                                requestWriteSettingsPermission(2, position);
                        }
                        break;

                    case 3:
                        if (alarmEnabled) {
                            if (canWriteSettings())
                                requestStoragePermission(3, position);
                            else
                                requestWriteSettingsPermission(3, position);
                        }
                        break;

                    case 4:
                        if (shareEnabled) {
                            Intent intent = null;
                            if (playlist != null) {
                                AudioItem audioItem = playlist.get(position);
                                if (audioItem != null) {
                                    // The share text is built from the item; an empty result falls
                                    // back to the default art name.
                                    String text = buildListeningText(audioItem);
                                    // The default art name is used when no text could be built.
                                    if (text.length() == 0)
                                        text = getString(R.string.listening_to, ThemeHelper.getDefaultArtName(this, defaultArtIndex));
                                    intent = new Intent(Intent.ACTION_SEND);
                                    intent.setType("text/plain");
                                    intent.putExtra(Intent.EXTRA_TEXT, text);
                                }
                                else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            }
                            else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }

                            if (intent != null) {
                                startActivity(intent);
                            }
                        }
                        break;

                    // Download and play
                    case 11:
                        if (playlist != null) {
                            AudioItem audioItem = playlist.get(position);
                            if (audioItem != null && audioItem.isDownloadable()) {
                                if (!audioItem.streamType.isLive()) {
                                    // Two separate request codes keep the play and playlist-load
                                    // PendingIntents distinct.
                                    int requestCode = RequestCodes.next();
                                    Playlist playlist1 = playlist;
                                    String title = audioItem.title;
                                    Intent intent = new Intent("com.torbetix.albumlengkap.nissasabyan.audio.action.PLAY", null, this, AudioService.class);
                                    intent.putExtra("com.torbetix.albumlengkap.nissasabyan.extra.TRACK_INDEX", position);
                                    intent.putExtra("com.torbetix.albumlengkap.nissasabyan.extra.PLAYER_TYPE", 0);
                                    if (playlist1 != null) {
                                        // The play request carries the playlist id, the manager's
                                        // action prefix and the title, when present.
                                        intent.putExtra("com.torbetix.albumlengkap.nissasabyan.extra.PLAYLIST_ID", playlist1.id);
                                    }
                                    intent.putExtra("com.torbetix.albumlengkap.nissasabyan.extra.PLAYLIST_MANAGER_PREFIX", Audio446442_PlaylistManager.getActionPrefix());
                                    if (title != null && title.isEmpty() == false) {
                                        intent.putExtra("com.torbetix.albumlengkap.nissasabyan.extra.TITLE", title);
                                    }

                                    // The nested load intent lets the play request reload this
                                    // screen's saved JSON playlist.
                                    Intent loadIntent = Audio446442_PlaylistManager.createLoadIntent(this, "Audio446442_playlist.json");
                                    intent.putExtra("com.torbetix.albumlengkap.nissasabyan.extra.PLAYLIST_LOAD_INTENT",
                                            PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                                    PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
                                    if (pendingIntent != null) {
                                        // Bound: the cache service is called directly; otherwise a
                                        // DOWNLOAD intent with AUTOPLAY true and the same
                                        // PendingIntent is sent.
                                        if (audioCacheService != null) {
                                            audioCacheService.startDownload(audioItem.url, false, true, pendingIntent);
                                        }
                                        else {
                                            Intent serviceIntent = new Intent("com.torbetix.albumlengkap.nissasabyan.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                            serviceIntent.putExtra("com.torbetix.albumlengkap.nissasabyan.extra.FROM_URI", audioItem.url);
                                            serviceIntent.putExtra("com.torbetix.albumlengkap.nissasabyan.extra.AUTOPLAY", true);
                                            serviceIntent.putExtra("com.torbetix.albumlengkap.nissasabyan.extra.AUTOPLAY_INTENT", pendingIntent);
                                            startService(serviceIntent);
                                        }
                                        String eventName = getEventName();
                                        String eventCategory = getActivityTitleForAnalytics();
                                    }
                                    else {
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        }
                        break;

                    // Download
                    case 12:
                        if (playlist != null) {
                            AudioItem audioItem = playlist.get(position);
                            if (audioItem != null && audioItem.isDownloadable()) {
                                // Plain download of non-live, downloadable items; the intent
                                // fallback sends AUTOPLAY false.
                                if (!audioItem.streamType.isLive()) {
                                    if (audioCacheService != null) {
                                        audioCacheService.download(audioItem.url);
                                    }
                                    else {
                                        Intent serviceIntent = new Intent("com.torbetix.albumlengkap.nissasabyan.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        serviceIntent.putExtra("com.torbetix.albumlengkap.nissasabyan.extra.FROM_URI", audioItem.url);
                                        serviceIntent.putExtra("com.torbetix.albumlengkap.nissasabyan.extra.AUTOPLAY", false);
                                        startService(serviceIntent);
                                    }
                                }
                            }
                        }
                        break;

                    // Cancel download
                    case 13:
                        // Cancelling a download needs the bound cache service; there is no intent
                        // fallback.
                        if (playlist != null && audioCacheService != null) {
                            AudioItem audioItem = playlist.get(position);
                            if (audioItem != null) {
                                audioCacheService.cancelDownload(audioItem.url);
                            }
                        }
                        break;

                    case 14:
                        // Both of these groups simply play the track at the row position.
                        playTrack(position);
                        String eventName = getEventName();
                        String eventCategory = getActivityTitleForAnalytics();
                        break;

                    case 15:
                        playTrack(position);
                        eventName = getEventName();
                        eventCategory = getActivityTitleForAnalytics();
                        break;

                    // Pause
                    case 16:
                        if (audioService != null && playlist != null) {
                            // Pause and stop act only on the current track of the list the service
                            // is playing.
                            boolean canHandle = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentTrack(position);
                            if (canHandle) {
                                audioService.startIndex = 0;
                                audioService.setKeepPosition(false);

                                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                startService(intent);
                            }
                        }
                        break;

                    // Stop
                    case 17:
                        if (audioService != null && playlist != null) {
                            boolean canHandle = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentTrack(position);
                            if (canHandle) {
                                audioService.startIndex = 0;
                                audioService.setKeepPosition(false);

                                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                startService(intent);
                            }
                        }
                        break;

                    // Reset the position to the beginning of the track.
                    case 18:
                        if (audioService != null && playlist != null) {
                            boolean handled = false;
                            // On the playing track both the service and the cache's stored
                            // position go to 0; on another track only the cache's stored position
                            // is reset, and the list redraws when either was done.
                            if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentTrack(position)) {
                                audioService.startIndex = 0;
                                audioService.setKeepPosition(false);

                                audioService.seekTo(0);
                                if (audioCacheService != null) {
                                    audioCacheService.setPosition(playlist.getUrl(position), 0);
                                }
                                handled = true;
                            }
                            else if (audioCacheService != null) {
                                audioCacheService.setPosition(playlist.getUrl(position), 0);
                                handled = true;
                            }
                            if (handled) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null)
                                    adapter.notifyDataSetChanged();
                            }
                        }
                        break;

                    // Delete the cached file
                    case 19:
                        if (playlist != null) {
                            AudioItem audioItem = playlist.get(position);
                            if (audioItem != null) {
                                if (audioCacheService != null) {
                                    // Deleting the cached file uses the bound service, or a DELETE
                                    // intent when the cache service is not bound.
                                    audioCacheService.deleteCacheFile(audioItem.url);
                                }
                                else {
                                    Intent serviceIntent = new Intent("com.torbetix.albumlengkap.nissasabyan.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                    serviceIntent.putExtra("com.torbetix.albumlengkap.nissasabyan.extra.FROM_URI", audioItem.url);
                                    startService(serviceIntent);
                                }
                            }
                        }
                        break;

                    default:
                        // Groups not handled here go to the base class, which gives the return
                        // value.
                        return super.onContextItemSelected(item);
                }
            }
            else if (playlist != null) {
                // Track info
                AudioItem audioItem = playlist.get(position);
                // Setting pendingItem then calling showDialog(3) makes onPrepareDialog(3) start
                // the metadata fetch for this item.
                if (audioItem != null) {
                    audioItem.streamType.isLive();
                    pendingItem = audioItem;
                    showDialog(3);
                }
            }
            // Handled groups report true even when a guard stopped the action.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    private void requestStoragePermission(int requestCode, int actionId) {
        // The action is remembered before any request, so the permission result can continue it.
        pendingRequestCode = requestCode;
        pendingActionId = actionId;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When a rationale is due, a dialog explains the need first; its OK button starts the
            // request and any other outcome drops the pending action.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionRationale(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int whichButton) {
                                switch (whichButton) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingActionId = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses pendingRequestCode, which at this point holds the
                                        // requestCode passed in.
                                        ActivityCompat.requestPermissions(Audio446442.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingActionId = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingActionId = -1;
                            }
                        });
            }
            else {
                // The request code is the action number (1, 2 or 3), which
                // onRequestPermissionsResult switches on.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
            return;
        }

        // Already granted: action numbers map to ringtone types, 1 to 1, 2 to 2 and 3 to 4; e.g.
        // an alarm request for row 5 calls setRingtoneOrSound(5, 4).
        switch (requestCode) {
            case 1:
                setRingtoneOrSound(actionId, 1);
                break;

            case 2:
                setRingtoneOrSound(actionId, 2);
                break;

            case 3:
                setRingtoneOrSound(actionId, 4);
                break;

            default:
                break;
        }

        pendingRequestCode = -1;
        pendingActionId = -1;
    }

    private void showPermissionRationale(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener, which tells them apart by the button argument.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                // pendingActionId holds the row position stored when the request started.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingActionId, 1);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingActionId, 2);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingActionId, 4);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending action is cleared after every result, granted or not, including codes
        // handled by the base class.
        pendingRequestCode = -1;
        pendingActionId = -1;
    }

    private void requestWriteSettingsPermission(int requestCode, int actionId) {
        pendingRequestCode = requestCode;
        pendingActionId = actionId;

        showPermissionRationale(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingRequestCode = -1;
                            pendingActionId = -1;
                            break;
                        case DialogInterface.BUTTON_POSITIVE:
                            // The system screen for managing write-settings access is opened with
                            // code 50, and onActivityResult continues from there.
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The data URI names this app's package, so the settings screen opens
                            // for this app.
                            intent.setData(Uri.parse("package:com.torbetix.albumlengkap.nissasabyan"));
                            startActivityForResult(intent, 50);
                            break;
                        default:
                            pendingRequestCode = -1;
                            pendingActionId = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingActionId = -1;
                }
            });
    }

    private boolean isPhoneDevice()
    {
        boolean canCreateRingtone = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            // PHONE_TYPE_NONE means no phone radio, which makes this false; a missing telephony
            // manager leaves it true.
            canCreateRingtone = (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }
        return canCreateRingtone;
    }

    /**
     * Sets a track as ringtone (1), notification sound (2) or alarm sound (4).
     */
    private void setRingtoneOrSound(int index, int type)
    {
        AudioItem item = null;
        // External storage must be mounted; otherwise a toast names the sound type that could not
        // be set.
        boolean isMounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        if (isMounted) {
            if (playlist != null) {
                if (playlist.isValidIndex(index)) {
                    item = playlist.get(index);
                }

                if (item != null) {
                    // Live streams cannot be set as sounds; the toast names the requested type.
                    if (item.streamType.isLive()) {
                        String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Type 1, the ringtone, also needs a phone radio.
                    if (!isPhoneDevice() && type == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // The ringtone service gets the item, the playlist's folder and the type (1, 2
                    // or 4).
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.torbetix.albumlengkap.nissasabyan.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.torbetix.albumlengkap.nissasabyan.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.torbetix.albumlengkap.nissasabyan.SetRingtoneService.RINGTONE_TYPE", type);

                    startService(intent);
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    private String getRingtoneTypeName(int type) {
        switch (type) {
            case 1:
                return getString(R.string.ringtone);
            case 2:
                return getString(R.string.notification_sound);
            case 4:
                return getString(R.string.alarm_sound);
            default:
                // Only 1, 2 and 4 are valid; every caller in this class passes one of them.
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Builds the "listening to" text for a track from its title, album, artist, year and URL.
     */
    private String buildListeningText(AudioItem item) {
        String listeningTo = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // With title T, album A, artist R and year Y the text is "T (A, R, Y)"; missing
                // parts are left out, e.g. only Y gives "T (Y)", and none gives just "T".
                if (hasAlbum || hasArtist || hasYear) {
                    listeningTo = title + " (";
                    if (hasAlbum) {
                        listeningTo += album;
                        if (hasArtist)
                            listeningTo += ", " + artist;
                        if (hasYear)
                            listeningTo += ", " + year;
                    }
                    else if (hasArtist) {
                        listeningTo += artist;
                        if (hasYear)
                            listeningTo += ", " + year;
                    }
                    else if (hasYear) {
                        listeningTo += year;
                    }
                    listeningTo += ")";
                }
                else {
                    listeningTo = title;
                }
                // The URL, if any, follows after a space.
                if (item.hasUrl())
                    listeningTo += (listeningTo.length() > 0 ? " " : "") + item.url;
            }
            else {
                // With no title, the URL alone is used, if present.
                String url = item.url;
                if (url != null && url.length() > 0) {
                    listeningTo = item.url;
                }
            }
        }
        // The result is always the listening_to format applied to the text, even when the text is
        // empty.
        return getString(R.string.listening_to, listeningTo);
    }

    private boolean cachedFileExists(String path) {
        // The cache service turns the stored name into a file path, and the file is checked on
        // disk.
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    private static String formatTime(int milliseconds) {
        return TimeFormat.format(milliseconds);
    }

    /**
     * Gives the service the new playlist, keeping the track it is currently playing selected.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null) {
                // prepareMatch is called before the isEqualTo and matches checks below.
                Playlist.prepareMatch();
                // Both callers set the field to the new list first, so this compares the service's
                // list with the new one; when they differ and do not even match, the service is
                // left alone.
                if (!audioServicePlaylist.isEqualTo(playlist)) {
                    if (!audioServicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int currentIndex = audioServicePlaylist.getCurrentIndex();
                    // The service's current index is kept only if its item is the service's
                    // current item; otherwise the service's item is searched in the new list by
                    // item, then by URL, e.g. found at 5 gives index 5.
                    if (currentIndex == -1 || !AudioItem.areSame(audioServicePlaylist.get(currentIndex), audioService.getCurrentItem())) {
                        // Find the equivalent item in the new playlist.
                        AudioItem currentServiceItem = audioService.getCurrentItem();
                        if (currentServiceItem != null) {
                            currentIndex = newPlaylist.indexOf(currentServiceItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUrl(currentServiceItem.url);
                            }
                        }
                        else {
                            currentIndex = -1;
                        }
                    }
                    // An index not valid for the new list leaves its selection unchanged.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // Keep the playlist's state the same as the service's.
                newPlaylist.playerState = audioService.getState();
            }
            // A service with no list of its own just receives the new one.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    // Fixed flags; some are called only for their (unused) result.
    private static boolean shouldRefreshPlayback() {
        return true;
    }

    private static boolean isSeekBarRequired() {
        return false;
    }

    private static boolean shouldShowNowPlaying() {
        return true;
    }

    private static boolean isAutoPlayEnabled() {
        // Always false, so setKeepPosition receives false when the service connects.
        return false;
    }

    private void runPlaylistCacheTask() {
        // Runs once both the cache service and the playlist are there.
        if (audioCacheService != null && playlist != null) {
            playlistCacheTask = new PlaylistCacheTask();
            playlistCacheTask.activity = this;
            playlistCacheTask.execute();
        }
    }

    /**
     * Updates the cache status of the playlist's items in the background.
     */
    final class PlaylistCacheTask extends AsyncTask
    {
        /**
         * Set by runPlaylistCacheTask before execute; the task reads the activity's fields through
         * it.
         */
        Audio446442 activity;

        public PlaylistCacheTask() {
            super();
        }

        @Override
        protected void onPostExecute(Object obj) {
            Boolean changed = (Boolean) obj;
            // A cancelled task, an unchanged result or a missing list skips the redraw.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;

            if (playlist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // Does the current playlist match the one the audio service is playing?
                    boolean playingFromThisPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service plays another list, rows are compared with the empty item
                    // instead of the service's track.
                    AudioItem serviceTrack = playingFromThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int size = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.get(i);
                        if (item != null) {
                            String url = item.url;

                            boolean isPlayingTrack = item.isSameAs(serviceTrack);

                            // Only items the cache knows as downloaded are reconciled.
                            if (activity.audioCacheService.isDownloaded(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.cached) {
                                    // A cached flag stays only while caching is enabled and the
                                    // file exists; otherwise it is cleared.
                                    if (!(cacheEnabled && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setFlag(url, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setFlag(url, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.Status.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.Status status = cacheItem.status;

                                // With auto-download on, queued items that are downloadable and
                                // not live are downloaded now.
                                if (autoDownload && status == CacheItem.Status.QUEUED) {
                                    if (item.isDownloadable() && !item.streamType.isLive()) {
                                        activity.audioCacheService.download(item.url);
                                    }
                                }
                                else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING)
                                        && (!playingFromThisPlaylist || !isPlayingTrack)) {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.Status.STOPPED);
                                    changed = true;
                                }
                            }

                            // The service's current track gets STREAMING or PLAYING while playing,
                            // PAUSED while paused, and is left unchanged otherwise.
                            if (playingFromThisPlaylist && isPlayingTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming())
                                        activity.audioCacheService.setItemStatus(url, CacheItem.Status.STREAMING);
                                    else
                                        activity.audioCacheService.setItemStatus(url, CacheItem.Status.PLAYING);
                                }
                                else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemStatus(url, CacheItem.Status.PAUSED);
                                }
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without the audio service only the cached flag and DOWNLOADED status are
                    // reconciled; no play states are touched.
                    int size = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.get(i);
                        if (item != null) {
                            String url = item.url;
                            if (activity.audioCacheService.isDownloaded(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.cached) {
                                    if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setFlag(url, false);
                                }
                                else {
                                    if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setFlag(url, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.Status.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            // The result is boxed for the raw AsyncTask and unboxed in onPostExecute.
            return new Boolean(changed);
        }

        @Override
        protected void onCancelled() {
        }
    }
}
