package com.tormeren.blackpink_kpop_piano;

import com.mpatric.mp3agic.ID3v1;
import com.mpatric.mp3agic.ID3v2;
import com.mpatric.mp3agic.ID3v24Tag;
import com.mpatric.mp3agic.InvalidDataException;
import com.mpatric.mp3agic.Mp3File;
import com.mpatric.mp3agic.UnsupportedTagException;

import java.io.IOException;

/**
 * The tags of a track's file that the player screens show.
 */
public class TrackInfo
{
    public String trackTitle="";
    public String artist="";
    public String album="";
    public String genre="";
    public String recordingDate="";
    public String pageUrl="";
    public String licenseUrl="";

    /**
     * Reads the ID3 tags of an MP3 file: ID3v2 where it has one, else ID3v1, else null. Throws
     * when the file can't be read or is no MP3.
     */
    static TrackInfo read(String path) throws IOException, InvalidDataException, UnsupportedTagException
    {
        Mp3File mp3File=new Mp3File(path);
        //an ID3v2 tag is an ID3v1 tag with more frames
        ID3v1 tag=mp3File.hasId3v2Tag()?mp3File.getId3v2Tag():mp3File.hasId3v1Tag()?mp3File.getId3v1Tag():null;

        if(tag==null)
        {
            return null;
        }

        TrackInfo info=new TrackInfo();
        info.trackTitle=text(tag.getTitle());
        info.artist=text(tag.getArtist());
        info.album=text(tag.getAlbum());
        info.genre=text(tag.getGenreDescription());
        info.recordingDate=text(tag.getYear());

        if(tag instanceof ID3v2)
        {
            ID3v2 v2Tag=(ID3v2)tag;
            //ID3v2.4 keeps the recording time in one frame, ID3v2.3 the year apart from the day
            String recordingTime=v2Tag instanceof ID3v24Tag?((ID3v24Tag)v2Tag).getRecordingTime():null;

            if(recordingTime!=null)
            {
                info.recordingDate=recordingTime;
            }

            info.pageUrl=text(v2Tag.getAudiofileUrl());
            info.licenseUrl=text(v2Tag.getCopyrightUrl());
        }

        return info;
    }

    private static String text(String value)
    {
        return value!=null?value:"";
    }
}
