/*
 * Drives AudioService under Robolectric by calling onStartCommand directly with play, pause, next
 * and stop intents, then advancing the main looper so the shadow media player's preparation,
 * completion and error callbacks run. A local broadcast receiver records each state, position,
 * text, track and error broadcast as a short string, and each test compares the exact sequence
 * with lists built by starting(). Every source reports a 1000 ms length unless a test registers
 * other media info or an exception for one URL. A test that installs a cache map through the
 * static putCacheMap puts null back afterwards so later tests start without it.
 */
package com.torbetix.albumlengkap.nissasabyan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

	/**
	 * Prefix shared by every action, broadcast and extra name the service uses; the receiver
	 * strips P + "broadcast." to get the short event names.
	 */
	private static final String P = "com.torbetix.albumlengkap.nissasabyan.";
	/**
	 * Track URLs; the shadow player keys exceptions and media info by data source, so A and B can
	 * fail or succeed independently.
	 */
	private static final String A = "http://127.0.0.1/a.mp3";
	private static final String B = "http://127.0.0.1/b.mp3";
	/**
	 * Length in milliseconds every source reports by default, so idle(LENGTH) runs a started track
	 * to its end.
	 */
	private static final int LENGTH = 1000;

	/**
	 * The broadcasts received, as "ACTION" or "ACTION:extra".
	 */
	private final List<String> events = new ArrayList<String>();
	/**
	 * Created fresh for each test in setUp.
	 */
	private AudioService service;

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Before
	public void setUp() {
		// Gives every source a 1000 ms length and zero preparation delay, so prepare finishes on
		// the next looper idle and no source is left without media info.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(LENGTH, 0));
		IntentFilter filter = new IntentFilter();
		// Only these five broadcasts are recorded; each action is P + "broadcast." + the name,
		// e.g. P + "broadcast.ERROR".
		for (String action : new String[] { "STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR" })
			filter.addAction(P + "broadcast." + action);
		// An intent matches only if the filter lists each of its categories, so a broadcast
		// carrying the default category would be dropped without this.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Turns P + "broadcast.STATE_CHANGED" into "STATE_CHANGED".
				String action = intent.getAction().substring((P + "broadcast.").length());
				// At most one extra is kept: state, then now-playing text, then error message,
				// each read only when the earlier one is absent; a seek position, when present,
				// replaces whatever was found, giving e.g. "POSITION_CHANGED:300".
				String extra = intent.getStringExtra(P + "extra.STATE");
				if (extra == null)
					extra = intent.getStringExtra(P + "extra.NOW_PLAYING_TEXT");
				if (extra == null)
					extra = intent.getStringExtra(P + "extra.ERROR_MESSAGE");
				if (intent.hasExtra(P + "extra.SEEK_POSITION"))
					extra = String.valueOf(intent.getIntExtra(P + "extra.SEEK_POSITION", -1));
				events.add(extra != null ? action + ":" + extra : action);
			}
		}, filter);
		// setupService creates the service and runs onCreate, as starting it on a device would.
		service = Robolectric.setupService(AudioService.class);
	}

	/**
	 * Two tracks, A then B, with titles "A" and "B", which are the texts NOW_PLAYING_TEXT_CHANGED
	 * reports.
	 */
	private static Playlist playlist(String id, Playlist.RepeatMode repeatMode) {
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(id, "Test");
		builder.repeatMode = repeatMode;
		return builder.addTracks(new String[] { A, B }, new String[] { "A", "B" }, new String[] { "", "" },
				new String[] { "audio", "audio" }).build();
	}

	/**
	 * Calls onStartCommand directly instead of startService, then idles at zero time so posted
	 * work and immediate player callbacks finish before the test asserts.
	 */
	private void command(String action) {
		service.onStartCommand(new Intent(action, null, service, AudioService.class), 0, 1);
		idle(0);
	}

	/**
	 * The TRACK_INDEX extra picks the track in the current playlist; play(1) starts B.
	 */
	private void play(int index) {
		service.onStartCommand(new Intent(service.getPlayAction(), null, service, AudioService.class)
				.putExtra(P + "extra.TRACK_INDEX", index), 0, 1);
		idle(0);
	}

	/**
	 * Advances the paused main looper's clock by millis and runs every task due by then, including
	 * the shadow player's scheduled completion and errors.
	 */
	private static void idle(int millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/**
	 * Events expected whenever a track is started: the track change, its title, Preparing, then
	 * whatever the caller adds, such as "STATE_CHANGED:Playing".
	 */
	private static List<String> starting(String title, String... then) {
		List<String> list = new ArrayList<String>(Arrays.asList("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED:" + title,
				"STATE_CHANGED:Preparing"));
		list.addAll(Arrays.asList(then));
		return list;
	}

	@Test
	public void playsPausesResumesSkipsAndStops() {
		Playlist list = playlist("list", Playlist.RepeatMode.OFF);
		service.setPlaylist(list);

		play(0);
		assertEquals(starting("A", "STATE_CHANGED:Playing"), events);
		assertEquals("A", service.getNowPlayingText());
		assertEquals(AudioService.State.Playing, list.playerState);
		// With no cache map installed the http track counts as streaming;
		// downloadedTrackPlaysFromTheCacheFile shows the opposite case.
		assertTrue(service.isStreaming());
		assertEquals(LENGTH, service.getDuration());

		events.clear();
		command(service.getPauseAction());
		assertEquals(Arrays.asList("STATE_CHANGED:Paused"), events);

		// PLAY for the paused track resumes it rather than starting it again.
		events.clear();
		play(0);
		assertEquals(Arrays.asList("STATE_CHANGED:Playing"), events);

		events.clear();
		command(service.getNextAction());
		assertEquals(starting("B", "STATE_CHANGED:Playing"), events);
		assertEquals(1, list.getCurrentIndex());

		// Next on the last track with repeat off stays where it is.
		events.clear();
		command(service.getNextAction());
		assertEquals(new ArrayList<String>(), events);

		// Runs B for 300 ms before stopping; the stop broadcasts only the state, after which the
		// service reports position -1 and the playlist's state is Stopped.
		idle(300);
		command(service.getStopAction());
		assertEquals(Arrays.asList("STATE_CHANGED:Stopped"), events);
		assertEquals(-1, service.getPosition());
		assertEquals(AudioService.State.Stopped, list.playerState);
	}

	@Test
	public void playAfterStopKeepsThePositionUnlessToldNotTo() {
		service.setPlaylist(playlist("list", Playlist.RepeatMode.OFF));
		// B plays for 300 ms and is stopped, so there is a position to keep for the replay below.
		play(1);
		idle(300);
		command(service.getStopAction());

		events.clear();
		play(1);
		// The replay prepares B again and then seeks to the kept 300 ms, which shows up as a
		// position broadcast after Playing.
		assertEquals(starting("B", "STATE_CHANGED:Playing", "POSITION_CHANGED:300"), events);
		assertEquals(300, service.getPosition());

		command(service.getStopAction());
		service.setKeepPosition(false);
		play(1);
		assertEquals(0, service.getPosition());
	}

	@Test
	public void endOfTrackAdvancesByTheRepeatMode() {
		Playlist list = playlist("list", Playlist.RepeatMode.ALL_TRACKS);
		service.setPlaylist(list);
		// Starts on B, the last track, so the end of the first run tests wrap-around.
		play(1);

		// ALL_TRACKS: the last track is followed by the first.
		events.clear();
		// B ends at 1000 ms; with ALL_TRACKS the index wraps from 1 to 0 and A starts.
		idle(LENGTH);
		assertEquals(starting("A", "STATE_CHANGED:Playing"), events);
		assertEquals(0, list.getCurrentIndex());

		// ONE_TRACK: the track starts again.
		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		events.clear();
		idle(LENGTH);
		assertEquals(starting("A", "STATE_CHANGED:Playing"), events);
		assertEquals(0, list.getCurrentIndex());

		// OFF: on to the next track, and after the last one the player stops.
		service.setRepeatMode(Playlist.RepeatMode.OFF);
		// A ends and B starts (index 1); when B then ends with nothing after it, the player stops
		// and the index becomes -1.
		idle(LENGTH);
		assertEquals(1, list.getCurrentIndex());
		events.clear();
		idle(LENGTH);
		assertEquals(Arrays.asList("STATE_CHANGED:Stopped"), events);
		assertEquals(-1, list.getCurrentIndex());
	}

	@Test
	public void unplayableSourceIsReportedAsError() {
		// setDataSource for B throws at once, while A prepares normally and then fails 500 ms into
		// playback.
		ShadowMediaPlayer.addException(DataSource.toDataSource(B), new IOException("unplayable"));
		ShadowMediaPlayer.MediaInfo broken = new ShadowMediaPlayer.MediaInfo(LENGTH, 0);
		broken.scheduleErrorAtOffset(500, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(A), broken);
		service.setPlaylist(playlist("list", Playlist.RepeatMode.OFF));

		// setDataSource fails at once.
		play(1);
		// The failing start still broadcasts the track and its title but never Preparing; the
		// state goes straight to Stopped and the message names the title.
		assertEquals(Arrays.asList("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED:B", "STATE_CHANGED:Stopped",
				"ERROR:Unable to play B"), events);

		// The player reports an error while playing.
		play(0);
		events.clear();
		idle(500);
		assertEquals(Arrays.asList("STATE_CHANGED:Stopped", "ERROR:Unable to play A"), events);
	}

	@Test
	public void downloadedTrackPlaysFromTheCacheFile() throws IOException {
		// Marks B as downloaded at a temporary file and makes B's URL throw, so the Playing state
		// below is reached only if the service opens the file path rather than the URL.
		File file = folder.newFile("b.mp3");
		AudioCacheMap cache = new AudioCacheMap(null);
		cache.setFilePath(B, file.getPath());
		cache.setStatus(B, CacheItem.Status.DOWNLOADED);
		AudioCacheService.putCacheMap("audio_cache.dat", cache);
		ShadowMediaPlayer.addException(DataSource.toDataSource(B), new IOException("offline"));
		try {
			service.setPlaylist(playlist("list", Playlist.RepeatMode.OFF));
			play(1);
			assertEquals(AudioService.State.Playing, service.getState());
			assertFalse(service.isStreaming());
		} finally {
			// Runs even when an assertion fails, so the installed map cannot reach other tests.
			AudioCacheService.putCacheMap("audio_cache.dat", null);
		}
	}

	@Test
	public void playForAnotherPlaylistLoadsItFirst() {
		// The current playlist has id "other", so a PLAY naming "list" does not match it; the
		// service is expected to send the load intent and play nothing until the list arrives.
		Application app = RuntimeEnvironment.getApplication();
		Intent load = Audio446417_PlaylistManager.createLoadIntent(app, "Audio446417_playlist.json");
		service.setPlaylist(playlist("other", Playlist.RepeatMode.OFF));
		// Drops services recorded during setup, so getNextStartedService returns the one the PLAY
		// triggered.
		shadowOf(app).clearStartedServices();

		// PLAYLIST_LOAD_INTENT wraps the manager's load intent in a PendingIntent the service can
		// fire.
		service.onStartCommand(new Intent(P + "audio.action.PLAY", null, app, AudioService.class)
				.putExtra(P + "extra.TRACK_INDEX", 1)
				.putExtra(P + "extra.PLAYER_TYPE", 0)
				.putExtra(P + "extra.PLAYLIST_ID", "list")
				.putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, PendingIntent.FLAG_IMMUTABLE)), 0, 1);
		idle(0);
		assertEquals(load.getAction(), shadowOf(app).getNextStartedService().getAction());
		assertEquals(new ArrayList<String>(), events);

		// The manager hands over the loaded list from its worker thread.
		Playlist loaded = playlist("list", Playlist.RepeatMode.OFF);
		// Static entry point; once the looper runs, the service takes this list as its own and
		// plays the pending index 1, which is B.
		AudioService.onPlaylistLoaded(loaded);
		idle(0);
		assertSame(loaded, service.getPlaylist());
		assertEquals(starting("B", "STATE_CHANGED:Playing"), events);
	}
}
