package com.tormeren.blackpink_kpop_piano;

// TEMPORARY STUB: the real screen replaces it (issue 5).
public class Audioplayer_1586192900_af22c278dc extends android.app.Activity
{
    String trackErrorMessage, infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoFile; boolean infoRequested;
    static void access$3300(Audioplayer_1586192900_af22c278dc s, AudioItem item, LoadResult result) { }
    static void access$5100(Audioplayer_1586192900_af22c278dc s) { }
    static void access$5300(Audioplayer_1586192900_af22c278dc s) { }
    static void access$5500(Audioplayer_1586192900_af22c278dc s) { }
}
