package com.tormeren.blackpink_kpop_piano;

import android.content.Intent;

/**
 * A player screen: lists the tracks of its playlist, which Audioplayer_1586192900_28fabe32b6_PlaylistManager
 * loads or expands from this screen's resources, and plays, downloads and shows the information
 * of the selected track.
 */
public class Audioplayer_1586192900_28fabe32b6 extends PlayerActivity
{
    String statusMessage;
    String trackInfoTitle;
    String trackInfoPageUrl;
    String trackInfoRecordingDate;
    String trackInfoLicenseUrl;
    String trackInfoNotes;
    String trackInfoDescription;
    boolean trackInfoReady;

    @Override
    String getActionPrefix()
    {
        return Audioplayer_1586192900_28fabe32b6_PlaylistManager.getActionPrefix();
    }

    @Override
    Class<?> getManagerClass()
    {
        return Audioplayer_1586192900_28fabe32b6_PlaylistManager.class;
    }

    @Override
    Intent createLoadIntent(String filename)
    {
        return Audioplayer_1586192900_28fabe32b6_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getManagerPlaylist()
    {
        return Audioplayer_1586192900_28fabe32b6_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist)
    {
        Audioplayer_1586192900_28fabe32b6_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    int[] getPlaylistStrings()
    {
        return new int[]{R.string.player_28fabe32b6_id, R.string.player_28fabe32b6_title, R.string.player_28fabe32b6_description,
                R.string.player_28fabe32b6_author, R.string.player_28fabe32b6_category, R.string.player_28fabe32b6_artwork};
    }

    @Override
    int[] getTrackArrays()
    {
        return new int[]{R.array.player_28fabe32b6_files, R.array.player_28fabe32b6_titles, R.array.player_28fabe32b6_descriptions, R.array.player_28fabe32b6_track_types};
    }

    @Override
    String getFileName()
    {
        return "player_28fabe32b6";
    }

    @Override
    ResultLoader.ResultCallback createResultCallback(AudioItem item)
    {
        return new Audioplayer_1586192900_28fabe32b6$16(this, item);
    }

    @Override
    TrackInfoCallback createTrackInfoCallback(AudioItem item)
    {
        return new Audioplayer_1586192900_28fabe32b6$17(this, item);
    }

    @Override
    Runnable createNoTrackInfoRunnable(AudioItem item)
    {
        return new Audioplayer_1586192900_28fabe32b6$18(this, item);
    }

    @Override
    Runnable createTrackInfoErrorRunnable()
    {
        return new Audioplayer_1586192900_28fabe32b6$19(this);
    }

    @Override
    boolean isInfoDialogUp()
    {
        return trackInfoReady;
    }

    @Override
    void setInfoDialogUp(boolean up)
    {
        trackInfoReady=up;
    }

    static void playLoadResult(Audioplayer_1586192900_28fabe32b6 screen, AudioItem item, LoadResult result)
    {
        screen.playResult(item, result, screen.statusMessage);
        screen.statusMessage=null;
    }

    /**
     * Makes dialog 2's content from the info fields just set.
     */
    static void makeInfoText(Audioplayer_1586192900_28fabe32b6 screen)
    {
        screen.infoText=screen.formatInfo(R.string.label_title, screen.trackInfoTitle, R.string.label_page_url, screen.trackInfoPageUrl,
                R.string.label_recording_date, screen.trackInfoRecordingDate, R.string.label_license_url, screen.trackInfoLicenseUrl,
                R.string.label_notes, screen.trackInfoNotes, R.string.label_description, screen.trackInfoDescription);
    }
}
