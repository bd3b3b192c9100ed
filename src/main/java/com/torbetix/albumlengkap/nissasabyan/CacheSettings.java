package com.torbetix.albumlengkap.nissasabyan;

/**
 * Settings read by the screens' cache-sync tasks. The cached files live on external storage, so
 * they count only while it is mounted; a queued download is always allowed to start.
 */
public final class CacheSettings
{
	private CacheSettings() { }

	/** Whether external storage, where the cached files are, is mounted (false clears every entry's cached flag). */
	public static boolean isCacheEnabled()
	{
		return StorageUtils.isExternalStorageWritable();
	}

	/** Whether QUEUED entries are handed to the cache service again. */
	public static boolean isAutoDownloadEnabled()
	{
		return true;
	}
}
