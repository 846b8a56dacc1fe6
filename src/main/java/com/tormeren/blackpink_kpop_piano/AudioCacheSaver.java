package com.tormeren.blackpink_kpop_piano;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

// TEMPORARY STUB: the real class replaces it (issue 3).
public class AudioCacheSaver extends Service
{
    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }
}
