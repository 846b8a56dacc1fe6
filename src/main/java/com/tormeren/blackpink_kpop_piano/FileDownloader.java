/*
 * Handles queued intents on the IntentService worker thread. A CANCEL intent clears the cancel
 * mark for its URI. A download intent is skipped if its URI is marked cancelled, treated as done
 * if the target exists and OVERWRITE is false, and otherwise fetched over HTTP into a temp file.
 * The status code and content type are checked first, and progress is broadcast while the file is
 * written. The temp file is renamed into place on success and deleted on cancel or error. Every
 * broadcast carries FROM_URI, TO_PATH and AUDIO_CACHE_FILENAME so that receivers can match it to
 * the cache entry.
 */
package com.tormeren.blackpink_kpop_piano;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Downloads FROM_URI to TO_PATH, one intent at a time on the IntentService worker thread, and
 * reports through local broadcasts. The file is written to TO_PATH + ".tmp" (as
 * AudioCacheMap.getTempPath) and moved into place only when complete.
 */
public class FileDownloader extends IntentService
{
    /**
     * URIs whose downloads are cancelled. A URI is added in onStartCommand, so a running download
     * sees it at once, and removed when its CANCEL intent comes up in the queue, after every
     * download queued before it.
     */
    private final Set<String> cancelledUris=Collections.synchronizedSet(new HashSet<String>());

    public FileDownloader()
    {
        super("FileDownloader");
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // onStartCommand runs on the main thread before the intent is queued, so the cancel mark
        // takes effect at once instead of waiting behind the running download.
        if(intent!=null&&"com.tormeren.blackpink_kpop_piano.FileDownloader.action.CANCEL".equals(intent.getAction()))
        {
            cancelledUris.add(intent.getStringExtra("com.tormeren.blackpink_kpop_piano.extra.FROM_URI"));
        }

        return super.onStartCommand(intent, flags, startId);
    }


    @Override
    protected void onHandleIntent(Intent intent)
    {
        String uri=intent.getStringExtra("com.tormeren.blackpink_kpop_piano.extra.FROM_URI");

        if("com.tormeren.blackpink_kpop_piano.FileDownloader.action.CANCEL".equals(intent.getAction()))
        {
            // Removing the mark when the CANCEL intent comes up lets a later download of the same
            // URI run normally.
            cancelledUris.remove(uri);
            return;
        }

        // A download queued before its CANCEL is dropped here without opening a connection.
        if(cancelledUris.contains(uri))
        {
            sendBroadcast("com.tormeren.blackpink_kpop_piano.FileDownloader.broadcast.CANCELLED", intent);
            return;
        }

        File file=new File(intent.getStringExtra("com.tormeren.blackpink_kpop_piano.extra.TO_PATH"));

        // An existing file counts as downloaded, and the autoplay extras are still passed on.
        if(!intent.getBooleanExtra("com.tormeren.blackpink_kpop_piano.extra.OVERWRITE", false)&&file.exists())
        {
            broadcastDownloaded(intent);
            return;
        }

        sendBroadcast("com.tormeren.blackpink_kpop_piano.FileDownloader.broadcast.DOWNLOADING", intent);

        // Because a partial download only ever exists under the .tmp name, the existence check
        // above sees only complete files.
        File tempFile=new File(file.getPath()+".tmp");
        HttpURLConnection connection=null;

        try
        {
            connection=(HttpURLConnection)new URL(uri).openConnection();
            // A stall longer than 30 s raises an IOException, which the catch below turns into an
            // ERROR broadcast.
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);

            String accept=intent.getStringExtra("com.tormeren.blackpink_kpop_piano.extra.ACCEPT_HEADER");

            if(accept!=null)
            {
                connection.setRequestProperty("Accept", accept);
            }

            // Any status other than 200 ends the download. For example, 404 broadcasts "HTTP 404
            // for <uri>", and the finally block still disconnects.
            if(connection.getResponseCode()!=HttpURLConnection.HTTP_OK)
            {
                broadcastError(intent, "HTTP "+connection.getResponseCode()+" for "+uri);
                return;
            }

            //compare the type without parameters such as "; charset=utf-8"
            String type=connection.getContentType();
            // For example, "Audio/MPEG; charset=x" becomes "audio/mpeg". A missing type becomes
            // "", which is rejected only if the list contains "".
            type=type!=null?type.split(";")[0].trim().toLowerCase(Locale.ROOT):"";
            ArrayList<String> unacceptable=intent.getStringArrayListExtra("com.tormeren.blackpink_kpop_piano.extra.UNACCEPTABLE_MIME_TYPES");

            if(unacceptable!=null&&unacceptable.contains(type))
            {
                broadcastError(intent, "Unacceptable content type "+type+" for "+uri);
                return;
            }

            // This is -1 when the server gives no length, and it is passed on unchanged as
            // TOTAL_BYTES.
            long total=connection.getContentLength();
            long done=0;
            // Starting at 0 makes the first chunk always produce a progress broadcast.
            long lastProgressTime=0;

            try (InputStream in=connection.getInputStream(); OutputStream out=new FileOutputStream(tempFile))
            {
                byte[] buffer=new byte[16384];
                int count;

                while((count=in.read(buffer))!=-1)
                {
                    // The check comes before the write, so the chunk just read is discarded.
                    // Try-with-resources then closes both streams before the temp file is deleted
                    // below.
                    if(cancelledUris.contains(uri))
                    {
                        break;
                    }

                    out.write(buffer, 0, count);
                    done+=count;

                    //at most two progress broadcasts a second
                    long now=System.currentTimeMillis();

                    // With chunks arriving at 0, 200 and 600 ms after the first broadcast, the 200
                    // ms chunk is skipped and the 600 ms chunk broadcasts.
                    if(now-lastProgressTime>=500)
                    {
                        lastProgressTime=now;
                        Intent progressIntent=createBroadcast("com.tormeren.blackpink_kpop_piano.FileDownloader.broadcast.PROGRESS", intent);
                        progressIntent.putExtra("com.tormeren.blackpink_kpop_piano.extra.PROGRESS_BYTES", done);
                        progressIntent.putExtra("com.tormeren.blackpink_kpop_piano.extra.TOTAL_BYTES", total);
                        LocalBroadcastManager.getInstance(this).sendBroadcast(progressIntent);
                    }
                }
            }

            // The check is repeated because both the break and a normal end of stream reach here,
            // so a cancel that arrives after the last read still discards the file.
            if(cancelledUris.contains(uri))
            {
                tempFile.delete();
                sendBroadcast("com.tormeren.blackpink_kpop_piano.FileDownloader.broadcast.CANCELLED", intent);
            }
            else if(tempFile.renameTo(file))
            {
                broadcastDownloaded(intent);
            }
            else
            {
                tempFile.delete();
                broadcastError(intent, "Unable to move the download to "+file);
            }
        }
        catch (IOException e)
        {
            // This also covers timeouts, a malformed URI and a temp file that cannot be opened.
            // The partial file is removed in each case.
            tempFile.delete();
            broadcastError(intent, e.toString());
        }
        finally
        {
            // Runs on every exit from the try, including the early returns for a bad status or
            // content type.
            if(connection!=null)
            {
                connection.disconnect();
            }
        }
    }


    //a broadcast with the FROM_URI, TO_PATH and AUDIO_CACHE_FILENAME of intent
    private static Intent createBroadcast(String action, Intent intent)
    {
        Intent broadcastIntent=new Intent(action);
        // With CATEGORY_DEFAULT set, only receivers whose filter lists that category match, as
        // PlayerActivity's filter does.
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.tormeren.blackpink_kpop_piano.extra.FROM_URI", intent.getStringExtra("com.tormeren.blackpink_kpop_piano.extra.FROM_URI"));
        broadcastIntent.putExtra("com.tormeren.blackpink_kpop_piano.extra.TO_PATH", intent.getStringExtra("com.tormeren.blackpink_kpop_piano.extra.TO_PATH"));
        broadcastIntent.putExtra("com.tormeren.blackpink_kpop_piano.extra.AUDIO_CACHE_FILENAME", intent.getStringExtra("com.tormeren.blackpink_kpop_piano.extra.AUDIO_CACHE_FILENAME"));
        return broadcastIntent;
    }


    private void sendBroadcast(String action, Intent intent)
    {
        LocalBroadcastManager.getInstance(this).sendBroadcast(createBroadcast(action, intent));
    }


    private void broadcastDownloaded(Intent intent)
    {
        Intent broadcastIntent=createBroadcast("com.tormeren.blackpink_kpop_piano.FileDownloader.broadcast.DOWNLOADED", intent);
        // The autoplay extras are copied only onto DOWNLOADED, so the receiver can start playback.
        // AUTOPLAY_INTENT is null when the request had none.
        broadcastIntent.putExtra("com.tormeren.blackpink_kpop_piano.extra.AUTOPLAY", intent.getBooleanExtra("com.tormeren.blackpink_kpop_piano.extra.AUTOPLAY", false));
        broadcastIntent.putExtra("com.tormeren.blackpink_kpop_piano.extra.AUTOPLAY_INTENT", (Parcelable)intent.getParcelableExtra("com.tormeren.blackpink_kpop_piano.extra.AUTOPLAY_INTENT"));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }


    private void broadcastError(Intent intent, String message)
    {
        Intent broadcastIntent=createBroadcast("com.tormeren.blackpink_kpop_piano.FileDownloader.broadcast.ERROR", intent);
        // Receivers get either the HTTP status text, the content-type text, the rename failure or
        // the exception's toString.
        broadcastIntent.putExtra("com.tormeren.blackpink_kpop_piano.extra.ERROR_MESSAGE", message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
