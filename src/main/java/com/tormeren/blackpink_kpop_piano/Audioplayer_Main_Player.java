package com.tormeren.blackpink_kpop_piano;

// TEMPORARY STUB: the real screen replaces it (issue 5).
public class Audioplayer_Main_Player extends android.app.Activity
{
    String errorMessage, infoTitle, infoTrackTitle, infoArtist, infoAlbum, infoComment, infoFileName; boolean infoDialogShown;
    static void access$3300(Audioplayer_Main_Player s, AudioItem item, LoadResult result) { }
    static void access$5100(Audioplayer_Main_Player s) { }
    static void access$5300(Audioplayer_Main_Player s) { }
    static void access$5500(Audioplayer_Main_Player s) { }
}
