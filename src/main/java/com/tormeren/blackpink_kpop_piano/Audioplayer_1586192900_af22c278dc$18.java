package com.tormeren.blackpink_kpop_piano;

final class Audioplayer_1586192900_af22c278dc$18 implements Runnable {

	final Audioplayer_1586192900_af22c278dc player;
	final AudioItem item;

	Audioplayer_1586192900_af22c278dc$18(Audioplayer_1586192900_af22c278dc player, AudioItem item) {
		this.player = player;
		this.item = item;
	}

	@Override
	public final void run() {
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
		player.infoRequested = true;
		player.showDialog(2);
	}
}
