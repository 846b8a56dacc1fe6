/*
 * Exercises AudioCacheService under Robolectric, with a fresh service and local server for each
 * test. Each test sends requests as intents or direct calls, lets the services those requests
 * start run to their end through runServices, then checks the broadcast names gathered in seen,
 * the cached flag and path of each uri, and the files on disk. The cases cover downloading,
 * rejecting an HTML answer, reusing a file already present, cancelling, deleting, and saving,
 * loading and merging cache files.
 */
package com.tormeren.blackpink_kpop_piano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Drives AudioCacheService through its intents and methods, runs the services it starts, and
 * downloads from an HttpServer on 127.0.0.1. Paths under /slow send half the body and wait for
 * release before the rest; paths ending in .html answer text/html.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
    /**
     * Prefix shared by the service's action, broadcast and extra names; every intent name in these
     * tests is built from it.
     */
    private static final String P="com.tormeren.blackpink_kpop_piano.";

    private final Application app=RuntimeEnvironment.getApplication();
    /**
     * Broadcast name suffixes in the order received, for example DOWNLOADING then DOWNLOADED.
     */
    private final List<String> seen=new ArrayList<>();
    /**
     * Stays at one until a test or tearDown counts it down; the /slow handler waits on it between
     * the two halves of its body.
     */
    private final CountDownLatch release=new CountDownLatch(1);
    private HttpServer server;
    private String base;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    private final BroadcastReceiver receiver=new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Keeps only the suffix, so an action ending in AudioCache.broadcast.SAVED is stored
            // as SAVED.
            seen.add(intent.getAction().substring((P+"AudioCache.broadcast.").length()));
        }
    };

    @Before
    public void setUp() throws Exception
    {
        // Port 0 lets the system pick a free port; base is built from the one it chose.
        server=HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange ->
        {
            String path=exchange.getRequestURI().getPath();
            byte[] body=("audio of "+path).getBytes();
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html")?"text/html; charset=utf-8":"audio/mpeg");
            // The declared length is twice the body because the body is written twice, so a
            // download of /song.mp3 holds its text two times over.
            exchange.sendResponseHeaders(200, 2*body.length);

            try (OutputStream out=exchange.getResponseBody())
            {
                out.write(body);
                out.flush();

                // Sending half and then blocking keeps a /slow download mid-transfer, so a cancel
                // can reach it while it runs; the wait gives up after 10 seconds so a handler
                // never blocks forever.
                if(path.startsWith("/slow"))
                {
                    release.await(10, TimeUnit.SECONDS);
                }

                out.write(body);
            }
            catch (InterruptedException e)
            {
                // Restores the interrupt flag that await cleared when it threw.
                Thread.currentThread().interrupt();
            }
        });
        server.start();
        base="http://127.0.0.1:"+server.getAddress().getPort();

        IntentFilter filter=new IntentFilter();
        // A broadcast intent carrying the default category can match only a filter that lists it;
        // an intent with no categories matches either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);

        for(String action: new String[]{"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED", "LOADED"})
        {
            filter.addAction(P+"AudioCache.broadcast."+action);
        }

        // Registered before startService, so every broadcast from the service's creation onward
        // lands in seen.
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        startService();
    }

    @After
    public void tearDown()
    {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        controller.destroy();
        // Frees any /slow handler still blocked in await once the service is gone.
        release.countDown();
        server.stop(0);
    }

    private void startService()
    {
        // Only created here; each test calls onStartCommand itself with the intent it needs.
        controller=Robolectric.buildService(AudioCacheService.class).create();
        service=controller.get();
    }

    //runs each started service until it stops itself, until none is left
    private void runServices() throws Exception
    {
        // Runs pending main-thread work first, so any service start the service queued is recorded
        // before the loop asks for it.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;

        while((intent=shadowOf(app).getNextStartedService())!=null)
        {
            Class<? extends Service> cls=Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            // Each started service gets start id 1; the loop waits until it stops itself, then
            // destroys it and takes the next, so services run one after another until none is
            // left.
            ServiceController<? extends Service> started=Robolectric.buildService(cls, intent).create().startCommand(0, 1);
            StartApp.waitFor(() -> shadowOf(started.get()).isStoppedBySelf());
            started.destroy();
        }
    }

    /**
     * For example action("DELETE", "FROM_URI", uri) gives an intent for AudioCache.action.DELETE
     * whose extra.FROM_URI holds uri, both under the prefix P.
     */
    private Intent action(String name, String extra, String value)
    {
        return new Intent(P+"AudioCache.action."+name).putExtra(P+"extra."+extra, value);
    }

    private boolean autoplaySent()
    {
        // The autoplay PendingIntent sends a plain broadcast, so it shows among the application's
        // broadcast intents and never in seen.
        return shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "autoplay".equals(i.getAction()));
    }

    private PendingIntent autoplayIntent()
    {
        return PendingIntent.getBroadcast(app, 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE);
    }

    @Test
    public void downloadCachesTheFileAndSendsTheAutoplayIntent() throws Exception
    {
        String uri=base+"/song.mp3";
        // The autoplay flag and PendingIntent make the finished download also send the autoplay
        // broadcast.
        service.onStartCommand(action("DOWNLOAD", "FROM_URI", uri).putExtra(P+"extra.AUTOPLAY", true)
                .putExtra(P+"extra.AUTOPLAY_INTENT", autoplayIntent()), 0, 1);
        runServices();

        assertEquals(Arrays.asList("DOWNLOADING", "DOWNLOADED"), seen);
        assertTrue(service.isCached(uri));
        // The text appears twice because the server writes its body twice.
        assertEquals("audio of /song.mp3audio of /song.mp3", new String(Files.readAllBytes(new File(service.getFilePath(uri)).toPath())));
        assertTrue(autoplaySent());

        seen.clear();
        // A second request for the uri already cached answers ALREADY_IN_CACHE at once: no service
        // is started and the foreground state ends.
        assertTrue(service.download(uri, false, false, null));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("ALREADY_IN_CACHE"), seen);
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void anHtmlAnswerEndsInErrorWithNothingCached() throws Exception
    {
        String uri=base+"/page.html";
        service.startDownload(uri);
        runServices();

        // An answer of type text/html ends in ERROR after DOWNLOADING, and neither the final nor
        // the temp file is left behind.
        assertEquals(Arrays.asList("DOWNLOADING", "ERROR"), seen);
        assertFalse(service.isCached(uri));
        assertFalse(new File(service.getFilePath(uri)).exists());
        assertFalse(new File(service.getTempPath(uri)).exists());
    }

    @Test
    public void anExistingFileIsKeptAndCachedWithoutFetching() throws Exception
    {
        String uri=base+"/old.mp3";
        // A file named after the uri's last path segment already sits in the cache directory; the
        // test expects it taken as the cached copy with no DOWNLOADING step and its content left
        // as "old".
        File file=new File(service.getCacheDirectory(), "old.mp3");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), "old".getBytes());
        service.startDownload(uri);
        runServices();

        assertEquals(Arrays.asList("DOWNLOADED"), seen);
        assertTrue(service.isCached(uri));
        assertEquals("old", new String(Files.readAllBytes(file.toPath())));
    }

    @Test
    public void cancelDownloadStopsTheRunningAndSkipsTheQueuedDownload() throws Exception
    {
        String running=base+"/slow.mp3";
        String queued=base+"/queued.mp3";
        service.startDownload(running);
        service.startDownload(queued);
        // FileDownloader is driven by hand rather than through runServices, which waits for each
        // service to stop, so both downloads are started before the cancels arrive.
        ServiceController<FileDownloader> downloader=Robolectric.buildService(FileDownloader.class).create();
        // The two start intents from startDownload go in as start ids 1 and 2.
        downloader.get().onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        downloader.get().onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        // DOWNLOADING means the /slow handler has sent half the body and is blocked, so the
        // transfer is in progress.
        StartApp.waitFor(() -> service.getItem(running).status==CacheItem.Status.DOWNLOADING);

        // Each cancel queues another start of the downloader, fed in below as start ids 3 and 4;
        // the queued one is cancelled first, the running one second.
        service.cancelDownload(queued);
        service.cancelDownload(running);
        downloader.get().onStartCommand(shadowOf(app).getNextStartedService(), 0, 3);
        downloader.get().onStartCommand(shadowOf(app).getNextStartedService(), 0, 4);
        // Releasing the server lets the blocked transfer go on; the test then expects both uris to
        // end CANCELLED with no final and no temp file.
        release.countDown();

        for(String uri: new String[]{running, queued})
        {
            StartApp.waitFor(() -> service.getItem(uri).status==CacheItem.Status.CANCELLED);
            assertFalse(new File(service.getFilePath(uri)).exists());
            assertFalse(new File(service.getTempPath(uri)).exists());
        }

        downloader.destroy();
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception
    {
        String uri=base+"/gone.mp3";
        service.startDownload(uri);
        runServices();
        String path=service.getFilePath(uri);
        assertTrue(new File(path).exists());

        // Deletion ends asynchronously, so the test waits for the DELETED broadcast before
        // checking the file.
        service.onStartCommand(action("DELETE", "FROM_URI", uri), 0, 2);
        StartApp.waitFor(() -> seen.contains("DELETED"));
        assertFalse(new File(path).exists());
        assertFalse(service.isCached(uri));
    }

    @Test
    public void aSavedCacheLoadsBackInAFreshService() throws Exception
    {
        String uri=base+"/kept.mp3";
        // Makes saved.cache the current cache file, so the download that follows is recorded in
        // it.
        service.setCurrentFile("saved.cache");
        service.startDownload(uri);
        runServices();
        File file=app.getFileStreamPath("saved.cache");
        // Deleting the file shows that the SAVE_CACHE below writes it anew.
        assertTrue(file.delete());

        seen.clear();
        service.onStartCommand(new Intent(P+"AudioCache.action.SAVE_CACHE"), 0, 2);
        runServices();
        assertEquals(Arrays.asList("SAVED"), seen);
        assertTrue(file.exists());

        service.onStartCommand(new Intent(P+"AudioCache.action.SAVE_CACHE").putExtra(P+"extra.ONLY_IF_CHANGED", true), 0, 3);
        // Nothing changed since that save, so ONLY_IF_CHANGED starts no service.
        assertNull(shadowOf(app).getNextStartedService());

        controller.destroy();
        // With null registered for saved.cache, the LOADED broadcast and the cached uri checked
        // below have to come from the file on disk.
        AudioCacheService.registerCacheMap("saved.cache", null);
        startService();
        service.setCurrentFile("saved.cache");
        runServices();
        assertTrue(seen.contains("LOADED"));
        assertTrue(service.isCached(uri));
        // The stored path is the cache directory joined with the uri's last segment, kept.mp3.
        assertEquals(new File(service.getCacheDirectory(), "kept.mp3").getPath(), service.getFilePath(uri));
    }

    @Test
    public void theFirstFileKeepsWhatWasGatheredAndAChangeDuringASaveIsSavedLater() throws Exception
    {
        // Flagged before any current file is chosen; the test expects gathered.cache to keep this
        // item once it becomes current.
        service.setItemFlag("http://h/a.mp3", true);
        service.setCurrentFile("gathered.cache");
        runServices();
        assertTrue(service.isCached("http://h/a.mp3"));

        service.onStartCommand(new Intent(P+"AudioCache.action.SAVE_CACHE"), 0, 2);
        // A short pause lets the save begin before the status change below, so the change lands
        // while it runs.
        StartApp.sleep(5);
        service.setItemStatus("http://h/b.mp3", CacheItem.Status.ERROR);
        runServices();
        assertTrue(seen.contains("SAVED"));
        service.onStartCommand(new Intent(P+"AudioCache.action.SAVE_CACHE").putExtra(P+"extra.ONLY_IF_CHANGED", true), 0, 3);
        // The change made during that save was not in what it wrote, so ONLY_IF_CHANGED still
        // starts a save.
        assertNotNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void loadAndMergeFoldsInTheOtherFileOnce() throws Exception
    {
        // A second map holding a cached item with a path and an item marked ERROR, written to
        // other.cache in the files folder.
        AudioCacheMap other=new AudioCacheMap(8, null);
        other.setPath("http://h/a.mp3", "/music/a.mp3");
        other.setInCache("http://h/a.mp3", true);
        other.setStatus("http://h/b.mp3", CacheItem.Status.ERROR);
        File file=app.getFileStreamPath("other.cache");
        other.writeTo(file);
        // b is flagged in the service's own map, and the test expects it still cached after
        // merging a file that marks it ERROR.
        service.setItemFlag("http://h/b.mp3", true);

        service.loadAndMerge("other.cache");
        runServices();
        // The merged file is expected to be deleted once its items are folded in.
        StartApp.waitFor(() -> !file.exists());
        assertTrue(seen.contains("LOADED"));
        assertEquals("/music/a.mp3", service.getFilePath("http://h/a.mp3"));
        assertTrue(service.isCached("http://h/a.mp3"));
        assertTrue(service.isCached("http://h/b.mp3"));

        // With other.cache gone, a second merge starts no service.
        service.loadAndMerge("other.cache");
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void aDownloadForAnotherFileIsRecordedInThatFile() throws Exception
    {
        String uri=base+"/late.mp3";
        service.setCurrentFile("first.cache");
        runServices();
        // The download begins while first.cache is current and runs only after second.cache has
        // replaced it; the test expects its result in first.cache, not in the current map.
        service.download(uri, false, true, autoplayIntent());
        service.setCurrentFile("second.cache");
        runServices();

        AudioCacheMap first=new AudioCacheMap(8, null);
        // Read straight from disk to see what was recorded for first.cache.
        first.readFrom(app.getFileStreamPath("first.cache"));
        assertTrue(first.isCached(uri));
        assertTrue(new File(first.getFilePath(uri)).exists());
        assertFalse(service.isCached(uri));
        assertTrue(seen.contains("DOWNLOADED"));
        assertTrue(autoplaySent());
    }
}
