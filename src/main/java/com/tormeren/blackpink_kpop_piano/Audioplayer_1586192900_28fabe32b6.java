/*
 * Fills PlayerActivity's hooks with this screen's resource ids, its file name and the static calls
 * of Audioplayer_1586192900_28fabe32b6_PlaylistManager. Load results and track info come back
 * through four static nested classes that hold the screen and, where needed, the item. A loader
 * error message kept by onError is passed to playResult with the next result and then cleared. The
 * info callbacks fill every trackInfo field, build infoText and set trackInfoReady before they
 * show dialog 2. The error runnable only closes dialog 3 and shows a toast.
 */
package com.tormeren.blackpink_kpop_piano;

import android.content.Intent;
import android.widget.Toast;

/**
 * A player screen: lists the tracks of its playlist, which Audioplayer_1586192900_28fabe32b6_PlaylistManager
 * loads or expands from this screen's resources, and plays, downloads and shows the information
 * of the selected track.
 */
public class Audioplayer_1586192900_28fabe32b6 extends PlayerActivity
{
    /**
     * PlayResultCallback.onError sets this for the two codes it keeps. playLoadResult clears it to
     * null after passing it on, so a message goes with at most one result.
     */
    String statusMessage;
    /**
     * These back dialog 2's text. Both info callbacks set all six before makeInfoText reads them.
     */
    String trackInfoTitle;
    String trackInfoPageUrl;
    String trackInfoRecordingDate;
    String trackInfoLicenseUrl;
    String trackInfoNotes;
    String trackInfoDescription;
    /**
     * This backs isInfoDialogUp and setInfoDialogUp. The callbacks set it to true just before
     * dialog 2 is shown.
     */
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
        // The ids are in the same order as in the other player screen: id, title, description,
        // author, category, artwork.
        return new int[]{R.string.player_28fabe32b6_id, R.string.player_28fabe32b6_title, R.string.player_28fabe32b6_description,
                R.string.player_28fabe32b6_author, R.string.player_28fabe32b6_category, R.string.player_28fabe32b6_artwork};
    }

    @Override
    int[] getTrackArrays()
    {
        // The arrays are parallel, one entry per track, in the order files, titles, descriptions,
        // track types, the same as in the other player screen.
        return new int[]{R.array.player_28fabe32b6_files, R.array.player_28fabe32b6_titles, R.array.player_28fabe32b6_descriptions, R.array.player_28fabe32b6_track_types};
    }

    @Override
    String getFileName()
    {
        // This matches the player_28fabe32b6 prefix of this screen's string and array resources.
        return "player_28fabe32b6";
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
        return trackInfoReady;
    }

    @Override
    void setInfoDialogUp(boolean up)
    {
        trackInfoReady=up;
    }

    static void playLoadResult(Audioplayer_1586192900_28fabe32b6 screen, AudioItem item, LoadResult result)
    {
        // The kept message is read before it is cleared. For example, ERROR_NOT_FOUND followed by
        // a result shows that message once, and the next result without a new error gets null.
        screen.playResult(item, result, screen.statusMessage);
        screen.statusMessage=null;
    }

    /**
     * Makes dialog 2's content from the info fields just set.
     */
    static void makeInfoText(Audioplayer_1586192900_28fabe32b6 screen)
    {
        // There are six label and value pairs in display order. Each callback sets all six values
        // before this call, so no value is left over from an earlier item.
        screen.infoText=screen.formatInfo(R.string.label_title, screen.trackInfoTitle, R.string.label_page_url, screen.trackInfoPageUrl,
                R.string.label_recording_date, screen.trackInfoRecordingDate, R.string.label_license_url, screen.trackInfoLicenseUrl,
                R.string.label_notes, screen.trackInfoNotes, R.string.label_description, screen.trackInfoDescription);
    }

    /**
     * Load callback for one AudioItem. Results go to the outer class; status messages are kept only
     * for the codes below.
     */
    static final class PlayResultCallback implements ResultLoader.ResultCallback {
        final Audioplayer_1586192900_28fabe32b6 outer;

        final AudioItem item;

        PlayResultCallback(Audioplayer_1586192900_28fabe32b6 outer,
                AudioItem item) {
            this.outer = outer;
            this.item = item;
        }

        @Override
        public final void onResult(LoadResult result) {
            // This goes through playLoadResult, so any kept statusMessage is used up with this
            // result.
            Audioplayer_1586192900_28fabe32b6.playLoadResult(outer, item, result);
        }

        @Override
        public final void onError(String message, int code) {
            // Only ERROR_NO_NETWORK and ERROR_NOT_FOUND keep the message.
            switch (code) {
                // Any other code changes nothing, so a message kept earlier stays until the next
                // result. For example, ERROR_NO_NETWORK followed by an unlisted code still leaves
                // the network message.
                case ResultLoader.ERROR_NO_NETWORK:
                case ResultLoader.ERROR_NOT_FOUND: {
                    outer.statusMessage = message;
                    break;
                }
            }
        }
    }

    static final class ShowTrackInfoCallback implements TrackInfoCallback {
        final Audioplayer_1586192900_28fabe32b6 outer;

        final AudioItem item;

        ShowTrackInfoCallback(Audioplayer_1586192900_28fabe32b6 outer,
                AudioItem item) {
            this.outer = outer;
            this.item = item;
        }

        /**
         * trackInfo may be null. The three link fields then become empty strings, so the dialog never
         * shows values left from an earlier item.
         */
        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            // Dialog 3 is closed first on this path, and also in the no-info and error paths.
            outer.removeDialog(3);
            Audioplayer_1586192900_28fabe32b6.forgetTrackInfoTask(outer);
            outer.trackInfoTitle = item.title;
            if (trackInfo != null) {
                outer.trackInfoPageUrl = trackInfo.pageUrl;
                outer.trackInfoRecordingDate = trackInfo.recordingDate;
                outer.trackInfoLicenseUrl = trackInfo.licenseUrl;
            } else {
                outer.trackInfoPageUrl = "";
                outer.trackInfoRecordingDate = "";
                outer.trackInfoLicenseUrl = "";
            }
            // Notes are never taken from trackInfo, so they are always empty.
            outer.trackInfoNotes = "";
            // The description always comes from the playlist item, not from trackInfo.
            outer.trackInfoDescription = item.description;
            Audioplayer_1586192900_28fabe32b6.makeInfoText(outer);
            // Set only after every field is filled and before dialog 2 is shown.
            outer.trackInfoReady = true;
            // Here removeInfoDialog runs after the fields are set, while NoTrackInfoRunnable calls
            // it before them. In both, showDialog(2) comes last.
            Audioplayer_1586192900_28fabe32b6.removeInfoDialog(outer);
            outer.showDialog(2);
        }
    }

    static final class NoTrackInfoRunnable implements Runnable {
        final Audioplayer_1586192900_28fabe32b6 outer;

        final AudioItem item;

        NoTrackInfoRunnable(Audioplayer_1586192900_28fabe32b6 outer,
                AudioItem item) {
            this.outer = outer;
            this.item = item;
        }

        @Override
        public final void run() {
            // This ends in the same field values as onTrackInfo(null): the link fields and notes
            // are empty, and the title and description come from the item.
            outer.removeDialog(3);
            Audioplayer_1586192900_28fabe32b6.forgetTrackInfoTask(outer);
            Audioplayer_1586192900_28fabe32b6.removeInfoDialog(outer);
            outer.trackInfoTitle = item.title;
            outer.trackInfoPageUrl = "";
            outer.trackInfoRecordingDate = "";
            outer.trackInfoLicenseUrl = "";
            outer.trackInfoNotes = "";
            outer.trackInfoDescription = item.description;
            Audioplayer_1586192900_28fabe32b6.makeInfoText(outer);
            // The flag is set after makeInfoText and before showDialog(2), the same order as in
            // onTrackInfo.
            outer.trackInfoReady = true;
            outer.showDialog(2);
        }
    }

    static final class TrackInfoErrorRunnable implements Runnable {
        final Audioplayer_1586192900_28fabe32b6 outer;

        TrackInfoErrorRunnable(Audioplayer_1586192900_28fabe32b6 outer) {
            this.outer = outer;
        }

        @Override
        public final void run() {
            // The info fields and trackInfoReady are left as they were, and dialog 2 is not shown.
            outer.removeDialog(3);
            Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
