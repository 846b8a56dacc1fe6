package com.tormeren.blackpink_kpop_piano;

import android.widget.Toast;

final class Audioplayer_1586192900_af22c278dc$19 implements Runnable {

	final Audioplayer_1586192900_af22c278dc player;

	Audioplayer_1586192900_af22c278dc$19(Audioplayer_1586192900_af22c278dc player) {
		this.player = player;
	}

	@Override
	public final void run() {
		// Only closes dialog 3 and shows a toast. No info fields change and dialog 2 stays closed.
		player.removeDialog(3);
		Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
