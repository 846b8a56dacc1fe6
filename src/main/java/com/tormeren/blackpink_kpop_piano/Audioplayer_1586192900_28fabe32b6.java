package com.tormeren.blackpink_kpop_piano;

// TEMPORARY STUB: the real screen replaces it (issue 5).
public class Audioplayer_1586192900_28fabe32b6 extends android.app.Activity
{
    String statusMessage, trackInfoTitle, trackInfoPageUrl, trackInfoRecordingDate, trackInfoLicenseUrl, trackInfoNotes, trackInfoDescription; boolean trackInfoReady;
    static void access$3300(Audioplayer_1586192900_28fabe32b6 s, AudioItem item, LoadResult result) { }
    static void access$5100(Audioplayer_1586192900_28fabe32b6 s) { }
    static void access$5300(Audioplayer_1586192900_28fabe32b6 s) { }
    static void access$5500(Audioplayer_1586192900_28fabe32b6 s) { }
}
