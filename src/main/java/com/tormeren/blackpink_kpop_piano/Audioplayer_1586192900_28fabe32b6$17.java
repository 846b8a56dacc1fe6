package com.tormeren.blackpink_kpop_piano;

final class Audioplayer_1586192900_28fabe32b6$17 implements TrackInfoCallback {
    final Audioplayer_1586192900_28fabe32b6 outer;

    final AudioItem item;

    Audioplayer_1586192900_28fabe32b6$17(Audioplayer_1586192900_28fabe32b6 outer,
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
        outer.trackInfoNotes = "";
        outer.trackInfoDescription = item.description;
        Audioplayer_1586192900_28fabe32b6.makeInfoText(outer);
        // Set only after every field is filled and before dialog 2 is shown.
        outer.trackInfoReady = true;
        Audioplayer_1586192900_28fabe32b6.removeInfoDialog(outer);
        outer.showDialog(2);
    }
}
