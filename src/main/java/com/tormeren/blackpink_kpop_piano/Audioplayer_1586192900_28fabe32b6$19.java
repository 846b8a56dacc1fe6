package com.tormeren.blackpink_kpop_piano;

import android.widget.Toast;

final class Audioplayer_1586192900_28fabe32b6$19 implements Runnable {
    final Audioplayer_1586192900_28fabe32b6 outer;

    Audioplayer_1586192900_28fabe32b6$19(Audioplayer_1586192900_28fabe32b6 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
