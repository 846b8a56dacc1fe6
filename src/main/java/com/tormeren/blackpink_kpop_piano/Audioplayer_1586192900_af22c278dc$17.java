package com.tormeren.blackpink_kpop_piano;

final class Audioplayer_1586192900_af22c278dc$17 implements TrackInfoCallback {

	final Audioplayer_1586192900_af22c278dc player;
	final AudioItem item;

	Audioplayer_1586192900_af22c278dc$17(Audioplayer_1586192900_af22c278dc player, AudioItem item) {
		this.player = player;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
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
		player.infoComment = "";
		player.infoFile = item.fileName;
		Audioplayer_1586192900_af22c278dc.makeInfoText(player);
		player.infoRequested = true;
		Audioplayer_1586192900_af22c278dc.removeInfoDialog(player);
		player.showDialog(2);
	}
}
