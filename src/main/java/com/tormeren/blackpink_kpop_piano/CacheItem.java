package com.tormeren.blackpink_kpop_piano;

/**
 * One cached URI of an AudioCacheMap: where its file is, whether that file is in the cache, and
 * the state and progress of its download.
 */
public class CacheItem
{
    public enum Status
    {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    public String path="";
    public boolean inCache;
    public Status status=Status.READY;
    public int progress;

    /**
     * No path, not in cache, READY.
     */
    public static CacheItem createDefault()
    {
        return new CacheItem();
    }
}
