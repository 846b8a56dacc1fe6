package com.tormeren.blackpink_kpop_piano;

final class Audioplayer_1586192900_28fabe32b6$18 implements Runnable {
    final Audioplayer_1586192900_28fabe32b6 outer;

    final AudioItem item;

    Audioplayer_1586192900_28fabe32b6$18(Audioplayer_1586192900_28fabe32b6 outer,
            AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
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
        outer.trackInfoReady = true;
        outer.showDialog(2);
    }
}
