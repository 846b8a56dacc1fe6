package com.tormeren.blackpink_kpop_piano;

import android.content.Context;
import android.os.AsyncTask;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Finds what a screen plays for an AudioItem, off the main thread: the cached file where
 * AudioCacheService has the track in its cache, else the track's own location. It answers on the
 * main thread, with onError first where the track can't be played, and always with onResult.
 */
public class ResultLoader extends AsyncTask<Void, Void, LoadResult>
{
    public interface ResultCallback
    {
        void onResult(LoadResult result);

        void onError(String message, int code);
    }

    /**
     * The track can't be found or read.
     */
    static final int ERROR_NOT_FOUND=-1;
    /**
     * The track needs the network and there is none.
     */
    static final int ERROR_NO_NETWORK=-3;

    private final Context context;
    private final AudioCacheManager cache;
    private final AudioItem item;
    private final ResultCallback callback;
    private String errorMessage;
    private int errorCode;

    /**
     * cache may be null while the screen is not yet bound to AudioCacheService.
     */
    public ResultLoader(Context context, AudioCacheManager cache, AudioItem item, ResultCallback callback)
    {
        this.context=context.getApplicationContext();
        this.cache=cache;
        this.item=item;
        this.callback=callback;
    }

    @Override
    protected LoadResult doInBackground(Void... voids)
    {
        String location=item.fileName;

        if(cache!=null&&cache.isCached(location))
        {
            String path=cache.getFilePath(location);

            if(path!=null&&new File(path).canRead())
            {
                return new LoadResult(path);
            }
        }

        if(AudioItem.TYPE_FILE.equals(item.trackType))
        {
            if(new File(location).canRead())
            {
                return new LoadResult(location);
            }
        }
        else if(!ConnectivityUtil.isNetworkAvailable())
        {
            return error(R.string.no_network, ERROR_NO_NETWORK);
        }
        else if(isReachable(location))
        {
            return new LoadResult(location);
        }

        return error(R.string.track_not_found, ERROR_NOT_FOUND);
    }

    private LoadResult error(int messageId, int code)
    {
        errorMessage=context.getString(messageId, item.title);
        errorCode=code;
        return new LoadResult(null);
    }

    /**
     * Asks the server for the track's headers only.
     */
    private static boolean isReachable(String location)
    {
        try
        {
            HttpURLConnection connection=(HttpURLConnection)new URL(location).openConnection();
            connection.setRequestMethod("HEAD");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);

            try
            {
                return connection.getResponseCode()<HttpURLConnection.HTTP_BAD_REQUEST;
            }
            finally
            {
                connection.disconnect();
            }
        }
        catch (IOException|IllegalArgumentException e)
        {
            return false;
        }
    }

    @Override
    protected void onPostExecute(LoadResult result)
    {
        if(errorMessage!=null)
        {
            callback.onError(errorMessage, errorCode);
        }

        callback.onResult(result);
    }
}
