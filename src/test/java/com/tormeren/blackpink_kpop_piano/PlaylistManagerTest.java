/*
 * Drives the four playlist manager IntentServices directly with hand-built intents and records the
 * local broadcasts they send. It checks load, save, expand and cancel, the status each manager
 * keeps in its shared preferences, and that AudioService goes on with the tracks an expansion
 * adds. Action names, broadcast names and the preferences name all derive from each manager's
 * prefix, while the extra keys share the one prefix X. Each manager holds its current playlist in
 * static state, which setUp clears before every test. run hands its intents to one service in
 * order on the test thread, then idles the main looper so the queued broadcasts arrive.
 */
package com.tormeren.blackpink_kpop_piano;

import static com.tormeren.blackpink_kpop_piano.PlaylistStatus.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.*;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.*;
import java.util.function.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Each job in full on the main screen's manager, the other three on what they name their own way.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
    private static final String X = "com.tormeren.blackpink_kpop_piano.PlaylistManager.extra.";
    /**
     * Each prefix is followed by "action." or "broadcast." to form names; with its last character
     * removed, it names the manager's shared preferences.
     */
    private static final String M = Audioplayer_Main_Service_PlaylistManager.getPackagePrefix();
    private static final String A = Audioplayer_1586192899_54a3992f81_PlaylistManager.getActionPrefix();
    private static final String B = Audioplayer_1586192900_28fabe32b6_PlaylistManager.getActionPrefix();
    private static final String C = Audioplayer_1586192900_af22c278dc_PlaylistManager.getActionPrefix();
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000.
     */
    private static final long DAY = 86400000L;
    private Application app;

    @Before
    public void setUp()
    {
        app = RuntimeEnvironment.getApplication();
        // The current playlists are static, so without this they would carry over from an earlier
        // test.
        Audioplayer_Main_Service_PlaylistManager.setLoadedPlaylist(null);
        Audioplayer_1586192899_54a3992f81_PlaylistManager.setCurrentPlaylist(null);
        Audioplayer_1586192900_28fabe32b6_PlaylistManager.setCurrentPlaylist(null);
        Audioplayer_1586192900_af22c278dc_PlaylistManager.setCurrentPlaylist(null);
    }

    /**
     * Hands the intents to one manager as the system does; gives the broadcasts as "NAME STATUS ID".
     */
    private List<String> run(Class<? extends IntentService> manager, String prefix, Intent... intents) throws Exception
    {
        List<String> got = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        // With CATEGORY_DEFAULT in the filter, broadcasts that carry it still match; broadcasts
        // with no category match regardless.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
        {
            filter.addAction(prefix + "broadcast." + name);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                // Cuts off the prefix and the 10 characters of "broadcast.", so prefix +
                // "broadcast.PLAYLIST_SAVED" with no extras is recorded as "PLAYLIST_SAVED null
                // null".
                got.add(intent.getAction().substring(prefix.length() + 10) + " " + intent.getStringExtra(X + "STATUS")
                        + " " + intent.getStringExtra(X + "PLAYLIST_ID"));
            }
        }, filter);
        // Building with the first intent only creates the service; every intent, that one
        // included, is handled in the loop below.
        IntentService service = Robolectric.buildIntentService(manager, intents[0]).create().get();
        // onHandleIntent is protected, so it is reached by reflection; getDeclaredMethod finds it
        // only because each manager class declares its own.
        Method handle = manager.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        for (Intent intent : intents)
        {
            // Only cancel intents also pass through onStartCommand, as a start from the system
            // would, before being handled like the rest.
            if (intent.getAction().endsWith("CANCEL"))
            {
                service.onStartCommand(intent, 0, 1);
            }
            handle.invoke(service, intent);
        }
        // LocalBroadcastManager delivers through the main looper, so nothing reaches the receiver
        // until the looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        return got;
    }

    private List<String> runMain(Intent... intents) throws Exception
    {
        return run(Audioplayer_Main_Service_PlaylistManager.class, M, intents);
    }

    private static Intent act(String prefix, String action, String filename)
    {
        return new Intent(prefix + "action." + action).putExtra(X + "FILENAME", filename);
    }

    private static Intent load(String filename, long maxAge)
    {
        return act(M, "LOAD", filename).putExtra(X + "MAX_AGE_MILLISECS", maxAge);
    }

    /**
     * Expands from the main screen's four resource arrays and asks for a save afterwards;
     * playedAfterExpanding reuses this intent with another manager's action.
     */
    private static Intent expand(String filename)
    {
        return act(M, "EXPAND", filename).putExtra(X + "SAVE_AFTER_EXPANDING", true)
                .putExtra(X + "FILES_RES_ID", R.array.main_player_files)
                .putExtra(X + "TITLES_RES_ID", R.array.main_player_titles)
                .putExtra(X + "DESCRIPTIONS_RES_ID", R.array.main_player_descriptions)
                .putExtra(X + "TRACK_TYPES_RES_ID", R.array.main_player_track_types);
    }

    private File write(String filename, String text) throws Exception
    {
        File file = app.getFileStreamPath(filename);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private static Playlist source()
    {
        // The title holds a quote and a slash, which a save must escape for the loaded copy to
        // compare equal.
        Playlist playlist = new Playlist("p1", "Pink \"1\"/2");
        playlist.description = "Songs";
        playlist.author = "Tor";
        playlist.category = "kpop";
        playlist.artwork = "art.png";
        return playlist;
    }

    /**
     * This is what expanding source() with the main_player arrays must give. For i = 0 that is
     * file main_track_1.mp3 under the audio path, title "Main track 1", description "First
     * placeholder track" and type url.
     */
    private static Playlist expanded()
    {
        Playlist playlist = source();
        playlist.files = new String[3];
        playlist.titles = new String[3];
        playlist.descriptions = new String[] {"First", "Second", "Third"};
        playlist.trackTypes = new String[] {"url", "url", "url"};
        for (int i = 0; i < 3; i++)
        {
            playlist.files[i] = "https://example.com/audio/main_track_" + (i + 1) + ".mp3";
            playlist.titles[i] = "Main track " + (i + 1);
            playlist.descriptions[i] += " placeholder track";
        }
        return playlist;
    }

    private static Object[] fields(Playlist p)
    {
        // assertArrayEquals compares the nested track arrays element by element, so two playlists
        // match on content, not identity.
        return new Object[] {p.id, p.title, p.description, p.author, p.category, p.artwork, p.files, p.titles, p.descriptions, p.trackTypes};
    }

    private static Object[] main()
    {
        return fields(Audioplayer_Main_Service_PlaylistManager.getLoadedPlaylist());
    }

    @Test
    public void expandSavesAndLoadsBack() throws Exception
    {
        Audioplayer_Main_Service_PlaylistManager.setLoadedPlaylist(source());
        // Success broadcasts carry no STATUS; EXPANDED names the playlist id, while SAVED names
        // none.
        assertEquals(asList("PLAYLIST_EXPANDED null p1", "PLAYLIST_SAVED null null"), runMain(expand("p.json")));
        assertArrayEquals(fields(expanded()), main());
        assertTrue(app.getFileStreamPath("p.json").isFile());
        assertEquals(SAVED, Audioplayer_Main_Service_PlaylistManager.readStatus(app));

        Audioplayer_Main_Service_PlaylistManager.setLoadedPlaylist(null);
        // Loading back through the manager's own createLoadIntent restores the same fields and
        // leaves the status FRESH.
        assertEquals(asList("PLAYLIST_LOADED null p1"), runMain(Audioplayer_Main_Service_PlaylistManager.createLoadIntent(app, "p.json")));
        assertArrayEquals(fields(expanded()), main());
        assertEquals(FRESH, Audioplayer_Main_Service_PlaylistManager.readStatus(app));
    }

    @Test
    public void loadsWhatIsThereFreshAndReadableOnly() throws Exception
    {
        // old.json is two days old: with a one-day limit it is STALE, and with a three-day limit
        // it loads.
        write("old.json", "{\"id\":\"old\"}").setLastModified(System.currentTimeMillis() - 2 * DAY);
        write("bad.json", "{\"id\":");
        write("empty.json", "");
        // One broadcast comes per intent, in order. Missing files and a name with a slash give
        // NOT_FOUND, the half-written and empty files give ERROR_LOADING, and an empty file name
        // gives an ERROR broadcast instead of PLAYLIST_NOT_LOADED.
        assertEquals(asList("PLAYLIST_NOT_LOADED NOT_FOUND null", "PLAYLIST_NOT_LOADED NOT_FOUND null",
                "PLAYLIST_NOT_LOADED STALE null", "PLAYLIST_NOT_LOADED ERROR_LOADING null",
                "PLAYLIST_NOT_LOADED ERROR_LOADING null", "ERROR ERROR_LOADING null", "PLAYLIST_LOADED null old"),
                runMain(load("none.json", 0), load("a/b.json", 0), load("old.json", DAY), load("bad.json", 0),
                        load("empty.json", 0), load("", 0), load("old.json", 3 * DAY)));
    }

    @Test
    public void loadsAHandWrittenFileOfTheDocumentedFormat() throws Exception
    {
        // Hand-written JSON with a unicode escape, a null author, an unknown key, and tracks that
        // each omit some keys. Omitted track keys become null entries in the parallel arrays, and
        // the rest must match a Playlist built with only an id and a title.
        write("hand.json", "{\"id\":\"h\",\"title\":\"Ros\\u00e9\",\"author\":null,\"other\":1,\"tracks\":["
                + "{\"file\":\"a.mp3\",\"type\":\"file\"},{\"title\":\"B\",\"description\":\"b\"}]}");
        runMain(load("hand.json", 0));
        Playlist expected = new Playlist("h", "Ros\u00e9");
        expected.files = new String[] {"a.mp3", null};
        expected.titles = new String[] {null, "B"};
        expected.descriptions = new String[] {null, "b"};
        expected.trackTypes = new String[] {"file", null};
        assertArrayEquals(fields(expected), main());
    }

    @Test
    public void savesTheCurrentPlaylistOnly() throws Exception
    {
        // With no current playlist, a save reports ERROR_SAVING and writes no file.
        assertEquals(asList("ERROR ERROR_SAVING null"), runMain(act(M, "SAVE", "s.json")));
        assertFalse(app.getFileStreamPath("s.json").exists());

        Playlist saved = expanded();
        saved.artwork = null;
        Audioplayer_Main_Service_PlaylistManager.setLoadedPlaylist(saved);
        // An empty file name fails the save and a real one succeeds; loading it back gives a new
        // object equal field for field, a null artwork included.
        assertEquals(asList("ERROR ERROR_SAVING null", "PLAYLIST_SAVED null null", "PLAYLIST_LOADED null p1"),
                runMain(act(M, "SAVE", ""), act(M, "SAVE", "s.json"), load("s.json", 0)));
        assertNotSame(saved, Audioplayer_Main_Service_PlaylistManager.getLoadedPlaylist());
        assertArrayEquals(fields(saved), main());
    }

    @Test
    public void expandsNothingWithoutASourceOrWithArraysThatDontFit() throws Exception
    {
        assertEquals(asList("ERROR ERROR_EXPANDING null"), runMain(expand("")));
        String[] one = {"x"};
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("e", "E");
        // Arrays of unequal length give no playlist, as the empty track type array does here;
        // equal lengths give one, and cancel clears it again.
        assertNull(expander.expand(one, one, one, new String[0]).getPlaylist());
        assertNotNull(expander.expand(one, one, one, one).getPlaylist());
        expander.cancel();
        assertNull(expander.getPlaylist());
    }

    @Test
    public void cancelEndsLaterLoadsAndExpansions() throws Exception
    {
        write("c.json", "{\"id\":\"c\"}");
        Playlist current = source();
        Audioplayer_Main_Service_PlaylistManager.setLoadedPlaylist(current);
        // After the cancel, both the load and the expansion end cancelled; only the expansion's
        // broadcast names the current playlist.
        assertEquals(asList("ERROR CANCELLED_LOADING null", "ERROR CANCELLED_EXPANDING p1"),
                runMain(act(M, "CANCEL", null), load("c.json", 0), expand("c.json")));
        // Cancelling leaves the same current playlist object in place, and the stored status is
        // the last cancellation.
        assertSame(current, Audioplayer_Main_Service_PlaylistManager.getLoadedPlaylist());
        assertEquals(CANCELLED_EXPANDING, Audioplayer_Main_Service_PlaylistManager.readStatus(app));
    }

    private void saveAndLoad(Class<? extends IntentService> manager, String prefix, Intent load, Supplier<Playlist> current)
            throws Exception
    {
        // Loading the empty e.json fails but keeps the current playlist, which the save then
        // writes to o.json for the given load intent to read back.
        write("e.json", "");
        assertEquals(asList("PLAYLIST_NOT_LOADED ERROR_LOADING null", "PLAYLIST_SAVED null null", "PLAYLIST_LOADED null p1"),
                run(manager, prefix, act(prefix, "LOAD", "e.json"), act(prefix, "SAVE", "o.json"), load));
        assertArrayEquals(fields(expanded()), fields(current.get()));
    }

    @Test
    public void otherManagersSaveAndLoadUnderTheirOwnNames() throws Exception
    {
        Audioplayer_1586192899_54a3992f81_PlaylistManager.setCurrentPlaylist(expanded());
        saveAndLoad(Audioplayer_1586192899_54a3992f81_PlaylistManager.class, A, Audioplayer_1586192899_54a3992f81_PlaylistManager
                .buildLoadIntent(app, "o.json"), Audioplayer_1586192899_54a3992f81_PlaylistManager::getCurrentPlaylist);
        assertEquals(FRESH, Audioplayer_1586192899_54a3992f81_PlaylistManager.readStatus(app));

        Audioplayer_1586192900_28fabe32b6_PlaylistManager.setCurrentPlaylist(expanded());
        saveAndLoad(Audioplayer_1586192900_28fabe32b6_PlaylistManager.class, B, Audioplayer_1586192900_28fabe32b6_PlaylistManager
                .createLoadIntent(app, "o.json"), Audioplayer_1586192900_28fabe32b6_PlaylistManager::getCurrentPlaylist);
        // This manager reads its status through getStatus rather than readStatus.
        assertEquals(FRESH, Audioplayer_1586192900_28fabe32b6_PlaylistManager.getStatus(app));

        Audioplayer_1586192900_af22c278dc_PlaylistManager.setCurrentPlaylist(expanded());
        saveAndLoad(Audioplayer_1586192900_af22c278dc_PlaylistManager.class, C, Audioplayer_1586192900_af22c278dc_PlaylistManager
                .createLoadIntent(app, "o.json"), Audioplayer_1586192900_af22c278dc_PlaylistManager::getCurrentPlaylist);
        assertEquals(FRESH, Audioplayer_1586192900_af22c278dc_PlaylistManager.readStatus(app));
    }

    /**
     * Plays the first track of the source playlist, expands that playlist, ends the track and
     * gives what AudioService plays next.
     */
    private DataSource playedAfterExpanding(Class<? extends IntentService> manager, String prefix, Consumer<Playlist> setCurrent)
            throws Exception
    {
        Playlist source = source();
        setCurrent.accept(source);
        // Starts AudioService on track 0 of the unexpanded source.
        AudioService.play(app, source, 0, "first.mp3");
        // Uses the same extras as the main expansion but this manager's action, with an empty file
        // name.
        run(manager, prefix, expand("").setAction(prefix + "action.EXPAND"));
        // A fresh AudioService then ends its track through onCompletion, which must pick the next
        // track from the expanded playlist; with no player, the result is null.
        AudioService audio = Robolectric.buildService(AudioService.class).create().get();
        audio.onCompletion(null);
        return audio.mediaPlayer == null ? null : shadowOf(audio.mediaPlayer).getDataSource();
    }

    @Test
    public void audioServiceGoesOnWithTheExpandedTracks() throws Exception
    {
        // Track 1 of the expansion, registered with a 1000 ms length so ShadowMediaPlayer accepts
        // it as a data source.
        DataSource second = DataSource.toDataSource(expanded().files[1]);
        ShadowMediaPlayer.addMediaInfo(second, new ShadowMediaPlayer.MediaInfo(1000, 0));
        assertEquals(second, playedAfterExpanding(Audioplayer_Main_Service_PlaylistManager.class, M,
                Audioplayer_Main_Service_PlaylistManager::setLoadedPlaylist));
        assertEquals(second, playedAfterExpanding(Audioplayer_1586192899_54a3992f81_PlaylistManager.class, A,
                Audioplayer_1586192899_54a3992f81_PlaylistManager::setCurrentPlaylist));
        assertEquals(second, playedAfterExpanding(Audioplayer_1586192900_28fabe32b6_PlaylistManager.class, B,
                Audioplayer_1586192900_28fabe32b6_PlaylistManager::setCurrentPlaylist));
        assertEquals(second, playedAfterExpanding(Audioplayer_1586192900_af22c278dc_PlaylistManager.class, C,
                Audioplayer_1586192900_af22c278dc_PlaylistManager::setCurrentPlaylist));
    }

    private void helpers(String prefix, Function<ContextWrapper, PlaylistStatus> read, Predicate<ContextWrapper> loading,
            Predicate<ContextWrapper> saving, Predicate<ContextWrapper> expanding)
    {
        // With nothing stored, the status reads UNKNOWN.
        assertEquals(UNKNOWN, read.apply(app));
        for (PlaylistStatus status : PlaylistStatus.values())
        {
            // Stores each status by name under STATUS, in preferences named by the prefix without
            // its last character; commit writes synchronously, so the read below sees it.
            app.getSharedPreferences(prefix.substring(0, prefix.length() - 1), 0).edit().putString("STATUS", status.name()).commit();
            assertEquals(status, read.apply(app));
            // The loading helper is true for LOADING and EXPANDING, the saving helper for SAVING
            // and EXPANDING, and the expanding helper for EXPANDING alone.
            assertEquals(status == LOADING || status == EXPANDING, loading.test(app));
            assertEquals(status == SAVING || status == EXPANDING, saving.test(app));
            assertEquals(status == EXPANDING, expanding.test(app));
        }
    }

    @Test
    public void statusHelpersReadTheStoredStatus()
    {
        // The main manager names its helpers isLoadingOrExpanding and isSavingOrExpanding; they
        // must follow the same truth table as the other managers' isLoading and isSaving.
        helpers(M, Audioplayer_Main_Service_PlaylistManager::readStatus, Audioplayer_Main_Service_PlaylistManager::isLoadingOrExpanding,
                Audioplayer_Main_Service_PlaylistManager::isSavingOrExpanding, Audioplayer_Main_Service_PlaylistManager::isExpanding);
        helpers(A, Audioplayer_1586192899_54a3992f81_PlaylistManager::readStatus, Audioplayer_1586192899_54a3992f81_PlaylistManager::isLoading,
                Audioplayer_1586192899_54a3992f81_PlaylistManager::isSaving, Audioplayer_1586192899_54a3992f81_PlaylistManager::isExpanding);
        helpers(B, Audioplayer_1586192900_28fabe32b6_PlaylistManager::getStatus, Audioplayer_1586192900_28fabe32b6_PlaylistManager::isLoading,
                Audioplayer_1586192900_28fabe32b6_PlaylistManager::isSaving, Audioplayer_1586192900_28fabe32b6_PlaylistManager::isExpanding);
        helpers(C, Audioplayer_1586192900_af22c278dc_PlaylistManager::readStatus, Audioplayer_1586192900_af22c278dc_PlaylistManager::isLoading,
                Audioplayer_1586192900_af22c278dc_PlaylistManager::isSaving, Audioplayer_1586192900_af22c278dc_PlaylistManager::isExpanding);
    }
}
