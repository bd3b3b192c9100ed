package com.torbetix.albumlengkap.nissasabyan;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. Parcelable only, so Bundle.putParcelable and Intent.putExtra take it
 * without ambiguity.
 */
public class AudioItem implements Parcelable {

	/**
	 * An asset name relative to the playlist folder, or a remote URL. It is also the cache key.
	 */
	public String url;
	public String title;
	public String description;
	public String artist;
	public String album;
	public String year;
	/**
	 * Never null.
	 */
	public StreamType streamType;

	public AudioItem(String url, String title, String description, StreamType streamType) {
		this.url = url;
		this.title = title;
		this.description = description;
		this.streamType = streamType;
	}

	/**
	 * A placeholder with no URL; it is the same track as no other item.
	 */
	public static AudioItem empty() {
		return new AudioItem(null, "", "", StreamType.FILE);
	}

	/**
	 * A bundled asset: a file name with no URL scheme.
	 */
	public boolean isAsset() {
		return url != null && !streamType.isLive() && Uri.parse(url).getScheme() == null;
	}

	/**
	 * An http(s) URL, which is worth sharing.
	 */
	public boolean hasUrl() {
		String scheme = url != null ? Uri.parse(url).getScheme() : null;
		return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
	}

	/**
	 * A remote file that is not a live stream can be downloaded to the cache.
	 */
	public boolean isDownloadable() {
		return hasUrl() && !streamType.isLive();
	}

	/**
	 * Tracks are the same when they have the same URL; the placeholder matches nothing.
	 */
	public boolean isSameAs(AudioItem other) {
		return other != null && url != null && url.equals(other.url);
	}

	public static boolean areSame(AudioItem a, AudioItem b) {
		return a == b || (a != null && a.isSameAs(b));
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(url);
		out.writeString(title);
		out.writeString(description);
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
		out.writeString(streamType.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			item.streamType = StreamType.valueOf(in.readString());
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
