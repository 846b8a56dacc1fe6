package com.tormeren.blackpink_kpop_piano;

final class Audioplayer_Main_Player$17 implements TrackInfoCallback
{

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed before dialog 2 is shown. Missing track info leaves the track title,
        // artist and album blank rather than null.
        outer.removeDialog(3);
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
        Audioplayer_Main_Player.removeInfoDialog(outer);
        outer.showDialog(2);
    }

    final Audioplayer_Main_Player outer;
    final AudioItem audioItem;

    Audioplayer_Main_Player$17(Audioplayer_Main_Player audioplayer, AudioItem audioitem)
    {
        outer = audioplayer;
        audioItem = audioitem;
    }
}
