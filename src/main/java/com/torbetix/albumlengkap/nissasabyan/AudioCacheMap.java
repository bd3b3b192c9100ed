package com.torbetix.albumlengkap.nissasabyan;

import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache: entries keyed by URL. Safe to use from several threads.
 */
public class AudioCacheMap
{
	public interface DeleteListener
	{
		void onDeleteResult(String uri, String path, boolean ok);
	}

	public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	public volatile DeleteListener deleteListener;
	public volatile StatusCallback statusCallback;

	private final Map<String, CacheItem> entries = new LinkedHashMap<String, CacheItem>();

	public AudioCacheMap(DeleteListener deleteListener)
	{
		this.deleteListener = deleteListener;
	}

	/**
	 * Copies the other map's entries into this one; for a key in both, the other map's entry wins.
	 */
	public void mergeFrom(AudioCacheMap other)
	{
		Map<String, CacheItem> items;

		synchronized (other)
		{
			items = new LinkedHashMap<String, CacheItem>(other.entries);
		}

		synchronized (this)
		{
			entries.putAll(items);
		}
	}

	/**
	 * The app's folder on external storage that holds the downloaded files.
	 */
	public String getDirectory()
	{
		return new File(Environment.getExternalStorageDirectory(), "Android/data/com.torbetix.albumlengkap.nissasabyan/files/audio_cache").getPath();
	}

	/**
	 * A path in getDirectory() for the URI's file: its last path segment, prefixed with the URI's
	 * hash so that equal names from different URIs stay apart.
	 */
	public String createFilePath(String uri)
	{
		String name = Uri.parse(uri).getLastPathSegment();

		if (name == null)
		{
			name = "audio";
		}

		name = Integer.toHexString(uri.hashCode()) + "_" + name.replaceAll("[^A-Za-z0-9._-]", "_");
		return new File(getDirectory(), name).getPath();
	}

	/**
	 * For a key, the entry's file path ("" when it has none). Any other argument (a stored file
	 * name or path) is resolved against getDirectory().
	 */
	public synchronized String getFilePath(String key)
	{
		CacheItem item = entries.get(key);

		if (item != null)
		{
			return item.fileName != null ? item.fileName : "";
		}

		return new File(key).isAbsolute() ? key : new File(getDirectory(), key).getPath();
	}

	public synchronized void setFilePath(String key, String path)
	{
		obtain(key).fileName = path;
	}

	public synchronized boolean hasEntry(String key)
	{
		return entries.containsKey(key);
	}

	/**
	 * True for an entry whose cached flag is set or whose status is DOWNLOADED.
	 */
	public synchronized boolean isDownloaded(String key)
	{
		CacheItem item = entries.get(key);
		return item != null && (item.cached || item.status == CacheItem.Status.DOWNLOADED);
	}

	public synchronized CacheItem getItem(String key)
	{
		CacheItem item = entries.get(key);
		return item != null ? item : CacheItem.empty();
	}

	public synchronized CacheItem.Status getStatus(String key)
	{
		return getItem(key).status;
	}

	/**
	 * Creates the entry when needed; a change of status is told to statusCallback.
	 */
	public void setStatus(String key, CacheItem.Status status)
	{
		boolean changed;

		synchronized (this)
		{
			CacheItem item = obtain(key);
			changed = item.status != status;
			item.status = status;
		}

		StatusCallback callback = statusCallback;

		if (changed && callback != null)
		{
			callback.onStatusChanged(key, status);
		}
	}

	public synchronized void setFlag(String key, boolean cached)
	{
		obtain(key).cached = cached;
	}

	/**
	 * Stores the playback position (ms) with an existing entry.
	 */
	public synchronized void setPosition(String key, int position)
	{
		CacheItem item = entries.get(key);

		if (item != null)
		{
			item.position = position;
		}
	}

	private CacheItem obtain(String key)
	{
		CacheItem item = entries.get(key);

		if (item == null)
		{
			item = new CacheItem();
			entries.put(key, item);
		}

		return item;
	}

	synchronized String toJson() throws JSONException
	{
		JSONArray array = new JSONArray();

		for (Map.Entry<String, CacheItem> entry : entries.entrySet())
		{
			CacheItem item = entry.getValue();
			array.put(new JSONObject()
				.put("key", entry.getKey())
				.put("cached", item.cached)
				.put("fileName", item.fileName)
				.put("status", item.status.name())
				.put("position", item.position));
		}

		return new JSONObject().put("entries", array).toString();
	}

	static AudioCacheMap fromJson(String json) throws JSONException
	{
		AudioCacheMap map = new AudioCacheMap(null);
		JSONArray array = new JSONObject(json).getJSONArray("entries");

		for (int i = 0; i < array.length(); i++)
		{
			JSONObject object = array.getJSONObject(i);
			CacheItem item = new CacheItem();
			item.cached = object.getBoolean("cached");
			item.fileName = object.optString("fileName", null);
			item.status = CacheItem.Status.valueOf(object.getString("status"));
			item.position = object.getInt("position");
			map.entries.put(object.getString("key"), item);
		}

		return map;
	}
}
