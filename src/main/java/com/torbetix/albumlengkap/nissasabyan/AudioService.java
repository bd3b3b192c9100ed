package com.torbetix.albumlengkap.nissasabyan;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;

/**
 * Plays the current playlist with a MediaPlayer. The screens bind to it (START) and command it
 * with PLAY, PAUSE, STOP, PREV and NEXT intents; every change is broadcast through the
 * LocalBroadcastManager with CATEGORY_DEFAULT.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener
{
	public enum State { Preparing, Playing, Paused, Stopped }

	private static final String PREFIX = "com.torbetix.albumlengkap.nissasabyan.";
	private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
	private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
	private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
	private static final String ACTION_PREV = PREFIX + "audio.action.PREV";
	private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
	private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
	private static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
	private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
	/**
	 * The cache file the screens make current in AudioCacheService.
	 */
	private static final String CACHE_FILE_NAME = "audio_cache.dat";
	private static final String CHANNEL_ID = "audio_player";

	/**
	 * The running service, for the playlist managers' static hooks.
	 */
	private static volatile AudioService instance;

	/**
	 * Played when a PLAY intent names no valid track.
	 */
	public int startIndex;

	private Playlist playlist;
	private MediaPlayer player;
	private State state = State.Stopped;
	private AudioItem currentItem;
	private boolean streaming;
	private int playerType;
	private boolean keepPosition = true;
	/**
	 * Where the current track was stopped, -1 when it was not stopped by STOP.
	 */
	private int resumePosition = -1;
	private int startPosition = -1;
	/**
	 * A PLAY for a playlist the service does not hold waits here until the manager loads it.
	 */
	private String pendingPlaylistId;
	private int pendingIndex;
	private Handler handler;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Called by the playlist managers (on their worker thread) with a freshly loaded playlist; a
	 * waiting PLAY for that playlist starts now.
	 */
	static void onPlaylistLoaded(final Playlist p)
	{
		final AudioService service = instance;
		if (service != null)
		{
			service.handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					if ((service.pendingPlaylistId != null) && service.pendingPlaylistId.equals(p.id))
					{
						service.pendingPlaylistId = null;
						service.setPlaylist(p);
						service.play(service.pendingIndex);
					}
				}
			});
		}
	}

	/**
	 * Called by the playlist managers with a playlist an expanded one replaces; the service lets
	 * go of it unless it is playing or paused in it.
	 */
	static void releasePlaylist(final Playlist p)
	{
		final AudioService service = instance;
		if (service != null)
		{
			service.handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					if ((service.playlist == p) && (service.state == State.Stopped))
					{
						service.playlist = null;
						service.currentItem = null;
					}
				}
			});
		}
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		instance = this;
		handler = new Handler(Looper.getMainLooper());
		broadcastManager = LocalBroadcastManager.getInstance(this);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW);
			((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
		}
	}

	@Override
	public void onDestroy()
	{
		releasePlayer();
		handler.removeCallbacksAndMessages(null);
		instance = null;
		super.onDestroy();
	}

	/**
	 * The bind intent (START, or a PLAY intent) is not acted on.
	 */
	@Override
	public IBinder onBind(Intent intent)
	{
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		String action = intent.getAction();
		if (ACTION_PLAY.equals(action))
		{
			play(intent);
		}
		else if (ACTION_PAUSE.equals(action))
		{
			pause();
		}
		else if (ACTION_STOP.equals(action))
		{
			resumePosition = getPosition();
			halt();
		}
		else if (ACTION_PREV.equals(action) && (playlist != null))
		{
			playlist.previous();
			start(playlist.getCurrentIndex(), -1);
		}
		else if (ACTION_NEXT.equals(action) && (playlist != null))
		{
			int index = playlist.getCurrentIndex();
			playlist.advance(Playlist.Advance.MANUAL);
			if (playlist.getCurrentIndex() != index)
			{
				start(playlist.getCurrentIndex(), -1);
			}
		}
		return START_NOT_STICKY;
	}

	/**
	 * A PLAY that names a playlist the service does not hold (the download-and-play intent) has
	 * the manager load it first; onPlaylistLoaded plays the track then.
	 */
	private void play(Intent intent)
	{
		playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
		int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
		String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
		pendingPlaylistId = null;
		if ((playlistId != null) && ((playlist == null) || !playlistId.equals(playlist.id)))
		{
			pendingPlaylistId = playlistId;
			pendingIndex = index;
			try
			{
				((PendingIntent) intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT)).send();
			}
			catch (PendingIntent.CanceledException e)
			{
				pendingPlaylistId = null;
			}
			return;
		}
		play(index);
	}

	/**
	 * The track paused or playing already goes on; any other starts from the beginning, or from
	 * where STOP left it when the position is kept.
	 */
	private void play(int index)
	{
		if (playlist == null) { return; }
		if (!playlist.isValidIndex(index)) { index = startIndex; }
		boolean keep = keepPosition;
		keepPosition = true;
		AudioItem item = playlist.get(index);
		if (item == null) { return; }
		if ((state != State.Stopped) && AudioItem.areSame(item, currentItem))
		{
			playlist.setCurrentIndex(index);
			if (state == State.Paused)
			{
				player.start();
				setState(State.Playing);
			}
			return;
		}
		start(index, (keep && AudioItem.areSame(item, currentItem)) ? resumePosition : -1);
	}

	private void start(int index, int position)
	{
		AudioItem item = playlist.get(index);
		if (item == null) { return; }
		releasePlayer();
		playlist.setCurrentIndex(index);
		currentItem = item;
		startPosition = position;
		resumePosition = -1;
		send(new Intent(PREFIX + "broadcast.TRACK_CHANGED"));
		send(new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED").putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", getNowPlayingText()));
		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		player.setOnSeekCompleteListener(this);
		try
		{
			setDataSource(item);
			setState(State.Preparing);
			player.prepareAsync();
		}
		catch (IOException e)
		{
			fail();
		}
	}

	/**
	 * Assets come from the playlist's folder, a downloaded file from the cache, anything else is
	 * streamed from its URL.
	 */
	private void setDataSource(AudioItem item) throws IOException
	{
		streaming = false;
		if (item.isAsset())
		{
			String path = TextUtils.isEmpty(playlist.folder) ? item.url : playlist.folder + "/" + item.url;
			AssetFileDescriptor fd = getAssets().openFd(path);
			player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
			fd.close();
			return;
		}
		AudioCacheMap cache = AudioCacheService.getCacheMap(CACHE_FILE_NAME);
		if ((cache != null) && cache.isDownloaded(item.url) && new File(cache.getFilePath(item.url)).exists())
		{
			player.setDataSource(cache.getFilePath(item.url));
			return;
		}
		streaming = true;
		player.setDataSource(item.url);
	}

	private void pause()
	{
		if (state == State.Playing)
		{
			player.pause();
			setState(State.Paused);
		}
	}

	/**
	 * Releases the player and stops; the service ends once nothing is bound.
	 */
	private void halt()
	{
		releasePlayer();
		setState(State.Stopped);
		stopSelf();
	}

	private void fail()
	{
		halt();
		send(new Intent(PREFIX + "broadcast.ERROR").putExtra(PREFIX + "extra.ERROR_MESSAGE", getString(R.string.unable_to_play_track, getNowPlayingText())));
	}

	private void releasePlayer()
	{
		if (player != null)
		{
			player.release();
			player = null;
		}
	}

	private void setState(State newState)
	{
		state = newState;
		if (playlist != null) { playlist.playerState = newState; }
		send(new Intent(PREFIX + "broadcast.STATE_CHANGED").putExtra(PREFIX + "extra.STATE", newState.name()).putExtra(EXTRA_PLAYER_TYPE, playerType));
		if (isActive())
		{
			startForeground(R.id.audio_player_notification, new NotificationCompat.Builder(this, CHANNEL_ID)
				.setSmallIcon(android.R.drawable.ic_media_play)
				.setContentTitle(getNowPlayingText())
				.setOngoing(true)
				.build());
		}
		else
		{
			stopForeground(true);
		}
	}

	private void send(Intent intent)
	{
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager.sendBroadcast(intent);
	}

	@Override
	public void onPrepared(MediaPlayer mp)
	{
		if (startPosition > 0) { mp.seekTo(startPosition); }
		mp.start();
		setState(State.Playing);
	}

	/**
	 * The playlist's rules pick the next track; none left stops.
	 */
	@Override
	public void onCompletion(MediaPlayer mp)
	{
		playlist.advance(Playlist.Advance.AUTOMATIC);
		if (playlist.getCurrentIndex() == -1)
		{
			halt();
		}
		else
		{
			start(playlist.getCurrentIndex(), -1);
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra)
	{
		fail();
		return true;
	}

	@Override
	public void onSeekComplete(MediaPlayer mp)
	{
		send(new Intent(PREFIX + "broadcast.POSITION_CHANGED").putExtra(PREFIX + "extra.SEEK_POSITION", mp.getCurrentPosition()));
	}

	public void setPlaylist(Playlist p)
	{
		playlist = p;
	}

	public Playlist getPlaylist()
	{
		return playlist;
	}

	/**
	 * False makes the next PLAY start its track from the beginning even where STOP left it.
	 */
	public void setKeepPosition(boolean keep)
	{
		keepPosition = keep;
	}

	/**
	 * The track last started; it stays after a stop. Null when none.
	 */
	public AudioItem getCurrentItem()
	{
		return currentItem;
	}

	public boolean hasTrack()
	{
		return currentItem != null;
	}

	/**
	 * The current track's title, or the no-track text.
	 */
	public String getNowPlayingText()
	{
		return ((currentItem != null) && !TextUtils.isEmpty(currentItem.title)) ? currentItem.title : getString(R.string.no_track);
	}

	/**
	 * In ms; -1 while nothing is prepared or the length is unknown.
	 */
	public int getDuration()
	{
		return ((state == State.Playing) || (state == State.Paused)) ? player.getDuration() : -1;
	}

	/**
	 * In ms; -1 while nothing is prepared.
	 */
	public int getPosition()
	{
		return ((state == State.Playing) || (state == State.Paused)) ? player.getCurrentPosition() : -1;
	}

	public void seekTo(int position)
	{
		if ((state == State.Playing) || (state == State.Paused)) { player.seekTo(position); }
	}

	public State getState()
	{
		return state;
	}

	public boolean isPlaying()
	{
		return state == State.Playing;
	}

	public boolean isPaused()
	{
		return state == State.Paused;
	}

	public boolean isActive()
	{
		return (state == State.Preparing) || (state == State.Playing);
	}

	/**
	 * True when the current track plays from its remote URL rather than an asset or a cached file.
	 */
	public boolean isStreaming()
	{
		return streaming;
	}

	public void setRepeatMode(Playlist.RepeatMode mode)
	{
		if (playlist != null) { playlist.repeatMode = mode; }
	}

	public Playlist.RepeatMode getRepeatMode()
	{
		return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public Playlist.ShuffleMode getShuffleMode()
	{
		return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	public String getPlayAction()
	{
		return ACTION_PLAY;
	}

	public String getPauseAction()
	{
		return ACTION_PAUSE;
	}

	public String getStopAction()
	{
		return ACTION_STOP;
	}

	public String getPrevAction()
	{
		return ACTION_PREV;
	}

	public String getNextAction()
	{
		return ACTION_NEXT;
	}
}
