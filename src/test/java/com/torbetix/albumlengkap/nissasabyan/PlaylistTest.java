/*
 * Tests Playlist and its nested builder, file and mode types without a service: building from a
 * screen's resource arrays, putting .m3u entries fetched from a loopback HTTP server in place,
 * moving the current index by repeat and shuffle mode, index lookups, cancelled and unreadable
 * file I/O, and parceling an AudioItem. serve() and M3U are package-private so PlaylistManagerTest
 * can reuse them.
 */
package com.torbetix.albumlengkap.nissasabyan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.os.Parcel;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.torbetix.albumlengkap.nissasabyan.Playlist.Advance;
import com.torbetix.albumlengkap.nissasabyan.Playlist.PlaylistBuilder;
import com.torbetix.albumlengkap.nissasabyan.Playlist.PlaylistFile;
import com.torbetix.albumlengkap.nissasabyan.Playlist.RepeatMode;
import com.torbetix.albumlengkap.nissasabyan.Playlist.ShuffleMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * Serves body at path on loopback (port 0 picks a free one); every other path is a 404.
	 */
	static HttpServer serve(int port, final String path, final String body) throws IOException {
		// Listens on loopback only; a backlog of 0 leaves the queue length to the system default.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				byte[] bytes = body.getBytes("UTF-8");
				boolean found = exchange.getRequestURI().getPath().equals(path);
				// A length of -1 sends a 404 with no body, so the client sees no content for any
				// other path.
				exchange.sendResponseHeaders(found ? 200 : 404, found ? bytes.length : -1);
				if (found) {
					OutputStream out = exchange.getResponseBody();
					out.write(bytes);
					out.close();
				}
				exchange.close();
			}
		});
		server.start();
		return server;
	}

	/**
	 * Two entries, an absolute http URL and a relative file name; the build test expects the first
	 * to become a live track titled "Night Radio" and the second to resolve against the .m3u's own
	 * base URL.
	 */
	static final String M3U = "#EXTM3U\n#EXTINF:-1,Night Radio\nhttp://localhost:8089/night\n\n#EXTINF:215,Second Song\nsecond.mp3\n";

	/**
	 * Files, titles and descriptions are all "t0.wav", "t1.wav" and so on, which lets getUrl show
	 * where a track sits.
	 */
	private static Playlist tracks(int count) {
		String[] files = new String[count], types = new String[count];
		for (int i = 0; i < count; i++) {
			files[i] = "t" + i + ".wav";
			types[i] = "audio";
		}
		return new PlaylistBuilder("list", "List").addTracks(files, files, files, types).build();
	}

	@Test
	public void screenBuildKeepsOfflineTracksOfAnExpandableList() {
		// The screen's arrays include a "playlist" entry, which makes them expandable.
		assertTrue(Playlist.isExpandable(context, R.array.Audio446417_track_types, R.array.Audio446417_track_files));
		PlaylistBuilder builder = new PlaylistBuilder(context);
		builder.playlistPath = "Audio446417/playlist_1";
		Playlist p = builder.withTracks(context, R.array.Audio446417_track_files, R.array.Audio446417_track_titles,
				R.array.Audio446417_track_descriptions, R.array.Audio446417_track_types).build();

		// The "playlist" entry is left to the manager; asset, download and live stream remain.
		assertEquals(3, p.size());
		assertEquals("Audio446417", p.folder);
		assertTrue(p.get(0).isAsset());
		assertTrue(p.get(1).isDownloadable());
		assertTrue(p.get(2).streamType.isLive() && p.get(2).hasUrl() && !p.get(2).isDownloadable());
	}

	@Test
	public void buildPutsM3uTracksInPlaceAndLeavesFailedFetchesOut() throws IOException {
		HttpServer server = serve(0, "/list.m3u", M3U);
		try {
			// Port 0 let the system pick a free port, so the real one is read back for the URLs.
			String base = "http://127.0.0.1:" + server.getAddress().getPort();
			Playlist p = new PlaylistBuilder("id", "Title").addTracks(
					new String[] { "a.wav", base + "/list.m3u", base + "/gone.m3u" },
					new String[] { "A", "List", "Gone" }, new String[] { "", "From the list", "" },
					new String[] { "audio", "playlist", "playlist" }).build();

			// Three entries go in: a.wav stays, list.m3u is replaced by its two tracks, and
			// gone.m3u, answered with 404, is left out, giving 3.
			assertEquals(3, p.size());
			assertEquals("Night Radio", p.get(1).title);
			assertTrue(p.get(1).streamType.isLive());
			assertEquals(base + "/second.mp3", p.getUrl(2));
			assertTrue(p.get(2).isDownloadable());
			// The second .m3u track takes the description of the entry it replaced.
			assertEquals("From the list", p.get(2).description);
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void advanceFollowsTheRepeatMode() {
		Playlist p = tracks(2);
		p.setCurrentIndex(1);
		// On the last track with repeat off, MANUAL stays put, while AUTOMATIC moves past the end
		// to -1.
		p.advance(Advance.MANUAL);
		assertEquals(1, p.getCurrentIndex());
		p.advance(Advance.AUTOMATIC);
		assertEquals(-1, p.getCurrentIndex());

		p.setCurrentIndex(0);
		p.repeatMode = RepeatMode.ONE_TRACK;
		// ONE_TRACK holds AUTOMATIC on the same track, but MANUAL still moves on.
		p.advance(Advance.AUTOMATIC);
		assertEquals(0, p.getCurrentIndex());
		p.advance(Advance.MANUAL);
		assertEquals(1, p.getCurrentIndex());

		p.repeatMode = RepeatMode.ALL_TRACKS;
		// From index 1, the last of two, ALL_TRACKS wraps AUTOMATIC to 0.
		p.advance(Advance.AUTOMATIC);
		assertEquals(0, p.getCurrentIndex());
	}

	@Test
	public void shuffledOrderStartsAtTheCurrentTrackAndPlaysEveryTrackOnce() {
		Playlist p = tracks(6);
		p.setCurrentIndex(3);
		p.shuffleMode = ShuffleMode.SHUFFLE;
		// After shuffling from index 3, six AUTOMATIC steps visit six different indices and end at
		// -1, while getUrl(0) still gives "t0.wav", so shuffling changes the play order but not
		// the stored positions.
		p.shuffle();
		Set<Integer> played = new HashSet<Integer>();
		for (int i = 0; i < 6; i++) {
			played.add(p.getCurrentIndex());
			p.advance(Advance.AUTOMATIC);
		}
		assertEquals(6, played.size());
		assertEquals(-1, p.getCurrentIndex());
		assertEquals("t0.wav", p.getUrl(0));
	}

	@Test
	public void previousStaysOnTheFirstTrackUnlessRepeatingAll() {
		Playlist p = tracks(3);
		// A fresh playlist starts at index 0, where previous stays unless ALL_TRACKS wraps it to
		// the last track, 2.
		p.previous();
		assertEquals(0, p.getCurrentIndex());
		p.repeatMode = RepeatMode.ALL_TRACKS;
		p.previous();
		assertEquals(2, p.getCurrentIndex());
	}

	@Test
	public void indexLookups() {
		Playlist p = tracks(3);
		AudioItem copy = new AudioItem("t2.wav", "", "", StreamType.FILE);
		// indexOf finds only the stored item itself and not a copy with the same URL, while
		// indexOfUrl and areSame match such a copy.
		assertEquals(-1, p.indexOf(copy));
		assertEquals(2, p.indexOfUrl(copy.url));
		assertEquals(2, p.indexOf(p.get(2)));
		// Out-of-range positions, above or below, give null instead of throwing.
		assertNull(p.get(3));
		assertNull(p.get(-1));
		assertTrue(p.isCurrentTrack(0));
		assertFalse(p.isCurrentTrack(1));
		assertTrue(AudioItem.areSame(p.get(2), copy));
		// Two empty items never count as the same track.
		assertFalse(AudioItem.empty().isSameAs(AudioItem.empty()));
	}

	@Test
	public void cancelledWriteLeavesNoFileAndUnreadableFileFails() throws IOException {
		PlaylistFile file = new PlaylistFile(tracks(1));
		// In CANCEL mode write throws InterruptedIOException and leaves no p.json behind.
		file.mode = PlaylistFile.LoaderMode.CANCEL;
		try {
			file.write(context, "p.json");
			fail();
		} catch (InterruptedIOException expected) {
		}
		assertFalse(context.getFileStreamPath("p.json").exists());

		OutputStream out = context.openFileOutput("p.json", Context.MODE_PRIVATE);
		out.write("not a playlist".getBytes("UTF-8"));
		out.close();
		// read does not throw on bad content; it records the failure for hasFailed.
		PlaylistFile reader = new PlaylistFile();
		reader.read(context, "p.json");
		assertTrue(reader.hasFailed());
	}

	@Test
	public void audioItemSurvivesAParcel() {
		AudioItem item = new AudioItem("http://localhost:8089/live", "Live", "Radio", StreamType.STREAM);
		item.artist = "Artist";
		item.year = "2020";
		Parcel parcel = Parcel.obtain();
		item.writeToParcel(parcel, 0);
		// Rewinds the parcel so createFromParcel reads from the start.
		parcel.setDataPosition(0);
		AudioItem back = AudioItem.CREATOR.createFromParcel(parcel);
		// Joins all six text fields so one assertion compares them; an album left null on both
		// sides reads "null" in both strings.
		assertEquals(item.url + item.title + item.description + item.artist + item.album + item.year,
				back.url + back.title + back.description + back.artist + back.album + back.year);
		assertEquals(StreamType.STREAM, back.streamType);
	}
}
