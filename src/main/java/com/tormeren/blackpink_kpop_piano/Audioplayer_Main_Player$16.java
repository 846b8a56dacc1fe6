package com.tormeren.blackpink_kpop_piano;

/**
 * Passes successful load results to Audioplayer_Main_Player together with the item this callback
 * was built for.
 */
final class Audioplayer_Main_Player$16 implements ResultLoader.ResultCallback
{

    @Override
    public final void onResult(LoadResult loadresult)
    {
        Audioplayer_Main_Player.playLoadResult(outer, audioItem, loadresult);
    }

    @Override
    public final void onError(String errorMsg, int errorCode)
    {
        // Only codes -3 and -1 store the message. Any other error code is ignored.
        if (errorCode == -3)
        {
            outer.errorMessage = errorMsg;
        } else
        if (errorCode == -1)
        {
            outer.errorMessage = errorMsg;
        }
    }

    final Audioplayer_Main_Player outer;
    final AudioItem audioItem;

    Audioplayer_Main_Player$16(Audioplayer_Main_Player audioplayer, AudioItem audioitem)
    {
        outer = audioplayer;
        audioItem = audioitem;
    }
}
