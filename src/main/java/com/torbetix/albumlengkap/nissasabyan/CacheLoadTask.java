package com.torbetix.albumlengkap.nissasabyan;

/**
 * Marker for the audio cache service.
 */
public interface CacheLoadTask
{
}
