package com.tormeren.blackpink_kpop_piano;

/**
 * One track of a screen's playlist, made from the playlist's four parallel arrays.
 */
public class AudioItem
{
    /**
     * Track types: a web location, played and downloaded over the network, or a file on this
     * device.
     */
    static final String TYPE_URL="url";
    static final String TYPE_FILE="file";

    public final String title;
    public final String fileName;
    public final String description;
    public final String trackType;

    public AudioItem(String title, String fileName, String description, String trackType)
    {
        this.title=title;
        this.fileName=fileName;
        this.description=description;
        this.trackType=trackType;
    }
}
