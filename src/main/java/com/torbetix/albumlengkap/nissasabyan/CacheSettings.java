package com.torbetix.albumlengkap.nissasabyan;

/**
 * Settings read by the screens' cache-sync tasks. The cache lives in the app's private files, so
 * it is always there, and a queued download is always allowed to start.
 */
public final class CacheSettings
{
	private CacheSettings() { }

	/** Whether cached files may be kept (false clears every entry's cached flag). */
	public static boolean isCacheEnabled()
	{
		return true;
	}

	/** Whether QUEUED entries are handed to the cache service again. */
	public static boolean isAutoDownloadEnabled()
	{
		return true;
	}
}
