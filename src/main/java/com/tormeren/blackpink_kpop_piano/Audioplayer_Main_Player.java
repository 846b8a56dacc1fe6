/*
 * Supplies the shared PlayerActivity screen with this screen's playlist manager, resource ids,
 * file name and callbacks, and holds the fields those callbacks fill. When a track is tapped,
 * PlayResultCallback may keep an error message in errorMessage, and playLoadResult hands the
 * result and that message to playResult. For Track info, ShowTrackInfoCallback or
 * NoTrackInfoRunnable fills the info fields, makeInfoText turns them into infoText, and dialog 2
 * is shown from it. TrackInfoErrorRunnable shows a toast instead.
 */
package com.tormeren.blackpink_kpop_piano;

import android.content.Intent;
import android.widget.Toast;

/**
 * A player screen: lists the tracks of its playlist, which Audioplayer_Main_Service_PlaylistManager
 * loads or expands from this screen's resources, and plays, downloads and shows the information
 * of the selected track.
 */
public class Audioplayer_Main_Player extends PlayerActivity
{
    /**
     * Set only by PlayResultCallback.onError and cleared by playLoadResult; while it is null,
     * playResult falls back to the unable_to_play text.
     */
    String errorMessage;
    /**
     * The six info fields are written by the track-info callbacks and read only by makeInfoText,
     * so they must all be set before it runs. Title and file name come from the AudioItem; the
     * rest come from the TrackInfo or are blank.
     */
    String infoTitle;
    String infoTrackTitle;
    String infoArtist;
    String infoAlbum;
    String infoComment;
    String infoFileName;
    /**
     * True while dialog 2 is up. PlayerActivity saves infoText in onSaveInstanceState only when
     * this is true, and the dialog's dismiss listener sets it back to false.
     */
    boolean infoDialogShown;

    @Override
    String getActionPrefix()
    {
        // PlayerActivity builds its broadcast filter as this prefix plus "broadcast." plus a name,
        // and builds the EXPAND action from it too. It must match the names the manager uses.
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
        // The order is fixed: expandFromResources reads index 0 to 5 as id, title, description,
        // author, category and artwork, so reordering this array would swap those fields.
        return new int[]{R.string.main_player_id, R.string.main_player_title, R.string.main_player_description,
                R.string.main_player_author, R.string.main_player_category, R.string.main_player_artwork};
    }

    @Override
    int[] getTrackArrays()
    {
        // Sent in this order as the FILES, TITLES, DESCRIPTIONS and TRACK_TYPES resource-id extras
        // of the EXPAND intent.
        return new int[]{R.array.main_player_files, R.array.main_player_titles, R.array.main_player_descriptions, R.array.main_player_track_types};
    }

    @Override
    String getFileName()
    {
        // Yields main_player.playlist.json for the playlist and main_player.cache for the download
        // cache.
        return "main_player";
    }

    @Override
    ResultLoader.ResultCallback createResultCallback(AudioItem item)
    {
        return new PlayResultCallback(this, item);
    }

    @Override
    TrackInfoCallback createTrackInfoCallback(AudioItem item)
    {
        return new ShowTrackInfoCallback(this, item);
    }

    @Override
    Runnable createNoTrackInfoRunnable(AudioItem item)
    {
        return new NoTrackInfoRunnable(this, item);
    }

    @Override
    Runnable createTrackInfoErrorRunnable()
    {
        return new TrackInfoErrorRunnable(this);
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
        // The message is read before it is cleared, so an error kept for one tap is not shown
        // again for a later tap whose load fails without an error.
        screen.playResult(item, result, screen.errorMessage);
        screen.errorMessage=null;
    }

    /**
     * Makes dialog 2's content from the info fields just set.
     */
    static void makeInfoText(Audioplayer_Main_Player screen)
    {
        // formatInfo reads the arguments in pairs of string id and value and casts each even
        // position to Integer, so they must stay paired. A null value prints as blank, giving
        // lines such as "Title: X".
        screen.infoText=screen.formatInfo(R.string.label_title, screen.infoTitle, R.string.label_track_title, screen.infoTrackTitle,
                R.string.label_artist, screen.infoArtist, R.string.label_album, screen.infoAlbum,
                R.string.label_comment, screen.infoComment, R.string.label_file, screen.infoFileName);
    }

    /**
     * Passes successful load results to Audioplayer_Main_Player together with the item this callback
     * was built for.
     */
    static final class PlayResultCallback implements ResultLoader.ResultCallback
    {

        @Override
        public final void onResult(LoadResult loadresult)
        {
            Audioplayer_Main_Player.playLoadResult(outer, audioItem, loadresult);
        }

        @Override
        public final void onError(String errorMsg, int errorCode)
        {
            // Only ERROR_NO_NETWORK and ERROR_NOT_FOUND store the message. Any other error code is
            // ignored.
            if (errorCode == ResultLoader.ERROR_NO_NETWORK)
            {
                outer.errorMessage = errorMsg;
            } else
            if (errorCode == ResultLoader.ERROR_NOT_FOUND)
            {
                outer.errorMessage = errorMsg;
            }
        }

        /**
         * The screen and the track this callback reports for, fixed at construction.
         */
        final Audioplayer_Main_Player outer;
        final AudioItem audioItem;

        PlayResultCallback(Audioplayer_Main_Player audioplayer, AudioItem audioitem)
        {
            outer = audioplayer;
            audioItem = audioitem;
        }
    }

    static final class ShowTrackInfoCallback implements TrackInfoCallback
    {

        @Override
        public final void onTrackInfo(TrackInfo trackinfo)
        {
            // Dialog 3 is removed before dialog 2 is shown. Missing track info leaves the track title,
            // artist and album blank rather than null.
            outer.removeDialog(3);
            // Clearing the task here means onDestroy no longer cancels a request that has already
            // answered.
            Audioplayer_Main_Player.forgetTrackInfoTask(outer);
            outer.infoTitle = audioItem.title;
            if (trackinfo != null)
            {
                outer.infoTrackTitle = trackinfo.trackTitle;
                outer.infoArtist = trackinfo.artist;
                outer.infoAlbum = trackinfo.album;
            } else
            {
                outer.infoTrackTitle = "";
                outer.infoArtist = "";
                outer.infoAlbum = "";
            }
            outer.infoComment = "";
            outer.infoFileName = audioItem.fileName;
            Audioplayer_Main_Player.makeInfoText(outer);
            // Set before showDialog, so the flag is already true while dialog 2 is being built.
            outer.infoDialogShown = true;
            // Removing the cached dialog 2 makes showDialog(2) call onCreateDialog again with the
            // new infoText. Otherwise the Activity would reuse the old message.
            Audioplayer_Main_Player.removeInfoDialog(outer);
            outer.showDialog(2);
        }

        final Audioplayer_Main_Player outer;
        final AudioItem audioItem;

        ShowTrackInfoCallback(Audioplayer_Main_Player audioplayer, AudioItem audioitem)
        {
            outer = audioplayer;
            audioItem = audioitem;
        }
    }

    static final class NoTrackInfoRunnable implements Runnable
    {

        @Override
        public final void run()
        {
            // The same steps as the track-info callback, but with every track field blank, because no
            // track info is available here.
            outer.removeDialog(3);
            Audioplayer_Main_Player.forgetTrackInfoTask(outer);
            // Here the old dialog 2 is removed before the fields are set; it only has to come
            // before showDialog(2).
            Audioplayer_Main_Player.removeInfoDialog(outer);
            outer.infoTitle = audioItem.title;
            outer.infoTrackTitle = "";
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoComment = "";
            outer.infoFileName = audioItem.fileName;
            Audioplayer_Main_Player.makeInfoText(outer);
            outer.infoDialogShown = true;
            outer.showDialog(2);
        }

        final Audioplayer_Main_Player outer;
        final AudioItem audioItem;

        NoTrackInfoRunnable(Audioplayer_Main_Player audioplayer, AudioItem audioitem)
        {
            outer = audioplayer;
            audioItem = audioitem;
        }
    }

    static final class TrackInfoErrorRunnable implements Runnable
    {
        @Override
        public final void run()
        {
            // Dialog 3 is removed and a toast is shown instead of dialog 2.
            outer.removeDialog(3);
            // Unlike the other two paths, this one leaves infoDialogShown unchanged;
            // PlayerActivity has already cleared trackInfoTask before running this runnable.
            Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }

        final Audioplayer_Main_Player outer;

        TrackInfoErrorRunnable(Audioplayer_Main_Player audioplayer)
        {
            outer = audioplayer;
        }
    }
}
