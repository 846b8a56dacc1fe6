/*
 * Runs the three player screens under Robolectric against a local HTTP server and checks what each
 * one shows and starts. It covers the playlist taken from resources or from a saved file, playback
 * through AudioService, the cached copy after a download, toasts for missing tracks, no network
 * and unreadable files, and the track info dialog. Each test gets its own server, started before
 * it and stopped after it; base holds the server's address for building track URLs. A playlist
 * file written under the screen's file name before launch is what the screen lists.
 */
package com.tormeren.blackpink_kpop_piano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.media.MediaPlayer;
import android.support.v7.widget.RecyclerView;

import com.mpatric.mp3agic.ID3v24Tag;
import com.mpatric.mp3agic.Mp3File;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlayerScreenTest
{
    /**
     * The looping tests run through these screens;
     * trackInfoShowsTheItemAloneThenTheTagsOfTheCachedFile indexes its expected lines by position
     * in this list, so the order matters.
     */
    private static final List<Class<? extends PlayerActivity>> SCREENS=Arrays.asList(Audioplayer_Main_Player.class,
            Audioplayer_1586192900_28fabe32b6.class, Audioplayer_1586192900_af22c278dc.class);

    private final Application app=RuntimeEnvironment.getApplication();
    private HttpServer server;
    private String base;

    /**
     * Serves a tagged MP3 as a.mp3 and b.mp3, a text as text.mp3; anything else is not found.
     */
    @Before
    public void startServer() throws Exception
    {
        byte[] mp3=taggedMp3();
        server=HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange ->
        {
            String path=exchange.getRequestURI().getPath();
            // text.mp3 is served with the same audio/mpeg header but a plain text body, so it
            // downloads yet cannot be parsed as an MP3.
            byte[] body=path.equals("/text.mp3")?"no audio here".getBytes():mp3;
            boolean found=path.equals("/a.mp3")||path.equals("/b.mp3")||path.equals("/text.mp3");
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            boolean head="HEAD".equals(exchange.getRequestMethod());
            // A length of -1 tells HttpServer that no body follows, which is used for 404 and for
            // HEAD; a found GET announces the exact body length.
            exchange.sendResponseHeaders(found?200:404, found&&!head?body.length:-1);

            try(OutputStream out=exchange.getResponseBody())
            {
                if(found&&!head)
                {
                    out.write(body);
                }
            }
        });
        server.start();
        base="http://127.0.0.1:"+server.getAddress().getPort()+"/";
    }

    @After
    public void stopServer()
    {
        server.stop(0);
    }

    private static byte[] taggedMp3() throws Exception
    {
        File raw=File.createTempFile("frames", ".mp3");
        // At 128 kbit/s and 44.1 kHz a layer III frame is 144 × 128000 / 44100 = 417.96 bytes, so
        // 417 bytes without padding; every byte after the four header bytes stays zero.
        byte[] frame=new byte[417]; //MPEG-1 layer III, 128 kbit/s, 44.1 kHz
        frame[0]=(byte)0xFF;
        frame[1]=(byte)0xFB;
        frame[2]=(byte)0x90;
        frame[3]=(byte)0x64;

        try(FileOutputStream out=new FileOutputStream(raw))
        {
            for(int i=0; i<20; i++)
            {
                out.write(frame);
            }
        }

        // The raw frames are parsed, given an ID3v2.4 tag and saved under a second name; those
        // tagged bytes become the body served for a.mp3 and b.mp3.
        Mp3File mp3=new Mp3File(raw.getPath());
        ID3v24Tag tag=new ID3v24Tag();
        tag.setTitle("Tag title");
        tag.setArtist("Tag artist");
        tag.setAlbum("Tag album");
        tag.setGenreDescription("Pop");
        tag.setRecordingTime("2020-05-01");
        tag.setAudiofileUrl("https://example.com/page");
        tag.setCopyrightUrl("https://example.com/license");
        mp3.setId3v2Tag(tag);
        File tagged=new File(raw.getPath()+".tagged.mp3");
        mp3.save(tagged.getPath());
        return Files.readAllBytes(tagged.toPath());
    }

    /**
     * Puts a playlist file of the given files (titles "Track 1", ...) there by hand, in the
     * README's format, then launches the screen.
     */
    private PlayerActivity launchWith(Class<? extends PlayerActivity> screen, String... files) throws Exception
    {
        // Builds one JSON object per file, separated by commas; for files a.mp3 and b.mp3, the
        // second entry gets title "Track 2" and description "About track 2", both with type url
        // and the server URL as file.
        StringBuilder tracks=new StringBuilder();

        for(int i=0; i<files.length; i++)
        {
            tracks.append(i>0?",":"").append("{\"file\":\"").append(base).append(files[i])
                    .append("\",\"title\":\"Track ").append(i+1).append("\",\"description\":\"About track ")
                    .append(i+1).append("\",\"type\":\"url\"}");
        }

        String json="{\"id\":\"test\",\"title\":\"Test playlist\",\"tracks\":["+tracks+"]}";
        // A throwaway instance only supplies the playlist file name. Writing the file into the
        // app's file directory means the launched screen finds a saved playlist instead of
        // expanding its resource arrays.
        Files.write(app.getFileStreamPath(screen.newInstance().getPlaylistFileName()).toPath(), json.getBytes("UTF-8"));
        return launch(screen);
    }

    private static PlayerActivity launch(Class<? extends PlayerActivity> screen)
    {
        return (PlayerActivity)StartApp.launch(new Intent(RuntimeEnvironment.getApplication(), screen));
    }

    private static void tap(Activity screen, int position)
    {
        StartApp.shownTracks(screen);
        ((RecyclerView)screen.findViewById(R.id.track_list)).getChildAt(position).performClick();
    }

    private static boolean startsAudioService(Intent intent)
    {
        return AudioService.class.getName().equals(intent.getComponent().getClassName());
    }

    /**
     * Waits until AudioService is started and gives that intent; a service started before it is
     * run as Android would.
     */
    private Intent waitForAudioService()
    {
        // Only peeks at the queue. A started service that is not AudioService is removed and run,
        // since its work may be what starts AudioService, and the wait goes on; once AudioService
        // heads the queue, its intent is taken off below.
        StartApp.waitFor(() ->
        {
            Intent next=shadowOf(app).peekNextStartedService();

            if(next!=null&&!startsAudioService(next))
            {
                StartApp.run(shadowOf(app).getNextStartedService());
                return false;
            }

            return next!=null;
        });
        return shadowOf(app).getNextStartedService();
    }

    @Test
    public void firstStartExpandsResourcesAndSavesThenLaterStartLoadsTheFile()
    {
        for(Class<? extends PlayerActivity> type : SCREENS)
        {
            PlayerActivity screen=launch(type);
            // Element 1 of getTrackArrays names the string array whose entries the list shows
            // after the first launch.
            List<String> resourceTracks=Arrays.asList(app.getResources().getStringArray(screen.getTrackArrays()[1]));

            assertEquals(resourceTracks, StartApp.shownTracks(screen));
            assertTrue(app.getFileStreamPath(screen.getPlaylistFileName()).exists());

            assertEquals(resourceTracks, StartApp.shownTracks(launch(type)));
        }

        assertEquals(PlaylistStatus.FRESH, Audioplayer_Main_Service_PlaylistManager.readStatus(app));
    }

    @Test
    public void tapPlaysTheTrackThenTheNextOne() throws Exception
    {
        PlayerActivity screen=launchWith(Audioplayer_1586192900_28fabe32b6.class, "a.mp3", "b.mp3");
        assertEquals(Arrays.asList("Track 1", "Track 2"), StartApp.shownTracks(screen));
        // ShadowMediaPlayer needs media info for every data source it is given; each track here
        // lasts 60000 ms and prepares with no delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(base+"a.mp3"), new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(base+"b.mp3"), new ShadowMediaPlayer.MediaInfo(60000, 0));

        tap(screen, 0);
        // The service is built from the very intent the tap produced, so its player gets the
        // tapped track.
        AudioService service=Robolectric.buildService(AudioService.class, waitForAudioService()).create().startCommand(0, 1).get();
        StartApp.idle();
        MediaPlayer player=service.mediaPlayer;

        assertEquals(DataSource.toDataSource(base+"a.mp3"), shadowOf(player).getDataSource());
        assertTrue(player.isPlaying());

        // 61 s of main looper time passes the 60 s length of a.mp3, so the track completes and the
        // same player moves on to b.mp3.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals(DataSource.toDataSource(base+"b.mp3"), shadowOf(player).getDataSource());
    }

    @Test
    public void afterDownloadATapPlaysTheCachedFile() throws Exception
    {
        PlayerActivity screen=launchWith(Audioplayer_Main_Player.class, "a.mp3");
        tap(screen, 0);
        assertEquals(base+"a.mp3", waitForAudioService().getStringExtra(AudioService.EXTRA_DATA_SOURCE));

        shadowOf(screen).clickMenuItem(R.id.action_download);
        // Runs the services that the download menu item started, so the file is in the cache
        // before the assertions.
        StartApp.runStartedServices();
        assertTrue(screen.cache.isCached(base+"a.mp3"));

        tap(screen, 0);
        String played=waitForAudioService().getStringExtra(AudioService.EXTRA_DATA_SOURCE);
        // After caching, the same tap hands AudioService the cache's local file path, and that
        // file must exist.
        assertEquals(screen.cache.getFilePath(base+"a.mp3"), played);
        assertTrue(new File(played).exists());
    }

    @Test
    public void aTrackThatCantBeReadShowsTheKeptMessage() throws Exception
    {
        for(Class<? extends PlayerActivity> type : SCREENS)
        {
            // The server answers 404 for missing.mp3, so the tap ends in the track_not_found toast
            // naming Track 1, and AudioService is never started.
            PlayerActivity screen=launchWith(type, "missing.mp3");
            tap(screen, 0);
            String message=app.getString(R.string.track_not_found, "Track 1");
            StartApp.waitFor(() -> message.equals(ShadowToast.getTextOfLatestToast()));
            assertFalse(shadowOf(app).getAllStartedServices().stream().anyMatch(PlayerScreenTest::startsAudioService));
        }
    }

    /**
     * This shadow makes ConnectivityUtil report no network; the class must be listed in
     * instrumentedPackages so Robolectric can replace its static method.
     */
    @Implements(ConnectivityUtil.class)
    public static class ShadowNoNetwork
    {
        @Implementation
        protected static boolean isNetworkAvailable()
        {
            return false;
        }
    }

    @Test
    @Config(shadows=ShadowNoNetwork.class, instrumentedPackages="com.tormeren.blackpink_kpop_piano.ConnectivityUtil")
    public void withoutNetworkATapShowsTheNoNetworkMessage() throws Exception
    {
        PlayerActivity screen=launchWith(Audioplayer_1586192900_af22c278dc.class, "a.mp3");
        tap(screen, 0);
        String message=app.getString(R.string.no_network, "Track 1");
        StartApp.waitFor(() -> message.equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * Asks for the selected track's info; gives dialog 2's text, or null where it does not show.
     * (Robolectric's removeDialog leaves dialog 3 showing, unlike Android's.)
     */
    private static String trackInfo(PlayerActivity screen)
    {
        shadowOf(screen).clickMenuItem(R.id.action_track_info);
        // Waits until the screen clears trackInfoTask, so the dialog, if any, has been shown
        // before it is read.
        StartApp.waitFor(() -> screen.trackInfoTask==null);
        AlertDialog dialog=(AlertDialog)ShadowDialog.getLatestDialog();
        return screen.isInfoDialogUp()?shadowOf(dialog).getMessage().toString():null;
    }

    @Test
    public void trackInfoShowsTheItemAloneThenTheTagsOfTheCachedFile() throws Exception
    {
        // Each row holds the lines one screen shows once the file's tags are read; element 3 is a
        // line already present before the download, and it is the only one checked then.
        String[][] tagLines={
                {"Track title: Tag title", "Artist: Tag artist", "Album: Tag album", "File: "+base+"a.mp3"},
                {"Page URL: https://example.com/page", "Recording date: 2020-05-01",
                        "License URL: https://example.com/license", "Description: About track 1"},
                {"Artist: Tag artist", "Album: Tag album", "Genre: Pop", "File: "+base+"a.mp3"}};
        String[] blankLines={"Track title: \n", "Page URL: \n", "Artist: \n"};

        for(int i=0; i<SCREENS.size(); i++)
        {
            PlayerActivity screen=launchWith(SCREENS.get(i), "a.mp3");
            tap(screen, 0);
            StartApp.runStartedServices();

            String info=trackInfo(screen);
            // Before the download, the dialog starts with the playlist item's own title and leaves
            // the tag line blank.
            assertTrue(info, info.startsWith("Title: Track 1") && info.contains(blankLines[i]));
            assertTrue(info, info.contains(tagLines[i][3]));
            assertTrue(screen.isInfoDialogUp());

            ShadowDialog.getLatestDialog().dismiss();
            StartApp.idle();
            assertFalse(screen.isInfoDialogUp());
            shadowOf(screen).clickMenuItem(R.id.action_download);
            StartApp.runStartedServices();

            info=trackInfo(screen);
            for(String line : tagLines[i])
            {
                assertTrue(info, info.contains(line));
            }
        }
    }

    @Test
    public void aCachedFileThatIsNoMp3ShowsTheToastAndNoInfo() throws Exception
    {
        for(Class<? extends PlayerActivity> type : SCREENS)
        {
            ShadowToast.reset();
            PlayerActivity screen=launchWith(type, "text.mp3");
            tap(screen, 0);
            shadowOf(screen).clickMenuItem(R.id.action_download);
            StartApp.runStartedServices();

            // text.mp3 is cached but holds no MP3 frames, so no dialog text comes back and only
            // the unable_to_get_track_info toast shows.
            assertEquals(null, trackInfo(screen));
            assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
            assertFalse(screen.isInfoDialogUp());
        }
    }
}
