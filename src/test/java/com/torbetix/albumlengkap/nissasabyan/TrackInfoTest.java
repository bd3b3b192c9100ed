/*
 * Tests two metadata loaders. AssetMetadataTask reads artist, album and year tags from an asset's
 * file descriptor and passes a TrackInfo to its callback. RemoteMetadataTask takes a stream URL
 * and either reports a ShoutcastMetadata parsed from a comma-separated status page or an error
 * code with some text. A local HttpServer serves only /7.html with a status and body that each
 * test sets beforehand. Each task is executed, awaited with get, and then the main looper is
 * idled, because the callbacks run there.
 */
package com.torbetix.albumlengkap.nissasabyan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
	private HttpServer server;
	/**
	 * Volatile because the server thread reads these values after the test thread sets them.
	 */
	private volatile int status;
	private volatile String page;
	private ShoutcastMetadata loaded;
	private String errorHtml;
	private int errorCode;

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system pick a free port, which streamUrl reads back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/7.html", exchange -> {
			byte[] body = page.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(status, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
	}

	@After
	public void stopServer() {
		// Stops at once, without waiting for open exchanges.
		server.stop(0);
	}

	/** Runs the live-stream task on the stream URL as the screens do and waits for its result. */
	private void loadLive(String streamUrl) throws Exception {
		RemoteMetadataTask task = new RemoteMetadataTask(new RemoteMetadataTask.LoadListener() {
			@Override
			public void onMetadataLoaded(ShoutcastMetadata metadata) {
				loaded = metadata;
			}

			@Override
			public void onLoadError(String html, int code) {
				errorHtml = html;
				errorCode = code;
			}
		});
		task.execute(streamUrl);
		// get returns once the background work ends, but the result callback is still queued on
		// the main looper.
		task.get();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String streamUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
	}

	@Test
	public void assetTagsComeBackThroughTheAssetTask() throws Exception {
		AssetFileDescriptor file = RuntimeEnvironment.getApplication().getAssets().openFd("Audio446442/gentle_tone.wav");
		// Built from the same descriptor, offset and length that the task receives, so the
		// metadata below is found for that source.
		DataSource source = DataSource.toDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Nissa");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Best Of");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2017");
		final TrackInfo[] result = new TrackInfo[1];
		// A one-element array lets the lambda store its result, because captured locals must be
		// effectively final.
		AssetMetadataTask task = new AssetMetadataTask((TrackInfo info) -> result[0] = info);
		task.execute(file);
		task.get();
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("Nissa", result[0].artist);
		assertEquals("Best Of", result[0].album);
		assertEquals("2017", result[0].year);
	}

	@Test
	public void statusPageGivesListenerCountsAndBitrate() throws Exception {
		status = 200;
		// Traced: 12 current, 1 online, 40 peak, 100 max, 9 unique, 128 bitrate, and the remaining
		// "Song, live" becomes the title. The title therefore keeps its comma instead of being cut
		// at it.
		page = "<html><body>12,1,40,100,9,128,Song, live</body></html>";
		loadLive(streamUrl());

		assertEquals(12, loaded.currentListeners);
		assertEquals(1, loaded.online);
		assertEquals(40, loaded.peakListeners);
		assertEquals(100, loaded.maxListeners);
		assertEquals(9, loaded.uniqueListeners);
		assertEquals(128, loaded.bitrate);
		assertEquals("Song, live", loaded.getSongTitle());
	}

	@Test
	public void refusedPageGivesItsErrorCode() throws Exception {
		status = 403;
		page = "Forbidden";
		loadLive(streamUrl());

		// A 403 response is expected to give -2, and the success callback is never called.
		assertEquals(-2, errorCode);
		assertNull(loaded);
	}

	@Test
	public void unparsablePageIsKeptWithItsErrorCode() throws Exception {
		status = 200;
		page = "<html><body>Stream is starting</body></html>";
		loadLive(streamUrl());

		// A 200 page without the number list is expected to give -3 and to return the raw page.
		assertEquals(-3, errorCode);
		assertEquals(page, errorHtml);
	}

	@Test
	public void unreachableServerKeepsTheStreamUrl() throws Exception {
		String url = streamUrl();
		// Stopping the server first makes the connection fail, and the expected error text is the
		// URL itself.
		server.stop(0);
		loadLive(url);

		assertEquals(-1, errorCode);
		assertEquals(url, errorHtml);
	}
}
