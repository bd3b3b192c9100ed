package com.torbetix.albumlengkap.nissasabyan;

/**
 * Told of every status change of an entry in an AudioCacheMap; key is the entry's key.
 */
public interface StatusCallback
{
	void onStatusChanged(String key, CacheItem.Status status);
}
