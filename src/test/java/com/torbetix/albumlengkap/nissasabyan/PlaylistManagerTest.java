/*
 * Runs one set of tests against four playlist manager IntentServices, one per screen, reaching
 * their declared methods by reflection and calling onHandleIntent directly on the test thread.
 * Each manager announces results through local broadcasts named after its screen; the receiver
 * collects them in arrival order and next() pops and checks one at a time, together with the
 * status getStatus reports. Before every test the current playlist is set to a trackless seed
 * holding only the screen's path and id, which EXPAND then fills from the screen's resource arrays
 * and a served .m3u.
 */
package com.torbetix.albumlengkap.nissasabyan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.torbetix.albumlengkap.nissasabyan.Playlist.PlaylistBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Each manager is created the way startService creates it and handles the screens' intents on
 * the calling thread. The EXPAND intents carry the screens' own arrays, whose .m3u entry points at
 * localhost:8089, so those tests serve that port on loopback.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {

	private static final String P = "com.torbetix.albumlengkap.nissasabyan.";
	/**
	 * Extra names are EXTRA + a suffix, e.g. EXTRA + "FILENAME".
	 */
	private static final String EXTRA = P + "PlaylistManager.extra.";

	/**
	 * Each run is labelled with its screen string, such as "Audio446417".
	 */
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static List<Object[]> managers() {
		return Arrays.asList(new Object[][] {
				{ "Audio446417", Audio446417_PlaylistManager.class },
				{ "Audio446438", Audio446438_PlaylistManager.class },
				{ "Audio446442", Audio446442_PlaylistManager.class },
				{ "Audio446454", Audio446454_PlaylistManager.class } });
	}

	private final String screen;
	/**
	 * call() searches only this class's declared methods, so a method it inherits would not be
	 * found.
	 */
	private final Class<? extends IntentService> type;
	private final Context context = RuntimeEnvironment.getApplication();
	private final List<Intent> broadcasts = new ArrayList<Intent>();
	/**
	 * Created but never started; onStartCommand runs only where a test calls it.
	 */
	private IntentService manager;

	public PlaylistManagerTest(String screen, Class<? extends IntentService> type) {
		this.screen = screen;
		this.type = type;
	}

	@Before
	public void startManager() throws Exception {
		manager = Robolectric.buildService(type).create().get();
		IntentFilter filter = new IntentFilter();
		// Actions are P + screen + ".PlaylistManager.broadcast." + name, and only these five are
		// recorded.
		for (String b : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR" })
			filter.addAction(P + screen + ".PlaylistManager.broadcast." + b);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				broadcasts.add(intent);
			}
		}, filter);
		// A null target calls setCurrentPlaylist as a static method.
		call("setCurrentPlaylist", null, seed());
	}

	/**
	 * The playlist a screen hands over before EXPAND: its path, id and no tracks.
	 */
	private Playlist seed() {
		// The seed's path, e.g. "Audio446417/playlist_1", is what EXPAND later uses as the
		// playlist folder.
		PlaylistBuilder builder = new PlaylistBuilder(context);
		builder.playlistPath = screen + "/playlist_1";
		builder.trigger = Playlist.Trigger.AUTOMATIC;
		builder.playlistId = P + screen;
		return builder.build();
	}

	private Object call(String name, Object target, Object... args) throws Exception {
		// Takes the first declared method with the name, so overloads are not told apart;
		// exceptions thrown inside the method come back wrapped in InvocationTargetException.
		for (Method m : type.getDeclaredMethods()) {
			if (m.getName().equals(name)) {
				m.setAccessible(true);
				return m.invoke(target, args);
			}
		}
		throw new NoSuchMethodException(name);
	}

	private Intent intent(String action) {
		// Every intent carries the screen's file name, e.g. "Audio446417_playlist.json"; a test
		// replaces it by putting FILENAME again.
		return new Intent(P + screen + ".PlaylistManager.action." + action, null, context, type)
				.putExtra(EXTRA + "FILENAME", screen + "_playlist.json");
	}

	private Intent expandIntent() throws Exception {
		Intent i = intent("EXPAND").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
		for (String a : new String[] { "FILES", "TITLES", "DESCRIPTIONS", "TRACK_TYPES" }) {
			// Maps FILES to "files" and TRACK_TYPES to "types", so for Audio446417 the arrays are
			// R.array.Audio446417_track_files and R.array.Audio446417_track_types; a missing array
			// throws NoSuchFieldException.
			String suffix = a.equals("TRACK_TYPES") ? "types" : a.toLowerCase();
			i.putExtra(EXTRA + a + "_RES_ID", R.array.class.getField(screen + "_track_" + suffix).getInt(null));
		}
		return i;
	}

	private void handle(Intent intent) throws Exception {
		call("onHandleIntent", manager, intent);
	}

	/**
	 * Checks the next broadcast, its STATUS extra when it has one, and the stored status.
	 */
	private Intent next(String broadcast, PlaylistStatus status) throws Exception {
		// Broadcasts are delivered through the main looper, so it is idled before the list is
		// read; remove(0) throws if nothing arrived.
		shadowOf(Looper.getMainLooper()).idle();
		Intent b = broadcasts.remove(0);
		assertEquals(P + screen + ".PlaylistManager.broadcast." + broadcast, b.getAction());
		if (b.hasExtra(EXTRA + "STATUS"))
			assertEquals(status.name(), b.getStringExtra(EXTRA + "STATUS"));
		// getStatus is static and is given the manager as its context.
		assertEquals(status, call("getStatus", null, (ContextWrapper) manager));
		return b;
	}

	private Playlist current() throws Exception {
		return (Playlist) call("getCurrentPlaylist", null);
	}

	@Test
	public void expandsTheScreenListFetchingItsM3uThenSavesAndLoadsIt() throws Exception {
		// The screen's arrays point their .m3u at port 8089, so the server must listen there;
		// EXPAND fetches within handle, so the server can stop right after.
		HttpServer server = PlaylistTest.serve(8089, "/" + screen + "/playlist.m3u", PlaylistTest.M3U);
		try {
			handle(expandIntent());
		} finally {
			server.stop(0);
		}
		// The expand broadcast already carries SAVED because SAVE_AFTER_EXPANDING was set, and the
		// separate PLAYLIST_SAVED follows it.
		assertEquals(P + screen, next("PLAYLIST_EXPANDED", PlaylistStatus.SAVED).getStringExtra(EXTRA + "PLAYLIST_ID"));
		next("PLAYLIST_SAVED", PlaylistStatus.SAVED);
		Playlist expanded = current();
		// Asset, download and live stream, then the two tracks of the .m3u in its place.
		assertEquals(5, expanded.size());
		assertEquals("Night Radio", expanded.get(3).title);
		// Throws if folder + "/" + url is not a bundled asset, so the first track must resolve to
		// one.
		context.getAssets().open(expanded.folder + "/" + expanded.get(0).url).close();

		// Clears the current playlist so LOAD must read the file written by the expand.
		call("setCurrentPlaylist", null, (Playlist) null);
		handle(intent("LOAD"));
		assertEquals(P + screen, next("PLAYLIST_LOADED", PlaylistStatus.FRESH).getStringExtra(EXTRA + "PLAYLIST_ID"));
		assertTrue(current().isEqualTo(expanded));
		assertEquals(expanded.folder, current().folder);
	}

	@Test
	public void savedFileLoadsFreshThenStaleAMissingOneIsNotFoundAndABrokenOneAnError() throws Exception {
		Playlist saved = new PlaylistBuilder(P + screen, "Songs").addTracks(new String[] { "a.wav", "b.wav" },
				new String[] { "A", "B" }, new String[] { "", "" }, new String[] { "audio", "audio" }).build();
		saved.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		saved.setCurrentIndex(1);
		// SAVE writes whatever playlist is current, so this one must be set first.
		call("setCurrentPlaylist", null, saved);
		handle(intent("SAVE"));
		assertEquals(screen + "_playlist.json", next("PLAYLIST_SAVED", PlaylistStatus.SAVED).getStringExtra(EXTRA + "FILENAME"));

		handle(intent("LOAD"));
		next("PLAYLIST_LOADED", PlaylistStatus.FRESH);
		assertTrue(current().isEqualTo(saved));
		// Title and repeat mode survive the save and load.
		assertEquals("Songs" + Playlist.RepeatMode.ALL_TRACKS, current().title + current().repeatMode);

		// Makes the saved file older than the 1 ms MAX_AGE_MILLISECS below, so that LOAD reports
		// STALE rather than FRESH.
		Thread.sleep(5);
		handle(intent("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L));
		next("PLAYLIST_NOT_LOADED", PlaylistStatus.STALE);
		handle(intent("LOAD").putExtra(EXTRA + "FILENAME", "missing.json"));
		next("PLAYLIST_NOT_LOADED", PlaylistStatus.NOT_FOUND);
		// Truncated JSON that cannot be parsed, so LOAD ends in ERROR_LOADING.
		OutputStream out = context.openFileOutput("broken.json", Context.MODE_PRIVATE);
		out.write("{\"tracks\": [".getBytes("UTF-8"));
		out.close();
		handle(intent("LOAD").putExtra(EXTRA + "FILENAME", "broken.json"));
		next("PLAYLIST_NOT_LOADED", PlaylistStatus.ERROR_LOADING);
	}

	@Test
	public void cancelStopsARunningExpandAndEveryLaterLoad() throws Exception {
		// requested opens when the manager's fetch reaches the server; released holds the response
		// back until CANCEL is sent, so the cancel arrives in the middle of the expand.
		final CountDownLatch requested = new CountDownLatch(1), released = new CountDownLatch(1);
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8089), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				requested.countDown();
				try {
					released.await(10, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
				}
				exchange.close();
			}
		});
		server.start();
		final Intent expand = expandIntent();
		// EXPAND blocks in its fetch, so it runs on a separate thread while the test thread sends
		// CANCEL.
		Thread worker = new Thread() {
			@Override
			public void run() {
				try {
					handle(expand);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		};
		try {
			worker.start();
			assertTrue(requested.await(10, TimeUnit.SECONDS));
			// CANCEL goes through onStartCommand, not onHandleIntent, so it reaches the manager
			// while the worker is still blocked.
			manager.onStartCommand(intent("CANCEL"), 0, 1);
			worker.join(5000);
		} finally {
			// Released in finally so the server's handler and the worker can finish even when an
			// assertion fails.
			released.countDown();
			server.stop(0);
		}
		// The interrupted expand ends with an ERROR broadcast carrying CANCELLED_EXPANDING and the
		// playlist id.
		assertEquals(P + screen, next("ERROR", PlaylistStatus.CANCELLED_EXPANDING).getStringExtra(EXTRA + "PLAYLIST_ID"));

		// The cancel outlasts the expand: a LOAD handled afterwards also ends cancelled.
		handle(intent("LOAD"));
		next("ERROR", PlaylistStatus.CANCELLED_LOADING);
	}

	@Test
	public void expandAfterACancelInANewManagerEndsCancelledOnce() throws Exception {
		// CANCEL arrives before any work, yet the EXPAND after it must produce exactly one ERROR
		// broadcast and nothing else.
		manager.onStartCommand(intent("CANCEL"), 0, 1);
		handle(expandIntent());
		next("ERROR", PlaylistStatus.CANCELLED_EXPANDING);
		assertTrue(broadcasts.isEmpty());
	}
}
