/*
 * Runs a playlist screen for an audio player. It builds the playlist or asks for it, shows it in a
 * RecyclerView, and mirrors a bound AudioService in a control bar with a seek bar, times, title,
 * play/pause, shuffle and repeat. Play, pause, stop, next and previous go to the service as start
 * intents, while playlist, repeat and seek changes are direct calls on the bound instance. A
 * second bound AudioCacheService keeps per-URL cache records, which a background CacheStateTask
 * checks against the files on disk. Expandable playlists are loaded, expanded and saved by
 * Audio446454_PlaylistManager, which passes Playlist objects through a static slot and reports
 * back by local broadcast. Services and receivers live from onStart to onStop, so the service
 * fields may be null at any moment.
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

/**
 * Receives row taps and row long-presses from PlaylistAdapter through the two listener interfaces,
 * and control-bar clicks through onClick.
 */
public class Audio446454
		extends	AndromoActivity
		implements	View.OnClickListener,
					PlaylistAdapter.PlaylistRowListener,
					PlaylistAdapter.PlaylistContextListener
{
	private static boolean enabled = true;
	/**
	 * Shared by every instance of this activity; isParentReachable queries it with the key
	 * material.
	 */
	private static ParentReachability sharedState = new ParentReachability();

	/**
	 * Last text given to setTrackTitle. It is saved under StatusText and compared with the
	 * no_track string to decide whether a newer now-playing text may replace it.
	 */
	private String statusText;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * True when refresh progress should show but the refresh menu item does not exist yet;
	 * onCreateOptionsMenu replays showRefreshAction from it.
	 */
	private boolean refreshPending;
	/**
	 * Decides whether the options menu keeps the refresh item; it is set for expandable playlists
	 * and kept across recreation.
	 */
	private boolean refreshNeeded;
	/**
	 * True while the track info dialog is open; its OK and cancel handlers clear it.
	 */
	boolean showingTrackInfo;
	/**
	 * The list shown in the adapter. It can be replaced by the service's own instance when the two
	 * match, or by the manager's list after a load or expand, so code must not hold on to an older
	 * reference.
	 */
	private Playlist playlist;
	/**
	 * When set, track 0 plays once both the list and the service are ready; onCreate starts it as
	 * false.
	 */
	private boolean pendingAutoPlay;
	/**
	 * Whether the track resources must be expanded by the playlist manager instead of being built
	 * in place.
	 */
	private boolean playlistExpandable;
	private CacheLoadTask pendingTask;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean retainingConfig;
	/**
	 * Refresh item of the current options menu; null before the menu exists or when the item was
	 * removed.
	 */
	private MenuItem refreshMenuItem;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Context menu group ids. The group tells onContextItemSelected which action to run, while the
	 * item id carries the row position; groups 1 to 3 also serve as permission request codes.
	 */
	private static final int CONTEXT_MENU_RINGTONE = 1;
	private static final int CONTEXT_MENU_NOTIFICATION = 2;
	private static final int CONTEXT_MENU_ALARM = 3;
	private static final int CONTEXT_MENU_SHARE = 4;
	private static final int CONTEXT_MENU_TRACK_INFO = 6;
	private static final int CONTEXT_MENU_ORDER_PLAYLIST_CACHE = 11;
	private static final int CONTEXT_MENU_ORDER_PLAYLIST_CACHE_NP = 12;
	private static final int CONTEXT_MENU_ORDER_PLAYLIST_CANCEL_CACHE = 13;
	private static final int CONTEXT_MENU_ORDER_PLAYLIST_ROW = 14;
	private static final int CONTEXT_MENU_ORDER_PLAYLIST_PLAY = 15;
	private static final int CONTEXT_MENU_ORDER_PLAYLIST_PAUSE = 16;
	private static final int CONTEXT_MENU_ORDER_PLAYLIST_STOP = 17;
	private static final int CONTEXT_MENU_ORDER_PLAYLIST_RESTART = 18;
	private static final int CONTEXT_MENU_ORDER_PLAYLIST_DELETE_CACHE = 19;

	// Request code for the write settings screen
	private static final int ACTIVITY_ALLOW_METADATA = 50;

	/**
	 * -1 means no art index has been chosen yet. onCreate then picks one through ThemeHelper, and
	 * the share fallback uses it for the default art name.
	 */
	int themeColor = -1;

	// Permission request codes from context menu
	private int pendingRequestCode = -1;
	/**
	 * Playlist row the pending request is for; -1, like the code, means nothing is pending. Both
	 * are set before any dialog or permission prompt so the later callbacks know what to finish.
	 */
	private int pendingTrackIndex = -1;

	/**
	 * Read again from PodcastPreferences on each onStart.
	 */
	private StreamType playerType = StreamType.STREAM;

	/**
	 * Each receiver is created and registered in onStart and unregistered and nulled in onStop, so
	 * a non-null value means it is registered.
	 */
	private AudioServiceReceiver stateReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * One toast, reused by showToast, so a new message replaces the text of the previous one.
	 */
	private Toast toast = null;

	/**
	 * Managed dialog ids passed to showDialog and matched in onCreateDialog and onPrepareDialog.
	 */
	static final int TRACK_INFO_DIALOG = 2;
	static final int PROGRESS_DIALOG = 3;

	/**
	 * Content view of the track info dialog, inflated in onCreateDialog. onPrepareDialog fills it,
	 * and onSaveInstanceState reads its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * Contents of the track info dialog. loadTrackInfo fills them, they are saved and restored
	 * with the instance state, and a null or empty string hides its section.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched while the progress dialog is up; null when no fetch is
	 * pending.
	 */
	AudioItem gettingTrackInfo;
	/**
	 * Running info lookup, kept so that the progress dialog's cancel and onDestroy can stop it.
	 */
	MetadataTask trackInfoTask;
	/**
	 * isNewTrackInfoUrl compares a live stream URL with this value, and it is saved under the key
	 * LastBad7Html.
	 */
	volatile String lastHtml;
	
	// Context menu and share options
	private boolean ringtoneEnabled = true;
	/**
	 * Switches for the context menu entries and the action bar share item. All start on, and each
	 * is checked both when the menu is built and when an item is chosen.
	 */
	private boolean notificationSoundEnabled = true;
	private boolean alarmSoundEnabled = true;
	private boolean shareItemEnabled = true;
	private boolean shareMenuEnabled = true;

	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Player service taken from the binder; null until playerConnection connects, and null again
	 * after onDestroy.
	 */
	private AudioService audioService;
	/**
	 * playerBound is set when the connection arrives. bindStarted is set as soon as bindService is
	 * called, so onStart does not bind twice and onStop still unbinds before the connection has
	 * arrived.
	 */
	private boolean playerBound = false;
	private boolean bindStarted = false;
	private AudioCacheService cacheService;
	/**
	 * Set right after bindService and again on connection; cleared on unbind or disconnect.
	 */
	private boolean cacheBound;
	/**
	 * Most recent cache reconciliation task; onStop cancels whichever task this field holds.
	 */
	private CacheStateTask cacheTask;
	
	/**
	 * The visibility the blink runnable gives the current-time view on its next tick; it flips on
	 * every tick.
	 */
	private boolean blinkVisible = false;

	/**
	 * Starting tint until applyThemeColors runs. The primary color marks active controls, and the
	 * secondary color marks inactive shuffle and repeat icons.
	 */
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;

	/**
	 * Background of the control bar, taken from the toolbar swatch.
	 */
	private int musicControlsColor;
	
	/**
	 * Created together with the activity, so runnables posted to it, such as the track info dialog
	 * updates, run on that thread's looper.
	 */
	private final Handler handler = new Handler();
	
	// Display rotation at creation time
	private int lastRotation = -1;

	// Track to play once the service is bound
	private int autoPlayTrack = -1;

	@Override
	protected boolean isParentReachable()
	{
		return sharedState.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return this.getString(R.string.Audio446454_activity_title);
	}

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
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected void setContentView()
	{
		this.setContentView(R.layout.audio_main);
	}

	/**
	 * Sets up the controls and the list, and restores the saved dialog and refresh state. It then
	 * either builds the playlist from resources at once or asks the playlist manager, whose answer
	 * arrives later in PlaylistManagerReceiver. The services are bound in onStart, not here.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Local broadcasts from the services
		this.broadcastManager = LocalBroadcastManager.getInstance(this);

		this.setToolbarTitle(R.string.Audio446454_activity_title);

		// Inflate the music controls view stub
		ViewStub musicControls = (ViewStub) this.findViewById(R.id.music_controls);
		if (musicControls != null)
		{
			// With the inflated id set to NO_ID, the inflated root keeps the id its own layout
			// gives it.
			musicControls.setLayoutResource(R.layout.music_controls);
			musicControls.setInflatedId(View.NO_ID);
			if (musicControls.inflate() == null)
			{
				musicControls.setVisibility(View.GONE);
			}
		}

		// Hook up the play button
		if (this.playButton == null)
		{
			this.playButton = (ImageButton) this.findViewById(R.id.play);
		}
		if (this.playButton != null)
		{
			this.playButton.setOnClickListener(this);
		}

		// Hook up the pause button
		if (this.pauseButton == null)
		{
			this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}
		if (this.pauseButton != null)
		{
			this.pauseButton.setOnClickListener(this);
		}
		// All these clicks go to onClick, which dispatches on the view id.
		ImageButton buttonBwd = (ImageButton) this.findViewById(R.id.prev);
		if (buttonBwd != null)
		{
			buttonBwd.setOnClickListener(this);
		}
		ImageButton buttonFwd = (ImageButton) this.findViewById(R.id.next);
		if (buttonFwd != null)
		{
			buttonFwd.setOnClickListener(this);
		}

		// Tap to toggle shuffle
		ImageButton shuffle = (ImageButton) this.findViewById(R.id.indicator_shuffle);
		if (shuffle != null)
		{
			shuffle.setOnClickListener(this);
		}

		// Tap to toggle repeat mode
		ImageButton repeat = (ImageButton) this.findViewById(R.id.indicator_repeat);
		if (repeat != null)
		{
			repeat.setOnClickListener(this);
		}

		// Fixed row size and linear layout manager should provide a nice performance boost
		this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);

		// The field starts at -1, so a new activity always picks a random art index here.
		if (this.themeColor == -1)
		{
			this.themeColor = ThemeHelper.randomArtIndex(this);
		}

		// Restore instance state
		boolean showingTrackInfo = false;
		if (savedInstanceState != null)
		{
			// Track info data
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = showingTrackInfo;
			this.lastHtml = savedInstanceState.getString("LastBad7Html");
			this.gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
			// A fetch that was still running counts as showing track info. That makes the playlist
			// load below use a maximum age of 0 instead of one day.
			if (this.gettingTrackInfo != null)
			{
				showingTrackInfo = true;
			}
			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// Status line and refresh state
			this.statusText = savedInstanceState.getString("StatusText");
			// The restored title goes to the view now, before the service connection refreshes it.
			if (this.statusText != null)
			{
				this.setTrackTitle(this.statusText);
			}
			// These keys must match the ones written in onSaveInstanceState; renaming either side
			// loses the value on recreation.
			this.refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = this.getIntent();
		if (intent != null)
		{
			// See if we were passed an autoplay index
			this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		// No start-of-list autoplay is requested at creation; a track index passed in the intent
		// is handled through autoPlayTrack instead.
		this.pendingAutoPlay = false;

		// While the manager is already loading or expanding, nothing is requested again; the
		// result comes through PlaylistManagerReceiver.
		if (!Audio446454_PlaylistManager.isLoadingOrExpanding(this))
		{
			// Decided from the track type and track file resource arrays.
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio446454_track_types, R.array.Audio446454_track_files);

			if (this.playlistExpandable)
			{
				// Keeps the refresh menu item. The load that follows asks for a saved list at most
				// one day old, or passes 0 when the restored state shows or fetches track info.
				this.refreshNeeded = true;

				// Load the saved playlist; without saved state it expires after 1 day
				this.loadPlaylist(!this.showingTrackInfo && !showingTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
			}
			else
			{
				// Build the playlist from the resources
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				// Uses the same path, trigger, modes and id as expandPlaylist.
				builder.playlistPath = "Audio446454/playlist_871506_245788_446454";
				builder = builder.withTracks(this, R.array.Audio446454_track_files, R.array.Audio446454_track_titles,
						R.array.Audio446454_track_descriptions, R.array.Audio446454_track_types);
				builder.trigger = Playlist.Trigger.AUTOMATIC;
				// Shuffle and repeat come from the saved preferences, which default to SEQUENTIAL
				// and OFF.
				builder.shuffleMode = this.getShuffleMode();
				builder.repeatMode = this.getRepeatMode();
				builder.playlistId = this.getClass().getName();
				this.playlist = builder.build();

				// Switch the playlist to this adapter
				this.refreshAdapter();
			}
		}
		else
		{
			// After recreation the flag came from the bundle; only a fresh start has to compute
			// it.
			if (savedInstanceState == null)
			{
				this.refreshNeeded = this.playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio446454_track_types, R.array.Audio446454_track_files);
			}

			// Shows progress for an expansion that is already running; showRefreshAction defers it
			// if the menu is not built yet.
			if (Audio446454_PlaylistManager.isExpanding(this))
			{
				this.showRefreshAction();
			}
		}

		// The hardware volume keys then adjust music volume while this screen is in front.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Initialize ad layout
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Save the current rotation
		Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();
		if (display != null)
		{
			this.lastRotation = display.getRotation();
		}

		// -1 makes applyThemeColors take the color from the toolbar theme.
		this.applyThemeColors(-1);
	}

	/**
	 * Chooses the primary tint, where -1 means the toolbar theme's primary color, and derives the
	 * secondary tint from the same theme. It colors play, pause, previous, next, the title and
	 * both times with the primary tint, and shuffle and repeat with the secondary tint. Without a
	 * toolbar theme attribute, the primary keeps its previous value and the secondary equals it.
	 */
	private void applyThemeColors(int newColor)
	{
		if (newColor == -1)
		{
			// Take the primary color from the toolbar theme
			int resId = ThemeAttrs.resolveAttr(this, R.attr.toolbar_theme);
			if (resId != 0)
			{
				this.primaryColor = ThemeAttrs.getPrimaryColor(ThemeAttrs.getTheme(this, resId));
			}
		}
		else
		{
			// Use the supplied color
			this.primaryColor = newColor;
		}
		// The secondary tint defaults to the primary so it has a value even when the theme lookup
		// below finds nothing.
		this.secondaryColor = this.primaryColor;
		int colorScheme = ThemeAttrs.resolveAttr(this, R.attr.toolbar_theme);
		if (colorScheme != 0)
		{
			this.secondaryColor = ThemeAttrs.getSecondaryColor(ThemeAttrs.getTheme(this, colorScheme), this.primaryColor);
		}

		ImageView play = (ImageView) this.findViewById(R.id.play);
		if (play != null)
		{
			play.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView) this.findViewById(R.id.pause);
		if (pause != null)
		{
			pause.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView title = (TextView) this.findViewById(R.id.track_title);
		if (title != null)
		{
			title.setTextColor(this.primaryColor);
		}
		TextView pos = (TextView) this.findViewById(R.id.time_current);
		if (pos != null)
		{
			pos.setTextColor(this.primaryColor);
		}
		ImageView prev = (ImageView) this.findViewById(R.id.prev);
		if (prev != null)
		{
			prev.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView next = (ImageView) this.findViewById(R.id.next);
		if (next != null)
		{
			next.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}
		// updateShuffleIcon and updateRepeatIcon later retint these two from the active mode, so
		// this only sets their starting look.
		ImageView shuffle = (ImageView) this.findViewById(R.id.indicator_shuffle);
		if (shuffle != null)
		{
			shuffle.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeat = (ImageView) this.findViewById(R.id.indicator_repeat);
		if (repeat != null)
		{
			repeat.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView dur = (TextView) this.findViewById(R.id.time_total);
		if (dur != null)
		{
			dur.setTextColor(this.primaryColor);
		}
	}

	/**
	 * A swatch of -1 leaves the background unchanged. The text color always goes to
	 * applyThemeColors, where -1 again means the toolbar theme's color.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor)
	{
		// If we have a swatch color, use it for the music controls background
		if (swatchColor != -1)
		{
			this.musicControlsColor = swatchColor;
			LinearLayout ctrls = (LinearLayout) this.findViewById(R.id.music_controls);
			if (ctrls != null)
			{
				ctrls.setBackgroundColor(this.musicControlsColor);
			}
		}

		this.applyThemeColors(textColor);
	}

	/**
	 * Produces audio_event from the lowercased activity type.
	 */
	private static String getEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Binds both services and registers the three local receivers. Each step is guarded by a flag
	 * or a null check, so a repeated onStart without an onStop does nothing twice. Results arrive
	 * later through playerConnection and cacheConnection.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		// Start and then bind to the player service
		this.playerType = PodcastPreferences.getStreamType(this);
		// bindStarted covers the time between bindService and onServiceConnected.
		if (!this.playerBound && !this.bindStarted)
		{
			this.bindStarted = true;
			Intent intent = new Intent("com.torbetix.albumlengkap.nissasabyan.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.torbetix.albumlengkap.nissasabyan.extra.PLAYER_TYPE", 0);
			this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
		}

		// Bind to the cache service; its connection selects the cache files
		if (!this.cacheBound)
		{
			Intent intent = new Intent("com.torbetix.albumlengkap.nissasabyan.AudioCache.action.START", null, this,
					AudioCacheService.class);
			this.bindService(intent, this.cacheConnection, Context.BIND_AUTO_CREATE);
			// Marked as bound straight away, so a second onStart before the connection does not
			// bind again and onStop knows it must unbind.
			this.cacheBound = true;
		}
		
		// Player broadcasts for state, now-playing text, position, track change and error, all
		// handled by AudioServiceReceiver.
		if (this.stateReceiver == null)
		{
			// Register for status update broadcasts from player
			IntentFilter filter = new IntentFilter("com.torbetix.albumlengkap.nissasabyan.broadcast.STATE_CHANGED");
			filter.addAction("com.torbetix.albumlengkap.nissasabyan.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.torbetix.albumlengkap.nissasabyan.broadcast.POSITION_CHANGED");
			filter.addAction("com.torbetix.albumlengkap.nissasabyan.broadcast.TRACK_CHANGED");
			filter.addAction("com.torbetix.albumlengkap.nissasabyan.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.stateReceiver = new AudioServiceReceiver();
			if (this.stateReceiver != null)
			{
				this.broadcastManager.registerReceiver(this.stateReceiver, filter);
			}
		}

		// Register for ringtone set broadcasts
		if (this.ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.torbetix.albumlengkap.nissasabyan.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.torbetix.albumlengkap.nissasabyan.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.ringtoneReceiver = new SetRingtoneReceiver();
			if (this.ringtoneReceiver != null)
			{
				this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
			}
		}

		// Register for playlist manager broadcasts
		if (this.playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter(
					"com.torbetix.albumlengkap.nissasabyan.Audio446454.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.torbetix.albumlengkap.nissasabyan.Audio446454.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.torbetix.albumlengkap.nissasabyan.Audio446454.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.torbetix.albumlengkap.nissasabyan.Audio446454.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.torbetix.albumlengkap.nissasabyan.Audio446454.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.playlistReceiver = new PlaylistManagerReceiver();
			if (this.playlistReceiver != null)
			{
				this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
			}
		}

		// Update to be sure UI widget data is correct
		this.updatePlayerUi();
	}

	/**
	 * Runs before onStart when the activity comes back from stopped, and only touches expandable
	 * playlists. An EXPANDED manager status starts a new expansion, a SAVED status reloads a saved
	 * file at most a day old, and any other status leaves the list alone.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		// An expandable playlist may need to be expanded again or reloaded
		if (this.playlistExpandable)
		{
			AdManager.refresh();

			PlaylistStatus status = Audio446454_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				this.expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED)
			{
				this.loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	/**
	 * On connection it refreshes the UI, starts the blink if the service is paused on this list,
	 * then reconciles the playlists. If the service holds a non-empty list that matches ours, that
	 * instance replaces ours so both sides share one object. If it holds none or an empty one,
	 * ours is handed to it, and a different non-empty list is left alone. A pending autoplay index
	 * then plays before pendingAutoPlay is considered.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			playerBound = true;
			
			// Update to be sure UI widget data is correct
			updatePlayerUi();
			
			// If paused, start blinking the time
			if (audioService != null && isPlayingCurrentPlaylist()
					&& audioService.getState() == AudioService.State.Paused)
			{
				if (blinkTimer != null)
				{
					blinkTimer.start();
				}
			}

			// If we have an active playlist, let's see what the service is playing
			if (playlist != null && audioService != null)
			{
				Playlist curr = audioService.getPlaylist();
				if (curr != null && curr.size() != 0)
				{
					// The service has the same playlist, so take over its copy
					if (playlist.matches(curr))
					{
						playlist = curr;
						audioService.startIndex = 0;
						audioService.setKeepPosition(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(curr);
						}
					}
				}
				else
				{
					// The player's playlist has not been set yet, so give it ours
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setKeepPosition(false);
				}

				// Check for a pending autoplay
				if (autoPlayTrack >= 0)
				{
					// Example: launched with AutoPlayTrack 3, the service connects, track 3 plays,
					// and the index is reset to -1 so a later reconnection does not play it again.
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					pendingAutoPlay = false;
				}
				else if (pendingAutoPlay)
				{
					playTrack(0);
					pendingAutoPlay = false;
				}
			}
			
			// Sync the shuffle and repeat icons
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			playerBound = false;
		}
	};

	/**
	 * Chooses the cache record files before anything reads them, then starts reconciliation.
	 * startCacheTask does nothing until a playlist exists, and refreshAdapter starts it again once
	 * one does.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;
			
			// Set the cache file information
			cacheService.changeCurrentFile("audio_cache.dat");
			// Called after changeCurrentFile has chosen the current file.
			cacheService.mergeCacheFile("Audio446454_cache.dat");

			// Bring the cache records in line with the playlist
			startCacheTask();
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			pendingTask = null;
		}
	};

	/**
	 * Switches the current-time view between visible and invisible on each tick. It starts with
	 * invisible because blinkVisible begins false, and stopBlink leaves the view visible.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				if (blinkVisible)
				{
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Copies the service position into the seek bar and time text, then posts itself again one
	 * second later, but only while the service reports playing, so the loop ends by itself on
	 * pause or stop. A position of -1 goes to the seek bar unchanged and shows as 0:00.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				int pos;
				// seekBar is null after onStop, which also ends the loop.
				if (seekBar != null)
				{
					pos = audioService.getPosition();
					if (pos != -1)
					{
						seekBar.setProgress(pos);
						setCurrentTime(TimeFormat.format(pos));
					}
					else
					{
						seekBar.setProgress(pos);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Saves the scroll position and current track while still in the foreground, and clears
	 * retainingConfig.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();

		// Save the current playlist position
		this.savePlaylistPosition();

		this.retainingConfig = false;
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		// Initialize ad layout
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Undoes onStart: saves an expandable list, cancels the cache task, unbinds the player and
	 * cache services, and unregisters the receivers. It then drops the cached views and hides the
	 * refresh progress.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		// Save an expandable playlist unless the manager is already saving it
		if (this.playlistExpandable && !Audio446454_PlaylistManager.isSavingOrExpanding(this))
		{
			// The save passes this.playlist to the manager through its static current-playlist
			// slot.
			this.savePlaylist();
		}

		// Cancel the cache state task
		if (this.cacheTask != null)
		{
			// Cancelling with interruption lets the background loops stop at their next
			// isCancelled check.
			this.cacheTask.cancel(true);
			this.cacheTask = null;
		}

		// Unbind from the player service
		if (this.playerBound || this.bindStarted)
		{
			// Also runs when only bindStarted is set, so it matches a bind made in onStart or
			// playTrack.
			this.unbindService(playerConnection);
			this.playerBound = false;
			this.bindStarted = false;
		}

		// Unbind from the cache service
		if (this.cacheBound)
		{
			this.unbindService(cacheConnection);
			this.cacheBound = false;
		}

		// Stop listening for broadcasts
		if (this.stateReceiver != null)
		{
			this.broadcastManager.unregisterReceiver(this.stateReceiver);
			this.stateReceiver = null;
		}
		if (this.ringtoneReceiver != null)
		{
			this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
			this.ringtoneReceiver = null;
		}
		if (this.playlistReceiver != null)
		{
			this.broadcastManager.unregisterReceiver(this.playlistReceiver);
			this.playlistReceiver = null;
		}

		// Release views when we go to the background
		this.titleView = null;
		// setTrackTitle and updatePlayerUi look these views up again after the next start; a null
		// seekBar also stops progressUpdater.
		this.seekBar = null;
		// This also clears refreshPending, so an expansion still running shows no progress on
		// return until showRefreshAction is called again.
		this.hideRefreshAction();
	}

	/**
	 * Cancels a running info lookup and drops the item and service references before the base
	 * class tears down.
	 */
	@Override
	protected void onDestroy()
	{
		if (this.trackInfoTask != null)
		{
			this.trackInfoTask.cancel(true);
			this.trackInfoTask = null;
		}
		this.gettingTrackInfo = null;

		// Release player service
		this.audioService = null;

		super.onDestroy();
	}

	/**
	 * Marks that the activity is being recreated for a configuration change; the next onPause
	 * clears the flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		this.retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Writes the keys that onCreate reads back. The track info scroll offset is read from the live
	 * dialog view only while the dialog is showing; otherwise no scroll key is written and
	 * onCreate restores 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// If we were working on track info, save the needed data
		if (this.gettingTrackInfo != null)
		{
			outState.putParcelable("GettingTrackInfo", this.gettingTrackInfo);
		}
		outState.putString("LastBad7Html", this.lastHtml);

		// Save the current track info into the bundle
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		if (this.showingTrackInfo && this.trackInfoView != null)
		{
			View scroller = this.trackInfoView.findViewById(R.id.scrollview);
			if (scroller != null)
			{
				this.trackInfoScrollY = scroller.getScrollY();
				outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", this.trackInfoTitle);
		outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		outState.putString("TrackInfoArtist", this.trackInfoArtist);
		outState.putString("TrackInfoYear", this.trackInfoYear);
		outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		outState.putString("TrackInfoDescription", this.trackInfoDescription);

		// Store other UI-relevant stuff
		outState.putBoolean("StartProgressWhenActionReady", this.refreshPending);
		outState.putBoolean("NeedRefreshAction", this.refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);

		outState.putString("StatusText", this.statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
		// State is restored in onCreate
	}

	/**
	 * Asks the playlist manager service to build the full list from the four track resource
	 * arrays. An empty Playlist with this screen's path, modes and id goes into the manager's
	 * static slot, and the intent carries only resource ids, the file name and the
	 * save-after-expand flag. The result comes back as a PLAYLIST_EXPANDED or ERROR broadcast, and
	 * the refresh action shows progress until then.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.torbetix.albumlengkap.nissasabyan.Audio446454.PlaylistManager.action.EXPAND", null,
				this.getApplicationContext(), Audio446454_PlaylistManager.class);
		// Also create and provide the playlist object that the manager will fill in.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.playlistPath = "Audio446454/playlist_871506_245788_446454";
		builder.trigger = Playlist.Trigger.AUTOMATIC;
		builder.shuffleMode = this.getShuffleMode();
		builder.repeatMode = this.getRepeatMode();
		builder.playlistId = this.getClass().getName();
		Playlist newPlaylist = builder.build();
		Audio446454_PlaylistManager.setCurrentPlaylist(newPlaylist);
		intent.putExtra("com.torbetix.albumlengkap.nissasabyan.PlaylistManager.extra.FILES_RES_ID", R.array.Audio446454_track_files);
		intent.putExtra("com.torbetix.albumlengkap.nissasabyan.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio446454_track_titles);
		intent.putExtra("com.torbetix.albumlengkap.nissasabyan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio446454_track_descriptions);
		intent.putExtra("com.torbetix.albumlengkap.nissasabyan.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio446454_track_types);
		intent.putExtra("com.torbetix.albumlengkap.nissasabyan.PlaylistManager.extra.FILENAME",
				"Audio446454_playlist.json");

		// Allow playlist manager to save the final list after expanding it
		intent.putExtra("com.torbetix.albumlengkap.nissasabyan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		this.startService(intent);

		// Show that it's busy
		this.showRefreshAction();
	}

	/**
	 * Puts this.playlist into the list view, restarts cache reconciliation, scrolls to the saved
	 * first row and settles any pending autoplay. Autoplay fires only when the service is stopped,
	 * or is paused on a different list, so a list that is playing or paused on this same list is
	 * left alone. The request is cleared either way.
	 */
	private void refreshAdapter()
	{		
		if (this.recyclerView == null)
		{
			return;
		}

		// Set up the playlist adapter if one isn't assigned yet
		if (this.recyclerView.getAdapter() == null)
		{
			// Created once, with the activity as row and context listener; later calls reuse it
			// through setPlaylist.
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, this.playlist,
					R.layout.audio_list_row_audio446454);
			this.recyclerView.setAdapter(adapter);
		}
		// Otherwise, update the existing adapter
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(this.playlist);
			}
		}

		// The list has changed, so bring the cache records in line with it
		this.startCacheTask();

		// Restore the saved list position
		SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			// listIndex lives in this activity's own preferences from getPreferences(int), not in
			// the named file that holds shuffle and repeat.
			int first = prefs.getInt("listIndex", 0);
			if (this.layoutManager != null)
			{
				this.layoutManager.scrollToPosition(first);
			}
		}

		// Handle a pending autoplay
		if (this.playlist != null && this.audioService != null)
		{
			if (this.autoPlayTrack >= 0)
			{
				boolean isSamePlaylist = this.playlist.matches(this.audioService.getPlaylist());
				// Reads as Stopped, or Paused on a different list. Example: the service is paused
				// on this list, so nothing plays; the service is stopped, so the requested track
				// plays.
				if (this.audioService.getState() == AudioService.State.Stopped || this.audioService.isPaused() && !isSamePlaylist)
				{
					this.playTrack(this.autoPlayTrack);
				}
				this.autoPlayTrack = -1;
			}
			else
			{
				if (!this.pendingAutoPlay)
				{
					return;
				}
				boolean isSamePlaylist = this.playlist.matches(this.audioService.getPlaylist());
				if (this.audioService.getState() == AudioService.State.Stopped || this.audioService.isPaused() && !isSamePlaylist)
				{
					this.playTrack(0);
				}
			}
			this.pendingAutoPlay = false;
		}
	}

	/**
	 * Needs both the cache service and a playlist. It is called from cacheConnection and from
	 * refreshAdapter, and whichever call comes second finds both ready. Each run creates a new
	 * task object because an AsyncTask can execute only once.
	 */
	private void startCacheTask()
	{
		// Runs once both the cache service and the playlist are there
		if (this.cacheService != null && this.playlist != null)
		{
			this.cacheTask = new CacheStateTask();
			// The task reads the activity's playlist and services from its background thread
			// through this field.
			this.cacheTask.activity = this;
			this.cacheTask.execute();
		}
	}

	/**
	 * Ignores negative positions, then plays the tapped row.
	 */
	@Override
	public final void onTrackRowSelected(int position)
	{
		if (position < 0)
		{
			return;
		}
		this.playTrack(position);

		String event = getEventName();
		String activity = this.getActivityTitleForAnalytics();
	}

	/**
	 * Marks the row as current in the playlist, then asks the service to play that index. The item
	 * is fetched through the adapter only to confirm the row exists. With no item or no service
	 * nothing is sent, although the current index has already moved.
	 */
	private void playTrack(int position)
	{
		// Save the selected position
		if (this.playlist != null)
		{
			this.playlist.setCurrentIndex(position);
		}
		
		// Pull out the audio item for the indicated list index
		PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
		AudioItem item = (adapter != null ? (AudioItem) adapter.getItem(position) : null);

		// Make sure we got an item back, then send the index to the service for playback
		if (item != null && this.audioService != null)
		{
			// The service receives this list first, so the TRACK_INDEX extra refers to the same
			// rows the user sees.
			this.audioService.setPlaylist(this.playlist);
			this.audioService.startIndex = 0;
			this.audioService.setKeepPosition(false);

			// Send service request to start playing
			Intent intent = new Intent(this.audioService.getPlayAction(), null, this,
					this.audioService.getClass());
			intent.putExtra("com.torbetix.albumlengkap.nissasabyan.extra.TRACK_INDEX", position);
			this.startService(intent);
			
			// Clear title and rebind
			this.titleView = null;
			// titleView was just cleared so that setTrackTitle looks the view up again. When not
			// bound, the same play intent is used to bind and onServiceConnected refreshes the UI;
			// otherwise the UI is refreshed now.
			if (!this.playerBound)
			{
				this.bindStarted = true;
				this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				// Update to be sure UI widget data is correct
				this.updatePlayerUi();
			}
		}
	}

	/**
	 * Named preferences file holding REPEAT_MODE and PLAYLIST_MODE. It is separate from
	 * Activity.getPreferences(int), which savePlaylistPosition and refreshAdapter use.
	 */
	private SharedPreferences getPreferences()
	{
		return this.getSharedPreferences("com.torbetix.albumlengkap.nissasabyan.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Applies the mode to the service, the local list, the icon and the saved preference, then
	 * shows the toast text if there is any. commit writes synchronously, so getRepeatMode reads
	 * the new value right afterwards.
	 */
	private void setRepeatMode(Playlist.RepeatMode repMode, String toastText)
	{
		// Update the service state
		if (this.audioService != null)
		{
			this.audioService.setRepeatMode(repMode);
		}
		if (this.playlist != null)
		{
			this.playlist.repeatMode = repMode;
		}

		// Set images
		this.updateRepeatIcon(repMode);

		// Store in app prefs
		SharedPreferences prefs = this.getPreferences();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repMode.name());
				editor.commit();
			}
		}

		// Notify user
		if (toastText != null && toastText.length() > 0)
		{
			this.showToast(toastText);
		}
	}

	/**
	 * Shuffles the local list, and also the service's list unless it holds the same set of items,
	 * so one set is not shuffled twice. Choosing SEQUENTIAL only sets the mode fields; the
	 * activity itself reorders nothing.
	 */
	private void setShuffleMode(Playlist.ShuffleMode playMode, String toastText)
	{
		// Set the current list, then the service's list
		if (this.playlist != null)
		{
			this.playlist.shuffleMode = playMode;
			if (playMode == Playlist.ShuffleMode.SHUFFLE)
			{
				this.playlist.shuffle();
			}
		}
		Playlist curr = null;
		if (this.audioService != null)
		{
			curr = this.audioService.getPlaylist();
		}
		if (curr != null)
		{
			curr.shuffleMode = playMode;
			if (playMode == Playlist.ShuffleMode.SHUFFLE)
			{
				// Don't shuffle the same list twice
				if (this.playlist == null || !curr.isSameSet(this.playlist))
				{
					curr.shuffle();
				}
			}
		}
		this.updateShuffleIcon(playMode);

		// Store in app prefs
		SharedPreferences prefs = this.getPreferences();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", playMode.name());
				editor.commit();
			}
		}

		// Notify user
		if (toastText != null && toastText.length() > 0)
		{
			this.showToast(toastText);
		}
	}

	/**
	 * The preference always wins: valueOf returns a constant for a stored name and throws
	 * IllegalArgumentException for an unknown one. The playlist and service fallbacks are
	 * therefore reached only when the preferences are null. With nothing stored, the default name
	 * gives OFF.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repMode = null;

		// The first place to check is the preferences
		SharedPreferences prefs = this.getPreferences();
		if (prefs != null)
		{
			String repMode2 = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			repMode = Playlist.RepeatMode.valueOf(repMode2);
		}
		if (repMode == null)
		{
			// Then the playlist, then the service
			if (this.playlist != null)
			{
				repMode = this.playlist.repeatMode;
			}
			else if (this.audioService != null)
			{
				repMode = this.audioService.getRepeatMode();
			}
			else
			{
				repMode = Playlist.RepeatMode.OFF;
			}
		}
		return repMode;
	}

	/**
	 * Same lookup as getRepeatMode under PLAYLIST_MODE, with SEQUENTIAL as the default.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode playMode = null;

		// The first place to check is the preferences
		SharedPreferences prefs = this.getPreferences();
		if (prefs != null)
		{
			String playMode2 = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			playMode = Playlist.ShuffleMode.valueOf(playMode2);
		}
		if (playMode == null)
		{
			// Then the playlist, then the service
			if (this.playlist != null)
			{
				playMode = this.playlist.shuffleMode;
			}
			else if (this.audioService != null)
			{
				playMode = this.audioService.getShuffleMode();
			}
			else
			{
				playMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return playMode;
	}

	/**
	 * Stores the first fully visible row under listIndex, plus the list's player state and current
	 * index. Example: rows 4 to 9 fully shown stores 4. A row taller than the screen leaves no row
	 * fully visible, so 0 is stored and the list reopens at the top.
	 */
	private void savePlaylistPosition()
	{
		if (this.layoutManager == null)
		{
			return;
		}

		int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
		if (firstVisible == RecyclerView.NO_POSITION)
		{
			// RecyclerView returns NO_POSITION (-1) when no item is completely visible
			firstVisible = 0;
		}

		SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putInt("listIndex", firstVisible);

				// Also store the player state and current track
				if (this.playlist != null)
				{
					editor.putString("playerState", this.playlist.playerState.name());
					editor.putInt("currentTrack", this.playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	/**
	 * Inflates audio_list_options_menu and keeps the share and refresh items only when they are
	 * enabled. Finding the refresh item here is what lets a deferred showRefreshAction take
	 * effect.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (this.shareMenuEnabled)
		{
			// Show items in the action bar
			MenuItem item;
			item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		if (this.refreshNeeded)
		{
			// Keep the refresh item, showing progress if it was requested earlier
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (this.refreshPending)
			{
				this.showRefreshAction();
			}
		}
		else
		{
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Runs before each display, so the checked shuffle and repeat entries follow the current
	 * preferences.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem item;
		SubMenu sub;

		// Update check for shuffle mode
		item = menu.findItem(R.id.shuffle_mode);
		if (item != null)
		{
			sub = item.getSubMenu();
			if (sub != null)
			{
				int id;
				if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				{
					id = R.id.shuffle_mode_off;
				}
				else
				{
					id = R.id.shuffle_mode_on;
				}
				item = sub.findItem(id);
				if (item != null)
				{
					item.setChecked(true);
				}
			}
		}

		// Update check for repeat mode
		item = menu.findItem(R.id.repeat_mode);
		if (item != null)
		{
			sub = item.getSubMenu();
			if (sub != null)
			{
				int id = R.id.repeat_mode_off;
				Playlist.RepeatMode repMode = this.getRepeatMode();
				// Any mode other than ONE_TRACK or ALL_TRACKS checks the off entry.
				switch (repMode)
				{
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				item = sub.findItem(id);
				if (item != null)
				{
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Handles menu actions here and passes anything unhandled to the base class. The shuffle
	 * entries leave handled false, so after the mode change the item also reaches the superclass.
	 * The repeat entries do nothing without a playlist and then fall through the same way.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		switch (item.getItemId())
		{
			case R.id.goto_current_track:
				// This entry only shows the no_current_track message.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			case R.id.shuffle_mode_on:
				this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.shuffle_mode_off:
				this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.repeat_mode_off:
				if (this.playlist != null)
				{
					this.setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (this.playlist != null)
				{
					this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (this.playlist != null)
				{
					this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			case R.id.refresh:
				// Stash the current index and player settings
				this.savePlaylistPosition();

				// Expand the playlist in the background through the service. The activity
				// is notified via a broadcast when this occurs.
				this.expandPlaylist();

				// Event tracking
				String event = getEventName();
				String activity = this.getActivityTitleForAnalytics();
				handled = true;
				break;

			// Stop goes to the service even when the list it plays is not this one.
			case R.id.stop:
				if (this.audioService != null)
				{
					Intent intent = new Intent(this.audioService.getStopAction(), null, this,
							this.audioService.getClass());
					this.startService(intent);
				}
				handled = true;
				break;

			// The text comes from the service's now-playing title and current URL when it has a
			// track, and otherwise from this list's current item through buildShareText. The
			// no_track placeholder is never shared as a title.
			case R.id.share:
			{
				// Share the name of the current track, along with the URL where applicable
				String shareText = "";
				if (this.audioService != null && this.audioService.hasTrack())
				{
					String title = this.audioService.getNowPlayingText();
					if (title != null && title.length() > 0
							&& !title.equals(getString(R.string.no_track)))
					{
						shareText = this.getString(R.string.listening_to, title);
					}
					AudioItem currentItem = this.audioService.getCurrentItem();
					if (currentItem != null && currentItem.hasUrl())
					{
						if (shareText.length() > 0)
						{
							shareText += " ";
						}
						shareText += currentItem.url;
					}
				}
				else
				{
					// Share the current playlist item
					if (this.playlist != null && this.playlist.getCurrentIndex() != -1)
					{
						shareText = this.buildShareText(this.playlist.getCurrentItem());
					}
				}
				
				// Reached when neither source produced any text.
				if (shareText.length() == 0)
				{
					// As a fallback, make sure we send something
					shareText = this.getString(R.string.listening_to,
							ThemeHelper.getDefaultArtName(this, this.themeColor));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareText);
				this.startActivity(intent);
				handled = true;
				break;
			}
		}
		if (handled)
		{
			return true;
		}
		else
		{
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * False when either side is missing; otherwise true when this list matches the service's list.
	 * Most UI updates check it so the bar reflects only playback of this screen's list.
	 */
	private boolean isPlayingCurrentPlaylist()
	{
		if (this.audioService != null && this.playlist != null)
		{
			return this.playlist.matches(this.audioService.getPlaylist());
		}
		return false;
	}

	/**
	 * Each entry is added with its action as the group and the row position as the item id, which
	 * is how onContextItemSelected recovers both. Invalid rows get no menu, the track info entry
	 * needs an item, and the ringtone entry needs telephony.
	 */
	@Override
	public final void onCreateRowContextMenu(ContextMenu menu, int position)
	{
		if (this.playlist == null || !this.playlist.isValidIndex(position))
		{
			return;
		}

		AudioItem item = this.playlist.get(position);
		if (item != null)
		{
			// Title
			menu.setHeaderTitle(item.title);
			menu.add(CONTEXT_MENU_TRACK_INFO, position, Menu.NONE,
					R.string.audio_context_menu_track_info);
		}
		else
		{
			// It's an unlabeled item
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		
		// Items
		if (this.ringtoneEnabled)
		{
			// Make sure we have a telephony stack
			if (this.hasTelephony())
			{
				menu.add(CONTEXT_MENU_RINGTONE, position, Menu.NONE,
						R.string.audio_context_menu_ringtone);
			}
		}
		if (this.notificationSoundEnabled)
		{
			menu.add(CONTEXT_MENU_NOTIFICATION, position, Menu.NONE,
					R.string.audio_context_menu_notification_sound);
		}
		if (this.alarmSoundEnabled)
		{
			menu.add(CONTEXT_MENU_ALARM, position, Menu.NONE,
					R.string.audio_context_menu_alarm_sound);
		}
		if (this.shareItemEnabled)
		{
			menu.add(CONTEXT_MENU_SHARE, position, Menu.NONE,
					R.string.audio_context_menu_share);
		}
	}

	/**
	 * Dispatches on the group id and takes the row from the item id. Ringtone, notification and
	 * alarm first check that system settings can be written, then ask for the storage permission.
	 * Example: notification on row 3 gives group 2 and id 3, which calls
	 * requestStoragePermissionAndSet(2, 3) if settings are writable and otherwise goes to the
	 * settings screen first. Unlisted groups go to the base class, and every listed group returns
	 * true even when its preconditions fail.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int position = item.getItemId();
		if (position == -1)
		{
			return super.onContextItemSelected(item);
		}

		Intent data = null;
		switch (item.getGroupId())
		{
			case CONTEXT_MENU_RINGTONE:
				if (this.ringtoneEnabled)
				{
					if (this.canWriteSettings())
					{
						this.requestStoragePermissionAndSet(CONTEXT_MENU_RINGTONE, position);
					}
					else
					{
						this.requestSettingsPermissionAndSet(CONTEXT_MENU_RINGTONE, position);
					}
				}
				break;

			case CONTEXT_MENU_NOTIFICATION:
				if (this.notificationSoundEnabled)
				{
					if (this.canWriteSettings())
					{
						this.requestStoragePermissionAndSet(CONTEXT_MENU_NOTIFICATION, position);
					}
					else
					{
						this.requestSettingsPermissionAndSet(CONTEXT_MENU_NOTIFICATION, position);
					}
				}
				break;

			case CONTEXT_MENU_ALARM:
				if (this.alarmSoundEnabled)
				{
					if (this.canWriteSettings())
					{
						this.requestStoragePermissionAndSet(CONTEXT_MENU_ALARM, position);
					}
					else
					{
						this.requestSettingsPermissionAndSet(CONTEXT_MENU_ALARM, position);
					}
				}
				break;

			case CONTEXT_MENU_TRACK_INFO:
				if (this.playlist != null)
				{
					AudioItem curr = this.playlist.get(position);
					if (curr != null)
					{
						curr.streamType.isLive();
						// Showing PROGRESS_DIALOG starts the lookup in onPrepareDialog, which
						// reads this field.
						this.gettingTrackInfo = curr;
						this.showDialog(PROGRESS_DIALOG);
					}
				}
				break;

			case CONTEXT_MENU_SHARE:
				if (this.shareItemEnabled)
				{
					if (this.playlist != null)
					{
						AudioItem curr = this.playlist.get(position);
						if (curr != null)
						{
							String shareText = this.buildShareText(curr);
							if (shareText.length() == 0)
							{
								// As a fallback, make sure we send something
								shareText = this.getString(R.string.listening_to,
										ThemeHelper.getDefaultArtName(this, this.themeColor));
							}
							data = new Intent(Intent.ACTION_SEND);
							data.setType("text/plain");
							data.putExtra(Intent.EXTRA_TEXT, shareText);
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (data != null)
					{
						this.startActivity(data);
					}
				}
				break;

			case CONTEXT_MENU_ORDER_PLAYLIST_ROW:
				this.playTrack(position);
				
				// Event tracking
				getEventName();
				this.getActivityTitleForAnalytics();
				break;

			case CONTEXT_MENU_ORDER_PLAYLIST_PLAY:
				this.playTrack(position);

				// Event tracking
				getEventName();
				this.getActivityTitleForAnalytics();
				break;

			// Pause and stop act only when the row is the service's current track of this same
			// list.
			case CONTEXT_MENU_ORDER_PLAYLIST_PAUSE:
				if (this.audioService != null && this.playlist != null
						&& this.playlist.matches(this.audioService.getPlaylist())
						&& this.playlist.isCurrentTrack(position))
				{
					this.audioService.startIndex = 0;
					this.audioService.setKeepPosition(false);

					Intent intent = new Intent(this.audioService.getPauseAction(), null, this,
							this.audioService.getClass());
					this.startService(intent);
				}
				break;

			case CONTEXT_MENU_ORDER_PLAYLIST_STOP:
				if (this.audioService != null && this.playlist != null
						&& this.playlist.matches(this.audioService.getPlaylist())
						&& this.playlist.isCurrentTrack(position))
				{
					this.audioService.startIndex = 0;
					this.audioService.setKeepPosition(false);

					Intent intent = new Intent(this.audioService.getStopAction(), null, this,
							this.audioService.getClass());
					this.startService(intent);
				}
				break;

			// When the row is the current track, restart seeks the player to 0. In both cases the
			// cached resume position for the row's URL is reset when the cache service is bound,
			// and the list redraws only if something changed.
			case CONTEXT_MENU_ORDER_PLAYLIST_RESTART:
				boolean refresh = false;
				if (this.audioService != null && this.playlist != null)
				{
					if (this.playlist.matches(this.audioService.getPlaylist())
							&& this.playlist.isCurrentTrack(position))
					{
						// The track is the current one, so seek the player to the start
						this.audioService.startIndex = 0;
						this.audioService.setKeepPosition(false);
						this.audioService.seekTo(0);
						if (this.cacheService != null)
						{
							this.cacheService.setPosition(this.playlist.getUrl(position), 0);
						}
						refresh = true;
					}
					else if (this.cacheService != null)
					{
						this.cacheService.setPosition(this.playlist.getUrl(position), 0);
						refresh = true;
					}
					if (refresh)
					{
						RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			// Downloads the track and plays it when the download is done. Two PendingIntents are
			// built with fresh request codes: one plays the row on the player service, and one
			// inside its extras loads the saved playlist file for the service. Live and
			// non-downloadable items are skipped.
			case CONTEXT_MENU_ORDER_PLAYLIST_CACHE:
				if (this.playlist != null)
				{
					AudioItem curr = this.playlist.get(position);
					if (curr != null && curr.isDownloadable() && !curr.streamType.isLive())
					{
						// Intent to play the track once it has been downloaded
						int id = RequestCodes.next();
						Playlist p2 = this.playlist;
						String title = curr.title;
						Intent intent = new Intent("com.torbetix.albumlengkap.nissasabyan.audio.action.PLAY", null, this,
								AudioService.class);
						intent.putExtra("com.torbetix.albumlengkap.nissasabyan.extra.TRACK_INDEX", position);
						intent.putExtra("com.torbetix.albumlengkap.nissasabyan.extra.PLAYER_TYPE", 0);
						if (p2 != null)
						{
							intent.putExtra("com.torbetix.albumlengkap.nissasabyan.extra.PLAYLIST_ID", p2.id);
						}
						intent.putExtra("com.torbetix.albumlengkap.nissasabyan.extra.PLAYLIST_MANAGER_PREFIX",
								Audio446454_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty())
						{
							intent.putExtra("com.torbetix.albumlengkap.nissasabyan.extra.TITLE", title);
						}

						// Intent to load the playlist for the service
						Intent loadIntent = Audio446454_PlaylistManager.createLoadIntent(this,
								"Audio446454_playlist.json");
						intent.putExtra("com.torbetix.albumlengkap.nissasabyan.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

						PendingIntent playIntent = PendingIntent.getService(this, id, intent, 0);
						if (playIntent != null)
						{
							// When the cache service is not bound, the same request goes out as a
							// DOWNLOAD start intent carrying the play PendingIntent.
							if (this.cacheService != null)
							{
								this.cacheService.startDownload(curr.url, false, true, playIntent);
							}
							else
							{
								// Service is not bound, so send the request to the cache service
								Intent download = new Intent(
										"com.torbetix.albumlengkap.nissasabyan.AudioCache.action.DOWNLOAD", null,
										this.getApplicationContext(), AudioCacheService.class);
								download.putExtra("com.torbetix.albumlengkap.nissasabyan.extra.FROM_URI", curr.url);
								download.putExtra("com.torbetix.albumlengkap.nissasabyan.extra.AUTOPLAY", true);
								download.putExtra("com.torbetix.albumlengkap.nissasabyan.extra.AUTOPLAY_INTENT", playIntent);
								this.startService(download);
							}

							// Event tracking
							getEventName();
							this.getActivityTitleForAnalytics();
						}
						else
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
						}
					}
				}
				break;

			// Same as the case above but only downloads, with AUTOPLAY false.
			case CONTEXT_MENU_ORDER_PLAYLIST_CACHE_NP:
				if (this.playlist != null)
				{
					AudioItem curr = this.playlist.get(position);
					if (curr != null && curr.isDownloadable() && !curr.streamType.isLive())
					{
						if (this.cacheService != null)
						{
							this.cacheService.download(curr.url);
						}
						else
						{
							// Service is not bound, so send the request to the cache service
							Intent download = new Intent("com.torbetix.albumlengkap.nissasabyan.AudioCache.action.DOWNLOAD",
									null, this.getApplicationContext(), AudioCacheService.class);
							download.putExtra("com.torbetix.albumlengkap.nissasabyan.extra.FROM_URI", curr.url);
							download.putExtra("com.torbetix.albumlengkap.nissasabyan.extra.AUTOPLAY", false);
							this.startService(download);
						}
					}
				}
				break;

			// Cancelling needs the bound service; no intent is sent when it is unbound.
			case CONTEXT_MENU_ORDER_PLAYLIST_CANCEL_CACHE:
				if (this.playlist != null && this.cacheService != null)
				{
					AudioItem curr = this.playlist.get(position);
					if (curr != null)
					{
						this.cacheService.cancelDownload(curr.url);
					}
				}
				break;

			// Deletes the cached file directly, or through a DELETE intent when the service is
			// unbound.
			case CONTEXT_MENU_ORDER_PLAYLIST_DELETE_CACHE:
				if (this.playlist != null)
				{
					AudioItem curr = this.playlist.get(position);
					if (curr != null)
					{
						if (this.cacheService != null)
						{
							this.cacheService.deleteCacheFile(curr.url);
						}
						else
						{
							// Service is not bound, so send the request to the cache service
							Intent download = new Intent("com.torbetix.albumlengkap.nissasabyan.AudioCache.action.DELETE",
									null, this.getApplicationContext(), AudioCacheService.class);
							download.putExtra("com.torbetix.albumlengkap.nissasabyan.extra.FROM_URI", curr.url);
							this.startService(download);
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
	 * Stores the request, then acts at once if WRITE_EXTERNAL_STORAGE is already granted.
	 * Otherwise it asks for the permission, first through an explanation dialog when the system
	 * says one should be shown. The request code sent to the system is the context menu group, so
	 * onRequestPermissionsResult can tell ringtone, notification and alarm apart; the row comes
	 * back from pendingTrackIndex.
	 */
	private void requestStoragePermissionAndSet(int requestCode, int position)
	{
		// On older SDKs the permission is already granted, so the work is done directly.
		this.pendingRequestCode = requestCode;
		this.pendingTrackIndex = position;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								// pendingRequestCode equals requestCode here, so the result arrives
								// under the matching case.
								ActivityCompat.requestPermissions(Audio446454.this,
										new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
										Audio446454.this.pendingRequestCode);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								Audio446454.this.pendingRequestCode = -1;
								Audio446454.this.pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface arg0)
					{
						Audio446454.this.pendingRequestCode = -1;
						Audio446454.this.pendingTrackIndex = -1;
					}
				});
			}
			else
			{
				// No, so just request the permission
				ActivityCompat.requestPermissions(this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
			}
		}
		else
		{
			// Already granted, so the action runs now. Any other code does nothing here but still
			// clears the pending fields.
			switch (requestCode)
			{
				case CONTEXT_MENU_RINGTONE:
					this.setAsRingtoneOrSound(position, RingtoneManager.TYPE_RINGTONE);
					break;

				case CONTEXT_MENU_NOTIFICATION:
					this.setAsRingtoneOrSound(position,
							RingtoneManager.TYPE_NOTIFICATION);
					break;

				case CONTEXT_MENU_ALARM:
					this.setAsRingtoneOrSound(position, RingtoneManager.TYPE_ALARM);
					break;
			}

			this.pendingRequestCode = -1;
			this.pendingTrackIndex = -1;
		}
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument; dismissing
	 * with back or an outside touch goes to the cancel listener instead.
	 */
	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * An empty grantResults, as delivered when the request is interrupted, counts as a denial. The
	 * pending fields are cleared for every request code, including codes passed to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Process the result received from the permission request
		switch (requestCode)
		{
			case CONTEXT_MENU_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					this.setAsRingtoneOrSound(this.pendingTrackIndex,
							RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case CONTEXT_MENU_NOTIFICATION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					this.setAsRingtoneOrSound(this.pendingTrackIndex,
							RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case CONTEXT_MENU_ALARM:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					this.setAsRingtoneOrSound(this.pendingTrackIndex,
							RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// The pending variables are no longer needed
		this.pendingRequestCode = -1;
		this.pendingTrackIndex = -1;
	}

	/**
	 * Used when the app may not write system settings. OK opens the system screen for this package
	 * with request code ACTIVITY_ALLOW_METADATA, and onActivityResult then replays the stored
	 * request. Any other button or a cancel drops the request.
	 */
	private void requestSettingsPermissionAndSet(int requestCode, int position)
	{
		this.pendingRequestCode = requestCode;
		this.pendingTrackIndex = position;

		// Display a warning, then only if the user hits yes, advance to the settings screen
		// so they may elect to set the write permission.
		this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.torbetix.albumlengkap.nissasabyan"));
						Audio446454.this.startActivityForResult(intent, ACTIVITY_ALLOW_METADATA);
						break;

					default:
						Audio446454.this.pendingRequestCode = -1;
						Audio446454.this.pendingTrackIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface arg0)
			{
				Audio446454.this.pendingRequestCode = -1;
				Audio446454.this.pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * The write-settings permission exists only from Android M; earlier versions count as allowed.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * Completes a lookup. It clears the task and the pending item at once, then on the handler's
	 * thread closes the progress dialog, fills the track info fields and shows the info dialog.
	 * When the metadata is not the object returned by ShoutcastMetadata.empty(), the title gains
	 * the stream's song title after a blank line, and the stream section lists online state,
	 * listeners, peak, maximum and bitrate. Otherwise only the item's title and description are
	 * shown.
	 */
	void loadTrackInfo(final AudioItem gettingInfo, final ShoutcastMetadata meta)
	{
		this.trackInfoTask = null;
		this.gettingTrackInfo = null;

		// On a shoutcast track, add the title and stream status
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(PROGRESS_DIALOG);

					if (meta != null && meta != ShoutcastMetadata.empty())
					{
						// Platform line separator; two of them between the item title and the song
						// title leave an empty line.
						String newLine = System.getProperty("line.separator");
						if (meta.getSongTitle().length() > 0)
						{
							trackInfoTitle = gettingInfo.title
									+ newLine + newLine
									+ meta.getSongTitle();
						}
						else
						{
							trackInfoTitle = gettingInfo.title;
						}
						trackInfoShoutcast = getString((meta.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
								+ newLine
								+ getString(R.string.metadata_current_listeners,
								meta.currentListeners,
								meta.uniqueListeners)
								+ newLine
								+ getString(R.string.metadata_peak_listeners,
								meta.peakListeners)
								+ newLine
								+ getString(R.string.metadata_max_listeners,
								meta.maxListeners)
								+ newLine
								+ getString(R.string.metadata_bitrate,
								meta.bitrate);
					}
					else
					{
						trackInfoTitle = gettingInfo.title;
						trackInfoShoutcast = "";
					}
					// Artist, album and year are blanked, which hides those sections in
					// onPrepareDialog.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = gettingInfo.description;
					// Newly loaded info opens scrolled to the top.
					trackInfoScrollY = 0;

					// Show the track info dialog
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);

					isNewTrackInfoUrl(gettingInfo.url);
				}
			});
		}
	}

	void clearTrackInfo()
	{
		// The lookup is over, so no task is left to cancel
		this.trackInfoTask = null;
	}

	void resetTrackInfoScroll()
	{
		// A newly shown track info dialog starts at the top
		this.trackInfoScrollY = 0;
	}

	void updateTrackInfoDetailsTextView()
	{
		// No item is waiting for its track info any more
		this.gettingTrackInfo = null;
	}

	/**
	 * True only for a non-null URL that differs from lastHtml; a null URL never counts as new.
	 * Example: any URL while lastHtml is null returns true.
	 */
	private boolean isNewTrackInfoUrl(String url)
	{
		if (url != null && !url.equals(this.lastHtml))
		{
			// Different from the last one
			return true;
		}

		// Same as last
		return false;
	}

	/**
	 * The managed dialog mechanism calls this once per id. Later showDialog calls reuse the dialog
	 * and run only onPrepareDialog again, which is why removeDialog is used to discard the
	 * progress dialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch (id)
		{
			case TRACK_INFO_DIALOG:
				// Inflated without a parent because AlertDialog supplies the container.
				this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(this.trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						})
						.create();
				break;

			case PROGRESS_DIALOG:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				String message = Audio446454.this.getString(R.string.getting_track_info);
				progressDialog.setMessage(message);
				progressDialog.setIndeterminate(true);
				// When no task is set, cancelling leaves the fields untouched.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Cancel the track info task
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							gettingTrackInfo = null;
							removeDialog(PROGRESS_DIALOG);
						}
					}
				});
				break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * For the info dialog, copies each stored field into the view and shows the heading, divider
	 * and text together only when the field is non-empty. For the progress dialog, starts the
	 * lookup that fits the item: live streams query remote metadata when the URL is new, assets
	 * are read from the app's assets, and other items are fetched by URL. Each path sets
	 * trackInfoTask so that cancel and onDestroy can stop it.
	 */
	@Override
	protected void onPrepareDialog(int id, final Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		
		if (id == TRACK_INFO_DIALOG)
		{
			if (this.showingTrackInfo && this.trackInfoView != null)
			{
				TextView title = (TextView) this.trackInfoView.findViewById(R.id.title_text);
				if (title != null)
				{
					// An empty title falls back to track_has_no_title.
					if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0)
					{
						title.setText(trackInfoTitle);
					}
					else
					{
						title.setText(getString(R.string.track_has_no_title));
					}
				}
				
				View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
				TextView artist = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
				if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0)
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null)
					{
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artist != null)
					{
						artist.setText(trackInfoArtist);
						artist.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null)
					{
						artistLine.setVisibility(View.GONE);
					}
					if (artist != null)
					{
						artist.setVisibility(View.GONE);
					}
				}
				
				View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
				View albumLine = this.trackInfoView.findViewById(R.id.album_line);
				TextView album = (TextView) this.trackInfoView.findViewById(R.id.album_text);
				if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0)
				{
					if (albumHeading != null)
					{
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null)
					{
						albumLine.setVisibility(View.VISIBLE);
					}
					if (album != null)
					{
						album.setText(trackInfoAlbum);
						album.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeading != null)
					{
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null)
					{
						albumLine.setVisibility(View.GONE);
					}
					if (album != null)
					{
						album.setVisibility(View.GONE);
					}
				}
				
				View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
				View yearLine = this.trackInfoView.findViewById(R.id.year_line);
				TextView year = (TextView) this.trackInfoView.findViewById(R.id.year_text);
				if (this.trackInfoYear != null && this.trackInfoYear.length() > 0)
				{
					if (yearHeading != null)
					{
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null)
					{
						yearLine.setVisibility(View.VISIBLE);
					}
					if (year != null)
					{
						year.setText(trackInfoYear);
						year.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeading != null)
					{
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null)
					{
						yearLine.setVisibility(View.GONE);
					}
					if (year != null)
					{
						year.setVisibility(View.GONE);
					}
				}
				
				View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcast = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
				if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0)
				{
					if (shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcast != null)
					{
						shoutcast.setText(trackInfoShoutcast);
						shoutcast.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcast != null)
					{
						shoutcast.setVisibility(View.GONE);
					}
				}
				
				View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
				TextView description = (TextView) this.trackInfoView.findViewById(R.id.description_text);
				if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0)
				{
					if (descriptionHeading != null)
					{
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null)
					{
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (description != null)
					{
						description.setText(this.trackInfoDescription);
						description.setVisibility(View.VISIBLE);

						// Restore the saved scroll position once laid out
						final ScrollView scrollView = (ScrollView)
								this.trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// Posted so it runs after layout, when the scroll view knows its
							// content height and the offset can take effect.
							scrollView.post(new Runnable()
							{
								@Override
								public void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (descriptionHeading != null)
					{
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null)
					{
						descriptionLine.setVisibility(View.GONE);
					}
					if (description != null)
					{
						description.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == PROGRESS_DIALOG)
		{
			final AudioItem gettingInfo = this.gettingTrackInfo;
			if (gettingInfo != null)
			{
				// For a live stream, an unchanged URL skips the network and shows the dialog with
				// empty metadata.
				if (gettingInfo.streamType.isLive())
				{
					// Only query the stream again if its URL has changed
					if (this.isNewTrackInfoUrl(gettingInfo.url))
					{
						this.gettingTrackInfo = gettingInfo;

						TrackInfoLoadListener streamListener = new TrackInfoLoadListener(this, gettingInfo);
						RemoteMetadataTask task = new RemoteMetadataTask(streamListener);
						this.trackInfoTask = task;
						task.execute(new String[] { gettingInfo.url });
						return;
					}
					this.loadTrackInfo(gettingInfo, ShoutcastMetadata.empty());
					return;
				}

				this.gettingTrackInfo = gettingInfo;

				TrackInfoResultListener fileListener = new TrackInfoResultListener(this, gettingInfo);
				if (gettingInfo.isAsset())
				{
					AssetMetadataTask assetTask = new AssetMetadataTask(fileListener);
					this.trackInfoTask = assetTask;
					try
					{
						// Asset path, relative to the playlist folder if there is one
						String url = gettingInfo.url;
						String folder = this.playlist.folder;
						// Example: folder audio with url a.mp3 opens audio/a.mp3; a null or empty
						// folder opens a.mp3 as it is.
						String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
						assetTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(path) });
						return;
					}
					catch (IOException e)
					{
						// An unreadable asset clears the lookup and posts TrackInfoRunnable
						// instead of waiting for a task result.
						e.printStackTrace();
						this.trackInfoTask = null;
						this.gettingTrackInfo = null;
						if (handler != null)
						{
							handler.post(new TrackInfoRunnable(this, gettingInfo));
						}
						return;
					}
				}
				FetchStreamTask fileTask = new FetchStreamTask(fileListener);
				this.trackInfoTask = fileTask;
				fileTask.execute(new String[] { gettingInfo.url });
				return;
			}

			// The item has gone away, so clear the progress dialog
			if (handler != null)
			{
				// With no item left, the error runnable runs later on the handler, unless a lookup
				// has started by then.
				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						if (trackInfoTask == null)
						{
							new TrackInfoErrorRunnable(Audio446454.this).run();
						}
					}
				});
			}
		}
	}

	/**
	 * Example: the user asked for an alarm on row 5 without write-settings access. On returning
	 * from the settings screen with access granted, requestStoragePermissionAndSet(3, 5) runs;
	 * without access the request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == ACTIVITY_ALLOW_METADATA)
		{
			if (this.canWriteSettings())
			{
				// Replay the original request
				if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1)
				{
					this.requestStoragePermissionAndSet(this.pendingRequestCode,
							this.pendingTrackIndex);
				}
			}
			else
			{
				this.pendingRequestCode = -1;
				this.pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * A missing TelephonyManager counts as having telephony, so only a reported PHONE_TYPE_NONE
	 * hides the ringtone option.
	 */
	private boolean hasTelephony()
	{
		TelephonyManager manager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Checks in order that external storage is mounted, that a playlist and a valid row exist,
	 * that the item is not a live stream, and, for ringtones, that the device has telephony. The
	 * first failed check shows a toast. If all pass, SetRingtoneService gets the item, the list
	 * folder and the RingtoneManager type.
	 */
	private void setAsRingtoneOrSound(int position, int type)
	{
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			if (this.playlist != null)
			{
				AudioItem curr = null;
				if (this.playlist.isValidIndex(position))
				{
					curr = this.playlist.get(position);
				}
				if (curr != null)
				{
					// A live stream can't be used as a sound
					if (curr.streamType.isLive())
					{
						String message = this.getString(R.string.unable_to_set_live_stream,
								this.getRingtoneTypeName(type));
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
						return;
					}

					// A ringtone can't be set on a device without telephony
					if (!this.hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
								.show();
						return;
					}

					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.torbetix.albumlengkap.nissasabyan.SetRingtoneService.AUDIO_ITEM", curr);
					intent.putExtra("com.torbetix.albumlengkap.nissasabyan.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
					intent.putExtra("com.torbetix.albumlengkap.nissasabyan.SetRingtoneService.RINGTONE_TYPE", type);
					this.startService(intent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
						.show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this, this.getString(
				R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
	}

	/**
	 * Accepts only the three RingtoneManager types this class uses and throws for any other value.
	 */
	private String getRingtoneTypeName(int type)
	{
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				return this.getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return this.getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return this.getString(R.string.alarm_sound);
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
	}

	@Override
	protected void onUserLeaveHint()
	{
	}
	
	/**
	 * Appends any known artist, album and year to the title in parentheses, separated by commas,
	 * adds the URL after a space for remote items, and wraps the result in the listening_to
	 * format. Example: title Song, artist A, album B, no year and no URL gives Song (A, B) inside
	 * that format. Without a title, the URL alone is used.
	 */
	private String buildShareText(AudioItem item)
	{
		String shareText = "";
		if (item != null)
		{
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				// Include track metadata, if any
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean artistAvail = (artist != null && artist.length() > 0);
				boolean albumAvail = (album != null && album.length() > 0);
				boolean yearAvail = (year != null && year.length() > 0);
				if (artistAvail || albumAvail || yearAvail)
				{
					title += " (";
					if (artistAvail)
					{
						title += artist;
						if (albumAvail)
						{
							title += ", ";
							title += album;
						}
						if (yearAvail)
						{
							title += ", ";
							title += year;
						}
					}
					else if (albumAvail)
					{
						title += album;
						if (yearAvail)
						{
							title += ", ";
							title += year;
						}
					}
					else if (yearAvail)
					{
						title += year;
					}
					title += ")";
				}

				// For remote items, include the URL in the text
				if (item.hasUrl())
				{
					if (title.length() > 0)
					{
						shareText += title + " ";
					}
					shareText += item.url;
				}
				else
				{
					shareText = title;
				}
			}
			else
			{
				// Without a title, send the track URL if one exists
				String url = item.url;
				if (url != null && url.length() > 0)
				{
					shareText = item.url;
				}
			}
		}
		shareText = this.getString(R.string.listening_to, shareText);
		return shareText;
	}

	/**
	 * Dispatches control bar taps by view id. Play gives this list to the service and plays its
	 * current index. Previous and next drive the service only when it plays this list; otherwise
	 * they only move this list's cursor and redraw, so they never start playback.
	 */
	@Override
	public void onClick(View view)
	{
		if (view == null)
		{
			return;
		}
		int id = view.getId();
		if (id == R.id.play)
		{
			if (this.audioService != null)
			{
				this.audioService.setPlaylist(this.playlist);
				this.audioService.startIndex = 0;
				Intent intent = new Intent(this.audioService.getPlayAction(), null, this,
						this.audioService.getClass());
				intent.putExtra("com.torbetix.albumlengkap.nissasabyan.extra.TRACK_INDEX",
						this.playlist != null ? this.playlist.getCurrentIndex() : 0);
				intent.putExtra("com.torbetix.albumlengkap.nissasabyan.extra.PLAYER_TYPE", 0);
				this.startService(intent);

				// Event tracking
				getEventName();
				this.getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause)
		{
			if (this.audioService != null)
			{
				this.startService(new Intent(this.audioService.getPauseAction(), null, this,
						this.audioService.getClass()));
			}
		}
		else if (id == R.id.stop)
		{
			if (this.audioService != null)
			{
				this.startService(new Intent(this.audioService.getStopAction(), null, this,
						this.audioService.getClass()));
			}
		}
		else if (id == R.id.prev)
		{
			// isPlayingCurrentPlaylist also guarantees that audioService is non-null for the calls
			// below.
			if (this.isPlayingCurrentPlaylist())
			{
				this.startService(new Intent(this.audioService.getPrevAction(), null, this,
						this.audioService.getClass()));
				return;
			}
			if (this.playlist != null)
			{
				this.playlist.previous();
				RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else if (id == R.id.next)
		{
			if (this.isPlayingCurrentPlaylist())
			{
				this.startService(new Intent(this.audioService.getNextAction(), null, this,
						this.audioService.getClass()));
				return;
			}
			if (this.playlist != null)
			{
				this.playlist.advance(Playlist.Advance.MANUAL);
				RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else if (id == R.id.indicator_shuffle)
		{
			// Shuffle toggles between its two modes, and the toast reports the new state.
			if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
			{
				this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
						this.getString(R.string.audio_shuffle_is_on));
				return;
			}
			this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
					this.getString(R.string.audio_shuffle_is_off));
		}
		else if (id == R.id.indicator_repeat)
		{
			// Cycle through the repeat modes
			Playlist.RepeatMode repMode = this.getRepeatMode();
			// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each step.
			switch (repMode)
			{
				case OFF:
					this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
							this.getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
							this.getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					this.setRepeatMode(Playlist.RepeatMode.OFF,
							this.getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Expanding the refresh item's action view shows it as busy; refreshPending carries the
	 * request over when the menu is not built yet.
	 */
	private void showRefreshAction()
	{
		// If the menu item is ready, modify it now; otherwise do it once the menu is created
		if (this.refreshMenuItem != null)
		{
			MenuItem refreshItem = this.refreshMenuItem;
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			this.refreshPending = false;
		}
		else
		{
			this.refreshPending = true;
		}
	}

	/**
	 * Always clears refreshPending, even without a menu item, so a stale request is not replayed
	 * when the menu is next built.
	 */
	private void hideRefreshAction()
	{
		// Check to make sure we have the refresh action
		if (this.refreshMenuItem != null)
		{
			MenuItem refreshItem = this.refreshMenuItem;
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		this.refreshPending = false;
	}

	/**
	 * Updates the seek bar, times, title and play/pause buttons from the player service.
	 */
	private void updatePlayerUi()
	{
		// Looked up on every call because onStop clears the field, and nothing is updated when the
		// layout has no seek bar. When this list is the one playing, the bar is enabled and filled
		// from the service, the progress loop starts if it is playing, and a seek listener is
		// attached. Otherwise everything resets to 0:00 and no_track, and the list is redrawn.
		this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
		if (this.seekBar != null)
		{
			if (this.audioService != null && this.isPlayingCurrentPlaylist())
			{
				this.seekBar.setEnabled(true);

				if (this.audioService.hasTrack())
				{
					// The maximum is the service duration, so progress and maximum use the
					// service's own units.
					this.seekBar.setMax(audioService.getDuration());
					
					// The now-playing text replaces only an empty or no_track title, or any title
					// while the view has not been looked up yet.
					if (this.titleView == null || this.statusText == null
							|| this.statusText.equals(getString(R.string.no_track)))
					{
						this.setTrackTitle(audioService.getNowPlayingText());
					}
					int pos = this.audioService.getPosition();
					if (pos != -1)
					{
						this.seekBar.setProgress(pos);
						this.setCurrentTime(TimeFormat.format(pos));
					}
					else
					{
						this.seekBar.setProgress(0);
						this.setCurrentTime("0:00");
					}
					int dur = this.audioService.getDuration();
					if (dur != -1)
					{
						this.setTotalTime(TimeFormat.format(dur));
					}
					else
					{
						this.setTotalTime("0:00");
					}
					if (this.audioService.isPlaying())
					{
						this.seekBar.postDelayed(this.progressUpdater, 1000);
					}
				}
				else
				{
					this.seekBar.setProgress(0);
				}
				// A new listener is set on every call. Only user drags seek the player, and only
				// while the service plays this list, but the time text follows the drag whenever
				// the service is bound.
				this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						if (fromUser)
						{
							if (audioService != null)
							{
								if (isPlayingCurrentPlaylist())
								{
									audioService.seekTo(progress);
								}
								setCurrentTime(TimeFormat.format(progress));
							}
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar arg0)
					{
					}

					@Override
					public void onStopTrackingTouch(SeekBar arg0)
					{
					}
				});
				this.updatePlayPauseButtons(this.audioService.isPlaying());
			}
			else
			{
				this.seekBar.setEnabled(false);
				this.seekBar.setProgress(0);
				this.updatePlayPauseButtons(false);
				this.setCurrentTime("0:00");
				this.setTotalTime("0:00");
				this.setTrackTitle(this.getString(R.string.no_track));
				this.stopBlink();

				// Update the list in case the service has stopped
				RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * A request to load the playlist via the Playlist Manager.
	 * @param expiry Maximum age in milliseconds of a saved playlist.
	 */
	private void loadPlaylist(long expiry)
	{
		// The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the
		// receiver start an expansion.
		Intent intent = new Intent("com.torbetix.albumlengkap.nissasabyan.Audio446454.PlaylistManager.action.LOAD", null, this,
				Audio446454_PlaylistManager.class);
		intent.putExtra("com.torbetix.albumlengkap.nissasabyan.PlaylistManager.extra.FILENAME",
				"Audio446454_playlist.json");
		intent.putExtra("com.torbetix.albumlengkap.nissasabyan.PlaylistManager.extra.MAX_AGE_MILLISECS", expiry);
		this.startService(intent);
	}

	/**
	 * A request to the Playlist Manager to save the current playlist.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.torbetix.albumlengkap.nissasabyan.Audio446454.PlaylistManager.action.SAVE", null, this,
				Audio446454_PlaylistManager.class);
		intent.putExtra("com.torbetix.albumlengkap.nissasabyan.PlaylistManager.extra.FILENAME",
				"Audio446454_playlist.json");
		// The list goes through the manager's static slot and is set before the service starts,
		// since the intent carries only the file name.
		Audio446454_PlaylistManager.setCurrentPlaylist(this.playlist);
		this.startService(intent);
	}

	/**
	 * Helper to control the play and pause button visibility. Must be called on the UI thread.
	 * @param playing Whether we're currently playing or not.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		// We only show the pause button if the current service is using this playlist.
		boolean usePause = playing && this.isPlayingCurrentPlaylist();
		
		// Show the play button
		if (this.playButton == null)
		{
			// Play is hidden exactly when pause is shown, so when both views exist only one of
			// them is visible.
			this.playButton = (ImageButton) findViewById(R.id.play);
		}
		if (this.playButton != null)
		{
			if (usePause)
			{
				this.playButton.setVisibility(View.GONE);
			}
			else
			{
				this.playButton.setVisibility(View.VISIBLE);
			}
		}
		
		// ...and the pause button
		if (this.pauseButton == null)
		{
			this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}
		if (this.pauseButton != null)
		{
			if (usePause)
			{
				this.pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				this.pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Updates the shuffle icon for the shuffle mode. Call from the UI thread.
	 * @param playMode The shuffle mode being set
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode playMode)
	{
		ImageButton buttonShuffle = (ImageButton) this.findViewById(R.id.indicator_shuffle);
		if (buttonShuffle != null)
		{
			// SHUFFLE keeps the current drawable and only changes to the primary tint; the default
			// case shares the SEQUENTIAL branch.
			switch (playMode)
			{
				default:
				case SEQUENTIAL:
					buttonShuffle.setImageDrawable(this.getResources().getDrawable(
							R.drawable.ic_shuffle_black_24dp));
					buttonShuffle.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
					break;

				case SHUFFLE:
					buttonShuffle.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Updates the repeat icon for the repeat mode. Call from the UI thread.
	 * @param repMode The repeat mode being set
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repMode)
	{
		ImageView v = (ImageView) this.findViewById(R.id.indicator_repeat);
		if (v != null)
		{
			switch (repMode)
			{
				default:
				case OFF:
					v.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					v.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
					break;

				case ONE_TRACK:
					v.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					v.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
					break;

				case ALL_TRACKS:
					v.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					v.setColorFilter(ThemeAttrs.getColor(this, R.attr.colorPrimary));
					v.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Show a toast with the supplied message. Use on the UI thread.
	 */
	private void showToast(String message)
	{
		// A null or empty message shows nothing.
		if (message != null && message.length() > 0)
		{
			if (this.toast == null)
			{
				// Created on first use with empty text and reused for later messages.
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (this.toast != null)
			{
				this.toast.setText(message);
				this.toast.show();
			}
		}
	}

	private void setTotalTime(String text)
	{
		// The view is cached after its first lookup; onStop clears only titleView and seekBar.
		if (this.totalTimeView == null)
		{
			this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
		}
		if (this.totalTimeView != null)
		{
			this.totalTimeView.setText(text);
		}
	}

	private void setCurrentTime(String text)
	{
		if (this.currentTimeView == null)
		{
			this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
		}
		if (this.currentTimeView != null)
		{
			this.currentTimeView.setText(text);
		}
	}

	private void setTrackTitle(String text)
	{
		// statusText is stored even when the view is missing, so the text is still saved and
		// compared later.
		this.statusText = text;
		if (this.titleView == null)
		{
			this.titleView = (TextView) this.findViewById(R.id.track_title);
		}
		if (this.titleView != null)
		{
			this.titleView.setText(text);
		}
	}
	
	/**
	 * Acts only after setCurrentTime has looked up the current-time view.
	 */
	private void stopBlink()
	{
		// Stop blinking the current time and leave it visible
		if (this.blinkTimer != null)
		{
			if (this.currentTimeView != null)
			{
				this.blinkTimer.stop();
				this.currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Hands a loaded playlist to the player service, keeping the service's current track
	 * when it plays the same playlist.
	 */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Callers assign newPlaylist to this.playlist first, so the isEqualTo test compares the
		// service's list with the new one. A differing list that does not match leaves the service
		// untouched. A matching one keeps the service's current track: its own index is used
		// unless it is -1 or points at a different item, in which case the current item is looked
		// up in the new list by item and then by URL. Example: index -1 with the current URL at
		// row 2 of the new list makes row 2 current.
		if (this.audioService != null && newPlaylist != null)
		{
			Playlist curr = this.audioService.getPlaylist();
			if (curr != null)
			{
				Playlist.prepareMatch();
				if (!curr.isEqualTo(this.playlist))
				{
					if (!curr.matches(newPlaylist))
					{
						return;
					}
					int index = curr.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(curr.get(index), this.audioService.getCurrentItem()))
					{
						AudioItem currentItem = this.audioService.getCurrentItem();
						if (currentItem != null)
						{
							index = newPlaylist.indexOf(currentItem);
							if (index == -1)
							{
								index = newPlaylist.indexOfUrl(currentItem.url);
							}
						}
						else
						{
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new list takes over the service's playback state before it replaces the old
				// list.
				newPlaylist.playerState = this.audioService.getState();
			}
			this.audioService.setPlaylist(newPlaylist);
			this.audioService.startIndex = 0;
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!"com.torbetix.albumlengkap.nissasabyan.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.torbetix.albumlengkap.nissasabyan.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Mirrors player broadcasts in the control bar and ignores all of them while the service is
	 * missing or playing another list. STATE_CHANGED switches on the state name and then redraws
	 * the list, POSITION_CHANGED moves the seek bar, NOW_PLAYING_TEXT_CHANGED sets the title, and
	 * ERROR shows its message as the title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Bail if the player is not using this activity's playlist
			String action = intent.getAction();
			if (!isPlayingCurrentPlaylist())
			{
				return;
			}
			if ("com.torbetix.albumlengkap.nissasabyan.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("com.torbetix.albumlengkap.nissasabyan.extra.STATE");
				intent.getIntExtra("com.torbetix.albumlengkap.nissasabyan.extra.PLAYER_TYPE", 0);
				
				// The state extra must be the name of an AudioService.State constant; valueOf
				// throws for anything else.
				switch (AudioService.State.valueOf(state))
				{
					case Stopped:
						// Reset the seek bar, locating it if needed
						if (seekBar == null)
						{
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						stopBlink();
						
						// Clear the track title unless it already shows "no track"
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;
						
					// Playing does a full refresh, which also restarts the progress loop.
					case Playing:
						// Make sure the UI widgets are in sync
						updatePlayerUi();
						
						updatePlayPauseButtons(true);
						stopBlink();
						break;
						
					// Paused keeps the last position and starts blinking the time.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkTimer != null)
						{
							blinkTimer.start();
						}
						break;
						
					// Preparing already shows the pause button and resets the time before playback
					// begins.
					case Preparing:
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlink();
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;

					default:
						break;
				}
				
				// Update the list
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.torbetix.albumlengkap.nissasabyan.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					int pos = intent.getIntExtra("com.torbetix.albumlengkap.nissasabyan.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);
					setCurrentTime(TimeFormat.format(pos));
				}
			}
			else if ("com.torbetix.albumlengkap.nissasabyan.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String trackTitle;
				String nowPlayingText = intent.getStringExtra("com.torbetix.albumlengkap.nissasabyan.extra.NOW_PLAYING_TEXT");
				// Empty text becomes no_track. Text that arrives while the service is stopped
				// blanks the title instead, unless the title already reads no_track.
				if (nowPlayingText == null || nowPlayingText.length() == 0)
				{
					trackTitle = getString(R.string.no_track);
				}
				else
				{
					trackTitle = nowPlayingText;
					if (audioService != null)
					{
						if (audioService.getState() == AudioService.State.Stopped
								&& statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							trackTitle = "";
						}
					}
				}
				setTrackTitle(trackTitle);
			}
			else if ("com.torbetix.albumlengkap.nissasabyan.broadcast.TRACK_CHANGED".equals(action))
			{
				// Nothing to do here currently
			}
			else if ("com.torbetix.albumlengkap.nissasabyan.broadcast.ERROR".equals(action))
			{
				String err = intent.getStringExtra("com.torbetix.albumlengkap.nissasabyan.extra.ERROR_MESSAGE");
				if (err != null)
				{
					setTrackTitle(err);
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
	 * Handles the playlist manager's results. LOADED and EXPANDED both adopt the manager's list
	 * with the saved shuffle and repeat modes, sync it with the service and redraw. LOADED also
	 * saves the list back and refreshes the control bar, while EXPANDED ends the refresh progress.
	 * NOT_LOADED starts an expansion, and an expansion error hides the progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.torbetix.albumlengkap.nissasabyan.Audio446454.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Hand the loaded list to the service only if it has no playlist or the same one
				boolean updateService = true;
				// Decided against the old list before it is replaced: the service is updated when
				// it has no list or one that matches the old list, and never when it is unbound.
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist))
				{
					updateService = false;
				}
				
				// The modes are read before the swap so the loaded list gets the user's saved
				// choices instead of its own.
				Playlist.RepeatMode repMode = getRepeatMode();
				Playlist.ShuffleMode shuffMode = getShuffleMode();
				Playlist loaded = Audio446454_PlaylistManager.getCurrentPlaylist();
				if (loaded != null)
				{
					// Always switch to the list from the manager
					playlist = loaded;
					playlist.repeatMode = repMode;
					playlist.shuffleMode = shuffMode;

					syncServicePlaylist(playlist);

					// Refresh the adapter
					refreshAdapter();

					// Update the shuffle/repeat indicator images
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					savePlaylist();

					if (updateService)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					// After merging player data, update everything
					updatePlayerUi();

					// If paused, start blinking the time
					if (audioService != null && isPlayingCurrentPlaylist()
							&& audioService.getState() == AudioService.State.Paused)
					{
						if (blinkTimer != null)
						{
							blinkTimer.start();
						}
					}
				}
			}
			else if ("com.torbetix.albumlengkap.nissasabyan.Audio446454.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No saved list, so expand it again
				expandPlaylist();
			}
			else if ("com.torbetix.albumlengkap.nissasabyan.Audio446454.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Hand the expanded list to the service only if it has no playlist or the same one
				boolean updateService = true;
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist))
				{
					updateService = false;
				}
				
				Playlist.RepeatMode repMode = getRepeatMode();
				Playlist.ShuffleMode shuffMode = getShuffleMode();
				Playlist loaded = Audio446454_PlaylistManager.getCurrentPlaylist();
				if (loaded != null)
				{
					// Always switch to the list from the manager
					playlist = loaded;
					playlist.repeatMode = repMode;
					playlist.shuffleMode = shuffMode;

					syncServicePlaylist(playlist);

					// Refresh the adapter
					refreshAdapter();

					// Update the shuffle/repeat indicator images
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					if (updateService)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				hideRefreshAction();
			}
			else if ("com.torbetix.albumlengkap.nissasabyan.Audio446454.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
				// Nothing to do
			}
			else if ("com.torbetix.albumlengkap.nissasabyan.Audio446454.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String status = intent.getStringExtra("com.torbetix.albumlengkap.nissasabyan.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					PlaylistStatus s = PlaylistStatus.valueOf(status);
					switch (s)
					{
						case ERROR_SAVING:
							// Save and load errors end handling here with no change to the UI.
							return;
						case ERROR_LOADING:
							return;
						case ERROR_EXPANDING:
							// Hide the progress and show the refresh button
							hideRefreshAction();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Checks the cache service's per-URL records against the files on disk and against what the
	 * player is doing, off the UI thread, and reports whether anything changed. It reads the
	 * activity's fields directly, and its loops stop at the next isCancelled check after onStop
	 * cancels it.
	 */
	final class CacheStateTask extends AsyncTask<Object, Object, Object>
	{
		Audio446454 activity;

		@Override
		protected final Object doInBackground(Object... arg0)
		{
			boolean saveChanges = false;
			if (this.activity.playlist != null && this.activity.cacheService != null)
			{
				// With caching disabled, no file counts as present, so every cached flag is
				// cleared and DOWNLOADED entries fall back to NONE.
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				if (this.activity.audioService != null)
				{
					Playlist newPlaylist = this.activity.playlist;
					boolean onPlaylist = newPlaylist.matches(this.activity.audioService.getPlaylist());
					// When the service plays another list, current is AudioItem.empty(), and the
					// onPlaylist checks below keep any row from being marked as playing.
					AudioItem current = onPlaylist
							? this.activity.audioService.getCurrentItem()
							: AudioItem.empty();
					int count = this.activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						// Get the media item at each position and find its URL
						AudioItem item = this.activity.playlist.get(i);
						if (item != null)
						{
							String url = item.url;
							boolean equal = item.isSameAs(current);
							boolean isCaching = this.activity.cacheService.hasEntry(url);
							if (isCaching)
							{
								CacheItem cacheItem = this.activity.cacheService.getCacheItem(url);
								// Flagged as cached but the file is missing, so the flag is
								// cleared. Example: a cached file deleted outside the app is found
								// missing here and its flag is set to false.
								if (cacheItem.cached)
								{
									boolean fileExists = false;
									if (cacheEnabled && this.activity.cacheService != null)
									{
										if (cacheItem.fileName != null
												&& cacheItem.fileName.length() > 0)
										{
											File file = new File(
													this.activity.cacheService.getFilePath(
															cacheItem.fileName));
											if (file.exists())
											{
												fileExists = true;
											}
										}
									}
									if (!fileExists)
									{
										this.activity.cacheService.setFlag(url, false);
										saveChanges = true;
									}
								}
								else
								{
									// DOWNLOADED without the cached flag: the flag is set if the
									// file exists, otherwise the status is reset to NONE.
									if (cacheItem.status == CacheItem.Status.DOWNLOADED)
									{
										boolean fileExists = false;
										if (cacheEnabled && this.activity.cacheService != null)
										{
											if (cacheItem.fileName != null
													&& cacheItem.fileName.length() > 0)
											{
												File file = new File(
														this.activity.cacheService.getFilePath(
																cacheItem.fileName));
												if (file.exists())
												{
													fileExists = true;
												}
											}
										}
										if (fileExists)
										{
											this.activity.cacheService.setFlag(url, true);
										}
										else
										{
											this.activity.cacheService.setItemStatus(url, CacheItem.Status.NONE);
										}
										saveChanges = true;
									}
								}

								// Start queued downloads when allowed
								CacheItem.Status cacheState = cacheItem.status;
								// Queued entries start downloading only when auto-download is on
								// and the item is downloadable and not live.
								if (autoDownload
										&& cacheState == CacheItem.Status.QUEUED)
								{
									if (item.isDownloadable() && !item.streamType.isLive())
									{
										this.activity.cacheService.download(item.url);
									}
								}
								else if (cacheState == CacheItem.Status.PLAYING
										|| cacheState == CacheItem.Status.STREAMING)
								{
									// A PLAYING or STREAMING record that is no longer the
									// service's current item of this list becomes STOPPED.
									if (!onPlaylist || !equal)
									{
										// No longer the playing item
										this.activity.cacheService.setItemStatus(url, CacheItem.Status.STOPPED);
										saveChanges = true;
									}
								}
							}

							// Mark the current item as playing, streaming or paused
							if (onPlaylist && equal)
							{
								// The current row is marked STREAMING or PLAYING while playing,
								// and PAUSED while paused, whether or not it had a cache entry
								// before.
								if (this.activity.audioService.isPlaying())
								{
									if (this.activity.audioService.isStreaming())
									{
										this.activity.cacheService.setItemStatus(url,
												CacheItem.Status.STREAMING);
									}
									else
									{
										this.activity.cacheService.setItemStatus(url,
												CacheItem.Status.PLAYING);
									}
									saveChanges = true;
								}
								else if (this.activity.audioService.isPaused())
								{
									// Paused
									this.activity.cacheService.setItemStatus(url, CacheItem.Status.PAUSED);
									saveChanges = true;
								}
							}
						}
					}
				}
				else
				{
					// Without a player service, only check the downloaded files
					int count = this.activity.playlist.size();
					// Without the player, only the file checks run. continue skips rows whose
					// records are already consistent, so saveChanges is set only after a real
					// change.
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						// Get the media item at each position and find its URL
						AudioItem item = this.activity.playlist.get(i);
						if (item != null)
						{
							String url = item.url;
							boolean isCaching = this.activity.cacheService.hasEntry(url);
							if (isCaching)
							{
								CacheItem cacheItem = this.activity.cacheService.getCacheItem(url);
								if (cacheItem.cached)
								{
									boolean fileExists = false;
									if (cacheEnabled && this.activity.cacheService != null)
									{
										if (cacheItem.fileName != null
												&& cacheItem.fileName.length() > 0)
										{
											File file = new File(
													this.activity.cacheService.getFilePath(
															cacheItem.fileName));
											if (file.exists())
											{
												fileExists = true;
											}
										}
									}
									if (fileExists)
									{
										continue;
									}
									else
									{
										this.activity.cacheService.setFlag(url, false);
									}
								}
								else
								{
									if (cacheItem.status == CacheItem.Status.DOWNLOADED)
									{
										boolean fileExists = false;
										if (cacheEnabled && this.activity.cacheService != null)
										{
											if (cacheItem.fileName != null
													&& cacheItem.fileName.length() > 0)
											{
												File file = new File(
														this.activity.cacheService.getFilePath(
																cacheItem.fileName));
												if (file.exists())
												{
													fileExists = true;
												}
											}
										}
										if (fileExists)
										{
											this.activity.cacheService.setFlag(url, true);
										}
										else
										{
											this.activity.cacheService.setItemStatus(url, CacheItem.Status.NONE);
										}
									}
									else
									{
										continue;
									}
								}
								saveChanges = true;
							}
						}
					}
				}
			}
			else if (this.activity.playlist != null)
			{
				AudioCacheService service = this.activity.cacheService;
			}
			// The changed flag, boxed to fit the task's Object result type.
			return new Boolean(saveChanges);
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			boolean changed = ((Boolean) result).booleanValue();
			// A cancelled task never redraws, and nothing redraws when no record changed.
			if (!isCancelled() && changed && this.activity.recyclerView != null)
			{
				// Update the adapter
				RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled()
		{
		}
	}
}
