package com.tormeren.blackpink_kpop_piano;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays with MediaPlayer what a screen hands it, and goes on with the next track of the playlist
 * it plays from when one ends; stopService stops it.
 */
public class AudioService extends Service implements MediaPlayer.OnCompletionListener
{
    static final String ACTION_PLAY="com.tormeren.blackpink_kpop_piano.AudioService.action.PLAY";
    static final String EXTRA_DATA_SOURCE="com.tormeren.blackpink_kpop_piano.extra.DATA_SOURCE";
    static final String EXTRA_TRACK_INDEX="com.tormeren.blackpink_kpop_piano.extra.TRACK_INDEX";

    /**
     * The playlist the next tracks are taken from. The playlist managers' worker threads replace
     * or drop it, hence volatile.
     */
    private static volatile Playlist playlist;

    MediaPlayer mediaPlayer;
    private int trackIndex;

    /**
     * Plays dataSource, the track at index of the given playlist.
     */
    static void play(Context context, Playlist from, int index, String dataSource)
    {
        playlist=from;
        Intent intent=new Intent(ACTION_PLAY, null, context, AudioService.class);
        intent.putExtra(EXTRA_DATA_SOURCE, dataSource);
        intent.putExtra(EXTRA_TRACK_INDEX, index);
        context.startService(intent);
    }

    /**
     * A playlist freshly loaded from file: where it plays from a playlist of that id, it goes on
     * with this copy.
     */
    static void onPlaylistLoaded(Playlist loaded)
    {
        Playlist current=playlist;

        if(current!=null&&loaded!=null&&current.id!=null&&current.id.equals(loaded.id))
        {
            playlist=loaded;
        }
    }

    /**
     * A playlist expanded from its source: where it plays from a playlist of that id, it goes on
     * with the expanded tracks.
     */
    static void onPlaylistExpanded(Playlist expanded)
    {
        onPlaylistLoaded(expanded);
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if(intent!=null&&ACTION_PLAY.equals(intent.getAction()))
        {
            trackIndex=intent.getIntExtra(EXTRA_TRACK_INDEX, 0);
            start(intent.getStringExtra(EXTRA_DATA_SOURCE));
        }

        return START_NOT_STICKY;
    }

    private void start(String dataSource)
    {
        if(mediaPlayer==null)
        {
            mediaPlayer=new MediaPlayer();
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
            {
                @Override
                public void onPrepared(MediaPlayer player)
                {
                    player.start();
                }
            });
        }
        else
        {
            mediaPlayer.reset();
        }

        try
        {
            mediaPlayer.setDataSource(dataSource);
            mediaPlayer.prepareAsync();
        }
        catch (IOException|IllegalArgumentException e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void onCompletion(MediaPlayer player)
    {
        Playlist current=playlist;
        int next=trackIndex+1;

        if(current!=null&&current.files!=null&&next<current.files.length)
        {
            trackIndex=next;
            start(current.files[next]);
        }
        else
        {
            stopSelf();
        }
    }

    @Override
    public void onDestroy()
    {
        if(mediaPlayer!=null)
        {
            mediaPlayer.release();
            mediaPlayer=null;
        }

        super.onDestroy();
    }
}
