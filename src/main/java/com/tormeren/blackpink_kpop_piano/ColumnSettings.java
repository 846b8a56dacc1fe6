package com.tormeren.blackpink_kpop_piano;

import android.content.Context;

/**
 * The target width of ColumnGridLayoutManager, from the dimension resource column_target_width
 * (0 means none).
 */
final class ColumnSettings
{
    private ColumnSettings()
    {
    }

    static boolean hasTargetWidth(Context context)
    {
        return getTargetWidth(context)>0;
    }

    static int getTargetWidth(Context context)
    {
        return context.getResources().getDimensionPixelSize(R.dimen.column_target_width);
    }
}
