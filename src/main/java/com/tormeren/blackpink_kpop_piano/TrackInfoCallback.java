package com.tormeren.blackpink_kpop_piano;

/**
 * Gets the tags read for a track on the main thread; null when its file has none.
 */
public interface TrackInfoCallback
{
    void onTrackInfo(TrackInfo trackInfo);
}
