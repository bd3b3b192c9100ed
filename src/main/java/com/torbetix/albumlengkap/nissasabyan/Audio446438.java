/*
 * Shows one playlist of audio tracks with play, pause, seek, shuffle and repeat controls, and
 * drives playback through a bound AudioService while an AudioCacheService tracks downloaded
 * copies. onCreate either builds the playlist from resource arrays or, for an expandable list,
 * asks Audio446438_PlaylistManager to load or expand it, and that result comes back as a local
 * broadcast to PlaylistManagerReceiver. onStart binds both services and registers the receivers;
 * onStop saves, unbinds and unregisters them, so the receiver fields are non-null only between
 * those two calls. Player broadcasts update the controls only while the service plays a playlist
 * that matches this one. Row context menus route ringtone, share, download and playback actions
 * through group ids, and track details come from background metadata tasks shown in managed
 * dialogs 2 and 3.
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
import android.media.MediaMetadataRetriever;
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

public class Audio446438 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.PlaylistRowListener, PlaylistAdapter.PlaylistContextListener {

    private static boolean enabled = true;

    /**
     * A single checker is shared by every instance; isParentReachable asks it about this activity
     * with the key "material".
     */
    private static ParentReachability themeCheck = new ParentReachability();

    @Override
    protected boolean isParentReachable() {
        return themeCheck.isReachable(this, "material");
    }

    // Read the list of parent activity class names from the resources and return
    // it as a String array.
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio446438_activity_title);
    }

    @Override
    protected void setContentView() {
        // The layout must contain the recycler view, since onCreate calls setHasFixedSize on it
        // without a null check; every other view id this class looks up is null-checked before
        // use.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Empty and without a super call, so no leave-hint handling of the base class runs for this
     * screen.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * -1 means no art index has been chosen yet; onCreate replaces it with
     * ThemeHelper.randomArtIndex, and share messages use it to pick a default name when nothing
     * else describes the track.
     */
    int colorSeed = -1;
    /**
     * Background colour of the controls bar, set by onToolbarSwatchReady whenever a swatch colour
     * other than -1 arrives.
     */
    private int controlsColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing; it is saved in
     * the instance state and compared with the no_track string to decide whether the title may be
     * replaced or blanked.
     */
    private String statusText;

    /**
     * Set from the binder in onServiceConnected and set to null only in onDestroy, so it can still
     * be non-null after onServiceDisconnected or onStop; each use checks it for null.
     */
    private AudioService audioService;
    /**
     * This field and ringtoneReceiver and playlistReceiver are registered with broadcastManager in
     * onStart and unregistered and nulled in onStop; null means not registered, which keeps a
     * repeated onStart from registering twice.
     */
    private AudioServiceReceiver serviceReceiver;
    /**
     * Set to true in onStart right after bindService and again on connection, so it means a
     * binding was requested; onStart binds only while it is false and onStop unbinds when it is
     * true.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Local broadcasts stay inside this process; all three receivers are registered through this
     * one manager.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * At most one sync runs at a time: startCacheSync cancels the previous task before starting a
     * new one, and onStop cancels and drops it.
     */
    private CacheSyncTask cacheTask;

    /**
     * Inflated in onCreateDialog for dialog 2 and kept so onPrepareDialog can fill its rows and
     * onSaveInstanceState can read its scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog's scroll view, saved and restored with the instance state
     * and reset to 0 whenever new track info is shown.
     */
    int trackInfoScrollY;
    /**
     * Texts for the info dialog rows; onPrepareDialog hides a row whose text is null or empty, and
     * the title row falls back to the track_has_no_title string.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist,
            trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * Item whose details are being fetched, from the track info context action until a result or
     * error clears it; it is saved as a parcel so onCreate can tell that a fetch was interrupted.
     */
    AudioItem pendingItem;
    /**
     * The running metadata fetch, cancelled when the progress dialog is cancelled or the activity
     * is destroyed, and cleared by the result and error paths.
     */
    MetadataTask backgroundTask;
    /**
     * Restored and saved under the key "LastBad7Html"; isNewHtml treats a live item whose URL
     * equals it as known and the remote request is skipped. Volatile, so a write on one thread is
     * seen by a read on another.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays describe a list the playlist manager must expand; it selects
     * the load and expand path in onCreate and makes onStop save and onRestart reload the list
     * file.
     */
    private boolean playlistExpandable;
    private boolean pendingResume;
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    // Refresh menu item, animated while a playlist is being expanded.
    private MenuItem refreshItem;
    /**
     * Set when the refresh animation is requested before the menu exists; onCreateOptionsMenu
     * starts the animation once refreshItem is found, and the flag is saved so a recreated
     * activity keeps animating.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu; onCreateOptionsMenu removes the item when this
     * is false. It is set true only for an expandable playlist.
     */
    private boolean needRefreshAction;

    /**
     * True while the track info dialog is open; both ways of closing it clear the flag, and
     * onPrepareDialog fills the rows only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * The activity's own list. When it matches the service's list, onServiceConnected swaps in the
     * service's instance so both share one object; the playlist manager receiver replaces it with
     * a loaded or expanded list.
     */
    private Playlist playlist;
    private CacheLoadTask cacheMonitor;

    private SeekBar seekBar;
    /**
     * Views looked up lazily on first use; onStop drops titleView and seekBar so the next
     * setTrackTitle and updateControls find them again.
     */
    private TextView timeCurrentView, timeTotalView, titleView;
    private ImageButton playButton, pauseButton;

    /**
     * Sound type (1 ringtone, 2 notification, 3 alarm) and row index of a set-as-sound request
     * that is waiting for a permission; -1 means no request is waiting.
     */
    private int pendingType = -1, pendingIndex = -1;
    /**
     * Read again from PodcastPreferences in every onStart.
     */
    private StreamType streamType = StreamType.STREAM;
    /**
     * One toast reused by showToast, so a new message replaces the text of the one on screen
     * instead of queueing another.
     */
    private Toast toast = null;
    /**
     * Both default to white with alpha 0xdf until applyColors runs; controls get activeColor, and
     * the shuffle and repeat indicators use inactiveColor while their mode is off.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    /**
     * serviceBinding is set when bindService is called and serviceBound when the connection
     * arrives; onStart binds only when both are false, and onStop clears both after unbinding.
     */
    private boolean serviceBound = false, serviceBinding = false;
    /**
     * All four start true; each one gates an entry of the row context menu and the matching action
     * in onContextItemSelected.
     */
    private boolean canSetRingtone = true,
            canSetNotification = true,
            canSetAlarm = true,
            canShare = true;
    private boolean showShareAction = true;
    /**
     * Whether the next blink tick shows the time; each tick flips it after applying it.
     */
    private boolean blinkVisible = false;

    /**
     * Created with the activity on the main thread, so runnables posted to it from background
     * metadata callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();

    private int rotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 when absent. It is played
     * once and reset, by refreshPlaylistAdapter or by onServiceConnected, whichever first finds
     * both the playlist and the service.
     */
    private int autoPlayTrack = -1;

    private ServiceConnection playerConnection = new ServiceConnection() {
        // Takes the service from the binder and refreshes the controls, then syncs the playlists
        // in whichever direction applies and starts any requested track.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updateControls();

            if (audioService != null && isPlayingPlaylist() &&
                    audioService.getState() == AudioService.State.Paused) {
                // The service was left paused on this list, so the time display blinks as it would
                // after a Paused broadcast.
                startBlinking();
            }

            // The handoff needs both a playlist and the service; when the playlist is not known
            // yet this block is skipped and refreshPlaylistAdapter finishes the job later.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // When the lists match, the activity adopts the service's instance and gives
                    // it to the adapter, so row states follow the index the service moves.
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setKeepPosition(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) { adapter.setPlaylist(servicePlaylist); }
                    }
                }
                else {
                    // The service has no playlist yet, so hand it this activity's one.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setKeepPosition(false);
                }

                // autoPlayTrack wins over pendingResume, and both are consumed here so
                // refreshPlaylistAdapter does not start the same track again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingResume = false;
                }
                else if (pendingResume) {
                    playTrack(0);
                    pendingResume = false;
                }
            }
            // The indicators are drawn from the stored modes, not from the service.
            updateIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // audioService is left set and serviceBinding stays true, so onStart does not bind
            // again until onStop has unbound and cleared both flags; playTrack binds again on its
            // own when serviceBound is false.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Points the cache service at the shared cache file, merges in this screen's file, and
        // only then syncs item states, so the sync sees the merged entries.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.changeCurrentFile("audio_cache.dat");
            audioCacheService.mergeCacheFile("Audio446438_cache.dat");
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheMonitor = null;
        }
    };

    // Blinks the current time display while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // timeCurrentView is only known once setTimeCurrent has looked it up; before that a
            // tick does nothing and blinkVisible does not flip.
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                }
                else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Updates the seek bar and time once and reposts itself every 1000 ms only while the service
     * reports playing, so the loop ends on pause or stop and updateControls starts it again. Once
     * onStop drops seekBar, the next run stops as well.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means unknown; the bar gets -1, which ProgressBar clamps to
                    // its minimum, and the time shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeCurrent(TimeFormat.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setTimeCurrent("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Inflates the controls, wires the buttons and restores the saved state, then chooses how to
     * get the playlist: wait for a load already running in the manager, start a load of the saved
     * list, or build the list straight from resources.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio446438_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the id the inflated layout already has instead of overwriting it.
            stub.setInflatedId(View.NO_ID);
            View infl = stub.inflate();
            if (infl == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The buttons go into fields so updatePlayButtons can toggle them later without another
        // lookup.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) { playButton.setOnClickListener(this); }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) { pauseButton.setOnClickListener(this); }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) { prevButton.setOnClickListener(this); }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) { nextButton.setOnClickListener(this); }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) { shuffleButton.setOnClickListener(this); }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) { repeatButton.setOnClickListener(this); }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // A recreated instance starts with -1 again, so each onCreate picks a new art index.
        if (colorSeed == -1) {
            colorSeed = ThemeHelper.randomArtIndex(this);
        }

        // True when a track info fetch was running when the state was saved; together with
        // showingTrackInfo it forces an age limit of 0 for the load below.
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) { gettingTrackInfo = true; }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Puts the saved title back in the title view and in statusText.
            if (statusText != null) { setTrackTitle(statusText); }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            // These restored flags are overwritten below whenever no load or expansion is running.
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // A missing extra gives -1, meaning nothing to autoplay.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        pendingResume = false;
        // While the manager is already loading or expanding, no second request is sent; the
        // running one reports through PlaylistManagerReceiver.
        if (!Audio446438_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio446438_track_types, R.array.Audio446438_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // The manager receives this limit as MAX_AGE_MILLISECS: one day normally, 0 when
                // track info was shown or being fetched.
                long maxAge = DateUtils.DAY_IN_MILLIS;
                if (showingTrackInfo || gettingTrackInfo) {
                    maxAge = 0;
                }
                startPlaylistLoad(maxAge);
            }
            else {
                // A fixed list is built directly from the four resource arrays with the stored
                // modes; its id is this class name, which case 11 of the context menu sends as
                // PLAYLIST_ID.
                Playlist.PlaylistBuilder b = new Playlist.PlaylistBuilder(this);
                b.playlistPath = "Audio446438/playlist_871506_245788_446438";
                b = b.withTracks(this, R.array.Audio446438_track_files, R.array.Audio446438_track_titles,
                        R.array.Audio446438_track_descriptions, R.array.Audio446438_track_types);
                b.trigger = Playlist.Trigger.AUTOMATIC;
                b.shuffleMode = getShuffleMode();
                b.repeatMode = getRepeatMode();
                b.playlistId = this.getClass().getName();
                playlist = b.build();
                refreshPlaylistAdapter();
            }
        }
        else {
            // On a fresh start the flags are computed here; after recreation they keep the values
            // from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio446438_track_types, R.array.Audio446438_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Only an expansion animates the refresh item; a plain load does not.
            if (Audio446438_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // The volume keys then change the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // onDelayedAdLoad repeats this load into the same layout.
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display disp = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (disp != null) { rotation = disp.getRotation(); }

        // -1 takes the theme colours; onToolbarSwatchReady calls again with a contrasting colour
        // later.
        applyColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Picks activeColor from the seed, or from the toolbar theme's primary colour when the seed is
     * -1, then derives inactiveColor from the theme's secondary colour, keeping activeColor when
     * no toolbar theme resolves. An opaque white seed is the int 0xffffffff, which equals -1, so
     * it also takes the theme path.
     */
    private void applyColors(int seedColor) {
        int themeId;

        if (seedColor == -1) {
            themeId = ThemeAttrs.resolveAttr(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                activeColor = ThemeAttrs.getPrimaryColor(ThemeAttrs.getTheme(this, themeId));
            }
        }
        else {
            activeColor = seedColor;
        }
        inactiveColor = activeColor;

        themeId = ThemeAttrs.resolveAttr(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveColor = ThemeAttrs.getSecondaryColor(ThemeAttrs.getTheme(this, themeId), activeColor);
        }

        // Play, pause, previous, next and the title and time texts use activeColor; shuffle and
        // repeat start with inactiveColor, and updateIndicators recolours them for the current
        // modes.
        ImageView img = (ImageView) findViewById(R.id.play);
        if (img != null) { img.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN); }

        img = (ImageView) findViewById(R.id.pause);
        if (img != null) { img.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN); }

        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) { titleText.setTextColor(activeColor); }

        TextView timeText = (TextView) findViewById(R.id.time_current);
        if (timeText != null) { timeText.setTextColor(activeColor); }

        img = (ImageView) findViewById(R.id.prev);
        if (img != null) { img.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN); }

        img = (ImageView) findViewById(R.id.next);
        if (img != null) { img.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN); }

        img = (ImageView) findViewById(R.id.indicator_shuffle);
        if (img != null) { img.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN); }

        img = (ImageView) findViewById(R.id.indicator_repeat);
        if (img != null) { img.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN); }

        timeText = (TextView) findViewById(R.id.time_total);
        if (timeText != null) { timeText.setTextColor(activeColor); }
    }

    /**
     * A background colour of -1 leaves the controls bar as it was; the contrasting colour always
     * goes to applyColors, where -1 again means theme colours.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int contrastingColor) {
        if (backgroundColor != -1) {
            controlsColor = backgroundColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(controlsColor);
            }
        }

        applyColors(contrastingColor);
    }

    /**
     * Gives "audio_event", since "Audio" lowercases to "audio".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Binds the player and cache services and registers the three receivers, each guarded by its
     * flag or field so a repeated onStart does nothing twice, then refreshes the controls from
     * whatever service is already known.
     */
    @Override
    protected void onStart() {
        super.onStart();

        streamType = PodcastPreferences.getStreamType(this);

        // PLAYER_TYPE 0 is the same player type that onClick and case 11 of the context menu send
        // with their play intents.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent audioIntent = new Intent("com.torbetix.albumlengkap.nissasabyan.audio.action.START", null, this,
                    AudioService.class);
            audioIntent.putExtra("com.torbetix.albumlengkap.nissasabyan.extra.PLAYER_TYPE", 0);
            bindService(audioIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent("com.torbetix.albumlengkap.nissasabyan.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
            // Set before the connection arrives, so a second onStart in the meantime does not bind
            // again.
            cacheBound = true;
        }

        if (serviceReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.torbetix.albumlengkap.nissasabyan.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.torbetix.albumlengkap.nissasabyan.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.torbetix.albumlengkap.nissasabyan.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.torbetix.albumlengkap.nissasabyan.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.torbetix.albumlengkap.nissasabyan.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            serviceReceiver = new AudioServiceReceiver();
            if (serviceReceiver != null) {
                broadcastManager.registerReceiver(serviceReceiver, audioFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.torbetix.albumlengkap.nissasabyan.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.torbetix.albumlengkap.nissasabyan.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.torbetix.albumlengkap.nissasabyan.Audio446438.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.torbetix.albumlengkap.nissasabyan.Audio446438.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.torbetix.albumlengkap.nissasabyan.Audio446438.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.torbetix.albumlengkap.nissasabyan.Audio446438.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.torbetix.albumlengkap.nissasabyan.Audio446438.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        // The binding completes later, so this call works with audioService as it was left;
        // onServiceConnected refreshes the controls again.
        updateControls();
    }

    /**
     * Runs only for an expandable list. An EXPANDED status repeats the expansion and skips the
     * load; a SAVED status reloads the file with a one-day limit; any other status leaves things
     * as they are.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio446438_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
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

    /**
     * Saves the list position, player state and current index each time the screen loses focus, so
     * refreshPlaylistAdapter can scroll back to the same row.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaylistState();

        retainingInstance = false;
    }

    /**
     * Writes the list file, cancels the cache sync, unbinds both services, unregisters every
     * receiver and stops the refresh animation; onStart sets up each of these again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // A save or expansion already running in the manager is left alone, so this call does not
        // start a second write of the file while one is in progress.
        if (playlistExpandable && !Audio446438_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistToFile();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinds when bound or binding. serviceBinding is cleared too, so that onStart binds again.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (serviceReceiver != null) {
            broadcastManager.unregisterReceiver(serviceReceiver);
            serviceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropping these makes the next updateControls and setTrackTitle look the views up again,
        // and ends progressUpdater, which checks seekBar for null.
        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Cancels a running metadata fetch and drops the pending item and the service reference before
     * the base teardown.
     */
    @Override
    protected void onDestroy() {
        if (backgroundTask != null) {
            backgroundTask.cancel(true);
            backgroundTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance () {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Each key written here is read back in onCreate under the same name, so renaming one on only
     * one side loses that value. The scroll position is read from the live view only while the
     * info dialog is open; otherwise none is saved and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState (Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState (Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Hands the manager a list built without withTracks, carrying only path, trigger, modes and
     * id, through the static setCurrentPlaylist, then starts EXPAND with the ids of the four
     * resource arrays and the file name. The manager saves after expanding and reports
     * PLAYLIST_EXPANDED or ERROR to PlaylistManagerReceiver.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.torbetix.albumlengkap.nissasabyan.Audio446438.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio446438_PlaylistManager.class);

        Playlist.PlaylistBuilder b = new Playlist.PlaylistBuilder(this);
        b.playlistPath = "Audio446438/playlist_871506_245788_446438";
        b.trigger = Playlist.Trigger.AUTOMATIC;
        b.shuffleMode = getShuffleMode();
        b.repeatMode = getRepeatMode();
        b.playlistId = this.getClass().getName();
        Audio446438_PlaylistManager.setCurrentPlaylist(b.build());

        intent.putExtra("com.torbetix.albumlengkap.nissasabyan.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio446438_track_files);
        intent.putExtra("com.torbetix.albumlengkap.nissasabyan.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio446438_track_titles);
        intent.putExtra("com.torbetix.albumlengkap.nissasabyan.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio446438_track_descriptions);
        intent.putExtra("com.torbetix.albumlengkap.nissasabyan.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio446438_track_types);
        intent.putExtra("com.torbetix.albumlengkap.nissasabyan.PlaylistManager.extra.FILENAME",
                "Audio446438_playlist.json");
        intent.putExtra("com.torbetix.albumlengkap.nissasabyan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // The animation runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it, or
        // until onStop.
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on the first call and swaps the playlist into it afterwards, starts a
     * cache sync, scrolls back to the saved row and, when the service is bound, plays a requested
     * track.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }
        // The adapter gets this activity as click listener and as row context listener.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio446438));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) { adapter.setPlaylist(playlist); }
        }
        startCacheSync();
        SharedPreferences p = getPreferences(Context.MODE_PRIVATE);
        if (p != null) {
            // listIndex is written by savePlaylistState; 0 when nothing was saved yet.
            int firstItemPosition = p.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstItemPosition);
            }
        }

        // With no service yet, autoPlayTrack stays set and onServiceConnected plays it once
        // binding completes.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean sameList = playlist.matches(audioService.getPlaylist());
                // The requested track starts only while the service is active, or paused on a list
                // that does not match this one; either way the request is consumed. Example: with
                // the service paused on this same list, AutoPlayTrack 3 is not sent and is
                // dropped.
                if (audioService.isActive() || (audioService.isPaused() && !sameList)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (pendingResume) {
                boolean sameList = playlist.matches(audioService.getPlaylist());
                if (audioService.isActive() || (audioService.isPaused() && !sameList)) {
                    playTrack(0);
                }
            }
            else {
                // Nothing was requested, so pendingResume is left as it is.
                return;
            }
            pendingResume = false;
        }
    }

    /**
     * Runs the cache sync for the current playlist in place of one still running; the task does
     * nothing until the cache service and the playlist are both there.
     */
    private void startCacheSync() {
        if (cacheTask != null) { cacheTask.cancel(true); }
        cacheTask = new CacheSyncTask();
        cacheTask.execute();
    }

    /**
     * A negative index from the adapter is ignored.
     */
    @Override
    public final void onTrackRowSelected(int index) {
        if (index < 0) { return; }
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Moves the playlist's cursor, then, if the adapter has an item at that index and the service
     * is known, gives the service this playlist and sends its play action with TRACK_INDEX.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? ((AudioItem) adapter.getItem(index)) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setKeepPosition(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.torbetix.albumlengkap.nissasabyan.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping titleView lets updateControls replace the title with the service's
            // now-playing text.
            titleView = null;
            // audioService can be set while serviceBound is false, after onServiceDisconnected;
            // binding again calls onServiceConnected, which updates the controls.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateControls();
        }
    }

    /**
     * The modes live in this named file, shared by every instance, while list position and player
     * state go to the activity's own getPreferences file.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.torbetix.albumlengkap.nissasabyan.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service, the playlist and the indicator and stores it under
     * REPEAT_MODE; a null or empty message shows no toast, so the menu path stays silent while the
     * indicator button announces the change.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);

        SharedPreferences p = getPrefs();
        if (p != null) {
            SharedPreferences.Editor e = p.edit();
            if (e != null) {
                e.putString("REPEAT_MODE", mode.name());
                // commit writes synchronously, so the mode is stored before getRepeatMode reads it
                // again.
                e.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets and, for SHUFFLE, reshuffles this playlist and the service's list, records the mode
     * under PLAYLIST_MODE and refreshes the indicator.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // Shuffle the service's playlist too, unless it shares its source with this one.
        Playlist serviceList;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }
        else {
            serviceList = null;
        }
        if (serviceList != null) {
            serviceList.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist != null ? !serviceList.isSameSet(playlist) : true)) {
                serviceList.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences p = getPrefs();
        if (p != null) {
            SharedPreferences.Editor e = p.edit();
            if (e != null) {
                e.putString("PLAYLIST_MODE", mode.name());
                e.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The stored name wins, with OFF when none is stored. valueOf throws IllegalArgumentException
     * for a name that is not a constant instead of returning null, so the fallbacks below run only
     * when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;

        SharedPreferences p = getPrefs();
        if (p != null) {
            mode = Playlist.RepeatMode.valueOf(
                    p.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            }
            else {
                if (audioService != null) {
                    mode = audioService.getRepeatMode();
                }
                else {
                    mode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return mode;
    }

    /**
     * Same lookup as getRepeatMode, under PLAYLIST_MODE and defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;

        SharedPreferences p = getPrefs();
        if (p != null) {
            mode = Playlist.ShuffleMode.valueOf(
                    p.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else {
                if (audioService != null) {
                    mode = audioService.getShuffleMode();
                }
                else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return mode;
    }

    /**
     * Stores the first fully visible row, or 0 when there is none; an empty list gives NO_POSITION
     * and so stores 0. The player state and current index are stored only when a playlist exists.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int firstItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstItemPosition == RecyclerView.NO_POSITION) {
                firstItemPosition = 0;
            }
            SharedPreferences p = getPreferences(Context.MODE_PRIVATE);
            if (p != null) {
                SharedPreferences.Editor e = p.edit();
                if (e != null) {
                    e.putInt("listIndex", firstItemPosition);
                    if (playlist != null) {
                        e.putString("playerState", playlist.playerState.name());
                        e.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    e.commit();
                }
            }
        }
    }

    /**
     * Shows share as an action when showShareAction is set and removes it otherwise; the refresh
     * item is kept and remembered only when needRefreshAction is set, and a refresh animation
     * requested earlier starts now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        }
        else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries for the stored modes each time the menu opens, so they follow
     * changes made with the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu shuffleModesMenu = item.getSubMenu();
            if (shuffleModesMenu != null) {
                item = shuffleModesMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) { item.setChecked(true); }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu repeatModesMenu = item.getSubMenu();
            if (repeatModesMenu != null) {
                int menuItemId;
                // Any mode without its own entry, OFF included, checks repeat_mode_off.
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single; break;
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all; break;
                    case OFF:
                    default:
                        menuItemId = R.id.repeat_mode_off; break;
                }
                item = repeatModesMenu.findItem(menuItemId);
                if (item != null) { item.setChecked(true); }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * handled tells whether this screen consumed the item; unhandled items go to the base class,
     * and the result is true when either side handled it.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Repeat changes need a playlist; without one the item falls through to the base
            // class.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else {
                    handled = false;
                }
                break;
            case R.id.share: {
                String message = "";
                // The message prefers what the service is playing: its now-playing text in
                // listening_to unless that is the no_track text, then a space and the item URL.
                // Example: text "Song" and URL "u" give the listening_to text for Song, a space
                // and u.
                if (audioService != null && audioService.hasTrack()) {
                    String mediaName = audioService.getNowPlayingText();
                    if (mediaName != null && mediaName.length() > 0 &&
                            !mediaName.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, mediaName);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasUrl()) {
                        if (message.length() > 0) { message += " "; }
                        message += currentItem.url;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = describeItem(playlist.getCurrentItem());
                }
                // With nothing found, the default art name picked by colorSeed fills listening_to.
                if (message.length() == 0) {
                    message = getString(R.string.listening_to,
                            ThemeHelper.getDefaultArtName(this, colorSeed));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(sendIntent);
                break;
            }
            // handled is set false after changing the mode, so the base class also receives these
            // two items.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            default: handled = false;
        }
        boolean handled2 = false;
        if (!handled) {
            handled2 = super.onOptionsItemSelected(item);
        }
        return handled || handled2;
    }

    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null &&
                playlist.matches(audioService.getPlaylist());
    }

    /**
     * The group id of each entry names the action and the item id carries the row index, which
     * onContextItemSelected decodes. An invalid index adds nothing, and the ringtone entry also
     * needs voice telephony.
     */
    @Override
    public final void onCreateRowContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.get(index);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (canSetRingtone && hasVoiceTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (canSetNotification) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (canSetAlarm) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (canShare) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Item ids are row indexes, so -1 marks an entry this screen did not add.
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        // Group ids: 1 ringtone, 2 notification, 3 alarm, 4 share, 6 track info,
        // 11-19 cache and playback actions.
        switch (item.getGroupId()) {
            // Remembers the item and opens progress dialog 3, whose onPrepareDialog starts the
            // metadata fetch.
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.get(index);
                    if (audioItem != null) {
                        audioItem.streamType.isLive();
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            // Ringtone, notification and alarm share one flow: the system write settings
            // permission first, then the storage permission, with the group number passed on as
            // the sound type.
            case 1:
                if (canSetRingtone) {
                    if (canWriteSettings()) {
                        requestStoragePermission(1, index);
                    }
                    else {
                        requestWriteSettings(1, index);
                    }
                }
                break;
            case 2:
                if (canSetNotification) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, index);
                    }
                    else {
                        requestWriteSettings(2, index);
                    }
                }
                break;
            case 3:
                if (canSetAlarm) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, index);
                    }
                    else {
                        requestWriteSettings(3, index);
                    }
                }
                break;
            // Shares describeItem's text for the row; a missing playlist or item shows an error
            // toast and nothing is sent.
            case 4:
                if (canShare) {
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.get(index);
                        if (audioItem != null) {
                            String message = describeItem(audioItem);
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to,
                                        ThemeHelper.getDefaultArtName(this, colorSeed));
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;
            // Downloads the item and plays it when done. The play intent, and a load intent that
            // reloads the list file, travel as PendingIntents; a bound cache service gets them
            // directly, otherwise a DOWNLOAD intent carries them. Live or non-downloadable items
            // are ignored.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.get(index);
                    if (audioItem != null && audioItem.isDownloadable() &&
                            !audioItem.streamType.isLive()) {
                        // Fresh request codes keep each PendingIntent apart from an earlier one
                        // with the same action and component, whose extras it would otherwise
                        // share.
                        int requestCode = RequestCodes.next();
                        Playlist p = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.torbetix.albumlengkap.nissasabyan.audio.action.PLAY", null,
                                this, AudioService.class);
                        playIntent.putExtra("com.torbetix.albumlengkap.nissasabyan.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.torbetix.albumlengkap.nissasabyan.extra.PLAYER_TYPE", 0);
                        if (p != null) {
                            playIntent.putExtra("com.torbetix.albumlengkap.nissasabyan.extra.PLAYLIST_ID", p.id);
                        }
                        playIntent.putExtra("com.torbetix.albumlengkap.nissasabyan.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio446438_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.torbetix.albumlengkap.nissasabyan.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio446438_PlaylistManager.createLoadIntent(this,
                                "Audio446438_playlist.json");
                        playIntent.putExtra("com.torbetix.albumlengkap.nissasabyan.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent pi = PendingIntent.getService(this, requestCode, playIntent, 0);

                        if (pi != null) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.url, false, true, pi);
                            }
                            else {
                                Intent cacheIntent = new Intent("com.torbetix.albumlengkap.nissasabyan.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.torbetix.albumlengkap.nissasabyan.extra.FROM_URI", audioItem.url);
                                cacheIntent.putExtra("com.torbetix.albumlengkap.nissasabyan.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.torbetix.albumlengkap.nissasabyan.extra.AUTOPLAY_INTENT", pi);
                                startService(cacheIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Download only; without a bound cache service the request goes as a DOWNLOAD intent
            // with AUTOPLAY false.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.get(index);
                    if (audioItem != null && audioItem.isDownloadable() &&
                            !audioItem.streamType.isLive()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.url);
                        }
                        else {
                            Intent cacheIntent = new Intent("com.torbetix.albumlengkap.nissasabyan.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.torbetix.albumlengkap.nissasabyan.extra.FROM_URI", audioItem.url);
                            cacheIntent.putExtra("com.torbetix.albumlengkap.nissasabyan.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; there is no intent fallback here.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.get(index);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.url);
                    }
                }
                break;
            // Both groups play the row.
            case 14:
            case 15:
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause here and stop below act only when the row is the current track of the list the
            // service is playing.
            case 16:
                if (audioService != null && playlist != null &&
                        playlist.matches(audioService.getPlaylist()) && playlist.isCurrentTrack(index)) {
                    audioService.startIndex = 0;
                    audioService.setKeepPosition(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                if (audioService != null && playlist != null &&
                        playlist.matches(audioService.getPlaylist()) && playlist.isCurrentTrack(index)) {
                    audioService.startIndex = 0;
                    audioService.setKeepPosition(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            // Rewinds to 0: the current track of the shared list is sought to 0 and its cached
            // position reset; any other row only has its cached position reset, which needs the
            // cache service. Rows redraw only when something changed.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentTrack(index)) {
                        audioService.startIndex = 0;
                        audioService.setKeepPosition(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setPosition(playlist.getUrl(index), 0);
                        }
                        changed = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setPosition(playlist.getUrl(index), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) { adapter.notifyDataSetChanged(); }
                    }
                }
                break;
            // Deletes the cached copy, directly or through a DELETE intent when the cache service
            // is not bound.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.get(index);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCacheFile(audioItem.url);
                        }
                        else {
                            Intent cacheIntent = new Intent("com.torbetix.albumlengkap.nissasabyan.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.torbetix.albumlengkap.nissasabyan.extra.FROM_URI", audioItem.url);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * pendingType and pendingIndex survive the rationale dialog and the permission request, and
     * every outcome resets them to -1. requestType doubles as the request code, so
     * onRequestPermissionsResult maps 1, 2 and 3 back to the sound type.
     */
    private void requestStoragePermission(int requestType, int index) {
        pendingType = requestType;
        pendingIndex = index;
        // Three outcomes: not granted with a rationale due shows a dialog whose OK requests the
        // permission; not granted otherwise requests it at once; granted sets the sound now. Both
        // request paths finish in onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message,
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio446438.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestType);
            return;
        }
        // Permission granted, and setter method can be called.
        switch (requestType) {
            case 1:
                setAsSound(index, RingtoneManager.TYPE_RINGTONE); break;
            case 2:
                setAsSound(index, RingtoneManager.TYPE_NOTIFICATION); break;
            case 3:
                setAsSound(index, RingtoneManager.TYPE_ALARM); break;
            default: break;
        }
        pendingType = -1;
        pendingIndex = -1;
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument; a back press or
     * outside touch goes to cancelListener instead.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Codes 1 to 3 set the pending row as the matching sound when the first result is granted; an
     * empty result array, as after a cancelled request, sets nothing. The pending values are
     * cleared for every code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingType = -1;
        pendingIndex = -1;
    }

    /**
     * Asks for the system write settings permission: OK opens the settings screen for this package
     * with request code 50, and onActivityResult continues the flow; Cancel or dismissing clears
     * the pending request.
     */
    private void requestWriteSettings(int requestType, int index) {
        pendingType = requestType;
        pendingIndex = index;
        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message,
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.torbetix.albumlengkap.nissasabyan"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingType = -1;
                        pendingIndex = -1;
                        break;
                }
            }
        },
        new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingIndex = -1;
            }
        });
    }

    /**
     * Before API 23 write settings access is granted at install time, so no runtime check exists
     * there.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Ends the fetch at once, then on the main thread removes the progress dialog, stores the info
     * fields and opens the info dialog scrolled to the top.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastMetadata received) {
        backgroundTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Removing rather than dismissing makes the next showDialog(3) create the
                    // dialog again.
                    removeDialog(3);
                    setTrackInfo(item, received);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.url);
                }
            });
        }
    }

    /**
     * Returns true when url is non-null and differs from lastBadHtml. A URI equal to lastBadHtml
     * skips the remote metadata request.
     */
    private boolean isNewHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Ends the track-info fetch whose result has arrived, as showTrackInfo does first.
     */
    void clearTrackInfo() {
        backgroundTask = null;
        pendingItem = null;
    }

    /**
     * A new track info opens scrolled to the top.
     */
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /**
     * Nothing to do here: showDialog(2) fills the dialog's views from the fields in
     * onPrepareDialog.
     */
    void updateTrackInfoDetailsTextView() {
    }

    /**
     * Dialog 2 shows the track info and dialog 3 is the progress shown while it is fetched; both
     * are managed, so onPrepareDialog runs before each showDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                // Inflated again whenever the dialog is created, and the field follows the newest
                // view.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling while a fetch runs stops it and removes the dialog, so the next
                // showDialog(3) creates a fresh one; with no fetch running the dialog just closes.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (backgroundTask != null) {
                            backgroundTask.cancel(true);
                            backgroundTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default: dialog = super.onCreateDialog(id); break;
        }
        return dialog;
    }

    /**
     * Dialog 2 has its rows filled from the trackInfo fields; dialog 3 starts the fetch for
     * pendingItem each time it is shown.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView view = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (view != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            view.setText(trackInfoTitle);
                        }
                        else {
                            view.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    view = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    // Artist, album, year, stream stats and description follow one rule: a
                    // non-empty text shows the heading, divider and text, an empty one hides all
                    // three.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) { heading.setVisibility(View.VISIBLE); }
                        if (line != null) { line.setVisibility(View.VISIBLE); }
                        if (view != null) {
                            view.setText(trackInfoArtist);
                            view.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) { heading.setVisibility(View.GONE); }
                        if (line != null) { line.setVisibility(View.GONE); }
                        if (view != null) { view.setVisibility(View.GONE); }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    view = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) { heading.setVisibility(View.VISIBLE); }
                        if (line != null) { line.setVisibility(View.VISIBLE); }
                        if (view != null) {
                            view.setText(trackInfoAlbum);
                            view.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) { heading.setVisibility(View.GONE); }
                        if (line != null) { line.setVisibility(View.GONE); }
                        if (view != null) { view.setVisibility(View.GONE); }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    view = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) { heading.setVisibility(View.VISIBLE); }
                        if (line != null) { line.setVisibility(View.VISIBLE); }
                        if (view != null) {
                            view.setText(trackInfoYear);
                            view.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) { heading.setVisibility(View.GONE); }
                        if (line != null) { line.setVisibility(View.GONE); }
                        if (view != null) { view.setVisibility(View.GONE); }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    view = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) { heading.setVisibility(View.VISIBLE); }
                        if (line != null) { line.setVisibility(View.VISIBLE); }
                        if (view != null) {
                            view.setText(trackInfoShoutcast);
                            view.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) { heading.setVisibility(View.GONE); }
                        if (line != null) { line.setVisibility(View.GONE); }
                        if (view != null) { view.setVisibility(View.GONE); }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    view = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) { heading.setVisibility(View.VISIBLE); }
                        if (line != null) { line.setVisibility(View.VISIBLE); }
                        if (view != null) {
                            view.setText(trackInfoDescription);
                            view.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after layout has measured the new
                            // texts; it is restored only when a description is shown.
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
                        if (heading != null) { heading.setVisibility(View.GONE); }
                        if (line != null) { line.setVisibility(View.GONE); }
                        if (view != null) { view.setVisibility(View.GONE); }
                    }
                }
                break;
            case 3:
                // Live items query the remote stream for metadata, assets are read through a file
                // descriptor, and any other item is fetched from its URL; each path sets
                // backgroundTask so the progress dialog can cancel it.
                AudioItem item = pendingItem;
                if (item != null) {
                    if (item.streamType.isLive()) {
                        // A URL equal to lastBadHtml shows the info at once with empty metadata
                        // instead of asking again.
                        if (isNewHtml(item.url)) {
                            pendingItem = item;
                            RemoteMetadataTask.LoadListener listener = new com.torbetix.albumlengkap.nissasabyan.TrackLoadListener(this, item);
                            RemoteMetadataTask task = new RemoteMetadataTask(listener);
                            backgroundTask = task;
                            task.execute(new String[]{item.url});
                            return;
                        }
                        showTrackInfo(item, ShoutcastMetadata.empty());
                        return;
                    }
                    pendingItem = item;
                    TrackInfoListener callback = new com.torbetix.albumlengkap.nissasabyan.TrackInfoCallback(this, item);

                    if (item.isAsset()) {
                        AssetMetadataTask task = new AssetMetadataTask(callback);
                        backgroundTask = task;
                        try {
                            String uri = item.url;
                            String folder = playlist.folder;
                            // Example: folder "tracks" and url "a.mp3" open "tracks/a.mp3"; a null
                            // or empty folder opens "a.mp3".
                            String filename = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            task.execute(new AssetFileDescriptor[]{this.getAssets().openFd(filename)});
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                            backgroundTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new AssetInfoErrorUpdater(this, item));
                            }
                            return;
                        }
                    }
                    FetchStreamTask task = new FetchStreamTask(callback);
                    backgroundTask = task;
                    task.execute(new String[]{item.url});
                    return;
                }

                // With no item to fetch, the posted updater removes this dialog and shows an error
                // after onPrepareDialog has returned.
                if (handler != null) {
                    handler.post(new TrackInfoErrorUpdater(this));
                }
                break;
        }
    }

    /**
     * Request code 50 is the return from the write settings screen: with access now granted, the
     * stored request moves on to the storage permission step; otherwise it is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Both values are still set here, because the dialog's OK button leaves them as
                // they are.
                if (pendingType != -1 && pendingIndex != -1) {
                    requestStoragePermission(pendingType, pendingIndex);
                }
            }
            else {
                pendingType = -1;
                pendingIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE, as on a device
     * without a phone radio, gives false.
     */
    private boolean hasVoiceTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Sets an item of the playlist as ringtone, notification sound or alarm sound.
     *
     * @param index index of the item in the playlist
     * @param soundType RingtoneManager.TYPE_RINGTONE,
     *                  RingtoneManager.TYPE_NOTIFICATION, or
     *                  RingtoneManager.TYPE_ALARM
     */
    private void setAsSound(int index, int soundType) {
        // Requires mounted external storage, a valid index, a non-live item and, for ringtones,
        // telephony; each failure shows a toast. SetRingtoneService receives the item, its folder
        // and the type, and reports back through RINGTONE_SET or ERROR broadcasts.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(index) ?
                        playlist.get(index) : null;
                if (item != null) {
                    if (item.streamType.isLive()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(soundType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasVoiceTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                    serviceIntent.putExtra("com.torbetix.albumlengkap.nissasabyan.SetRingtoneService.AUDIO_ITEM", item);
                    serviceIntent.putExtra("com.torbetix.albumlengkap.nissasabyan.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    serviceIntent.putExtra("com.torbetix.albumlengkap.nissasabyan.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(serviceIntent);
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types have names; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int androidRingtoneType) {
        switch (androidRingtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + androidRingtoneType);
        }
    }

    /**
     * Formats an item for sharing. Without a title the URL alone is used; with one, any of artist,
     * album and year follow in parentheses separated by commas, then a space and the URL when the
     * item has one. Example: title "Song", artist "A", no album, year "2001" gives "Song (A,
     * 2001)" plus the URL, all wrapped in listening_to.
     */
    private String describeItem(AudioItem item) {
        String message = "";
        if (item != null) {
            String title = item.title;
            if (title == null || title.length() == 0) {
                String uri = item.url;
                if (uri != null && uri.length() > 0) {
                    message = item.url;
                }
            }
            else {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    title = title + " (";
                    if (hasArtist) {
                        title = title + artist;
                        if (hasAlbum) {
                            title = title + ", " + album;
                        }
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        title = title + album;
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    }
                    else if (hasYear) {
                        title = title + year;
                    }
                    title = title + ")";
                }
                message = title;
                if (item.hasUrl()) {
                    if (message.length() > 0) { message = message + " "; }
                    message += item.url;
                }
            }
        }
        return getString(R.string.listening_to, message);
    }

    /**
     * Play, pause and stop go to the service as intents when it is known; prev and next go to the
     * service only while it plays this list, and otherwise move the local cursor and redraw the
     * rows.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.torbetix.albumlengkap.nissasabyan.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.torbetix.albumlengkap.nissasabyan.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.prev) {
            if (isPlayingPlaylist()) {
                startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
            }
            else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) { adapter.notifyDataSetChanged(); }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.next) {
            if (isPlayingPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            }
            else {
                if (playlist != null) {
                    playlist.advance(Playlist.Advance.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) { adapter.notifyDataSetChanged(); }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.indicator_shuffle) {
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            // Each press moves OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS and ALL_TRACKS back to
            // OFF.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default: break;
            }
        }
    }

    /**
     * expandActionView shows the refresh item's action view until stopRefreshAnimation collapses
     * it.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        }
        else {
            // The menu isn't ready yet; start once it is created.
            startProgressWhenReady = true;
        }
    }

    /**
     * Also clears the pending request, so a menu created later does not start the animation.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Looks the seek bar up afresh each time. When the service plays this list, the bar takes its
     * duration and position, the title is refreshed when needed and the progress loop starts while
     * playing; otherwise every control is reset to no track, blinking stops and the rows redraw.
     */
    private void updateControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when no view is cached yet or the status is null
                    // or no_track, so text set by broadcasts is kept.
                    if (titleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeCurrent(TimeFormat.format(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setTimeCurrent("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTimeTotal(TimeFormat.format(duration));
                    }
                    else {
                        setTimeTotal("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                // Only drags by the user move playback, and only while the service still plays
                // this list; the time text follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setTimeCurrent(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayButtons(audioService.isPlaying());
                return;
            }

            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayButtons(false);
            setTimeCurrent("0:00");
            setTimeTotal("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) { adapter.notifyDataSetChanged(); }
        }
    }

    /**
     * Asks the manager to load the list file, passing maxAgeMillis as the age limit; the result
     * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the receiver answers the latter with
     * an expansion.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.torbetix.albumlengkap.nissasabyan.Audio446438.PlaylistManager.action.LOAD", null,
                this, Audio446438_PlaylistManager.class);
        loadIntent.putExtra("com.torbetix.albumlengkap.nissasabyan.PlaylistManager.extra.FILENAME",
                "Audio446438_playlist.json");
        loadIntent.putExtra("com.torbetix.albumlengkap.nissasabyan.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * The playlist is handed over through the static setter before SAVE is sent, so it is in place
     * when the manager handles the intent.
     */
    private void savePlaylistToFile() {
        Intent saveIntent = new Intent("com.torbetix.albumlengkap.nissasabyan.Audio446438.PlaylistManager.action.SAVE", null, this,
                Audio446438_PlaylistManager.class);
        saveIntent.putExtra("com.torbetix.albumlengkap.nissasabyan.PlaylistManager.extra.FILENAME",
                "Audio446438_playlist.json");
        Audio446438_PlaylistManager.setCurrentPlaylist(playlist);

        startService(saveIntent);
    }

    /**
     * Pause shows only when show is true and the service plays this list; in every other case play
     * shows, so after this call exactly one of the two is visible when both exist.
     */
    private void updatePlayButtons(boolean show) {
        boolean showPlayingControls = show && isPlayingPlaylist();

        if (playButton == null) { playButton = (ImageButton) findViewById(R.id.play); }
        if (playButton != null) {
            if (showPlayingControls) { playButton.setVisibility(View.GONE); }
            else { playButton.setVisibility(View.VISIBLE); }
        }
        if (pauseButton == null) { pauseButton = (ImageButton) findViewById(R.id.pause); }
        if (pauseButton != null) {
            if (showPlayingControls) { pauseButton.setVisibility(View.VISIBLE); }
            else { pauseButton.setVisibility(View.GONE); }
        }
    }

    /**
     * SHUFFLE recolours the current drawable with activeColor; every other mode resets the shuffle
     * icon tinted inactiveColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK swaps in the repeat-one icon; ONE_TRACK and ALL_TRACKS end tinted activeColor with
     * SRC_IN, while OFF and any other mode use inactiveColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (repeatMode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeAttrs.getColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Null or empty text shows nothing.
     */
    private void showToast(String toastText) {
        if (toastText != null && toastText.length() > 0) {
            if (toast == null) { toast = Toast.makeText(this, "", Toast.LENGTH_SHORT); }
            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    private void setTimeTotal(String time) {
        if (timeTotalView == null) { timeTotalView = (TextView) findViewById(R.id.time_total); }
        if (timeTotalView != null) { timeTotalView.setText(time); }
    }

    private void setTimeCurrent(String time) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) { timeCurrentView.setText(time); }
    }

    /**
     * statusText is updated even when the view is missing, so the saved state keeps the last
     * title.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) { titleView.setText(title); }
    }

    /**
     * Leaves the time visible, so a blink stopped on its hidden half does not keep it hidden.
     */
    private void stopBlinking() {
        if (blinkTimer != null && timeCurrentView != null) {
            blinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * False without a bound cache service or a file name; otherwise checks the path the service
     * gives for that name.
     */
    private boolean cacheFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0 &&
                new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Fills the info fields for a live item. With metadata, a song title is appended to the item
     * title after two line separators and the stream stats become one line each: online state,
     * current and unique listeners, peak, maximum and bitrate. Example: item "Radio" with song "X"
     * gives Radio, two line separators, X. Artist, album and year are cleared in every case,
     * hiding those rows.
     */
    private void setTrackInfo(AudioItem item, ShoutcastMetadata metadata) {
        // ShoutcastMetadata.empty() is compared by reference, so only that exact object counts as
        // no metadata.
        if (metadata != null && metadata != ShoutcastMetadata.empty()) {
            String newLine = System.getProperty("line.separator");

            if (metadata.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + newLine + newLine + metadata.getSongTitle();
            }
            else {
                trackInfoTitle = item.title;
            }

            trackInfoShoutcast =
                    getString(metadata.online != 0 ?
                            R.string.metadata_status_online : R.string.metadata_status_offline) +
                            newLine +
                    getString(R.string.metadata_current_listeners,
                            metadata.currentListeners, metadata.uniqueListeners) +
                            newLine +
                    getString(R.string.metadata_peak_listeners,
                            metadata.peakListeners) +
                            newLine +
                    getString(R.string.metadata_max_listeners,
                            metadata.maxListeners) +
                            newLine +
                    getString(R.string.metadata_bitrate,
                            metadata.bitrate);
        }
        else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Used for the Stopped state; looks the bar up again if onStop dropped it.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) { seekBar.setProgress(0); }
        setTimeCurrent("0:00");
    }

    // Brings a newly assigned playlist in line with the one the audio service is playing.
    private void coordinateServicePlaylist(Playlist newPlaylist) {
        // Callers assign the new list to playlist before calling, so playlist and newPlaylist are
        // the same object here. If the service's list differs and does not match, the service
        // keeps its own; a matching list gets the service's current track located in it, by the
        // service list's index when that points at the service's item, otherwise by item and then
        // by URL.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepareMatch();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int playlistIndex = servicePlaylist.getCurrentIndex();
                    if (playlistIndex == -1 || !AudioItem.areSame(servicePlaylist.get(playlistIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            playlistIndex = newPlaylist.indexOf(currentItem);
                            if (playlistIndex == -1) {
                                playlistIndex = newPlaylist.indexOfUrl(currentItem.url);
                            }
                        }
                        else {
                            playlistIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(playlistIndex)) {
                        newPlaylist.setCurrentIndex(playlistIndex);
                    }
                }
                // The new list takes the service's player state; a service with no list skips this
                // and simply receives the new one.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Both indicators follow the stored modes.
     */
    private void updateIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Posted to the main thread when there is no item to fetch: clears the fetch, removes the
     * progress dialog and shows an error.
     */
    class TrackInfoErrorUpdater implements Runnable {

        private Audio446438 activity;

        public TrackInfoErrorUpdater(Audio446438 activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            activity.backgroundTask = null;
            activity.pendingItem = null;
            activity.removeDialog(3);

            Toast.makeText(activity, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Posted after an asset could not be opened; the caller has already cleared the fetch, so this
     * only removes the progress dialog and shows an error.
     */
    class AssetInfoErrorUpdater implements Runnable {

        private Audio446438 activity;
        private AudioItem item;

        public AssetInfoErrorUpdater(Audio446438 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void run() {
            activity.removeDialog(3);

            Toast.makeText(activity, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Receives the local path of fetched media and posts the tag reading to the main thread
     * through the activity's handler.
     */
    class TrackInfoCallback implements MetadataTask.IFactory {

        private Audio446438 activity;
        private AudioItem item;

        public TrackInfoCallback(Audio446438 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void done(String path) {
            if (activity.handler != null) {
                activity.handler.post(new TrackDetailsUpdater(path, activity, item));
            }
        }
    }

    /**
     * Reads year, album and artist tags from path with MediaMetadataRetriever, using an empty text
     * for any missing tag, and opens the info dialog. A RuntimeException, such as setDataSource
     * rejecting the path, clears the info fields and shows an error; the retriever is released in
     * every case.
     */
    class TrackDetailsUpdater implements Runnable {
        private Audio446438 activity;
        private AudioItem item;
        private String path;

        public TrackDetailsUpdater(String path, Audio446438 activity, AudioItem item) {
            this.path = path;
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void run() {
            MediaMetadataRetriever md = null;
            activity.backgroundTask = null;
            activity.pendingItem = null;
            // The fetch is over either way, so its state and the progress dialog go first.
            activity.removeDialog(3);
            try {
                md = new MediaMetadataRetriever();
                md.setDataSource(path);
                activity.trackInfoTitle = item.title;

                String year = md.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
                if (year != null && year.length() > 0) {
                    activity.trackInfoYear = year;
                }
                else {
                    activity.trackInfoYear = "";
                }

                String album = md.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
                if (album != null && album.length() > 0) {
                    activity.trackInfoAlbum = album;
                }
                else {
                    activity.trackInfoAlbum = "";
                }

                String artist = md.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                if (artist != null && artist.length() > 0) {
                    activity.trackInfoArtist = artist;
                }
                else {
                    activity.trackInfoArtist = "";
                }

                activity.trackInfoShoutcast = "";
                activity.trackInfoDescription = item.description;
                activity.trackInfoScrollY = 0;
                activity.showingTrackInfo = true;
                activity.showDialog(2);
            }
            catch (RuntimeException re) {
                re.printStackTrace();
                activity.trackInfoTitle = null;
                activity.trackInfoArtist = null;
                activity.trackInfoAlbum = null;
                activity.trackInfoYear = null;
                activity.trackInfoDescription = null;
                activity.trackInfoScrollY = 0;
                Toast.makeText(activity, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
            finally {
                if (md != null) { try { md.release(); } catch (IOException e) { } }
            }
        }
    }

    /**
     * A failed load still opens the dialog with empty metadata, so only the item's own title and
     * description show.
     */
    class TrackLoadListener implements RemoteMetadataTask.RemoteMetadataListener {

        private Audio446438 activity;
        private AudioItem item;

        public TrackLoadListener(Audio446438 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void loadError(String url) {
            activity.showTrackInfo(this.item, ShoutcastMetadata.empty());
        }

        @Override
        public void loadSuccess(String url, ShoutcastMetadata metadata) {
            activity.showTrackInfo(this.item, metadata);
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.torbetix.albumlengkap.nissasabyan.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.torbetix.albumlengkap.nissasabyan.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * Handles manager results. LOADED and EXPANDED adopt the manager's list, apply the stored
         * modes, align it with the service and redraw; LOADED also refreshes the controls.
         * NOT_LOADED falls back to an expansion, SAVED is ignored, and an ERROR with
         * ERROR_EXPANDING stops the refresh animation.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.torbetix.albumlengkap.nissasabyan.Audio446438.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean keepPlaying = true;
                // Evaluated before the list is replaced. && binds tighter than ||, so keepPlaying
                // is false with no service, or when the service has a list that does not match the
                // current one; a service with no list keeps it true.
                if (audioService == null || audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().matches(playlist)) {
                    keepPlaying = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist p = Audio446438_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    coordinateServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    updateIndicators();

                    // Write the loaded playlist back out to the file.
                    savePlaylistToFile();

                    // keepPlaying true implies audioService is non-null, by the test above.
                    if (keepPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateControls();

                    if (audioService != null && isPlayingPlaylist() &&
                            audioService.getState() == AudioService.State.Paused) {
                        startBlinking();
                    }
                }
                return;
            }
            if ("com.torbetix.albumlengkap.nissasabyan.Audio446438.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When the file could not be loaded, the list is expanded from the resource arrays
                // instead.
                expandPlaylist();
                return;
            }
            if ("com.torbetix.albumlengkap.nissasabyan.Audio446438.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean keepPlaying = true;
                if (audioService == null || audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().matches(playlist)) {
                    keepPlaying = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist p = Audio446438_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    coordinateServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    updateIndicators();

                    if (keepPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The animation stops even when the manager had no list to give.
                stopRefreshAnimation();
                return;
            }
            if ("com.torbetix.albumlengkap.nissasabyan.Audio446438.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                return;
            }
            if ("com.torbetix.albumlengkap.nissasabyan.Audio446438.PlaylistManager.broadcast.ERROR".equals(action)) {
                // A status name that is not a PlaylistStatus constant makes valueOf throw
                // IllegalArgumentException.
                String statusStr = intent.getStringExtra("com.torbetix.albumlengkap.nissasabyan.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_SAVING:
                            return;
                        case ERROR_LOADING:
                            return;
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Every broadcast is ignored unless the service plays this list, so events for another
         * list leave these controls alone.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingPlaylist()) { return; }

            if ("com.torbetix.albumlengkap.nissasabyan.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.torbetix.albumlengkap.nissasabyan.extra.STATE");
                intent.getIntExtra("com.torbetix.albumlengkap.nissasabyan.extra.PLAYER_TYPE", 0);
                // The STATE extra must name an AudioService.State constant; valueOf throws for a
                // missing or unknown name.
                switch (AudioService.State.valueOf(stateName)) {
                    case Preparing:
                        if (audioService != null) { setTrackTitle(audioService.getNowPlayingText()); }
                        updatePlayButtons(true);
                        stopBlinking();
                        if (seekBar != null) { seekBar.setProgress(0); }
                        setTimeCurrent("0:00");
                        break;
                    // Stopped blanks the title unless it already shows no_track.
                    case Stopped:
                        resetSeekBar();
                        updatePlayButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing refreshes everything through updateControls, which also restarts the
                    // progress loop.
                    case Playing:
                        updateControls();
                        updatePlayButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }

                // Rows redraw after every state change so the playing row's state follows.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) { adapter.notifyDataSetChanged(); }
                return;
            }
            if ("com.torbetix.albumlengkap.nissasabyan.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing extra gives position 0.
                    int position = intent.getIntExtra("com.torbetix.albumlengkap.nissasabyan.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeCurrent(TimeFormat.format(position));
                }
                return;
            }
            // Empty text shows no_track; while the service is stopped and a real title is shown,
            // the new text is replaced by a blank.
            if ("com.torbetix.albumlengkap.nissasabyan.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.torbetix.albumlengkap.nissasabyan.extra.NOW_PLAYING_TEXT");
                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.State.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
                return;
            }
            if ("com.torbetix.albumlengkap.nissasabyan.broadcast.TRACK_CHANGED".equals(action)) {
                return;
            }
            if ("com.torbetix.albumlengkap.nissasabyan.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.torbetix.albumlengkap.nissasabyan.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    // Brings the cache service's item states in line with the playlist and the player.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Runs on the main thread; rows redraw only if the background pass changed a cache state
         * and the task was not cancelled.
         */
        @Override
        protected void onPostExecute(Object result) {
            Boolean needsUpdate = (Boolean) result;
            if (!isCancelled() && needsUpdate && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) { adapter.notifyDataSetChanged(); }
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            Playlist current = playlist;
            boolean needsUpdate = false;
            if (current != null && audioCacheService != null) {
                boolean autoRemove = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (audioService != null) {
                    boolean isSharedPlaylist = playlist.matches(audioService.getPlaylist());
                    // When the service plays another list, items are compared with
                    // AudioItem.empty() instead of the service's item.
                    AudioItem currentAudioItem = isSharedPlaylist ?
                            audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = playlist.get(i);
                        if (audioItem == null) { continue; }
                        String uri = audioItem.url;
                        boolean isCurrentItem = audioItem.isSameAs(currentAudioItem);

                        // For a downloaded item, a cached one keeps its flag only while autoRemove
                        // is on and its file exists; a DOWNLOADED one not flagged becomes flagged
                        // under the same conditions, otherwise its status drops to NONE. Example:
                        // autoRemove off and a cached item clears the flag and asks for a redraw.
                        if (audioCacheService.isDownloaded(uri)) {
                            CacheItem cacheItem = audioCacheService.getCacheItem(uri);
                            if (cacheItem.cached) {
                                if (!(autoRemove && cacheFileExists(cacheItem.fileName))) {
                                    audioCacheService.setFlag(uri, false);
                                    needsUpdate = true;
                                }
                            }
                            else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                if (autoRemove && cacheFileExists(cacheItem.fileName)) {
                                    audioCacheService.setFlag(uri, true);
                                } else {
                                    audioCacheService.setItemStatus(uri, CacheItem.Status.NONE);
                                }
                                needsUpdate = true;
                            }

                            CacheItem.Status itemStatus = cacheItem.status;
                            // Queued items start downloading only when auto download is on and the
                            // item is downloadable and not live.
                            if (autoDownload && itemStatus == CacheItem.Status.QUEUED) {
                                if (audioItem.isDownloadable() && !audioItem.streamType.isLive()) {
                                    audioCacheService.download(audioItem.url);
                                }
                            }
                            else if ((itemStatus == CacheItem.Status.PLAYING ||
                                    itemStatus == CacheItem.Status.STREAMING) &&
                                    (!isSharedPlaylist || !isCurrentItem)) {
                                audioCacheService.setItemStatus(uri, CacheItem.Status.STOPPED);
                                needsUpdate = true;
                            }
                        }
                        // The current item of the shared list mirrors the player: STREAMING or
                        // PLAYING while playing, PAUSED while paused, and no change in any other
                        // state.
                        if (isSharedPlaylist && isCurrentItem) {
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    audioCacheService.setItemStatus(uri, CacheItem.Status.STREAMING);
                                } else {
                                    audioCacheService.setItemStatus(uri, CacheItem.Status.PLAYING);
                                }
                            }
                            else {
                                if (!audioService.isPaused()) {
                                    continue;
                                }
                                audioCacheService.setItemStatus(uri, CacheItem.Status.PAUSED);
                            }
                            needsUpdate = true;
                        }
                    }
                }
                else {
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.get(i);
                        if (item == null) { continue; }
                        String uri = item.url;
                        if (audioCacheService.isDownloaded(uri)) {
                            CacheItem cacheItem = audioCacheService.getCacheItem(uri);
                            // Same flag rule as the pass above; items already consistent are
                            // skipped without asking for a redraw.
                            if (cacheItem.cached) {
                                if (autoRemove && cacheFileExists(cacheItem.fileName)) {
                                    continue;
                                }
                                audioCacheService.setFlag(uri, false);
                            }
                            else {
                                if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
                                    continue;
                                }
                                if (autoRemove && cacheFileExists(cacheItem.fileName)) {
                                    audioCacheService.setFlag(uri, true);
                                } else {
                                    audioCacheService.setItemStatus(uri, CacheItem.Status.NONE);
                                }
                            }
                            needsUpdate = true;
                        }
                    }
                }
            }
            else if (playlist != null) {
                AudioCacheService service = audioCacheService;
            }
            return new Boolean(needsUpdate);
        }

        @Override
        protected void onCancelled() {
        }
    }

}
