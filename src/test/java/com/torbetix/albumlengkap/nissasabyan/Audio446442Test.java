/*
 * Robolectric tests that drive the Audio446442 screen end to end on an AppHost. Each test launches
 * the screen and waits until the list adapter reports five rows. It then acts through views,
 * option menu items, row context-menu groups, the seek bar listener and dialogs, and checks the
 * player service, the cache map, toasts, started intents and row text. Work that runs on other
 * threads is awaited by settling the host up to twenty times until a condition holds. Teardown
 * destroys the activity, stops the host, clears the "audio_cache.dat" map and resets DataSource,
 * so one test's downloads and tag data do not reach the next.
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
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The jobs of screen Audio446442 on the app host, through the screen's own views, menus and dialogs. */
@RunWith(RobolectricTestRunner.class)
public class Audio446442Test {
	/**
	 * URLs of the second and third rows; the cache map is keyed by them and the shared text of
	 * those rows ends with them.
	 */
	private static final String FRIDAY = "http://localhost:8089/Audio446442/friday_song.mp3";
	private static final String LIVE = "http://localhost:8089/Audio446442/live";

	/**
	 * The server-down test replaces host after stopping it, and reassigns screen after a recreate
	 * while controller stays the same.
	 */
	private AppHost host;
	private ActivityController<Audio446442> controller;
	private Audio446442 screen;

	@Before
	public void launch() throws Exception {
		host = new AppHost();
		controller = host.launch(Audio446442.class);
		screen = controller.get();
		// Rows are filled asynchronously, so every test starts only after the list has its five
		// rows.
		awaitList();
	}

	/** The manager's load or expand runs on its own thread; the list is there once it has answered. */
	private void awaitList() {
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		// The adapter is checked for null first, since the list may have none before the manager
		// answers; five is the three bundled tracks plus the two online songs the first test
		// lists.
		until(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 5);
	}

	@After
	public void close() {
		// The activity is taken all the way to destroy before the host stops; the cache map and
		// DataSource transform are static, so they are cleared here or they would carry over to
		// the next test.
		controller.pause().stop().destroy();
		host.stop();
		AudioCacheService.putCacheMap("audio_cache.dat", null);
		DataSource.reset();
	}

	/** Settles the host until the condition holds (downloads and lookups run on other threads). */
	private void until(BooleanSupplier condition) {
		// The condition is checked before each settle, so this returns at once if it already
		// holds; after twenty settles the assertTrue fails the test instead of letting it hang.
		for (int i = 0; i < 20 && !condition.getAsBoolean(); i++) {
			host.settle();
		}
		assertTrue(condition.getAsBoolean());
	}

	private View row(int position) {
		return AppHost.row(screen, position);
	}

	private String rowText(int position, int id) {
		TextView view = (TextView) row(position).findViewById(id);
		// A hidden TextView reads as "", so a hidden status and an empty one compare the same way.
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
	}

	private String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private void click(int id) {
		screen.findViewById(id).performClick();
		host.settle();
	}

	/** Picks the item of that group in the row's own context menu, as a long press does. */
	private void choose(int position, int group) {
		MenuItem found = AppHost.rowMenuItem(screen, position, group);
		// The message names the row and group, so a menu that lacks the group fails here rather
		// than with a null pointer later.
		assertNotNull("row " + position + " offers group " + group, found);
		// onContextItemSelected must return true, meaning the screen claimed the item.
		assertTrue(screen.onContextItemSelected(found));
		host.settle();
	}

	/** Drags the seek bar to ms, as the user's finger does. */
	private void drag(int ms) {
		SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
		// The listener is called directly with fromUser true, which is what tells a user drag
		// apart from progress the screen sets itself.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, ms, true);
		host.settle();
	}

	private AudioCacheMap cache() {
		// Same file name that close() clears, so each test sees only the entries it made.
		return AudioCacheService.getCacheMap("audio_cache.dat");
	}

	private AudioService player() {
		return host.service(AudioService.class);
	}

	/** Waits until the track-info dialog follows the progress dialog the request showed. */
	private void awaitTrackInfo() {
		// The latest dialog turns into an AlertDialog only once the lookup behind the progress
		// dialog ends.
		until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
	}

	private String dialogText(int id) {
		View view = ShadowDialog.getLatestDialog().findViewById(id);
		// Same hidden-reads-empty rule as rowText, applied to the latest dialog's views.
		return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : "";
	}

	/** Whether the user lets the app change system settings (Settings.System.canWrite). */
	private void writeSettings(int mode) {
		AppOpsManager ops = (AppOpsManager) screen.getSystemService(Context.APP_OPS_SERVICE);
		// Sets the app-op for this uid and package; MODE_ALLOWED lets the app write settings and
		// MODE_ERRORED refuses it.
		shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), mode);
	}

	/** Whether the refresh item's progress spinner is in the toolbar. */
	private static boolean spinnerShown(View view) {
		// Exact class comparison skips ProgressBar subclasses, so the player's SeekBar does not
		// count as the spinner; isShown also needs every ancestor visible.
		if (view.getClass() == ProgressBar.class) {
			return view.isShown();
		}
		if (view instanceof ViewGroup) {
			// Depth-first over the children, stopping at the first shown spinner.
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				if (spinnerShown(((ViewGroup) view).getChildAt(i))) {
					return true;
				}
			}
		}
		return false;
	}

	private String sharedText() {
		// getNextStartedActivity consumes the intent, so successive calls read successive shares
		// in order.
		Intent intent = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, intent.getAction());
		return intent.getStringExtra(Intent.EXTRA_TEXT);
	}

	@Test
	public void listShowsTheTracksWithTheOnlineSongsOnceTheManagerExpandedIt() {
		// Bundled tracks come first and the manager's online songs follow; the screen title is
		// "Album 3" and "No track" shows until something plays.
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < 5; i++) {
			titles.add(rowText(i, R.id.row_title));
		}
		assertEquals(Arrays.asList("Gentle Tone", "Friday Song", "Live Broadcast", "Online Song One", "Online Song Two"), titles);
		assertEquals("Album 3", screen.getTitle().toString());
		assertEquals("No track", text(R.id.track_title));
	}

	@Test
	public void playPauseNextPreviousAndSeekDriveThePlayer() {
		// Play with nothing chosen starts the first row, and the pause button takes the play
		// button's place.
		click(R.id.play);
		assertEquals(AudioService.State.Playing, player().getState());
		assertEquals("Gentle Tone", text(R.id.track_title));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

		// Next and previous move one row each way.
		click(R.id.next);
		assertEquals("Friday Song", text(R.id.track_title));
		click(R.id.prev);
		assertEquals("Gentle Tone", player().getCurrentItem().title);

		// 12000 ms is 12 s, shown as "0:12"; the check is >= because the track keeps playing after
		// the drag.
		drag(12000);
		assertTrue(player().getPosition() >= 12000);
		assertEquals("0:12", text(R.id.time_current));

		click(R.id.pause);
		assertEquals(AudioService.State.Paused, player().getState());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
	}

	@Test
	public void shuffleAndRepeatButtonsAndMenusSetTheModes() {
		click(R.id.play);
		// The shuffle indicator turns shuffle on, and the shuffle_mode_off menu item sets
		// SEQUENTIAL directly.
		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, player().getShuffleMode());
		shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, player().getShuffleMode());

		// Three taps on the repeat indicator go ONE_TRACK, ALL_TRACKS, then OFF, each with its
		// toast; the repeat_mode_all menu item jumps straight to ALL_TRACKS.
		click(R.id.indicator_repeat);
		assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, player().getRepeatMode());
		click(R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, player().getRepeatMode());
		click(R.id.indicator_repeat);
		assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.RepeatMode.OFF, player().getRepeatMode());
		shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, player().getRepeatMode());
	}

	@Test
	public void trackInfoOfTheBundledTrackShowsItsTags() {
		// The device's tag reader stand-in: the asset (whatever descriptor opens it) has these tags.
		DataSource.setFileDescriptorTransform((fd, offset) -> "gentle_tone");
		// No album tag is registered, so the album view stays hidden and reads "".
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("gentle_tone"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Nissa Sabyan");
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("gentle_tone"), MediaMetadataRetriever.METADATA_KEY_YEAR, "2018");

		// Group 6 opens the track-info dialog, whose description comes from the track, not from
		// the tags.
		choose(0, 6);
		awaitTrackInfo();
		assertEquals("Gentle Tone", dialogText(R.id.title_text));
		assertEquals("Nissa Sabyan", dialogText(R.id.artist_text));
		assertEquals("", dialogText(R.id.album_text));
		assertEquals("2018", dialogText(R.id.year_text));
		assertEquals("A gentle tone bundled with the app.", dialogText(R.id.description_text));
	}

	@Test
	public void trackInfoOfTheLiveStreamShowsTheServersStatistics() {
		// Row 2 is the live stream; its title gets the server's current title after a blank line,
		// and its statistics fill shoutcast_text line by line.
		choose(2, 6);
		awaitTrackInfo();
		assertEquals("Live Broadcast\n\nEvening Prayer", dialogText(R.id.title_text));
		assertEquals("Stream is online\nListeners: 7 (5 unique)\nPeak listeners: 12\nMaximum listeners: 100\nBitrate: 128 kbps",
				dialogText(R.id.shoutcast_text));
	}

	@Test
	public void liveStreamWhoseServerIsDownStillGetsItsInfoAndIsNotAskedAgain() throws Exception {
		// Stopping the host makes the stream lookup fail, yet the dialog still shows title and
		// description, with shoutcast_text hidden.
		host.stop();
		choose(2, 6);
		awaitTrackInfo();
		assertEquals("Live Broadcast", dialogText(R.id.title_text));
		assertEquals("A live stream from the radio server.", dialogText(R.id.description_text));
		assertEquals("", dialogText(R.id.shoutcast_text));

		// The failed URL is remembered, across a rotation too: with the server back, it is not asked again.
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// A new AppHost serves again. recreate() returns a new activity instance, so screen must
		// be reassigned and the list awaited again before rows are read.
		host = new AppHost();
		screen = controller.recreate().get();
		awaitList();
		choose(2, 6);
		awaitTrackInfo();
		assertEquals("Live Broadcast", dialogText(R.id.title_text));
		// shoutcast_text still empty with the server up shows that no second request went out.
		assertEquals("", dialogText(R.id.shoutcast_text));
	}

	@Test
	public void setAsRingtoneWithPermissionGrantedSetsTheDefaultRingtone() {
		// Registers SetRingtoneServiceTest.MediaStoreStandIn under the media store authority, so
		// the ringtone insert has a provider to reach.
		Robolectric.setupContentProvider(SetRingtoneServiceTest.MediaStoreStandIn.class, MediaStore.AUTHORITY);
		writeSettings(AppOpsManager.MODE_ALLOWED);
		shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

		// Group 1 sets the ringtone; it is set on another thread, so the test waits for the
		// default ringtone URI to appear.
		choose(0, 1);
		until(() -> RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE) != null);
	}

	@Test
	public void setAsNotificationSoundWithWriteSettingsRefusedSetsNothing() {
		// With the app-op errored the app may not write settings, so group 2 (notification sound)
		// shows the rationale first.
		writeSettings(AppOpsManager.MODE_ERRORED);
		choose(0, 2);
		AlertDialog rationale = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("The app needs permission to change system settings to set the sound.",
				((TextView) rationale.findViewById(android.R.id.message)).getText().toString());
		rationale.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The positive button's work is posted to the main looper, so it is idled before the
		// started activity is read.
		shadowOf(Looper.getMainLooper()).idle();

		Intent settings = shadowOf(screen).getNextStartedActivity();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		// A cancelled result from the settings screen must start no service and leave the
		// notification sound unset.
		shadowOf(screen).receiveResult(settings, Activity.RESULT_CANCELED, null);
		assertNull(shadowOf(screen.getApplication()).getNextStartedService());
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION));
	}

	@Test
	public void shareSendsWhatPlaysOrTheChosenTrack() {
		// With nothing playing, share names the first, bundled track with no URL.
		shadowOf(screen).clickMenuItem(R.id.share);
		assertEquals("Listening to Gentle Tone", sharedText());

		// After a row tap, share names the playing online track and appends its URL.
		row(1).performClick();
		host.settle();
		shadowOf(screen).clickMenuItem(R.id.share);
		assertEquals("Listening to Friday Song " + FRIDAY, sharedText());

		// Group 4 shares the chosen row whatever is playing.
		choose(2, 4);
		assertEquals("Listening to Live Broadcast " + LIVE, sharedText());
	}

	@Test
	public void refreshExpandsTheListAgainWithItsProgressShownMeanwhile() {
		// The spinner shows as soon as refresh is clicked, before any settle, and goes once the
		// expand ends with status SAVED.
		assertFalse(spinnerShown(screen.getWindow().getDecorView()));
		shadowOf(screen).clickMenuItem(R.id.refresh);
		assertTrue(spinnerShown(screen.getWindow().getDecorView()));
		host.settle();
		assertFalse(spinnerShown(screen.getWindow().getDecorView()));
		assertEquals(PlaylistStatus.SAVED, Audio446442_PlaylistManager.getStatus(screen));
		assertEquals("Online Song Two", rowText(4, R.id.row_title));
	}

	@Test
	public void downloadAndDeleteFromTheRowMenu() {
		// Group 12 downloads and group 19 deletes; both finish on other threads. The File is kept
		// from before the delete so its removal can be checked afterwards.
		choose(1, 12);
		until(() -> cache().isDownloaded(FRIDAY));
		File file = new File(cache().getFilePath(FRIDAY));
		assertTrue(file.exists());

		choose(1, 19);
		until(() -> !file.exists());
		assertFalse(cache().isDownloaded(FRIDAY));
	}

	@Test
	public void rowPlayPauseResetAndStop() {
		// A tap plays the row. Group 16 pauses, group 18 resets the position to 0, and group 17
		// stops and clears the row status.
		row(1).performClick();
		host.settle();
		assertEquals("Friday Song", player().getCurrentItem().title);
		assertEquals("Playing", rowText(1, R.id.row_status));

		choose(1, 16);
		assertEquals(AudioService.State.Paused, player().getState());
		assertEquals("Paused", rowText(1, R.id.row_status));

		drag(9000);
		assertTrue(player().getPosition() >= 9000);
		choose(1, 18);
		assertEquals(0, player().getPosition());

		choose(1, 17);
		assertEquals(AudioService.State.Stopped, player().getState());
		assertEquals("", rowText(1, R.id.row_status));
	}

	/** Leaves the screen and comes back to it (another app in front, then back). */
	private void comeBack() {
		// The host is settled after leaving and after returning, so work the screen starts on stop
		// and on restart finishes before state is read.
		controller.pause().stop();
		host.settle();
		controller.restart().resume();
		host.settle();
	}

	@Test
	public void cacheSyncOnReturnKeepsADownloadAndForgetsOneWhoseFileIsGone() {
		// The first return keeps the download because its file is there; deleting the file outside
		// the cache makes the next return drop the entry and clear the row status.
		choose(1, 12);
		until(() -> cache().isDownloaded(FRIDAY));
		comeBack();
		assertTrue(cache().isDownloaded(FRIDAY));
		assertEquals("Downloaded", rowText(1, R.id.row_status));

		assertTrue(new File(cache().getFilePath(FRIDAY)).delete());
		comeBack();
		until(() -> !cache().isDownloaded(FRIDAY));
		assertEquals("", rowText(1, R.id.row_status));
	}

	@Test
	public void stoppedBeforeItsServicesConnectItKeepsNoBinding() {
		// Restarted and stopped again with no settle in between, so connections the screen asked
		// for never completed; none may stay bound.
		controller.pause().stop().restart().stop();
		assertTrue(shadowOf(host.app).getBoundServiceConnections().isEmpty());
		// Brings the activity back to resumed so close() can run pause, stop and destroy in order.
		controller.restart().resume();
	}
}
