package com.torbetix.albumlengkap.nissasabyan;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of one screen with a cursor (the current index), the repeat and shuffle modes and
 * the asset folder the bundled tracks live in.
 */
public class Playlist {

	/**
	 * Track types in the AudioNNNNNN_track_types arrays.
	 */
	static final String TYPE_LIVE = "live";
	static final String TYPE_PLAYLIST = "playlist";

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	/**
	 * Why the cursor moves on: MANUAL for the next button, AUTOMATIC when a track has ended.
	 */
	public enum Advance { MANUAL, AUTOMATIC }

	/**
	 * How the screen's builder was started.
	 */
	public enum Trigger { AUTOMATIC }

	public String id;
	public String title;
	/**
	 * Folder under assets/ that the names of the asset tracks are relative to.
	 */
	public String folder;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public AudioService.State playerState = AudioService.State.Stopped;

	// Carried over by the playlist managers when they expand a playlist.
	public String creator, info, annotation, image;
	public boolean shuffle, continuous, repeat;
	public int position;
	public int bufferSizeInSecs;
	public Object listener;
	public String type, description;
	public String category, author, artwork;

	private final List<AudioItem> tracks;
	private int currentIndex;
	/**
	 * Play order while shuffling: order[step] is the index of the track played at that step.
	 */
	private int[] order;

	Playlist(List<AudioItem> tracks) {
		this.tracks = tracks;
		currentIndex = tracks.isEmpty() ? -1 : 0;
	}

	/**
	 * True when the list has a "playlist" entry, which only the manager's EXPAND can fetch.
	 */
	public static boolean isExpandable(Context context, int typesRes, int filesRes) {
		Resources res = context.getResources();
		String[] types = res.getStringArray(typesRes);
		String[] files = res.getStringArray(filesRes);
		for (int i = 0; i < types.length; i++) {
			if (TYPE_PLAYLIST.equals(types[i]) && files[i].length() > 0)
				return true;
		}
		return false;
	}

	/**
	 * The comparisons below need no shared state, so there is nothing to prepare.
	 */
	public static void prepareMatch() {
	}

	public int size() {
		return tracks.size();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < tracks.size();
	}

	/**
	 * Null when the index is out of range.
	 */
	public AudioItem get(int index) {
		return isValidIndex(index) ? tracks.get(index) : null;
	}

	/**
	 * -1 when there is no current track.
	 */
	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		currentIndex = isValidIndex(index) ? index : -1;
	}

	public AudioItem getCurrentItem() {
		return get(currentIndex);
	}

	public boolean isCurrentTrack(int index) {
		return isValidIndex(index) && index == currentIndex;
	}

	/**
	 * The key the stored playback position of a track is kept under.
	 */
	public String getUrl(int index) {
		AudioItem item = get(index);
		return item != null ? item.url : null;
	}

	/**
	 * Index of this very item, -1 if absent.
	 */
	public int indexOf(AudioItem item) {
		for (int i = 0; i < tracks.size(); i++) {
			if (tracks.get(i) == item)
				return i;
		}
		return -1;
	}

	public int indexOfUrl(String url) {
		for (int i = 0; i < tracks.size(); i++) {
			if (url != null && url.equals(tracks.get(i).url))
				return i;
		}
		return -1;
	}

	/**
	 * The same logical list: the same id (a reloaded or expanded list keeps the id).
	 */
	public boolean matches(Playlist other) {
		return other != null && (other == this || (id != null && id.equals(other.id)));
	}

	/**
	 * The same list with the same tracks in the same order and the same current track.
	 */
	public boolean isEqualTo(Object o) {
		if (!(o instanceof Playlist) || !matches((Playlist) o))
			return false;
		Playlist other = (Playlist) o;
		if (other.size() != size() || other.currentIndex != currentIndex)
			return false;
		for (int i = 0; i < size(); i++) {
			if (!AudioItem.areSame(get(i), other.get(i)))
				return false;
		}
		return true;
	}

	/**
	 * The same object, which a caller has already reshuffled.
	 */
	public boolean isSameSet(Playlist other) {
		return other == this;
	}

	/**
	 * Draws a new play order that starts with the current track and holds every track once. The
	 * order of the list itself (what the screens show) stays as it is.
	 */
	public void shuffle() {
		List<Integer> rest = new ArrayList<Integer>();
		for (int i = 0; i < tracks.size(); i++) {
			if (i != currentIndex)
				rest.add(i);
		}
		Collections.shuffle(rest);
		order = new int[tracks.size()];
		int step = 0;
		if (isValidIndex(currentIndex))
			order[step++] = currentIndex;
		for (int i : rest)
			order[step++] = i;
	}

	/**
	 * Moves to the next track in play order. ONE_TRACK repeats the track when it ends; at the end
	 * of the list ALL_TRACKS starts again, otherwise an ended track leaves no current track and
	 * the next button stays on the last one.
	 */
	public void advance(Advance advance) {
		if (tracks.isEmpty() || (advance == Advance.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK
				&& isValidIndex(currentIndex)))
			return;
		int step = stepOf(currentIndex) + 1;
		if (step >= tracks.size()) {
			if (repeatMode != RepeatMode.ALL_TRACKS) {
				if (advance == Advance.AUTOMATIC)
					currentIndex = -1;
				return;
			}
			step = 0;
		}
		currentIndex = trackAt(step);
	}

	/**
	 * Moves to the previous track in play order; the first track stays unless ALL_TRACKS wraps
	 * to the last.
	 */
	public void previous() {
		if (tracks.isEmpty())
			return;
		int step = stepOf(currentIndex) - 1;
		if (step < 0)
			step = (repeatMode == RepeatMode.ALL_TRACKS && currentIndex != -1) ? tracks.size() - 1 : 0;
		currentIndex = trackAt(step);
	}

	private int stepOf(int index) {
		if (shuffleMode != ShuffleMode.SHUFFLE)
			return index;
		if (order == null)
			shuffle();
		for (int step = 0; step < order.length; step++) {
			if (order[step] == index)
				return step;
		}
		return -1;
	}

	private int trackAt(int step) {
		return shuffleMode == ShuffleMode.SHUFFLE ? order[step] : step;
	}

	/**
	 * Builds a playlist from the screens' four string arrays (file, title, description, type).
	 */
	public static class PlaylistBuilder {
		/**
		 * "AudioNNNNNN/playlist_..."; its folder part is the playlist's asset folder.
		 */
		public String playlistPath;
		public Trigger trigger;
		public String playlistId;
		public String title;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;

		public String creator, info, annotation, image;
		public boolean shuffle, continuous, repeat;
		public int position;
		public int bufferSizeInSecs;
		public Object listener;
		public String type, description;
		public String category, author, artwork;

		private final List<String[]> entries = new ArrayList<String[]>();
		private volatile boolean cancelled, pending, running;
		private volatile HttpURLConnection connection;

		public PlaylistBuilder(Context context) {
		}

		public PlaylistBuilder(String id, String title) {
			playlistId = id;
			this.title = title;
		}

		/**
		 * Adds the entries that need no network; "playlist" entries are left to the manager.
		 */
		public PlaylistBuilder withTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
			Resources res = context.getResources();
			String[] files = res.getStringArray(filesRes);
			String[] titles = res.getStringArray(titlesRes);
			String[] descriptions = res.getStringArray(descriptionsRes);
			String[] types = res.getStringArray(typesRes);
			for (int i = 0; i < files.length; i++) {
				if (!TYPE_PLAYLIST.equals(types[i]))
					entries.add(new String[] { files[i], titles[i], descriptions[i], types[i] });
			}
			return this;
		}

		/**
		 * Adds all entries; build() fetches the "playlist" ones, so it must run off the main thread.
		 */
		public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			for (int i = 0; i < files.length; i++)
				entries.add(new String[] { files[i], titles[i], descriptions[i], types[i] });
			pending = true;
			return this;
		}

		/**
		 * Puts the tracks of each "playlist" entry in its place. A cancel stops early and returns
		 * what was built so far.
		 */
		public Playlist build() {
			pending = false;
			running = true;
			List<AudioItem> tracks = new ArrayList<AudioItem>();
			for (String[] e : entries) {
				if (cancelled)
					break;
				if (TYPE_PLAYLIST.equals(e[3]))
					tracks.addAll(fetch(e[0], e[1], e[2]));
				else
					tracks.add(new AudioItem(e[0], e[1], e[2], TYPE_LIVE.equals(e[3]) ? StreamType.STREAM : StreamType.FILE));
			}
			running = false;
			Playlist p = new Playlist(tracks);
			p.id = playlistId;
			p.title = title;
			// "Audio446417/playlist_..." gives "Audio446417"; without a path (a manager's expand) the
			// simple name of the id, which the screens set to their class name, gives the same.
			if (playlistPath != null)
				p.folder = playlistPath.substring(0, Math.max(playlistPath.lastIndexOf('/'), 0));
			else if (playlistId != null)
				p.folder = playlistId.substring(playlistId.lastIndexOf('.') + 1);
			p.shuffleMode = shuffleMode;
			p.repeatMode = repeatMode;
			p.creator = creator;
			p.info = info;
			p.annotation = annotation;
			p.image = image;
			p.shuffle = shuffle;
			p.continuous = continuous;
			p.repeat = repeat;
			p.position = position;
			p.bufferSizeInSecs = bufferSizeInSecs;
			p.listener = listener;
			p.type = type;
			p.description = description;
			p.category = category;
			p.author = author;
			p.artwork = artwork;
			return p;
		}

		/**
		 * Reads an .m3u list: every URL line is a track, and an "#EXTINF:duration,Title" line before
		 * it gives its title (duration -1 marks a live stream). A failed fetch adds nothing.
		 */
		private List<AudioItem> fetch(String m3u, String title, String description) {
			List<AudioItem> tracks = new ArrayList<AudioItem>();
			try {
				URL base = new URL(m3u);
				connection = (HttpURLConnection) base.openConnection();
				BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
				try {
					String line, name = title;
					boolean live = false;
					while (!cancelled && (line = in.readLine()) != null) {
						line = line.trim();
						if (line.startsWith("#EXTINF:")) {
							int comma = line.indexOf(',');
							live = "-1".equals(line.substring(8, comma < 0 ? line.length() : comma).trim());
							name = comma < 0 ? title : line.substring(comma + 1).trim();
						} else if (line.length() > 0 && !line.startsWith("#")) {
							tracks.add(new AudioItem(new URL(base, line).toString(), name, description,
									live ? StreamType.STREAM : StreamType.FILE));
							name = title;
							live = false;
						}
					}
				} finally {
					in.close();
				}
			} catch (IOException e) {
				tracks.clear();
			}
			return tracks;
		}

		/**
		 * May be called from another thread while build() runs; an open fetch is cut off.
		 */
		public void cancel() {
			cancelled = true;
			HttpURLConnection c = connection;
			if (c != null)
				c.disconnect();
		}

		public boolean isCancelled() {
			return cancelled;
		}

		public boolean isRunning() {
			return running;
		}

		/**
		 * Tracks were added and build() has not started yet.
		 */
		public boolean isPending() {
			return pending;
		}
	}

	/**
	 * Stores a playlist as JSON in the app's private files.
	 */
	public static class PlaylistFile {
		public enum LoaderMode { NORMAL, CANCEL }

		/**
		 * Set to CANCEL from another thread to stop a read or write.
		 */
		public volatile LoaderMode mode = LoaderMode.NORMAL;
		/**
		 * When the file was written, in epoch milliseconds.
		 */
		public long timestamp;
		private Playlist playlist;
		private boolean failed;
		private volatile boolean loading, saving;

		public PlaylistFile() {
		}

		public PlaylistFile(Playlist playlist) {
			this.playlist = playlist;
		}

		/**
		 * Reads the playlist and its timestamp. A missing file throws FileNotFoundException and a
		 * file that holds no playlist sets hasFailed().
		 */
		public void read(Context context, String fileName) throws IOException {
			loading = true;
			try {
				Reader in = new InputStreamReader(context.openFileInput(fileName), "UTF-8");
				StringBuilder text = new StringBuilder();
				try {
					char[] buffer = new char[4096];
					int n;
					while (!isCancelled() && (n = in.read(buffer)) != -1)
						text.append(buffer, 0, n);
				} finally {
					in.close();
				}
				if (!isCancelled())
					parse(text.toString());
			} finally {
				loading = false;
			}
		}

		private void parse(String text) {
			try {
				JSONObject json = new JSONObject(text);
				JSONArray array = json.getJSONArray("tracks");
				List<AudioItem> tracks = new ArrayList<AudioItem>();
				for (int i = 0; i < array.length(); i++) {
					JSONObject t = array.getJSONObject(i);
					AudioItem item = new AudioItem(t.optString("url", null), t.optString("title", null),
							t.optString("description", null), StreamType.valueOf(t.getString("streamType")));
					item.artist = t.optString("artist", null);
					item.album = t.optString("album", null);
					item.year = t.optString("year", null);
					tracks.add(item);
				}
				Playlist p = new Playlist(tracks);
				p.id = json.optString("id", null);
				p.title = json.optString("title", null);
				p.folder = json.optString("folder", null);
				p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
				p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
				p.setCurrentIndex(json.getInt("currentIndex"));
				timestamp = json.getLong("timestamp");
				playlist = p;
			} catch (JSONException e) {
				failed = true;
			} catch (IllegalArgumentException e) {
				failed = true;
			}
		}

		/**
		 * The playlist read, or the one given to the constructor.
		 */
		public Playlist toPlaylist(Context context) {
			return playlist;
		}

		/**
		 * Stamps the current time and writes the file; a cancel before the file is opened throws
		 * InterruptedIOException and leaves any earlier file as it was.
		 */
		public void write(Context context, String fileName) throws IOException {
			saving = true;
			try {
				timestamp = System.currentTimeMillis();
				JSONArray tracks = new JSONArray();
				for (AudioItem item : playlist.tracks) {
					tracks.put(new JSONObject().put("url", item.url).put("title", item.title)
							.put("description", item.description).put("artist", item.artist)
							.put("album", item.album).put("year", item.year)
							.put("streamType", item.streamType.name()));
				}
				byte[] text = new JSONObject().put("timestamp", timestamp).put("id", playlist.id)
						.put("title", playlist.title).put("folder", playlist.folder)
						.put("repeatMode", playlist.repeatMode.name()).put("shuffleMode", playlist.shuffleMode.name())
						.put("currentIndex", playlist.currentIndex).put("tracks", tracks).toString().getBytes("UTF-8");
				if (isCancelled())
					throw new InterruptedIOException("cancelled");
				OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
				try {
					out.write(text);
				} finally {
					out.close();
				}
			} catch (JSONException e) {
				throw new IOException(e);
			} finally {
				saving = false;
			}
		}

		public boolean isCancelled() {
			return mode == LoaderMode.CANCEL;
		}

		public boolean hasFailed() {
			return failed;
		}

		public boolean isLoading() {
			return loading;
		}

		public boolean isSaving() {
			return saving;
		}
	}
}
