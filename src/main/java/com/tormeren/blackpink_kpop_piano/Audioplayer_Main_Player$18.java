package com.tormeren.blackpink_kpop_piano;

final class Audioplayer_Main_Player$18 implements Runnable
{

    @Override
    public final void run()
    {
        // The same steps as the track-info callback, but with every track field blank, because no
        // track info is available here.
        outer.removeDialog(3);
        Audioplayer_Main_Player.forgetTrackInfoTask(outer);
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

    Audioplayer_Main_Player$18(Audioplayer_Main_Player audioplayer, AudioItem audioitem)
    {
        outer = audioplayer;
        audioItem = audioitem;
    }
}
