package com.torbetix.albumlengkap.nissasabyan;

/**
 * One entry of the audio cache: whether its file is cached, the file's path, the entry's status
 * and the stored playback position (ms).
 */
public class CacheItem
{
	public enum Status
	{
		NONE, QUEUED, READY, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
	}

	public boolean cached;
	public String fileName;
	public Status status = Status.NONE;
	public int position;

	public static CacheItem empty()
	{
		return new CacheItem();
	}
}
