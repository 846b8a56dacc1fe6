package com.tormeren.blackpink_kpop_piano;

// TEMPORARY STUB: the real class replaces it (issue 3).
public class AudioCacheMap
{
    public interface DeleteListener
    {
        void onDeleted(String uri, String path, boolean success);
    }

    public static final AudioCacheMap EMPTY=new AudioCacheMap(0, null);

    public StatusListener statusListener;
    public DeleteListener deleteListener;

    public AudioCacheMap(int capacity, DeleteListener deleteListener)
    {
        this.deleteListener=deleteListener;
    }

    public boolean hasItem(String uri) { throw new UnsupportedOperationException(); }
    public CacheItem getItem(String uri) { throw new UnsupportedOperationException(); }
    public CacheItem.Status getStatus(String uri) { throw new UnsupportedOperationException(); }
    public void setStatus(String uri, CacheItem.Status status) { throw new UnsupportedOperationException(); }
    public void setInCache(String uri, boolean inCache) { throw new UnsupportedOperationException(); }
    public boolean isCached(String uri) { throw new UnsupportedOperationException(); }
    public void setPath(String uri, String path) { throw new UnsupportedOperationException(); }
    public String getFilePath(String uri) { throw new UnsupportedOperationException(); }
    public String createFilePath(String uri) { throw new UnsupportedOperationException(); }
    public String getTempPath(String uri) { throw new UnsupportedOperationException(); }
    public String getDirectory() { throw new UnsupportedOperationException(); }
    public void setProgress(String uri, int progress) { throw new UnsupportedOperationException(); }
    public void setProgressAndStatus(String uri, int progress, CacheItem.Status status) { throw new UnsupportedOperationException(); }
    public void mergeFrom(AudioCacheMap other) { throw new UnsupportedOperationException(); }
}
