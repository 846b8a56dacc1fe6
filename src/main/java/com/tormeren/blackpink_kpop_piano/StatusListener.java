package com.tormeren.blackpink_kpop_piano;

/**
 * Told each time an AudioCacheMap item's status changes.
 */
public interface StatusListener
{
    void onStatusChanged(String uri, CacheItem.Status status);
}
