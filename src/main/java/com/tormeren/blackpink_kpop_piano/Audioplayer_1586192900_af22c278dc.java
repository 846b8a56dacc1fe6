package com.tormeren.blackpink_kpop_piano;

import android.content.Intent;

/**
 * A player screen: lists the tracks of its playlist, which Audioplayer_1586192900_af22c278dc_PlaylistManager
 * loads or expands from this screen's resources, and plays, downloads and shows the information
 * of the selected track.
 */
public class Audioplayer_1586192900_af22c278dc extends PlayerActivity
{
    String trackErrorMessage;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoFile;
    boolean infoRequested;

    @Override
    String getActionPrefix()
    {
        return Audioplayer_1586192900_af22c278dc_PlaylistManager.getActionPrefix();
    }

    @Override
    Class<?> getManagerClass()
    {
        return Audioplayer_1586192900_af22c278dc_PlaylistManager.class;
    }

    @Override
    Intent createLoadIntent(String filename)
    {
        return Audioplayer_1586192900_af22c278dc_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getManagerPlaylist()
    {
        return Audioplayer_1586192900_af22c278dc_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist)
    {
        Audioplayer_1586192900_af22c278dc_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    int[] getPlaylistStrings()
    {
        return new int[]{R.string.player_af22c278dc_id, R.string.player_af22c278dc_title, R.string.player_af22c278dc_description,
                R.string.player_af22c278dc_author, R.string.player_af22c278dc_category, R.string.player_af22c278dc_artwork};
    }

    @Override
    int[] getTrackArrays()
    {
        return new int[]{R.array.player_af22c278dc_files, R.array.player_af22c278dc_titles, R.array.player_af22c278dc_descriptions, R.array.player_af22c278dc_track_types};
    }

    @Override
    String getFileName()
    {
        return "player_af22c278dc";
    }

    @Override
    ResultLoader.ResultCallback createResultCallback(AudioItem item)
    {
        return new Audioplayer_1586192900_af22c278dc$16(this, item);
    }

    @Override
    TrackInfoCallback createTrackInfoCallback(AudioItem item)
    {
        return new Audioplayer_1586192900_af22c278dc$17(this, item);
    }

    @Override
    Runnable createNoTrackInfoRunnable(AudioItem item)
    {
        return new Audioplayer_1586192900_af22c278dc$18(this, item);
    }

    @Override
    Runnable createTrackInfoErrorRunnable()
    {
        return new Audioplayer_1586192900_af22c278dc$19(this);
    }

    @Override
    boolean isInfoDialogUp()
    {
        return infoRequested;
    }

    @Override
    void setInfoDialogUp(boolean up)
    {
        infoRequested=up;
    }

    static void playLoadResult(Audioplayer_1586192900_af22c278dc screen, AudioItem item, LoadResult result)
    {
        screen.playResult(item, result, screen.trackErrorMessage);
        screen.trackErrorMessage=null;
    }

    /**
     * Makes dialog 2's content from the info fields just set.
     */
    static void makeInfoText(Audioplayer_1586192900_af22c278dc screen)
    {
        screen.infoText=screen.formatInfo(R.string.label_title, screen.infoTitle, R.string.label_artist, screen.infoArtist,
                R.string.label_album, screen.infoAlbum, R.string.label_genre, screen.infoGenre,
                R.string.label_comment, screen.infoComment, R.string.label_file, screen.infoFile);
    }
}
