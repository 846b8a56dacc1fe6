package com.tormeren.blackpink_kpop_piano;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * What the three player screens share: the track list, the playlist got through the screen's own
 * playlist manager, the bound AudioCacheService, playing a tapped track, and the Download and
 * Track info actions. Each screen gives its manager, its resources, its callbacks and the fields
 * they set.
 */
abstract class PlayerActivity extends Activity
{
    private static final String EXTRA_PREFIX="com.tormeren.blackpink_kpop_piano.PlaylistManager.extra.";
    private static final String STATE_INFO_TEXT="com.tormeren.blackpink_kpop_piano.state.INFO_TEXT";

    AudioCacheManager cache;
    Playlist playlist;
    final List<AudioItem> items=new ArrayList<>();
    AudioItem selectedItem;
    /**
     * The track-info request in flight; forgetTrackInfoTask forgets it once it answered.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Dialog 2's content, made by the screen's makeInfoText from its info fields.
     */
    CharSequence infoText;
    private RecyclerView.Adapter<TrackHolder> adapter;

    /**
     * The prefix of the screen's playlist manager's action and broadcast names.
     */
    abstract String getActionPrefix();

    abstract Class<?> getManagerClass();

    abstract Intent createLoadIntent(String filename);

    abstract Playlist getManagerPlaylist();

    abstract void setManagerPlaylist(Playlist playlist);

    /**
     * String ids of the playlist's id, title, description, author, category and artwork.
     */
    abstract int[] getPlaylistStrings();

    /**
     * String-array ids of the tracks' files, titles, descriptions and track types.
     */
    abstract int[] getTrackArrays();

    /**
     * Names the screen's playlist file (NAME.playlist.json) and cache file (NAME.cache).
     */
    abstract String getFileName();

    abstract ResultLoader.ResultCallback createResultCallback(AudioItem item);

    abstract TrackInfoCallback createTrackInfoCallback(AudioItem item);

    abstract Runnable createNoTrackInfoRunnable(AudioItem item);

    abstract Runnable createTrackInfoErrorRunnable();

    /**
     * The flag the screen's track-info callbacks set when dialog 2 goes up.
     */
    abstract boolean isInfoDialogUp();

    abstract void setInfoDialogUp(boolean up);

    String getPlaylistFileName()
    {
        return getFileName()+".playlist.json";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.player);

        if(savedInstanceState!=null&&savedInstanceState.containsKey(STATE_INFO_TEXT))
        {
            //dialog 2 was up: the activity shows it again with this content
            infoText=savedInstanceState.getCharSequence(STATE_INFO_TEXT);
            setInfoDialogUp(true);
        }

        adapter=new RecyclerView.Adapter<TrackHolder>()
        {
            @Override
            public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType)
            {
                return new TrackHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.track_item, parent, false));
            }

            @Override
            public void onBindViewHolder(TrackHolder holder, int position)
            {
                holder.title.setText(items.get(position).title);
            }

            @Override
            public int getItemCount()
            {
                return items.size();
            }
        };

        RecyclerView trackList=findViewById(R.id.track_list);
        trackList.setLayoutManager(new ColumnGridLayoutManager(this, 1));
        trackList.setAdapter(adapter);

        IntentFilter filter=new IntentFilter();
        for(String broadcast : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "ERROR"})
        {
            filter.addAction(getActionPrefix()+"broadcast."+broadcast);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(createLoadIntent(getPlaylistFileName()));

        startService(new Intent("com.tormeren.blackpink_kpop_piano.AudioCache.action.START", null, this, AudioCacheService.class));
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy()
    {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        unbindService(cacheConnection);

        if(trackInfoTask!=null)
        {
            trackInfoTask.cancel(true);
        }

        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if(isInfoDialogUp())
        {
            outState.putCharSequence(STATE_INFO_TEXT, infoText);
        }
    }

    private final ServiceConnection cacheConnection=new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            if(binder instanceof ServiceBinder)
            {
                cache=(AudioCacheManager)((ServiceBinder<?>)binder).getService();
                //downloads are kept per screen
                cache.setCurrentFile(getFileName()+".cache");
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cache=null;
        }
    };

    private final BroadcastReceiver playlistReceiver=new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String broadcast=intent.getAction().substring((getActionPrefix()+"broadcast.").length());

            if("PLAYLIST_LOADED".equals(broadcast)||"PLAYLIST_EXPANDED".equals(broadcast))
            {
                showPlaylist(getManagerPlaylist());
            }
            else if("PLAYLIST_NOT_LOADED".equals(broadcast)
                    ||PlaylistStatus.ERROR_LOADING.name().equals(intent.getStringExtra(EXTRA_PREFIX+"STATUS")))
            {
                expandFromResources();
            }
        }
    };

    /**
     * Makes the playlist from the screen's resources, expands its tracks from the four arrays
     * and saves it, so that the next start loads the saved file.
     */
    private void expandFromResources()
    {
        int[] strings=getPlaylistStrings();
        Playlist source=new Playlist(getString(strings[0]), getString(strings[1]));
        source.description=getString(strings[2]);
        source.author=getString(strings[3]);
        source.category=getString(strings[4]);
        source.artwork=getString(strings[5]);
        setManagerPlaylist(source);

        int[] arrays=getTrackArrays();
        Intent intent=new Intent(getActionPrefix()+"action.EXPAND", null, this, getManagerClass());
        intent.putExtra(EXTRA_PREFIX+"FILES_RES_ID", arrays[0]);
        intent.putExtra(EXTRA_PREFIX+"TITLES_RES_ID", arrays[1]);
        intent.putExtra(EXTRA_PREFIX+"DESCRIPTIONS_RES_ID", arrays[2]);
        intent.putExtra(EXTRA_PREFIX+"TRACK_TYPES_RES_ID", arrays[3]);
        intent.putExtra(EXTRA_PREFIX+"FILENAME", getPlaylistFileName());
        intent.putExtra(EXTRA_PREFIX+"SAVE_AFTER_EXPANDING", true);
        startService(intent);
    }

    private void showPlaylist(Playlist shown)
    {
        playlist=shown;
        items.clear();

        if(shown!=null&&shown.files!=null)
        {
            for(int i=0; i<shown.files.length; i++)
            {
                items.add(new AudioItem(shown.titles[i], shown.files[i], shown.descriptions[i], shown.trackTypes[i]));
            }
        }

        adapter.notifyDataSetChanged();
    }

    /**
     * A tap selects the track and plays it.
     */
    void onTrackClicked(int position)
    {
        selectedItem=items.get(position);
        new ResultLoader(this, cache, selectedItem, createResultCallback(selectedItem)).execute();
    }

    /**
     * Where the screens' playLoadResult hands a load result: a playable one goes to AudioService,
     * otherwise the message the screen's callback kept is shown.
     */
    void playResult(AudioItem item, LoadResult result, String message)
    {
        if(result!=null&&result.isPlayable())
        {
            AudioService.play(this, playlist, items.indexOf(item), result.dataSource);
        }
        else
        {
            Toast.makeText(this, message!=null?message:getString(R.string.unable_to_play), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.player, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem)
    {
        int id=menuItem.getItemId();

        if(selectedItem!=null&&id==R.id.action_download)
        {
            if(cache!=null)
            {
                cache.startDownload(selectedItem.fileName);
            }
            return true;
        }
        else if(selectedItem!=null&&id==R.id.action_track_info)
        {
            requestTrackInfo(selectedItem);
            return true;
        }

        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * Shows dialog 3 and reads the tags of the track's cached file off the main thread.
     */
    private void requestTrackInfo(AudioItem item)
    {
        if(trackInfoTask!=null)
        {
            trackInfoTask.cancel(true);
        }

        String path=null;

        if(cache!=null&&cache.isCached(item.fileName))
        {
            path=cache.getFilePath(item.fileName);
        }

        showDialog(3);
        trackInfoTask=new TrackInfoTask(path, item);
        trackInfoTask.execute();
    }

    /**
     * Forgets the track-info request that just answered. The screens' callbacks call this and
     * removeInfoDialog through their own screen class.
     */
    static void forgetTrackInfoTask(PlayerActivity screen)
    {
        screen.trackInfoTask=null;
    }

    /**
     * Removes the old dialog 2, so that showDialog(2) builds it afresh.
     */
    static void removeInfoDialog(PlayerActivity screen)
    {
        screen.removeDialog(2);
    }

    /**
     * Label and value pairs, one line each, for dialog 2.
     */
    CharSequence formatInfo(Object... labelsAndValues)
    {
        StringBuilder text=new StringBuilder();

        for(int i=0; i<labelsAndValues.length; i+=2)
        {
            Object value=labelsAndValues[i+1];
            text.append(getString((Integer)labelsAndValues[i])).append(": ").append(value!=null?value:"").append('\n');
        }

        return text.toString().trim();
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        if(id==2)
        {
            Dialog dialog=new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info)
                    .setMessage(infoText)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
            {
                @Override
                public void onDismiss(DialogInterface dialogInterface)
                {
                    setInfoDialogUp(false);
                }
            });
            return dialog;
        }
        else if(id==3)
        {
            ProgressDialog dialog=new ProgressDialog(this);
            dialog.setMessage(getString(R.string.reading_track_info));
            dialog.setIndeterminate(true);
            return dialog;
        }

        return super.onCreateDialog(id);
    }

    /**
     * Reads the ID3 tags of a cached file. No file: the screen's runnable for a track without
     * information; an unreadable file: its error runnable; else its TrackInfoCallback.
     */
    class TrackInfoTask extends AsyncTask<Void, Void, TrackInfo>
    {
        private final String path;
        private final AudioItem item;
        private boolean noFile;
        private boolean unreadable;

        TrackInfoTask(String path, AudioItem item)
        {
            this.path=path;
            this.item=item;
        }

        @Override
        protected TrackInfo doInBackground(Void... voids)
        {
            if(path==null||!new File(path).exists())
            {
                noFile=true;
                return null;
            }

            try
            {
                return TrackInfo.read(path);
            }
            catch (Exception e)
            {
                unreadable=true;
                return null;
            }
        }

        @Override
        protected void onPostExecute(TrackInfo trackInfo)
        {
            if(noFile)
            {
                createNoTrackInfoRunnable(item).run();
            }
            else if(unreadable)
            {
                trackInfoTask=null;
                createTrackInfoErrorRunnable().run();
            }
            else
            {
                createTrackInfoCallback(item).onTrackInfo(trackInfo);
            }
        }
    }

    class TrackHolder extends RecyclerView.ViewHolder implements View.OnClickListener
    {
        final TextView title;

        TrackHolder(View itemView)
        {
            super(itemView);
            title=itemView.findViewById(R.id.track_title);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view)
        {
            onTrackClicked(getAdapterPosition());
        }
    }
}
