package com.tormeren.blackpink_kpop_piano;

final class Audioplayer_1586192900_af22c278dc$16 implements ResultLoader.ResultCallback {

	final Audioplayer_1586192900_af22c278dc player;
	final AudioItem item;

	Audioplayer_1586192900_af22c278dc$16(Audioplayer_1586192900_af22c278dc player, AudioItem item) {
		this.player = player;
		this.item = item;
	}

	@Override
	public final void onResult(LoadResult result) {
		Audioplayer_1586192900_af22c278dc.playLoadResult(player, item, result);
	}

	@Override
	public final void onError(String errMsg, int errCode) {
		// Only codes -3 and -1 store the message on the player. Other codes are dropped here.
		if (errCode==-3 || errCode==-1) {
			player.trackErrorMessage = errMsg;
		}
	}
}
