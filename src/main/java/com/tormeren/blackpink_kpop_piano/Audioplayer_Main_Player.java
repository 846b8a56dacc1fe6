package com.tormeren.blackpink_kpop_piano;

import android.content.Intent;

/**
 * A player screen: lists the tracks of its playlist, which Audioplayer_Main_Service_PlaylistManager
 * loads or expands from this screen's resources, and plays, downloads and shows the information
 * of the selected track.
 */
public class Audioplayer_Main_Player extends PlayerActivity
{
    String errorMessage;
    String infoTitle;
    String infoTrackTitle;
    String infoArtist;
    String infoAlbum;
    String infoComment;
    String infoFileName;
    boolean infoDialogShown;

    @Override
    String getActionPrefix()
    {
        return Audioplayer_Main_Service_PlaylistManager.getPackagePrefix();
    }

    @Override
    Class<?> getManagerClass()
    {
        return Audioplayer_Main_Service_PlaylistManager.class;
    }

    @Override
    Intent createLoadIntent(String filename)
    {
        return Audioplayer_Main_Service_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getManagerPlaylist()
    {
        return Audioplayer_Main_Service_PlaylistManager.getLoadedPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist)
    {
        Audioplayer_Main_Service_PlaylistManager.setLoadedPlaylist(playlist);
    }

    @Override
    int[] getPlaylistStrings()
    {
        return new int[]{R.string.main_player_id, R.string.main_player_title, R.string.main_player_description,
                R.string.main_player_author, R.string.main_player_category, R.string.main_player_artwork};
    }

    @Override
    int[] getTrackArrays()
    {
        return new int[]{R.array.main_player_files, R.array.main_player_titles, R.array.main_player_descriptions, R.array.main_player_track_types};
    }

    @Override
    String getFileName()
    {
        return "main_player";
    }

    @Override
    ResultLoader.ResultCallback createResultCallback(AudioItem item)
    {
        return new Audioplayer_Main_Player$16(this, item);
    }

    @Override
    TrackInfoCallback createTrackInfoCallback(AudioItem item)
    {
        return new Audioplayer_Main_Player$17(this, item);
    }

    @Override
    Runnable createNoTrackInfoRunnable(AudioItem item)
    {
        return new Audioplayer_Main_Player$18(this, item);
    }

    @Override
    Runnable createTrackInfoErrorRunnable()
    {
        return new Audioplayer_Main_Player$19(this);
    }

    @Override
    boolean isInfoDialogUp()
    {
        return infoDialogShown;
    }

    @Override
    void setInfoDialogUp(boolean up)
    {
        infoDialogShown=up;
    }

    static void playLoadResult(Audioplayer_Main_Player screen, AudioItem item, LoadResult result)
    {
        screen.playResult(item, result, screen.errorMessage);
        screen.errorMessage=null;
    }

    /**
     * Makes dialog 2's content from the info fields just set.
     */
    static void makeInfoText(Audioplayer_Main_Player screen)
    {
        screen.infoText=screen.formatInfo(R.string.label_title, screen.infoTitle, R.string.label_track_title, screen.infoTrackTitle,
                R.string.label_artist, screen.infoArtist, R.string.label_album, screen.infoAlbum,
                R.string.label_comment, screen.infoComment, R.string.label_file, screen.infoFileName);
    }
}
