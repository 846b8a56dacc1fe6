package com.tormeren.blackpink_kpop_piano;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the path it is executed with, off the main thread, and tells its callback
 * whether the file is gone.
 */
public class FileCheckTask extends AsyncTask<String, Void, Boolean>
{
    public interface FileCheckCallback
    {
        void onResult(boolean success);
    }

    private final FileCheckCallback callback;

    public FileCheckTask(FileCheckCallback callback)
    {
        this.callback=callback;
    }

    @Override
    protected Boolean doInBackground(String... paths)
    {
        File file=new File(paths[0]);
        return file.delete()||!file.exists();
    }

    @Override
    protected void onPostExecute(Boolean success)
    {
        if(callback!=null)
        {
            callback.onResult(success);
        }
    }
}
