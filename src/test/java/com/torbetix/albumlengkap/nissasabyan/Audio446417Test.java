/*
 * Drives the Audio446417 album screen end to end: AppHost launches it, and each test acts through
 * the screen's buttons, seek bar, options menu or a row's context menu, then calls host.settle()
 * before checking the player service, the row views, toasts, dialogs or started intents. The
 * launch and stop hooks rebuild the host and screen for every test. They also clear the
 * "audio_cache.dat" cache map and Robolectric's DataSource state, so downloads and faked metadata
 * don't carry into the next test. The private helpers read a hidden text view as "" and pick
 * context menu items by their group id.
 */
package com.torbetix.albumlengkap.nissasabyan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.concurrent.atomic.AtomicInteger;

/** The jobs of the first album screen, through the screen as the app starts it on the host. */
@RunWith(RobolectricTestRunner.class)
public class Audio446417Test
{
	/**
	 * URL of the row 1 track; it is the key into the cache map and ends the text shared for that
	 * song.
	 */
	private static final String SONG = "http://localhost:8089/Audio446417/evening_song.mp3";

	private AppHost host;
	private ActivityController<Audio446417> controller;
	private Audio446417 screen;

	@Before public void launch() throws Exception
	{
		host = new AppHost();
		controller = host.launch(Audio446417.class);
		screen = controller.get();
	}

	@After public void stop()
	{
		// The finally block still stops the host and clears the cache map and DataSource when
		// tearing down the controller throws.
		try
		{
			controller.pause().stop().destroy();
		}
		finally
		{
			host.stop();
			// Sets the cache map of that name to null after each test, as the download and
			// cache-sync tests change it.
			AudioCacheService.putCacheMap("audio_cache.dat", null);
			// Undoes the file-descriptor transform that the bundled-track info test installs.
			DataSource.reset();
		}
	}

	private AudioService player()
	{
		return host.service(AudioService.class);
	}

	private View row(int position)
	{
		return AppHost.row(screen, position);
	}

	private String rowText(int position, int id)
	{
		TextView view = (TextView) row(position).findViewById(id);
		// Hidden views read as "", so an empty expected string in the asserts means the view is
		// not shown.
		return (view.getVisibility() == View.VISIBLE) ? view.getText().toString() : "";
	}

	/** The row's real context menu item of that group, or null when the menu doesn't offer it. */
	private MenuItem rowMenuItem(int position, int group)
	{
		return AppHost.rowMenuItem(screen, position, group);
	}

	private void choose(int position, int group)
	{
		// Selection goes through the screen's own onContextItemSelected, as a tap on the menu
		// would.
		screen.onContextItemSelected(rowMenuItem(position, group));
		host.settle();
	}

	private void click(int id)
	{
		screen.findViewById(id).performClick();
		host.settle();
	}

	private String text(int id)
	{
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** Text of a section of the shown track-info dialog; "" when the section is hidden. */
	private String info(int id)
	{
		TextView view = (TextView) ShadowDialog.getLatestDialog().findViewById(id);
		return (view.getVisibility() == View.VISIBLE) ? view.getText().toString() : "";
	}

	private String sharedText()
	{
		// Each call takes the next started activity, so shares must be read in the order they were
		// made.
		Intent sent = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		return sent.getStringExtra(Intent.EXTRA_TEXT);
	}

	@Test public void listShowsTheTracksWithTheExpandedPlaylistSongs()
	{
		assertEquals("Album 1", screen.getTitle().toString());
		assertEquals("Morning Chime", rowText(0, R.id.row_title));
		assertEquals("A short chime bundled with the app.", rowText(0, R.id.row_description));
		assertEquals("Live Radio", rowText(2, R.id.row_title));
		assertEquals("Online Song One", rowText(3, R.id.row_title));
		assertEquals("Online Song Two", rowText(4, R.id.row_title));
		// Five rows: Morning Chime, Evening Song and Live Radio, then the two playlist songs at
		// rows 3 and 4.
		assertEquals(5, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
		assertEquals("No track", text(R.id.track_title));
	}

	@Test public void controlsPlayPauseMoveOnAndSeek()
	{
		click(R.id.play);
		assertTrue(player().isPlaying());
		assertEquals("Morning Chime", text(R.id.track_title));
		assertEquals("0:30", text(R.id.time_total));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		assertEquals("Playing", rowText(0, R.id.row_status));

		SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
		// Progress 10000 with fromUser true seeks to 10000 ms; 10000 / 1000 is 10, shown as 0:10.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 10000, true);
		host.settle();
		assertEquals(10, player().getPosition() / 1000);
		assertEquals("0:10", text(R.id.time_current));

		// Next moves from row 0 to row 1, and prev moves back.
		click(R.id.next);
		assertEquals("Evening Song", text(R.id.track_title));
		click(R.id.prev);
		assertEquals("Morning Chime", text(R.id.track_title));

		click(R.id.pause);
		assertTrue(player().isPaused());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		assertEquals("Paused", rowText(0, R.id.row_status));

		click(R.id.stop);
		assertEquals(AudioService.State.Stopped, player().getState());
	}

	@Test public void shuffleAndRepeatIndicatorsCycleTheModes()
	{
		click(R.id.play);
		// The shuffle indicator toggles between SHUFFLE and SEQUENTIAL; the repeat indicator
		// cycles ONE_TRACK, ALL_TRACKS and then OFF.
		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, player().getShuffleMode());
		click(R.id.indicator_shuffle);
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, player().getShuffleMode());

		click(R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, player().getRepeatMode());
		click(R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, player().getRepeatMode());
		assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
		click(R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.OFF, player().getRepeatMode());

		// The options menu sets the same modes.
		shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, player().getRepeatMode());
		shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, player().getShuffleMode());
	}

	@Test public void trackInfoOfTheBundledTrackShowsItsTags()
	{
		// Every file descriptor maps to the key "asset", so the metadata added below is what the
		// retriever returns for the bundled track read through a descriptor.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
		DataSource asset = DataSource.toDataSource("asset");
		ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Nissa Sabyan");
		ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album 1");
		ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2018");

		// Group 6 opens the track-info dialog that info() reads.
		choose(0, 6);
		assertEquals("Morning Chime", info(R.id.title_text));
		assertEquals("Nissa Sabyan", info(R.id.artist_text));
		assertEquals("Album 1", info(R.id.album_text));
		assertEquals("2018", info(R.id.year_text));
		assertEquals("A short chime bundled with the app.", info(R.id.description_text));
		// The server-status section stays hidden for a bundled file.
		assertEquals("", info(R.id.shoutcast_text));
	}

	@Test public void trackInfoOfTheLiveStreamShowsItsServerStatus()
	{
		choose(2, 6);
		// For the live stream, the title gets a blank line and the song named by AppHost's status
		// page, and the status section lists that page's listener and bitrate figures.
		assertEquals("Live Radio\n\nEvening Prayer", info(R.id.title_text));
		assertEquals("Stream is online\nListeners: 7 (5 unique)\nPeak listeners: 12\nMaximum listeners: 100\nBitrate: 128 kbps",
				info(R.id.shoutcast_text));
		assertEquals("A live stream from the radio server.", info(R.id.description_text));
	}

	@Test public void unreachableStreamStillShowsItsInfoAndIsNotAskedAgain() throws Exception
	{
		// Binding port 0 on loopback picks a free port; closing it leaves nothing listening there,
		// so the stream's server can't be reached.
		ServerSocket probe = new ServerSocket(0, 0, InetAddress.getLoopbackAddress());
		int port = probe.getLocalPort();
		probe.close();
		((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(2).url = "http://127.0.0.1:" + port + "/live";

		choose(2, 6);
		// No dialog with id 3 is made for the failed request, and the info dialog is shown without
		// the status section.
		assertNull(shadowOf(screen).getDialogById(3));
		assertEquals("Live Radio", info(R.id.title_text));
		assertEquals("", info(R.id.shoutcast_text));
		ShadowDialog.getLatestDialog().dismiss();

		// The stream's server is up now, but the screen knows the stream as bad and doesn't ask.
		final AtomicInteger asked = new AtomicInteger();
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> {
			asked.incrementAndGet();
			byte[] body = AppHost.STATUS_PAGE.getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
		});
		server.start();
		try
		{
			choose(2, 6);
		}
		finally
		{
			server.stop(0);
		}
		assertEquals(0, asked.get());
		assertEquals("Live Radio", info(R.id.title_text));
		assertEquals("", info(R.id.shoutcast_text));
	}

	@Test public void setAsRingtoneWithPermissionGranted()
	{
		// Registers SetRingtoneServiceTest.MediaStoreStandIn under the MediaStore authority, so
		// inserting the ringtone has a provider to go to.
		Robolectric.setupContentProvider(SetRingtoneServiceTest.MediaStoreStandIn.class, MediaStore.AUTHORITY);
		shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

		// Group 1 is the row menu's set-as-ringtone item.
		choose(0, 1);
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE));
	}

	@Test public void writeSettingsRefusedLeavesTheRingtoneAlone()
	{
		Robolectric.setupContentProvider(SetRingtoneServiceTest.MediaStoreStandIn.class, MediaStore.AUTHORITY);
		shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// An errored WRITE_SETTINGS app op makes the screen prompt; the positive button leads to
		// the manage-write-settings screen for this package.
		shadowOf((AppOpsManager) screen.getSystemService(Context.APP_OPS_SERVICE))
				.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ERRORED);

		choose(0, 1);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.settle();
		Intent settings = shadowOf(screen).getNextStartedActivity();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		assertEquals("package:com.torbetix.albumlengkap.nissasabyan", settings.getDataString());

		// A cancelled result from that screen must leave no ringtone set.
		shadowOf(screen).receiveResult(settings, Activity.RESULT_CANCELED, null);
		host.settle();
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE));
	}

	@Test public void shareTellsWhatIsPlayingOrTheChosenRow()
	{
		shadowOf(screen).clickMenuItem(R.id.share);
		// With nothing chosen, share names the first track without a URL; sharing from row 1's
		// menu, and later while Evening Song is current, adds its URL.
		assertEquals("Listening to Morning Chime", sharedText());

		choose(1, 4);
		assertEquals("Listening to Evening Song " + SONG, sharedText());

		click(R.id.next);
		shadowOf(screen).clickMenuItem(R.id.share);
		assertEquals("Listening to Evening Song " + SONG, sharedText());
	}

	@Test public void refreshExpandsThePlaylistAgain()
	{
		RecyclerView.Adapter adapter = ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
		AudioItem before = ((PlaylistAdapter) adapter).getItem(3);
		shadowOf(screen).clickMenuItem(R.id.refresh);
		host.settle();
		assertEquals(5, adapter.getItemCount());
		assertEquals("Online Song One", rowText(3, R.id.row_title));
		// Refresh builds new row items: row 3 keeps its title but is a different object.
		assertTrue(before != ((PlaylistAdapter) adapter).getItem(3));
	}

	@Test public void rowMenuDownloadsAndDeletesTheSong()
	{
		// Group 12 downloads the row's song; once it is downloaded, the menu offers group 19,
		// which deletes the file and brings group 12 back.
		choose(1, 12);
		assertEquals("Downloaded", rowText(1, R.id.row_status));
		AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
		// The cache map records where the download went, keyed by the song's URL.
		File file = new File(cache.getFilePath(SONG));
		assertTrue(file.exists());
		assertNotNull(rowMenuItem(1, 19));

		choose(1, 19);
		assertFalse(file.exists());
		assertNull(rowMenuItem(1, 19));
		assertNotNull(rowMenuItem(1, 12));
	}

	@Test public void rowMenuPlaysPausesStopsAndResetsTheRow()
	{
		row(0).performClick();
		host.settle();
		assertTrue(player().isPlaying());

		// Group 16 pauses; after a seek to 10000 ms, group 18 returns the position to 0.
		choose(0, 16);
		assertTrue(player().isPaused());
		player().seekTo(10000);
		host.settle();
		choose(0, 18);
		assertEquals(0, player().getPosition());

		// Group 17 stops, and a stopped row's menu no longer offers it; group 14 then starts the
		// track again.
		choose(0, 17);
		assertEquals(AudioService.State.Stopped, player().getState());
		assertNull(rowMenuItem(0, 17));

		choose(0, 14);
		assertTrue(player().isPlaying());
		assertEquals("Playing", rowText(0, R.id.row_status));
	}

	@Test public void cacheSyncDropsTheFlagOfAVanishedFileOrUnmountedStorage()
	{
		// A restart with storage mounted keeps the download flag; with storage unmounted the flag
		// drops but the file stays.
		choose(1, 12);
		controller.pause().stop().restart().resume();
		host.settle();
		assertTrue(AudioCacheService.getCacheMap("audio_cache.dat").getItem(SONG).cached);
		controller.pause().stop();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		controller.restart().resume();
		host.settle();
		assertFalse(AudioCacheService.getCacheMap("audio_cache.dat").getItem(SONG).cached);
		assertTrue(new File(AudioCacheService.getCacheMap("audio_cache.dat").getFilePath(SONG)).exists());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		controller.pause().stop();
		// The flag is forced on with a path to a missing file; the sync on restart clears it and
		// the row shows no status.
		AudioCacheService.getCacheMap("audio_cache.dat").setFlag(SONG, true);
		AudioCacheService.getCacheMap("audio_cache.dat").setFilePath(SONG, "/nowhere/evening_song.mp3");
		controller.restart().resume();
		host.settle();
		assertFalse(AudioCacheService.getCacheMap("audio_cache.dat").getItem(SONG).cached);
		assertEquals("", rowText(1, R.id.row_status));
	}

	@Test public void stoppedBeforeItsServicesConnectItKeepsNoBinding()
	{
		// Stops again right after restart, before the services connect, and checks that no bound
		// connection is left.
		controller.pause().stop().restart().stop();
		assertTrue(shadowOf(host.app).getBoundServiceConnections().isEmpty());
		// Brings the screen back to resumed, so the teardown's pause, stop and destroy run in
		// their usual order.
		controller.restart().resume();
	}
}
