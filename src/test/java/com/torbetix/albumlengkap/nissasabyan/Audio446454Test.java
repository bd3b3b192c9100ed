/*
 * Robolectric tests for the Audio446454 screen on an AppHost. launch records each controller, so
 * teardown destroys every screen a test started. The ManagedDialogs shadow prepares managed
 * dialogs again on each showDialog and dismisses them on removeDialog; the track-info checks read
 * the latest dialog and rely on this. Tests act through rows, context-menu groups, menu items, the
 * seek bar and dialogs. They check AudioService, the cache map, the screen's shared preferences,
 * started intents, and how many connections a loopback server receives.
 */
package com.torbetix.albumlengkap.nissasabyan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAppOpsManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/** The jobs of the Album 4 screen, run through the screen on the app's host. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Audio446454Test.ManagedDialogs.class)
public class Audio446454Test {
	/**
	 * Android's managed dialogs, which Robolectric's ShadowActivity cuts short: every showDialog
	 * prepares the dialog again, and removeDialog dismisses it.
	 */
	@Implements(Activity.class)
	public static class ManagedDialogs extends ShadowActivity {
		@Implementation
		protected boolean showDialog(int id, Bundle args) {
			Dialog dialog = getDialogById(id);
			if (dialog == null) {
				return super.showDialog(id, args);
			}
			ReflectionHelpers.callInstanceMethod(realActivity, "onPrepareDialog", ClassParameter.from(int.class, id), ClassParameter.from(Dialog.class, dialog));
			dialog.show();
			// Returns true, as the platform method does when the dialog is shown.
			return true;
		}

		@Implementation
		protected void removeDialog(int id) {
			// The dialog is fetched first and dismissed after super.removeDialog, so a removed
			// dialog does not stay showing.
			Dialog dialog = getDialogById(id);
			super.removeDialog(id);
			if (dialog != null) {
				dialog.dismiss();
			}
		}
	}

	/**
	 * URL of the second row; the cache map is keyed by it and the row's share text ends with it.
	 */
	private static final String NIGHT_SONG = "http://localhost:8089/Audio446454/night_song.mp3";

	private AppHost host;
	/**
	 * Every controller launch makes is kept here so stopHost can take each one down.
	 */
	private final List<ActivityController<Audio446454>> started = new ArrayList<>();
	private Audio446454 screen;
	private RecyclerView list;

	@Before
	public void startHost() throws Exception {
		host = new AppHost();
	}

	@After
	public void stopHost() {
		// The screens' receivers stay in the process-wide LocalBroadcastManager until they stop.
		for (ActivityController<Audio446454> controller : started) {
			controller.pause().stop().destroy();
		}
		host.stop();
		AudioCacheService.putCacheMap("audio_cache.dat", null);
		DataSource.reset();
	}

	private void launch(Intent intent) {
		// With no intent the host launches the screen; otherwise the given intent is pointed at
		// Audio446454 and setup() takes the new activity to resumed.
		ActivityController<Audio446454> controller = intent == null ? host.launch(Audio446454.class)
				: Robolectric.buildActivity(Audio446454.class, intent.setClass(host.app, Audio446454.class)).setup();
		started.add(controller);
		// One settle lets the list arrive before screen and list are read.
		host.settle();
		screen = controller.get();
		list = (RecyclerView) screen.findViewById(R.id.recycler);
	}

	private View row(int position) {
		return AppHost.row(screen, position);
	}

	private static String text(View view, int id) {
		TextView text = (TextView) view.findViewById(id);
		// A hidden TextView reads as "", so hidden and empty compare alike.
		return text.getVisibility() == View.VISIBLE ? text.getText().toString() : "";
	}

	private String shown(int id) {
		// Searches the whole window, so it finds views outside the list such as the player's track
		// title.
		return text(screen.getWindow().getDecorView(), id);
	}

	private List<String> titles() {
		List<String> titles = new ArrayList<>();
		// Counts whatever rows the adapter holds rather than a fixed five.
		for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
			titles.add(text(row(i), R.id.row_title));
		}
		return titles;
	}

	private void click(int id) {
		screen.findViewById(id).performClick();
		host.settle();
	}

	/** Picks the item of the group in the row's own context menu, as a long press and a tap do. */
	private void rowMenu(int position, int group) {
		MenuItem item = AppHost.rowMenuItem(screen, position, group);
		if (item == null) {
			// A missing group fails with the row and group named; unlike a bare lookup, it never
			// passes null on.
			fail("row " + position + " offers no group " + group);
		}
		// The return value is not checked; only the effects of the item are.
		screen.onContextItemSelected(item);
		host.settle();
	}

	private static AlertDialog dialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private static boolean progressShowing() {
		// Looks at every shown dialog, not just the latest, since a progress dialog could remain
		// under the info dialog.
		return ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog && d.isShowing());
	}

	private void seek(int ms) {
		SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
		// fromUser true marks the change as a user drag rather than progress the screen set.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, ms, true);
		host.settle();
	}

	@Test
	public void listShowsTheBundledTracksWithTheOnlinePlaylistsSongs() {
		launch(null);
		// Three bundled tracks followed by the two online songs, with "No track" until something
		// plays.
		assertEquals(Arrays.asList("Short Melody", "Night Song", "Radio Stream", "Online Song One", "Online Song Two"), titles());
		assertEquals("No track", shown(R.id.track_title));
	}

	@Test
	public void playPauseSeekNextAndPrevDriveThePlayer() {
		launch(null);
		AudioService player = host.service(AudioService.class);
		// Play with nothing chosen starts row 0 and marks its row "Playing".
		click(R.id.play);
		assertTrue(player.isPlaying());
		assertEquals("Short Melody", shown(R.id.track_title));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		assertEquals("Playing", text(row(0), R.id.row_status));

		click(R.id.pause);
		assertTrue(player.isPaused());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		// Seeking while paused leaves the position at exactly 12000 ms, shown as "0:12".
		seek(12000);
		assertEquals(12000, player.getPosition());
		assertEquals("0:12", shown(R.id.time_current));

		// Next and previous move one row and update the title shown.
		click(R.id.next);
		assertEquals("Night Song", player.getCurrentItem().title);
		assertEquals("Night Song", shown(R.id.track_title));
		click(R.id.prev);
		assertEquals("Short Melody", shown(R.id.track_title));
	}

	@Test
	public void shuffleAndRepeatCycleWithToastsAndAreKeptInTheAppsSettings() {
		launch(null);
		// The screen keeps its modes in this preferences file under the enum names.
		SharedPreferences prefs = host.app.getSharedPreferences("com.torbetix.albumlengkap.nissasabyan.AudioActivity", 0);
		// Two repeat taps go ONE_TRACK then ALL_TRACKS, and ALL_TRACKS is what gets stored.
		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
		click(R.id.indicator_repeat);
		assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
		click(R.id.indicator_repeat);
		assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
		assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));

		// The off menu items store SEQUENTIAL and OFF directly.
		shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
		shadowOf(screen).clickMenuItem(R.id.repeat_mode_off);
		assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
		assertEquals("OFF", prefs.getString("REPEAT_MODE", null));
	}

	@Test
	public void trackInfoShowsTheAssetsTagsAndTheLiveStreamsStatus() {
		// Every asset descriptor the app opens reads as the source "asset".
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
		// Only artist and year are registered for "asset", so album_text is hidden and reads "".
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Nissa");
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_YEAR, "2018");
		launch(null);

		rowMenu(0, 6);
		View info = dialog().findViewById(R.id.scrollview);
		assertEquals("Short Melody", text(info, R.id.title_text));
		assertEquals("Nissa", text(info, R.id.artist_text));
		assertEquals("", text(info, R.id.album_text));
		assertEquals("2018", text(info, R.id.year_text));
		assertEquals("A short melody bundled with the app.", text(info, R.id.description_text));
		// The dialog is closed so the next request's dialog is the latest one.
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		rowMenu(2, 6);
		info = dialog().findViewById(R.id.scrollview);
		// The stream title gets the server's current title after a blank line.
		assertEquals("Radio Stream\n\nEvening Prayer", text(info, R.id.title_text));
		assertEquals("Stream is online\nListeners: 7 (5 unique)\nPeak listeners: 12\nMaximum listeners: 100\nBitrate: 128 kbps",
				text(info, R.id.shoutcast_text));
		// The progress dialog must be gone once the info dialog shows.
		assertFalse(progressShowing());
	}

	@Test
	public void aFailedLiveLookupStillShowsTheTrackAndTheSameStreamIsNotAskedAgain() throws Exception {
		// A server that drops every connection, counting them.
		ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		AtomicInteger asked = new AtomicInteger();
		new Thread(() -> {
			try {
				while (true) {
					Socket socket = server.accept();
					asked.incrementAndGet();
					socket.close();
				}
			} catch (Exception e) {
				// closed
			}
		}).start();
		launch(null);
		((PlaylistAdapter) list.getAdapter()).getItem(2).url = "http://127.0.0.1:" + server.getLocalPort() + "/live";
		try {
			rowMenu(2, 6);
			assertEquals("Radio Stream", text(dialog().findViewById(R.id.scrollview), R.id.title_text));
			assertFalse(progressShowing());
			// HttpURLConnection tries a dropped GET twice.
			int asks = asked.get();
			// At least one connection shows the lookup really went out.
			assertTrue(asks > 0);
			dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

			rowMenu(2, 6);
			assertEquals("Radio Stream", text(dialog().findViewById(R.id.scrollview), R.id.title_text));
			// An unchanged count after a second info request means the failed URL was not asked
			// again.
			assertEquals(asks, asked.get());
		} finally {
			// Closing the socket ends the accept thread even when an assertion fails.
			server.close();
		}
	}

	@Test
	public void ringtoneIsSetWithPermissionAndNotWhenWriteSettingsIsRefused() {
		Robolectric.setupContentProvider(SetRingtoneServiceTest.MediaStoreStandIn.class, MediaStore.AUTHORITY);
		launch(null);
		ShadowAppOpsManager appOps = shadowOf((AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE));
		// With the write-settings app-op errored, group 1 shows the rationale, and its positive
		// button opens the system settings screen for result.
		appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ERRORED);
		rowMenu(0, 1);
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.settle();
		ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
		// The settings intent names this app's package as "package:" data.
		assertEquals("package:com.torbetix.albumlengkap.nissasabyan", settings.intent.getDataString());
		// A cancelled result must leave the ringtone unset.
		shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
		host.settle();
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE));

		// With the app-op allowed and storage granted, the same menu item sets the ringtone during
		// one settle.
		appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ALLOWED);
		shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		rowMenu(0, 1);
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE));
	}

	@Test
	public void shareSendsTheListsCurrentTrackOrTheRowsTrackWithItsUrl() {
		launch(null);
		// With nothing playing, share names the first, bundled track with no URL.
		shadowOf(screen).clickMenuItem(R.id.share);
		Intent send = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("Listening to Short Melody", send.getStringExtra(Intent.EXTRA_TEXT));

		// Group 4 shares row 1 and appends its URL.
		rowMenu(1, 4);
		assertEquals("Listening to Night Song " + NIGHT_SONG, shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void refreshExpandsTheListAgainWhileShowingProgress() {
		launch(null);
		// The refresh item is taken from the appcompat toolbar so its action view can be checked
		// directly.
		MenuItem refresh = ((Toolbar) screen.findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu().findItem(R.id.refresh);
		shadowOf(screen).clickMenuItem(R.id.refresh);
		assertTrue(refresh.isActionViewExpanded());
		// peekNextStartedService leaves the queue untouched; the expand request goes out as a
		// service start with this action.
		assertEquals(AppHost.P + "Audio446454.PlaylistManager.action.EXPAND", shadowOf(host.app).peekNextStartedService().getAction());
		// After the expand the action view collapses and the five rows are back.
		host.settle();
		assertFalse(refresh.isActionViewExpanded());
		assertEquals(5, titles().size());
	}

	@Test
	public void rowMenuDownloadsAndPlaysAFileThenDeletesIt() {
		launch(null);
		AudioService player = host.service(AudioService.class);
		// Group 11 downloads row 1 and then plays the local file, so isStreaming is false and the
		// row shows both states.
		rowMenu(1, 11);
		assertEquals("Night Song", player.getCurrentItem().title);
		assertTrue(player.isPlaying());
		assertFalse(player.isStreaming());
		assertEquals("Playing · Downloaded", text(row(1), R.id.row_status));
		File file = new File(AudioCacheService.getCacheMap("audio_cache.dat").getFilePath(NIGHT_SONG));
		assertTrue(file.exists());

		// Group 17 stops playback before group 19 deletes the file and its cache entry.
		rowMenu(1, 17);
		rowMenu(1, 19);
		assertFalse(file.exists());
		assertFalse(AudioCacheService.getCacheMap("audio_cache.dat").isDownloaded(NIGHT_SONG));
	}

	@Test
	public void rowTapPlaysAndTheRowMenuPausesResetsStopsAndPlaysAgain() {
		launch(null);
		AudioService player = host.service(AudioService.class);
		// A tap plays row 3.
		row(3).performClick();
		host.settle();
		assertEquals("Online Song One", shown(R.id.track_title));
		assertEquals("Playing", text(row(3), R.id.row_status));

		// Group 16 pauses and group 18 resets to 0. Group 17 stops and clears the status. Group 14
		// plays the same row again.
		rowMenu(3, 16);
		assertEquals("Paused", text(row(3), R.id.row_status));
		seek(9000);
		rowMenu(3, 18);
		assertEquals(0, player.getPosition());
		rowMenu(3, 17);
		assertEquals(AudioService.State.Stopped, player.getState());
		assertEquals("", text(row(3), R.id.row_status));
		rowMenu(3, 14);
		assertTrue(player.isPlaying());
		assertEquals("Online Song One", player.getCurrentItem().title);
	}

	@Test
	public void aTrackAskedForAtLaunchPlaysOnceTheListArrives() {
		// The AutoPlayTrack extra names row 1 by index; it plays once the list has arrived.
		launch(new Intent().putExtra("AutoPlayTrack", 1));
		assertTrue(host.service(AudioService.class).isPlaying());
		assertEquals("Night Song", shown(R.id.track_title));
	}

	@Test
	public void aCachedEntryWhoseFileIsGoneIsNoLongerShownDownloaded() {
		// The entry is marked cached with a path but no file is written; it is put in place before
		// launch so the screen syncs this map and unmarks it.
		AudioCacheMap cache = new AudioCacheMap(null);
		cache.setFlag(NIGHT_SONG, true);
		cache.setFilePath(NIGHT_SONG, cache.createFilePath(NIGHT_SONG));
		AudioCacheService.putCacheMap("audio_cache.dat", cache);
		launch(null);
		assertFalse(cache.getItem(NIGHT_SONG).cached);
		assertEquals("", text(row(1), R.id.row_status));
	}

	@Test
	public void stoppedBeforeItsServicesConnectItKeepsNoBinding() {
		launch(null);
		// The single controller launch recorded.
		ActivityController<Audio446454> controller = started.get(0);
		// Restarted and stopped again with no settle, so the requested connections never complete;
		// none may remain bound.
		controller.pause().stop().restart().stop();
		assertTrue(shadowOf(host.app).getBoundServiceConnections().isEmpty());
		// Back to resumed so stopHost can run pause, stop and destroy in order.
		controller.restart().resume();
	}
}
