package com.tormeren.blackpink_kpop_piano;

/**
 * What ResultLoader found to play for a track: a cached file or the track's own location, or
 * nothing.
 */
public class LoadResult
{
    /**
     * A file path or URL for MediaPlayer; null when nothing can be played.
     */
    public final String dataSource;

    LoadResult(String dataSource)
    {
        this.dataSource=dataSource;
    }

    public boolean isPlayable()
    {
        return dataSource!=null;
    }
}
