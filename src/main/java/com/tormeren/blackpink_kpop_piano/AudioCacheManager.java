package com.tormeren.blackpink_kpop_piano;

/**
 * What the player screens call on AudioCacheService through its binder.
 */
public interface AudioCacheManager
{
    void setCurrentFile(String filename);

    boolean startDownload(String uri);

    boolean isCached(String uri);

    String getFilePath(String uri);
}
