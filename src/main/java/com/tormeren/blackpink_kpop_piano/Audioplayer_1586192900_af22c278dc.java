/*
 * Fills PlayerActivity's hooks with this screen's resource ids, its file name and the static calls
 * of Audioplayer_1586192900_af22c278dc_PlaylistManager. Load results and track info come back
 * through four static nested classes that hold the screen and, where needed, the item. A loader
 * error message kept in trackErrorMessage goes to playResult with the next result and is then
 * cleared. Track info, or its absence, fills the info fields from the item and the returned tags,
 * builds infoText and sets infoRequested before dialog 2 is shown.
 */
package com.tormeren.blackpink_kpop_piano;

import android.content.Intent;
import android.widget.Toast;

/**
 * A player screen: lists the tracks of its playlist, which Audioplayer_1586192900_af22c278dc_PlaylistManager
 * loads or expands from this screen's resources, and plays, downloads and shows the information
 * of the selected track.
 */
public class Audioplayer_1586192900_af22c278dc extends PlayerActivity
{
    /**
     * PlayResultCallback.onError sets this, and playLoadResult clears it to null after use, so a
     * message goes with at most one result.
     */
    String trackErrorMessage;
    /**
     * These back dialog 2's text. Both info callbacks set all six before makeInfoText reads them.
     */
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoFile;
    /**
     * This backs isInfoDialogUp and setInfoDialogUp. It is set to true right before dialog 2 is
     * shown, and the error path leaves it unchanged.
     */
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
        // The ids are in the same order as in the other player screen: id, title, description,
        // author, category, artwork.
        return new int[]{R.string.player_af22c278dc_id, R.string.player_af22c278dc_title, R.string.player_af22c278dc_description,
                R.string.player_af22c278dc_author, R.string.player_af22c278dc_category, R.string.player_af22c278dc_artwork};
    }

    @Override
    int[] getTrackArrays()
    {
        // The arrays are parallel, one entry per track, in the order files, titles, descriptions,
        // track types.
        return new int[]{R.array.player_af22c278dc_files, R.array.player_af22c278dc_titles, R.array.player_af22c278dc_descriptions, R.array.player_af22c278dc_track_types};
    }

    @Override
    String getFileName()
    {
        // This matches the player_af22c278dc prefix of this screen's string and array resources.
        return "player_af22c278dc";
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
        return infoRequested;
    }

    @Override
    void setInfoDialogUp(boolean up)
    {
        infoRequested=up;
    }

    static void playLoadResult(Audioplayer_1586192900_af22c278dc screen, AudioItem item, LoadResult result)
    {
        // The kept message is read before it is cleared. For example, ERROR_NO_NETWORK followed by
        // a result shows that message once, and the following result gets null.
        screen.playResult(item, result, screen.trackErrorMessage);
        screen.trackErrorMessage=null;
    }

    /**
     * Makes dialog 2's content from the info fields just set.
     */
    static void makeInfoText(Audioplayer_1586192900_af22c278dc screen)
    {
        // There are six label and value pairs in display order. Comment is always empty and file
        // is the item's fileName, whichever callback runs.
        screen.infoText=screen.formatInfo(R.string.label_title, screen.infoTitle, R.string.label_artist, screen.infoArtist,
                R.string.label_album, screen.infoAlbum, R.string.label_genre, screen.infoGenre,
                R.string.label_comment, screen.infoComment, R.string.label_file, screen.infoFile);
    }

    static final class PlayResultCallback implements ResultLoader.ResultCallback {

        final Audioplayer_1586192900_af22c278dc player;
        final AudioItem item;

        PlayResultCallback(Audioplayer_1586192900_af22c278dc player, AudioItem item) {
            this.player = player;
            this.item = item;
        }

        @Override
        public final void onResult(LoadResult result) {
            // This goes through playLoadResult, so any kept trackErrorMessage is used up with this
            // result.
            Audioplayer_1586192900_af22c278dc.playLoadResult(player, item, result);
        }

        @Override
        public final void onError(String errMsg, int errCode) {
            // Only ERROR_NO_NETWORK and ERROR_NOT_FOUND store the message on the player. Other codes
            // are dropped here.
            if (errCode==ResultLoader.ERROR_NO_NETWORK || errCode==ResultLoader.ERROR_NOT_FOUND) {
                // A later kept code overwrites an earlier message. For example, ERROR_NO_NETWORK
                // then ERROR_NOT_FOUND before a result leaves only the not-found message.
                player.trackErrorMessage = errMsg;
            }
        }
    }

    static final class ShowTrackInfoCallback implements TrackInfoCallback {

        final Audioplayer_1586192900_af22c278dc player;
        final AudioItem item;

        ShowTrackInfoCallback(Audioplayer_1586192900_af22c278dc player, AudioItem item) {
            this.player = player;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo info) {
            // Dialog 3 is closed first on every path: info, no info and error.
            player.removeDialog(3);
            Audioplayer_1586192900_af22c278dc.forgetTrackInfoTask(player);
            player.infoTitle = item.title;
            // Artist, album and genre come from the info, or are empty strings when none was returned.
            // Title and file always come from the item.
            if (info != null) {
                player.infoArtist = info.artist;
                player.infoAlbum = info.album;
                player.infoGenre = info.genre;
            } else {
                player.infoArtist = "";
                player.infoAlbum = "";
                player.infoGenre = "";
            }
            // Comment is never taken from the info, so it is always empty.
            player.infoComment = "";
            player.infoFile = item.fileName;
            Audioplayer_1586192900_af22c278dc.makeInfoText(player);
            // The flag is set after infoText is built and before the dialog is shown.
            player.infoRequested = true;
            Audioplayer_1586192900_af22c278dc.removeInfoDialog(player);
            player.showDialog(2);
        }
    }

    static final class NoTrackInfoRunnable implements Runnable {

        final Audioplayer_1586192900_af22c278dc player;
        final AudioItem item;

        NoTrackInfoRunnable(Audioplayer_1586192900_af22c278dc player, AudioItem item) {
            this.player = player;
            this.item = item;
        }

        @Override
        public final void run() {
            // This ends in the same field values as onTrackInfo(null).
            player.removeDialog(3);
            Audioplayer_1586192900_af22c278dc.forgetTrackInfoTask(player);
            // Same fields as the info callback, all tags blank. Here removeInfoDialog runs before the
            // fields are filled.
            Audioplayer_1586192900_af22c278dc.removeInfoDialog(player);
            player.infoTitle = item.title;
            player.infoArtist = "";
            player.infoAlbum = "";
            player.infoGenre = "";
            player.infoComment = "";
            player.infoFile = item.fileName;
            Audioplayer_1586192900_af22c278dc.makeInfoText(player);
            // The flag is set after makeInfoText and before showDialog(2), as in the info
            // callback.
            player.infoRequested = true;
            player.showDialog(2);
        }
    }

    static final class TrackInfoErrorRunnable implements Runnable {

        final Audioplayer_1586192900_af22c278dc player;

        TrackInfoErrorRunnable(Audioplayer_1586192900_af22c278dc player) {
            this.player = player;
        }

        @Override
        public final void run() {
            // Only closes dialog 3 and shows a toast. No info fields change and dialog 2 stays closed.
            player.removeDialog(3);
            // The toast uses the same string resource as the other player screen's error path.
            Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
