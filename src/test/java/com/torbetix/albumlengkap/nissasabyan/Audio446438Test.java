/*
 * Drives the Audio446438 screen the way AppHost launches it, acting through its buttons, seek bar,
 * options menu and row context menus. After host.settle() it checks the AudioService player, row
 * views, toasts, dialogs and started intents. Its helpers read hidden text views as null and list
 * a row's context menu as its group ids in order. They also fail a test outright when a wanted
 * group is absent. Setup builds a new host and screen per test; teardown destroys the screen,
 * stops the host and clears the "audio_cache.dat" map and DataSource state.
 */
package com.torbetix.albumlengkap.nissasabyan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The jobs of screen Audio446438, started on the app's host as the launcher starts it. */
@RunWith(RobolectricTestRunner.class)
public class Audio446438Test {
	/**
	 * Base URL of the online tracks; quiet_prayer.mp3 and live under it belong to rows 1 and 2.
	 */
	private static final String HOST = "http://localhost:8089/Audio446438/";

	private AppHost host;
	private ActivityController<Audio446438> controller;
	private Audio446438 screen;

	@Before
	public void launch() throws Exception {
		host = new AppHost();
		controller = host.launch(Audio446438.class);
		screen = controller.get();
	}

	@After
	public void stop() {
		controller.pause().stop().destroy();
		host.stop();
		// Resets the cache map and the DataSource transform that the download, cache-sync and
		// track-info tests change.
		AudioCacheService.putCacheMap("audio_cache.dat", null);
		DataSource.reset();
	}

	private AudioService player() {
		return host.service(AudioService.class);
	}

	private View row(int position) {
		return AppHost.row(screen, position);
	}

	/** The text of a visible TextView, null when it is hidden. */
	private static String text(View parent, int id) {
		TextView view = (TextView) parent.findViewById(id);
		// null rather than "" marks a hidden view, so assertNull checks that a section is not
		// shown.
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}

	private void click(int id) {
		screen.findViewById(id).performClick();
		host.settle();
	}

	/** The row's context menu as the screen and the adapter build it. */
	private ContextMenuBuilder menuOf(int position) {
		return AppHost.rowMenu(screen, position);
	}

	private List<Integer> rowMenuGroups(int position) {
		// Group ids in menu order let a test compare the whole menu a row offers.
		ContextMenuBuilder menu = menuOf(position);
		List<Integer> groups = new ArrayList<>();
		for (int i = 0; i < menu.size(); i++) {
			groups.add(menu.getItem(i).getGroupId());
		}
		return groups;
	}

	/** Picks the item of that group in the row's context menu. */
	private void rowMenu(int position, int group) {
		MenuItem item = AppHost.rowMenuItem(screen, position, group);
		// A missing item fails with the row and group named, instead of handing null to
		// onContextItemSelected.
		if (item == null) {
			fail("row " + position + " has no item of group " + group);
		}
		screen.onContextItemSelected(item);
		host.settle();
	}

	private String sharedText() {
		Intent sent = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		return sent.getStringExtra(Intent.EXTRA_TEXT);
	}

	@Test
	public void listShowsTheTracksWithTheOnlinePlaylistSongs() {
		assertEquals("Album 2", screen.getTitle());
		// Rows 0 to 4 in order; the adapter holds exactly these five.
		String[] titles = { "Soft Bell", "Quiet Prayer", "Radio Live", "Online Song One", "Online Song Two" };
		assertEquals(titles.length, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
		for (int i = 0; i < titles.length; i++) {
			assertEquals(titles[i], text(row(i), R.id.row_title));
		}
		assertEquals("No track", text(screen.getWindow().getDecorView(), R.id.track_title));
	}

	@Test
	public void playPauseNextPrevAndSeekDriveThePlayer() {
		View screenView = screen.getWindow().getDecorView();
		click(R.id.play);
		assertEquals(AudioService.State.Playing, player().getState());
		assertEquals("Soft Bell", text(screenView, R.id.track_title));
		// While playing, the play button is gone.
		assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
		assertEquals("Playing", text(row(0), R.id.row_status));

		click(R.id.next);
		assertEquals("Quiet Prayer", text(screenView, R.id.track_title));
		click(R.id.prev);
		// prev is checked through the player's current item rather than the title view.
		assertEquals("Soft Bell", player().getCurrentItem().title);

		click(R.id.pause);
		assertEquals(AudioService.State.Paused, player().getState());
		SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
		// Progress 5000 from the user seeks to 5000 ms, shown as 0:05.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 5000, true);
		host.settle();
		assertEquals(5000, player().getPosition());
		assertEquals("0:05", text(screenView, R.id.time_current));
	}

	@Test
	public void shuffleAndRepeatButtonsSwitchTheListsModes() {
		Playlist list = player().getPlaylist();
		click(R.id.indicator_shuffle);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, list.shuffleMode);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		click(R.id.indicator_shuffle);
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, list.shuffleMode);

		// Each repeat click moves to the next mode and toasts its matching text, from ONE_TRACK
		// through ALL_TRACKS to OFF.
		Playlist.RepeatMode[] modes = { Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF };
		String[] toasts = { "Repeating the current song", "Repeating all songs", "Repeat is off" };
		for (int i = 0; i < modes.length; i++) {
			click(R.id.indicator_repeat);
			assertEquals(modes[i], list.repeatMode);
			assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
		}
	}

	/**
	 * Asks for a row's track info and gives the info dialog's view. Robolectric prepares a managed
	 * dialog only when it creates it, so the dialog is removed first: then it is prepared on every
	 * show, as on Android.
	 */
	private View trackInfo(int position) {
		screen.removeDialog(2);
		// Group 6 is the row menu's track-info item.
		rowMenu(position, 6);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		return dialog.getWindow().getDecorView();
	}

	@Test
	public void trackInfoShowsTheFilesTagsAndTheStreamsStatistics() throws Exception {
		// Each file descriptor becomes the key "asset@" plus its offset, and the same key is built
		// from soft_bell.wav's real descriptor, so the metadata below reaches the bundled track.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		AssetFileDescriptor asset = screen.getAssets().openFd("Audio446438/soft_bell.wav");
		DataSource assetSource = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
		// The descriptor is needed only to build the key, so it is closed here.
		asset.close();
		ShadowMediaMetadataRetriever.addMetadata(assetSource, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Nissa Sabyan");
		ShadowMediaMetadataRetriever.addMetadata(assetSource, MediaMetadataRetriever.METADATA_KEY_YEAR, "2018");
		// Quiet Prayer is read by URL, so its album tag is keyed by that URL.
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(HOST + "quiet_prayer.mp3"), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Sholawat");

		View info = trackInfo(0);
		assertEquals("Soft Bell", text(info, R.id.title_text));
		assertEquals("Nissa Sabyan", text(info, R.id.artist_text));
		assertEquals("2018", text(info, R.id.year_text));
		// No album tag was added for soft_bell.wav, so that section is hidden.
		assertNull(text(info, R.id.album_text));
		assertEquals("A soft bell bundled with the app.", text(info, R.id.description_text));

		info = trackInfo(1);
		assertEquals("Quiet Prayer", text(info, R.id.title_text));
		assertEquals("Sholawat", text(info, R.id.album_text));
		assertNull(text(info, R.id.artist_text));

		info = trackInfo(2);
		// The title and status lines are joined with the platform line separator.
		String nl = System.getProperty("line.separator");
		// The stream's title adds a blank line and the song from AppHost's status page; the status
		// lines come from that page too.
		assertEquals("Radio Live" + nl + nl + "Evening Prayer", text(info, R.id.title_text));
		assertEquals("Stream is online" + nl + "Listeners: 7 (5 unique)" + nl + "Peak listeners: 12" + nl
				+ "Maximum listeners: 100" + nl + "Bitrate: 128 kbps", text(info, R.id.shoutcast_text));
		assertNull(text(info, R.id.year_text));
	}

	/** A status page server on that port (0: any). */
	private static HttpServer statusServer(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> {
			byte[] page = AppHost.STATUS_PAGE.getBytes("UTF-8");
			exchange.sendResponseHeaders(200, page.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(page);
			}
		});
		server.start();
		return server;
	}

	@Test
	public void unreachableStreamStillShowsItsInfoAndIsNotAskedAgain() throws Exception {
		// The manager loads a list whose live stream's server is down.
		HttpServer server = statusServer(0);
		// Starting and then stopping a server finds a free port that nothing listens on.
		int port = server.getAddress().getPort();
		server.stop(0);
		// A one-track list with the down stream replaces the current playlist; the PLAYLIST_LOADED
		// broadcast makes the screen load it, so that stream is row 0.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(Audio446438.class.getName(), "Radio");
		builder.addTracks(new String[] { "http://127.0.0.1:" + port + "/live" }, new String[] { "Radio Down" }, new String[] { "" }, new String[] { "live" });
		Audio446438_PlaylistManager.setCurrentPlaylist(builder.build());
		LocalBroadcastManager.getInstance(screen).sendBroadcast(new Intent(AppHost.P + "Audio446438.PlaylistManager.broadcast.PLAYLIST_LOADED").addCategory(Intent.CATEGORY_DEFAULT));
		host.settle();

		View info = trackInfo(0);
		assertEquals("Radio Down", text(info, R.id.title_text));
		assertNull(text(info, R.id.shoutcast_text));

		// Once the server is back, the stream known to be bad is not asked again.
		server = statusServer(port);
		try {
			info = trackInfo(0);
			assertEquals("Radio Down", text(info, R.id.title_text));
			assertNull(text(info, R.id.shoutcast_text));
		} finally {
			server.stop(0);
		}
	}

	private Uri ringtone() {
		return RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE);
	}

	@Test
	public void ringtoneIsSetWithBothPermissionsGrantedButNotFromALiveStream() {
		Robolectric.setupContentProvider(SetRingtoneServiceTest.MediaStoreStandIn.class, MediaStore.AUTHORITY);
		shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_SETTINGS, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Group 1 sets the ringtone; the live stream at row 2 is refused with a toast and leaves
		// the ringtone unset.
		rowMenu(2, 1);
		assertEquals("A live stream cannot be set as the ringtone.", ShadowToast.getTextOfLatestToast());
		assertNull(ringtone());
		rowMenu(0, 1);
		assertNotNull(ringtone());
	}

	/** Picks "Set as ringtone" without WRITE_SETTINGS, accepts the prompt and gives the settings screen's request. */
	private Intent askForWriteSettings() {
		Robolectric.setupContentProvider(SetRingtoneServiceTest.MediaStoreStandIn.class, MediaStore.AUTHORITY);
		AppOpsManager appOps = host.app.getSystemService(AppOpsManager.class);
		shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ERRORED);
		shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		rowMenu(0, 1);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.settle();
		// The settings screen is started for a result, and that request is what receiveResult
		// answers.
		ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, request.intent.getAction());
		assertEquals("package:" + host.app.getPackageName(), request.intent.getDataString());
		return request.intent;
	}

	@Test
	public void refusedWriteSettingsLeavesTheRingtoneAlone() {
		shadowOf(screen).receiveResult(askForWriteSettings(), Activity.RESULT_CANCELED, null);
		host.settle();
		assertNull(ringtone());
	}

	@Test
	public void writeSettingsAllowedOnTheSettingsScreenGoesOnToSetTheRingtone() {
		Intent request = askForWriteSettings();
		// Turning the op to allowed before RESULT_OK mimics the user granting it on the settings
		// screen, after which the ringtone is set.
		shadowOf(host.app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ALLOWED);
		shadowOf(screen).receiveResult(request, Activity.RESULT_OK, null);
		host.settle();
		assertNotNull(ringtone());
	}

	@Test
	public void shareSendsTheListsTrackTheRowsTrackAndWhatPlays() {
		// Nothing is playing yet, so share names Soft Bell with no URL; group 4 shares a row's
		// title and URL.
		shadowOf(screen).clickMenuItem(R.id.share);
		assertEquals("Listening to Soft Bell", sharedText());
		rowMenu(2, 4);
		assertEquals("Listening to Radio Live " + HOST + "live", sharedText());

		// Tapping row 1 makes Quiet Prayer the current track, which the options-menu share then
		// names with its URL.
		row(1).performClick();
		host.settle();
		shadowOf(screen).clickMenuItem(R.id.share);
		assertEquals("Listening to Quiet Prayer " + HOST + "quiet_prayer.mp3", sharedText());
	}

	@Test
	public void refreshExpandsTheListAgain() {
		Playlist before = player().getPlaylist();
		shadowOf(screen).clickMenuItem(R.id.refresh);
		host.settle();
		Playlist after = player().getPlaylist();
		// Refresh gives the player a new Playlist object, still five tracks long.
		assertNotSame(before, after);
		assertEquals(5, after.size());
		assertEquals("Online Song Two", text(row(4), R.id.row_title));
	}

	@Test
	public void rowMenuDownloadsTheTrackAndDeletesIt() {
		String url = HOST + "quiet_prayer.mp3";
		rowMenu(1, 12);
		AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
		assertTrue(cache.isDownloaded(url));
		File file = new File(cache.getFilePath(url));
		assertTrue(file.exists());
		// Once the track is downloaded, the menu drops groups 11 and 12 and offers 19; deleting
		// restores 11 and 12 and removes 19.
		assertEquals(Arrays.asList(6, 1, 2, 3, 4, 14, 19), rowMenuGroups(1));

		rowMenu(1, 19);
		assertFalse(file.exists());
		assertFalse(cache.isDownloaded(url));
		assertEquals(Arrays.asList(6, 1, 2, 3, 4, 11, 12, 14), rowMenuGroups(1));
	}

	@Test
	public void rowTapAndRowMenuPlayPauseResetAndStopTheTrack() {
		row(0).performClick();
		host.settle();
		assertEquals("Playing", text(row(0), R.id.row_status));
		// The seek to 5000 ms holds through pause (16); reset (18) returns to 0; 15 resumes; 17
		// stops and hides the row status; 14 plays again.
		player().seekTo(5000);

		rowMenu(0, 16);
		assertEquals("Paused", text(row(0), R.id.row_status));
		assertEquals(5000, player().getPosition());
		rowMenu(0, 18);
		assertEquals(0, player().getPosition());
		rowMenu(0, 15);
		assertEquals(AudioService.State.Playing, player().getState());
		rowMenu(0, 17);
		assertEquals(AudioService.State.Stopped, player().getState());
		assertNull(text(row(0), R.id.row_status));
		rowMenu(0, 14);
		assertEquals(AudioService.State.Playing, player().getState());
	}

	@Test
	public void cacheSyncResetsADownloadWhoseFileIsGone() {
		String url = HOST + "quiet_prayer.mp3";
		AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
		// The track is marked DOWNLOADED with no file on disk; the cache sync on restart resets it
		// to NONE and the download item (group 12) returns.
		cache.setStatus(url, CacheItem.Status.DOWNLOADED);
		controller.pause().stop();
		controller.restart().resume();
		host.settle();
		assertEquals(CacheItem.Status.NONE, cache.getStatus(url));
		assertTrue(rowMenuGroups(1).contains(12));
	}

	@Test
	public void stoppedBeforeItsServicesConnectItKeepsNoBinding() {
		// Stops again before the services connect, then returns the screen to resumed so
		// teardown's pause runs in the usual order.
		controller.pause().stop().restart().stop();
		assertTrue(shadowOf(host.app).getBoundServiceConnections().isEmpty());
		controller.restart().resume();
	}
}
