package com.tormeren.blackpink_kpop_piano;

import android.net.Uri;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * URI to CacheItem, least recently used first, holding at most the count it is made with. Every
 * method is synchronized, because the saver and updater write a map on their own threads.
 */
public class AudioCacheMap
{
    public interface DeleteListener
    {
        void onDeleted(String uri, String path, boolean success);
    }

    public static final AudioCacheMap EMPTY=new AudioCacheMap(0, null);

    public StatusListener statusListener;
    public DeleteListener deleteListener;

    private final int capacity;

    /**
     * accessOrder=true keeps the least recently used item first; removeEldestEntry drops it when
     * a new URI passes the capacity.
     */
    private final LinkedHashMap<String, CacheItem> items=new LinkedHashMap<String, CacheItem>(16, 0.75f, true)
    {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest)
        {
            if(size()>capacity)
            {
                dropItem(eldest.getKey(), eldest.getValue());
                return true;
            }

            return false;
        }
    };

    public AudioCacheMap(int capacity, DeleteListener deleteListener)
    {
        this.capacity=capacity;
        this.deleteListener=deleteListener;
    }


    //deletes the file of a dropped item if it is in the cache
    private void dropItem(String uri, CacheItem item)
    {
        if(item.inCache&&item.path.length()>0)
        {
            File file=new File(item.path);
            boolean success=file.delete()||!file.exists();

            if(deleteListener!=null)
            {
                deleteListener.onDeleted(uri, item.path, success);
            }
        }
    }


    //the item of uri, added as a default item if there is none
    private CacheItem obtainItem(String uri)
    {
        CacheItem item=items.get(uri);

        if(item==null)
        {
            item=CacheItem.createDefault();
            items.put(uri, item);
        }

        return item;
    }


    public synchronized boolean hasItem(String uri)
    {
        return items.containsKey(uri);
    }


    public synchronized CacheItem getItem(String uri)
    {
        CacheItem item=items.get(uri);
        return item!=null?item:CacheItem.createDefault();
    }


    public synchronized CacheItem.Status getStatus(String uri)
    {
        return getItem(uri).status;
    }


    public synchronized void setStatus(String uri, CacheItem.Status status)
    {
        CacheItem item=obtainItem(uri);

        if(item.status!=status)
        {
            item.status=status;

            if(statusListener!=null)
            {
                statusListener.onStatusChanged(uri, status);
            }
        }
    }


    public synchronized void setInCache(String uri, boolean inCache)
    {
        obtainItem(uri).inCache=inCache;
    }


    public synchronized boolean isCached(String uri)
    {
        return getItem(uri).inCache;
    }


    public synchronized void setPath(String uri, String path)
    {
        obtainItem(uri).path=path;
    }


    public synchronized String getFilePath(String uri)
    {
        return getItem(uri).path;
    }


    //a file in the cache folder named after the last path segment of uri
    public String createFilePath(String uri)
    {
        return new File(getDirectory(), Uri.parse(uri).getLastPathSegment()).getAbsolutePath();
    }


    //where FileDownloader writes the file of uri until the download is complete
    public synchronized String getTempPath(String uri)
    {
        String path=getFilePath(uri);
        return (path.length()>0?path:createFilePath(uri))+".tmp";
    }


    public String getDirectory()
    {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "blackpink_kpop_piano").getAbsolutePath();
    }


    public synchronized void setProgress(String uri, int progress)
    {
        obtainItem(uri).progress=progress;
    }


    public synchronized void setProgressAndStatus(String uri, int progress, CacheItem.Status status)
    {
        setProgress(uri, progress);
        setStatus(uri, status);
    }


    //adds the items of other; for a URI that both hold, the item of other wins
    public void mergeFrom(AudioCacheMap other)
    {
        ArrayList<Map.Entry<String, CacheItem>> otherItems;

        synchronized (other)
        {
            otherItems=new ArrayList<>(other.items.entrySet());
        }

        synchronized (this)
        {
            for(Map.Entry<String, CacheItem> entry: otherItems)
            {
                items.put(entry.getKey(), entry.getValue());
            }
        }
    }


    /**
     * Writes one line per item, least recently used first: uri, path, in cache, status and
     * progress, separated by tabs. The lines go to a temporary file that then replaces file.
     */
    public synchronized void writeTo(File file) throws IOException
    {
        File tempFile=new File(file.getPath()+".tmp");

        try (Writer writer=new OutputStreamWriter(new FileOutputStream(tempFile), "UTF-8"))
        {
            for(Map.Entry<String, CacheItem> entry: items.entrySet())
            {
                CacheItem item=entry.getValue();
                writer.write(entry.getKey()+"\t"+item.path+"\t"+item.inCache+"\t"+item.status.name()+"\t"+item.progress+"\n");
            }
        }

        if(!tempFile.renameTo(file))
        {
            throw new IOException("Unable to replace "+file);
        }
    }


    //adds the items of a file written by writeTo
    public synchronized void readFrom(File file) throws IOException
    {
        try (BufferedReader reader=new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8")))
        {
            String line;

            while((line=reader.readLine())!=null)
            {
                String[] fields=line.split("\t", -1);

                if(fields.length!=5)
                {
                    throw new IOException("Bad cache line: "+line);
                }

                CacheItem item=CacheItem.createDefault();
                item.path=fields[1];
                item.inCache=Boolean.parseBoolean(fields[2]);
                item.status=CacheItem.Status.valueOf(fields[3]);
                item.progress=Integer.parseInt(fields[4]);
                items.put(fields[0], item);
            }
        }
        catch (IllegalArgumentException e)
        {
            throw new IOException("Bad cache file "+file, e);
        }
    }
}
