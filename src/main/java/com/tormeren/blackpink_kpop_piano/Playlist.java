package com.tormeren.blackpink_kpop_piano;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * A playlist: its id, title and other fields, and its tracks as four parallel arrays, so track i
 * is files[i], titles[i], descriptions[i] and trackTypes[i].
 *
 * In a file of the app's files folder it is a UTF-8 JSON object:
 * {"id":..,"title":..,"description":..,"author":..,"category":..,"artwork":..,
 *  "tracks":[{"file":..,"title":..,"description":..,"type":..}, ...]}
 * Every key may be left out: a missing or null value reads as null, missing tracks as no tracks.
 */
public class Playlist
{
    public String id;
    public String title;
    public String description;
    public String author;
    public String category;
    public String artwork;
    public String[] files = new String[0];
    public String[] titles = new String[0];
    public String[] descriptions = new String[0];
    public String[] trackTypes = new String[0];

    public Playlist(String id, String title)
    {
        this.id = id;
        this.title = title;
    }

    /**
     * Made, then running for the one load, save or expansion, then done.
     */
    private enum State
    {
        PENDING, RUNNING, DONE
    }

    /**
     * Loads a playlist from a file of the app's files folder, or saves one there. The managers
     * cancel it from the main thread while their worker thread runs it, hence the volatile fields.
     */
    public static class PlaylistLoader
    {
        public enum CancelReason
        {
            NONE, CANCELLED
        }

        public volatile CancelReason cancelReason = CancelReason.NONE;

        /**
         * The last-modified time of the file loaded, in ms.
         */
        public long timestamp;

        private volatile State state = State.PENDING;
        private Playlist playlist;
        private boolean failed;

        /**
         * A loader that loads.
         */
        public PlaylistLoader()
        {
        }

        /**
         * A loader that saves this playlist.
         */
        public PlaylistLoader(Playlist playlist)
        {
            this.playlist = playlist;
        }

        /**
         * Throws FileNotFoundException when the file is absent, IOException when it can't be read
         * or isn't a playlist. An empty file gives no playlist and hasFailed. A cancelled loader
         * reads nothing more.
         */
        public void load(Context context, String filename) throws IOException
        {
            state = State.RUNNING;
            playlist = null;
            failed = false;
            try
            {
                if (isCancelled())
                {
                    return;
                }
                File file = fileOf(context, filename);
                if (!file.isFile())
                {
                    throw new FileNotFoundException(file.getPath());
                }
                timestamp = file.lastModified();
                String text = read(context.openFileInput(filename));
                if (isCancelled())
                {
                    return;
                }
                if (text.trim().isEmpty())
                {
                    failed = true;
                    return;
                }
                try
                {
                    playlist = fromJson(new JSONObject(text));
                }
                catch (JSONException e)
                {
                    throw new IOException("Not a playlist: " + filename, e);
                }
            }
            finally
            {
                state = State.DONE;
            }
        }

        /**
         * True when the file was read but holds no playlist.
         */
        public boolean hasFailed()
        {
            return failed;
        }

        /**
         * The playlist read by load, or null.
         */
        public Playlist readPlaylist(Context context)
        {
            return playlist;
        }

        /**
         * Writes the playlist given to the constructor, all fields and tracks, so that load gives
         * it back.
         */
        public void save(Context context, String filename) throws IOException
        {
            state = State.RUNNING;
            try
            {
                if (playlist == null)
                {
                    throw new IOException("No playlist to save");
                }
                fileOf(context, filename);
                byte[] bytes;
                try
                {
                    bytes = toJson(playlist).toString(2).getBytes(StandardCharsets.UTF_8);
                }
                catch (JSONException e)
                {
                    throw new IOException(e);
                }
                try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE))
                {
                    out.write(bytes);
                }
            }
            finally
            {
                state = State.DONE;
            }
        }

        public boolean isPending()
        {
            return state == State.PENDING;
        }

        public boolean isRunning()
        {
            return state == State.RUNNING;
        }

        public boolean isCancelled()
        {
            return cancelReason == CancelReason.CANCELLED;
        }
    }

    /**
     * Builds a playlist of the same id and title from the copied fields and four arrays of track
     * values, one track for each entry.
     */
    public static class PlaylistExpander
    {
        public String description;
        public String author;
        public String category;
        public String artwork;
        public String[] files;
        public String[] titles;
        public String[] descriptions;
        public String[] trackTypes;

        private final String id;
        private final String title;
        private volatile State state = State.PENDING;
        private volatile boolean cancelled;
        private volatile Playlist playlist;

        public PlaylistExpander(String id, String title)
        {
            this.id = id;
            this.title = title;
        }

        /**
         * The arguments replace the expander's arrays. They must be four arrays of one length,
         * else there is no playlist.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes)
        {
            state = State.RUNNING;
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.trackTypes = trackTypes;
            playlist = null;
            try
            {
                if (!isCancelled() && files != null && titles != null && descriptions != null && trackTypes != null
                        && titles.length == files.length && descriptions.length == files.length
                        && trackTypes.length == files.length)
                {
                    Playlist expanded = new Playlist(id, title);
                    expanded.description = description;
                    expanded.author = author;
                    expanded.category = category;
                    expanded.artwork = artwork;
                    expanded.files = files.clone();
                    expanded.titles = titles.clone();
                    expanded.descriptions = descriptions.clone();
                    expanded.trackTypes = trackTypes.clone();
                    playlist = expanded;
                }
            }
            finally
            {
                state = State.DONE;
            }
            return this;
        }

        /**
         * The expanded playlist; null before expand, when the arrays didn't fit, or once cancelled.
         */
        public Playlist getPlaylist()
        {
            return isCancelled() ? null : playlist;
        }

        public void cancel()
        {
            cancelled = true;
        }

        public boolean isCancelled()
        {
            return cancelled;
        }

        public boolean isPending()
        {
            return state == State.PENDING;
        }

        public boolean isRunning()
        {
            return state == State.RUNNING;
        }
    }

    /**
     * The file of that name in the files folder. A name with a path separator names none there.
     */
    private static File fileOf(Context context, String filename) throws FileNotFoundException
    {
        try
        {
            return context.getFileStreamPath(filename);
        }
        catch (IllegalArgumentException e)
        {
            throw new FileNotFoundException(filename);
        }
    }

    private static String read(InputStream in) throws IOException
    {
        try (InputStream input = in)
        {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = input.read(buffer)) != -1)
            {
                bytes.write(buffer, 0, count);
            }
            return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Null values are left out. Tracks go up to the longest array, a shorter one's missing
     * entries left out too.
     */
    private static JSONObject toJson(Playlist playlist) throws JSONException
    {
        JSONObject json = new JSONObject();
        json.put("id", playlist.id);
        json.put("title", playlist.title);
        json.put("description", playlist.description);
        json.put("author", playlist.author);
        json.put("category", playlist.category);
        json.put("artwork", playlist.artwork);
        int count = Math.max(Math.max(length(playlist.files), length(playlist.titles)),
                Math.max(length(playlist.descriptions), length(playlist.trackTypes)));
        JSONArray tracks = new JSONArray();
        for (int i = 0; i < count; i++)
        {
            JSONObject track = new JSONObject();
            track.put("file", at(playlist.files, i));
            track.put("title", at(playlist.titles, i));
            track.put("description", at(playlist.descriptions, i));
            track.put("type", at(playlist.trackTypes, i));
            tracks.put(track);
        }
        json.put("tracks", tracks);
        return json;
    }

    private static Playlist fromJson(JSONObject json) throws JSONException
    {
        Playlist playlist = new Playlist(string(json, "id"), string(json, "title"));
        playlist.description = string(json, "description");
        playlist.author = string(json, "author");
        playlist.category = string(json, "category");
        playlist.artwork = string(json, "artwork");
        JSONArray tracks = json.isNull("tracks") ? new JSONArray() : json.getJSONArray("tracks");
        int count = tracks.length();
        playlist.files = new String[count];
        playlist.titles = new String[count];
        playlist.descriptions = new String[count];
        playlist.trackTypes = new String[count];
        for (int i = 0; i < count; i++)
        {
            JSONObject track = tracks.getJSONObject(i);
            playlist.files[i] = string(track, "file");
            playlist.titles[i] = string(track, "title");
            playlist.descriptions[i] = string(track, "description");
            playlist.trackTypes[i] = string(track, "type");
        }
        return playlist;
    }

    private static String string(JSONObject json, String key) throws JSONException
    {
        return json.isNull(key) ? null : json.getString(key);
    }

    private static int length(String[] values)
    {
        return values == null ? 0 : values.length;
    }

    private static String at(String[] values, int i)
    {
        return values != null && i < values.length ? values[i] : null;
    }
}
