package com.tormeren.blackpink_kpop_piano;

import android.content.Context;

import java.io.IOException;

// TEMPORARY STUB: the real class replaces it (issue 4).
public class Playlist
{
    public String id;
    public String title;
    public String description;
    public String author;
    public String category;
    public String artwork;
    public String[] files;
    public String[] titles;
    public String[] descriptions;
    public String[] trackTypes;

    public Playlist(String id, String title)
    {
        this.id=id;
        this.title=title;
    }

    public static class PlaylistLoader
    {
        public enum CancelReason { NONE, CANCELLED }

        public volatile CancelReason cancelReason=CancelReason.NONE;
        public long timestamp;

        public PlaylistLoader() { }
        public PlaylistLoader(Playlist playlist) { }
        public void load(Context context, String filename) throws IOException { throw new UnsupportedOperationException(); }
        public boolean hasFailed() { throw new UnsupportedOperationException(); }
        public Playlist readPlaylist(Context context) { throw new UnsupportedOperationException(); }
        public void save(Context context, String filename) throws IOException { throw new UnsupportedOperationException(); }
        public boolean isPending() { throw new UnsupportedOperationException(); }
        public boolean isRunning() { throw new UnsupportedOperationException(); }
        public boolean isCancelled() { throw new UnsupportedOperationException(); }
    }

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

        public PlaylistExpander(String id, String title) { }
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) { throw new UnsupportedOperationException(); }
        public Playlist getPlaylist() { throw new UnsupportedOperationException(); }
        public void cancel() { throw new UnsupportedOperationException(); }
        public boolean isCancelled() { throw new UnsupportedOperationException(); }
        public boolean isPending() { throw new UnsupportedOperationException(); }
        public boolean isRunning() { throw new UnsupportedOperationException(); }
    }
}
