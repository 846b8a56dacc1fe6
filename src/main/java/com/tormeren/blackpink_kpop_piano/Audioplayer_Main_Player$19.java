package com.tormeren.blackpink_kpop_piano;

import android.widget.Toast;

final class Audioplayer_Main_Player$19 implements Runnable
{
    @Override
    public final void run()
    {
        // Dialog 3 is removed and a toast is shown instead of dialog 2.
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audioplayer_Main_Player outer;

    Audioplayer_Main_Player$19(Audioplayer_Main_Player audioplayer)
    {
        outer = audioplayer;
    }
}
