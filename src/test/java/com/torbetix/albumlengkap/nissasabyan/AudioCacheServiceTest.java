/*
 * Robolectric tests for AudioCacheService against a loopback JDK HttpServer serving one fixed
 * random 300000-byte body under three paths: an audio reply, an HTML-typed reply, and a slow reply
 * that stalls after 1000 bytes until the release latch opens. The service is created and bound
 * directly and takes commands through onStartCommand. The helper services it starts
 * (FileDownloader, AudioCacheLoader, AudioCacheSaver) are built by hand from the started-service
 * queue. Results come from the service's accessors and from local broadcasts gathered in events,
 * polled with short sleeps and main-looper idles.
 */
package com.torbetix.albumlengkap.nissasabyan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
	/**
	 * P is the package prefix for actions; X is the prefix for extras.
	 */
	private static final String P = "com.torbetix.albumlengkap.nissasabyan.";
	private static final String X = P + "extra.";
	/**
	 * Seed 1 gives the same bytes on every run, so a downloaded file can be compared byte for
	 * byte.
	 */
	private static final byte[] SONG = new byte[300000];

	static
	{
		new Random(1).nextBytes(SONG);
	}

	/**
	 * Holds slow replies mid-body; tearDown opens it so a stalled server thread does not wait its
	 * full ten seconds.
	 */
	private final CountDownLatch release = new CountDownLatch(1);
	/**
	 * Every matching local broadcast in arrival order; event() returns the first of an action.
	 */
	private final List<Intent> events = new ArrayList<>();
	private final BroadcastReceiver receiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			events.add(intent);
		}
	};
	private HttpServer server;
	private Application app;
	private ServiceController<AudioCacheService> controller;
	private AudioCacheService service;

	@Before
	public void setUp() throws IOException
	{
		app = RuntimeEnvironment.getApplication();
		// Robolectric reports external storage as removed unless told otherwise.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Port 0 picks a free port; the URL is built from the bound port.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/song.mp3", exchange -> reply(exchange, "audio/mpeg", false));
		server.createContext("/page.mp3", exchange -> reply(exchange, "text/html; charset=utf-8", false));
		server.createContext("/slow.mp3", exchange -> reply(exchange, "audio/mpeg", true));
		server.start();
		// Listens for the saver's SAVED broadcast and five AudioCache broadcasts.
		IntentFilter filter = new IntentFilter(P + "AudioCacheSaver.broadcast.SAVED");
		for (String event : new String[] {"DOWNLOADED", "DELETED", "ERROR", "LOADED", "SAVED"})
		{
			filter.addAction(P + "AudioCache.broadcast." + event);
		}
		// An intent matches only if the filter holds every category the intent carries, so DEFAULT
		// is added to accept broadcasts that carry it.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
		startCacheService();
	}

	@After
	public void tearDown()
	{
		// Released first so a stalled slow reply ends before the service and server go.
		release.countDown();
		controller.destroy();
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
		server.stop(0);
	}

	private void reply(HttpExchange exchange, String type, boolean slow) throws IOException
	{
		exchange.getResponseHeaders().set("Content-Type", type);
		// The headers announce the full length even when the client may cancel partway.
		exchange.sendResponseHeaders(200, SONG.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(SONG, 0, 1000);
			// The first 1000 bytes are flushed before the stall, so the download is under way when
			// it is cancelled.
			out.flush();
			if (slow)
			{
				release.await(10, TimeUnit.SECONDS);
			}
			out.write(SONG, 1000, SONG.length - 1000);
		}
		catch (IOException | InterruptedException e)
		{
			// the client went away (cancel)
		}
		exchange.close();
	}

	private void startCacheService()
	{
		controller = Robolectric.buildService(AudioCacheService.class).create();
		// onBind hands back a ServiceBinder whose serviceRef gives the service instance itself.
		service = ((ServiceBinder<AudioCacheService>)controller.get().onBind(new Intent())).serviceRef.get();
	}

	private String url(String path)
	{
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	private void command(String action, String uri, PendingIntent autoplay)
	{
		Intent intent = new Intent(P + "AudioCache.action." + action).putExtra(X + "FROM_URI", uri);
		if (autoplay != null)
		{
			// Autoplay adds a flag and the PendingIntent to fire once the file is ready.
			intent.putExtra(X + "AUTOPLAY", true).putExtra(X + "AUTOPLAY_INTENT", autoplay);
		}
		controller.get().onStartCommand(intent, 0, 1);
	}

	/** Runs the next started service of that class, as the system would. */
	private <T extends Service> T run(Class<T> cls)
	{
		Intent intent;
		do
		{
			intent = shadowOf(app).getNextStartedService();
			assertNotNull(cls.getName() + " was not started", intent);
		}
		while (!intent.getComponent().getClassName().equals(cls.getName()));
		return Robolectric.buildService(cls, intent).create().startCommand(0, 1).get();
	}

	private static void await(BooleanSupplier condition) throws InterruptedException
	{
		// 1000 rounds of 10 ms is about ten seconds; the main looper is idled each round so
		// broadcasts sent from worker threads are delivered.
		for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++)
		{
			Thread.sleep(10);
			ShadowLooper.idleMainLooper();
		}
		assertTrue(condition.getAsBoolean());
	}

	private Intent event(String action)
	{
		for (Intent intent : events)
		{
			if (intent.getAction().equals(P + action))
			{
				return intent;
			}
		}
		return null;
	}

	@Test
	public void downloadEndsDownloadedThenAutoplaysFromCacheAndDeleteRemovesFile() throws Exception
	{
		String url = url("/song.mp3");
		command("DOWNLOAD", url, null);
		run(FileDownloader.class);
		await(() -> event("AudioCache.broadcast.DOWNLOADED") != null);

		String path = service.getFilePath(url);
		// The DOWNLOADED broadcast carries the path the service reports for the URL.
		assertEquals(path, event("AudioCache.broadcast.DOWNLOADED").getStringExtra(X + "TO_PATH"));
		assertArrayEquals(SONG, Files.readAllBytes(new File(path).toPath()));
		assertTrue(service.getCacheItem(url).cached);
		assertEquals(CacheItem.Status.DOWNLOADED, service.getCacheItem(url).status);
		// Once the download ends the service leaves the foreground.
		assertTrue(shadowOf(controller.get()).isForegroundStopped());

		// Asked again with autoplay: the cached file plays at once and nothing holds the foreground.
		PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
		command("DOWNLOAD", url, play);
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		// For a URL already cached, the autoplay PendingIntent fires at once; its broadcast is the
		// last one sent.
		assertEquals("test.PLAY", sent.get(sent.size() - 1).getAction());
		assertTrue(shadowOf(controller.get()).isForegroundStopped());

		// DELETE removes both the file and the downloaded state.
		command("DELETE", url, null);
		await(() -> event("AudioCache.broadcast.DELETED") != null);
		assertFalse(new File(path).exists());
		assertFalse(service.isDownloaded(url));
	}

	@Test
	public void htmlReplyEndsInErrorAndEndsTheDownloadAfterAFileChangeToo() throws Exception
	{
		String url = url("/page.mp3");
		command("DOWNLOAD", url, null);
		run(FileDownloader.class);
		// An HTML content type ends the download in ERROR and leaves no file.
		await(() -> service.getCacheItem(url).status == CacheItem.Status.ERROR);
		assertNotNull(event("AudioCache.broadcast.ERROR"));
		assertFalse(new File(service.getFilePath(url)).exists());

		// Another cache file becomes current while the download runs.
		command("DOWNLOAD", url, null);
		// A new download puts the service in the foreground before the downloader even runs.
		assertFalse(shadowOf(controller.get()).isForegroundStopped());
		// Changing the current cache file while the download runs must still bring the service out
		// of the foreground.
		service.changeCurrentFile("other.dat");
		run(FileDownloader.class);
		await(() -> shadowOf(controller.get()).isForegroundStopped());
	}

	@Test
	public void cancelEndsCancelled() throws Exception
	{
		String url = url("/slow.mp3");
		command("DOWNLOAD", url, null);
		// The slow reply keeps this downloader stalled after 1000 bytes.
		FileDownloader downloader = run(FileDownloader.class);
		service.cancelDownload(url);
		// The intent cancelDownload started is handed to the running downloader as its second
		// command.
		downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
		// Releasing the server lets the stalled read return, so the cancel can take effect.
		release.countDown();
		await(() -> service.getCacheItem(url).status == CacheItem.Status.CANCELLED);
		// The cancelled download leaves no partial file behind.
		assertFalse(new File(service.getFilePath(url)).exists());
		assertTrue(shadowOf(controller.get()).isForegroundStopped());
	}

	@Test
	public void savedCacheFileLoadsBackWithItsEntries() throws Exception
	{
		String url = url("/song.mp3");
		// Entries made before the first file is chosen are kept in that file's map.
		service.setItemStatus(url, CacheItem.Status.DOWNLOADED);
		service.setFlag(url, true);
		service.setPosition(url, 4200);
		service.changeCurrentFile("saved.dat");
		// saved.dat has not been written yet, so the loader ends with ERROR and the earlier entry
		// must survive.
		run(AudioCacheLoader.class);
		await(() -> event("AudioCache.broadcast.ERROR") != null);
		assertTrue(service.hasEntry(url));

		controller.get().onStartCommand(new Intent(P + "AudioCache.action.SAVE_CACHE"), 0, 2);
		// The short sleep lets the save begin before the next change is made.
		Thread.sleep(5);
		// A change made while the save runs is still unsaved after it.
		service.setItemStatus(url("/page.mp3"), CacheItem.Status.QUEUED);
		run(AudioCacheSaver.class);
		await(() -> event("AudioCache.broadcast.SAVED") != null);
		events.clear();
		// ONLY_IF_CHANGED still saves, since the change made during the first save is unsaved.
		controller.get().onStartCommand(new Intent(P + "AudioCache.action.SAVE_CACHE").putExtra(X + "ONLY_IF_CHANGED", true), 0, 3);
		run(AudioCacheSaver.class);
		await(() -> event("AudioCache.broadcast.SAVED") != null);
		controller.destroy();
		// Destroying the service and clearing the in-memory map makes the new service read
		// saved.dat from disk.
		AudioCacheService.putCacheMap("saved.dat", null);

		startCacheService();
		service.changeCurrentFile("saved.dat");
		run(AudioCacheLoader.class);
		await(() -> event("AudioCache.broadcast.LOADED") != null);
		CacheItem item = service.getCacheItem(url);
		assertTrue(item.cached);
		assertEquals(CacheItem.Status.DOWNLOADED, item.status);
		// Flag, status and position all come back from the file.
		assertEquals(4200, item.position);
	}

	@Test
	public void mergeFoldsAnotherFilesEntriesInAndDeletesIt() throws Exception
	{
		String mine = url("/song.mp3");
		String theirs = url("/page.mp3");
		AudioCacheMap other = new AudioCacheMap(null);
		other.setFlag(theirs, true);
		AudioCacheService.putCacheMap("other.dat", other);
		// Writes other.dat from the map through AudioCacheSaver directly, then clears the
		// in-memory copy so the merge must read the file.
		Robolectric.buildService(AudioCacheSaver.class, new Intent().putExtra(X + "FILENAME", "other.dat")).create().startCommand(0, 1);
		await(() -> event("AudioCacheSaver.broadcast.SAVED") != null);
		AudioCacheService.putCacheMap("other.dat", null);

		service.changeCurrentFile("merged.dat");
		service.setItemStatus(mine, CacheItem.Status.QUEUED);
		service.mergeCacheFile("other.dat");
		run(AudioCacheLoader.class);
		// One loader run for the change to merged.dat, one for the merge.
		run(AudioCacheLoader.class);
		// Merging deletes other.dat once its entries are folded in.
		await(() -> event("AudioCache.broadcast.LOADED") != null && !app.getFileStreamPath("other.dat").exists());
		assertEquals("other.dat", event("AudioCache.broadcast.LOADED").getStringExtra(X + "FILENAME"));
		assertTrue(service.isDownloaded(theirs));
		// The merge adds other.dat's entries and keeps the ones already in the current map.
		assertTrue(service.hasEntry(mine));
	}
}
