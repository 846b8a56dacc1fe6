package com.tormeren.blackpink_kpop_piano;

/**
 * Load callback for one AudioItem. Results go to the outer class; status messages are kept only
 * for the codes below.
 */
final class Audioplayer_1586192900_28fabe32b6$16 implements ResultLoader.ResultCallback {
    final Audioplayer_1586192900_28fabe32b6 outer;

    final AudioItem item;

    Audioplayer_1586192900_28fabe32b6$16(Audioplayer_1586192900_28fabe32b6 outer,
            AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onResult(LoadResult result) {
        Audioplayer_1586192900_28fabe32b6.playLoadResult(outer, item, result);
    }

    @Override
    public final void onError(String string, int status) {
        // Only status codes -3 and -1 keep the message.
        switch (status) {
            case -3:
            case -1: {
                outer.statusMessage = string;
                break;
            }
        }
    }
}
