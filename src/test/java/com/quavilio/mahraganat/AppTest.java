/*
 * Robolectric tests that drive the artist list and the song list screens against a separate HTTPS
 * server process, which is started once for the class and killed after it. Page fetches run on
 * real background threads, so the tests poll with await while idling the main looper until results
 * reach the screen. Every audio source reports a 5000 ms length, so advancing the clock by 2 s
 * puts a song mid-play and by 6 s past its end. holdFetches and finishFetches block the serial
 * AsyncTask executor so a song fetch is still pending while the screen goes back or is recreated.
 */
package com.quavilio.mahraganat;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The app's jobs under Robolectric, against the site stand-in (stubs/site). */
@RunWith(RobolectricTestRunner.class)
public class AppTest {

    /**
     * The exact toast text shown when a fetch fails; the failure tests compare it verbatim.
     */
    static final String NO_CONNECTION = "لا يوجد إتصال بالإنترنت";
    /**
     * Every page and audio address in these tests is built on this base.
     */
    static final String SITE = "https://www.dndnha.com/";

    /**
     * Set by startSite and destroyed by stopSite; shared by all tests in the class.
     */
    static Process site;

    /** The site stand-in runs in a JVM of its own, clear of the TLS provider Robolectric installs. */
    @BeforeClass
    public static void startSite() throws Exception {
        // Runs the server with the java binary of the JDK running the tests, in single-file source
        // mode; the relative path means the tests must start from the project folder, and
        // inheritIO puts the server's output in the test log.
        site = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/site/SiteServer.java").inheritIO().start();
        // Polls up to 300 times at 100 ms, about 30 s; if the port never opens the loop just ends
        // and the tests fail later on their fetches.
        for (int i = 0; i < 300; i++) {
            // A connection that succeeds means the server is listening; try-with-resources closes
            // the probe socket at once.
            try (Socket up = new Socket("127.0.0.1", 443)) {
                return;
            } catch (IOException notYet) {
                Thread.sleep(100);
            }
        }
    }

    @AfterClass
    public static void stopSite() {
        site.destroy();
    }

    /**
     * MediaInfo(5000, 0) gives every source a 5000 ms duration and no preparation delay.
     */
    @Before
    public void songsLastFiveSeconds() {
        // The host's part: what the player finds at each audio address.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
    }

    /** The pages are fetched on real threads: idle the main looper until the condition holds. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 1000 rounds of 10 ms plus idling, about 10 s; a condition that already holds
        // returns without sleeping, and idle runs whatever the fetch threads posted to the main
        // thread.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Turns a timeout into a failed assertion instead of a silent return.
        assertTrue(condition.getAsBoolean());
    }

    /** Page fetches run one at a time: this keeps the next ones waiting until it counts down. */
    static CountDownLatch holdFetches() {
        CountDownLatch held = new CountDownLatch(1);
        // The serial executor runs one task at a time in submission order, so while this task
        // blocks, tasks queued after it on the same executor wait.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                held.await();
            } catch (InterruptedException e) {
                // Runnable cannot throw a checked exception, so the interruption is rethrown
                // unchecked.
                throw new IllegalStateException(e);
            }
        });
        return held;
    }

    /** Lets the held fetches run and delivers what they bring back to the screen. */
    static void finishFetches(CountDownLatch held) throws InterruptedException {
        held.countDown();
        // A marker queued behind everything else runs only once the earlier tasks are done, so
        // awaiting it means their background work has finished.
        CountDownLatch fetched = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(fetched::countDown);
        fetched.await();
        // Idling delivers the results the finished tasks posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void tap(ListView list, int position) {
        // performItemClick needs a row view, so one is built from the adapter with nothing to
        // recycle; the position doubles as the id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    static songsListCode open(Intent intent) throws InterruptedException {
        songsListCode songs = Robolectric.buildActivity(songsListCode.class, intent).setup().get();
        // The adapter is set only once the list page has been fetched and parsed.
        await(() -> songs.songsList.getAdapter() != null);
        return songs;
    }

    static songsListCode open(String url) throws InterruptedException {
        return open(new Intent().putExtra("url", url));
    }

    static songsListCode playingFirstSong() throws InterruptedException {
        // Artist 1's page lists three songs; tapping row 0 fetches its song page before playback
        // can start, hence the await.
        songsListCode songs = open(SITE + "artists/1.html");
        tap(songs.songsList, 0);
        await(() -> songs.player.isPlaying());
        return songs;
    }

    static int downloads(Context context) {
        // Counts the requests enqueued on the shadow download manager.
        return shadowOf((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE)).getRequestCount();
    }

    @Test
    public void tapOnArtistListsItsSongs() throws InterruptedException {
        MainActivityCode main = Robolectric.buildActivity(MainActivityCode.class).setup().get();
        ListView artists = main.findViewById(R.id.mainList);
        // Row 1 is the second artist; the tap below should open artists/2.html.
        assertEquals("الفنان الثاني", artists.getAdapter().getItem(1));

        tap(artists, 1);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(songsListCode.class.getName(), intent.getComponent().getClassName());
        assertEquals(SITE + "artists/2.html", intent.getStringExtra("url"));

        songsListCode songs = open(intent);
        assertEquals(2, songs.songsList.getAdapter().getCount());
        assertEquals("مهرجان الليل", songs.songsList.getAdapter().getItem(0));
    }

    @Test
    public void searchFiltersTheSongs() throws InterruptedException {
        songsListCode songs = open(SITE + "artists/1.html");
        assertEquals(3, songs.songsList.getAdapter().getCount());

        songs.searchBox.setText("عود");
        // Filtering is awaited rather than checked at once; "عود" matches one of the three titles.
        await(() -> songs.songsList.getAdapter().getCount() == 1);
        assertEquals("عود وطبلة", songs.songsList.getAdapter().getItem(0));
    }

    @Test
    public void tappedSongPlaysTheAudioOfItsPage() throws InterruptedException {
        songsListCode songs = open(SITE + "artists/1.html");
        // Pause, replay and download all stay disabled until a song is chosen.
        assertFalse(songs.pause.isEnabled() || songs.replay.isEnabled() || songs.download.isEnabled());

        tap(songs.songsList, 0);
        await(() -> songs.player.isPlaying());
        // The audio address comes from the tapped song's page, not from the list.
        assertEquals(DataSource.toDataSource("https://www.dndnha.com/audio/1-1.mp3"), shadowOf(songs.player).getDataSource());
        assertEquals("مهرجان الدنيا", songs.selectedSongTitle.getText().toString());
        assertEquals(View.VISIBLE, songs.seek.getVisibility());
        assertTrue(songs.pause.isEnabled() && songs.replay.isEnabled() && songs.download.isEnabled());
    }

    @Test
    public void pauseTogglesPlaybackTextAndIcon() throws InterruptedException {
        songsListCode songs = playingFirstSong();

        songs.pause.performClick();
        assertFalse(songs.player.isPlaying());
        assertEquals("تشغيل", songs.pause.getText().toString());
        // Index 2 of the compound drawables is the right-hand drawable; the shadow reports which
        // resource it was created from.
        assertEquals(R.drawable.play_icon, shadowOf(songs.pause.getCompoundDrawables()[2]).getCreatedFromResId());

        songs.pause.performClick();
        assertTrue(songs.player.isPlaying());
        assertEquals("إيقاف", songs.pause.getText().toString());
        assertEquals(R.drawable.pause_icon, shadowOf(songs.pause.getCompoundDrawables()[2]).getCreatedFromResId());
    }

    @Test
    public void replayPlaysTheSongFromTheStart() throws InterruptedException {
        songsListCode songs = playingFirstSong();
        // With 5000 ms songs, advancing 2 s leaves the song mid-play at 2000 ms or more.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(songs.player.getCurrentPosition() >= 2000);
        // Kept so the test can check that replay removes the old progress callback.
        Runnable firstProgress = songs.mRunnable;

        songs.replay.performClick();
        // Replay disables download until playback restarts, which the await below waits for.
        assertFalse(songs.download.isEnabled());
        await(() -> songs.download.isEnabled());
        assertTrue(songs.player.isPlaying());
        // A position under 2000 ms shows playback started over rather than resuming.
        assertTrue(songs.player.getCurrentPosition() < 2000);
        assertFalse(songs.progressHandler.hasCallbacks(firstProgress));
    }

    @Test
    public void downloadQueuesTheSongIntoItsFolder() throws InterruptedException {
        songsListCode songs = playingFirstSong();
        // With the permission granted first, the click queues a download without asking.
        shadowOf(songs.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE);

        songs.download.performClick();
        ShadowDownloadManager manager = shadowOf(songs.downloadManager);
        assertEquals(1, manager.getRequestCount());
        ShadowDownloadManager.ShadowRequest request = shadowOf(manager.getRequest(0));
        assertEquals(Uri.parse("https://www.dndnha.com/audio/1-1.mp3"), request.getUri());
        assertEquals("audio/mp3", request.getMimeType());
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // Expected destination: Downloads/مهرجانات/ plus the song title and .mp3.
        assertEquals(new File(downloads, "مهرجانات/مهرجان الدنيا.mp3"), new File(request.getDestination().getPath()));
    }

    @Test
    public void downloadWithoutPermissionAsksAndWaitsForTheAnswer() throws InterruptedException {
        songsListCode songs = playingFirstSong();

        songs.download.performClick();
        // Request code 1 is the code the results below are delivered with.
        assertEquals(1, shadowOf(songs).getLastRequestedPermission().requestCode);
        assertEquals(0, downloads(songs));

        String[] asked = {WRITE_EXTERNAL_STORAGE};
        // A denial queues nothing; only the granted answer queues the single download.
        songs.onRequestPermissionsResult(1, asked, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(0, downloads(songs));
        songs.onRequestPermissionsResult(1, asked, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(1, downloads(songs));
    }

    @Test
    public void songEndDisablesPauseAndDownloadAndHidesTheSeekBar() throws InterruptedException {
        songsListCode songs = playingFirstSong();

        // Six seconds passes the 5000 ms end, so completion handling runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertFalse(songs.pause.isEnabled() || songs.download.isEnabled());
        assertEquals(View.INVISIBLE, songs.seek.getVisibility());
        assertFalse(songs.progressHandler.hasCallbacks(songs.mRunnable));
    }

    @Test
    public void backReleasesThePlayer() throws InterruptedException {
        songsListCode songs = playingFirstSong();

        // Holds the fetch for row 1 so it is still pending when back is pressed; the player must
        // remain released after that fetch is delivered.
        CountDownLatch held = holdFetches();
        tap(songs.songsList, 1);
        songs.onBackPressed();
        finishFetches(held);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(songs.player).getState());
        assertTrue(songs.isFinishing());
    }

    @Test
    public void rotationReleasesThePlayer() throws InterruptedException {
        // Built by hand instead of with open because recreate needs the controller; songs keeps
        // pointing at the first instance.
        ActivityController<songsListCode> screen = Robolectric.buildActivity(songsListCode.class, new Intent().putExtra("url", SITE + "artists/1.html")).setup();
        songsListCode songs = screen.get();
        await(() -> songs.songsList.getAdapter() != null);
        tap(songs.songsList, 0);
        await(() -> songs.player.isPlaying());

        CountDownLatch held = holdFetches();
        tap(songs.songsList, 1);
        screen.recreate();
        finishFetches(held);
        // The first instance's player is released even though a fetch finished after recreation.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(songs.player).getState());
        assertFalse(songs.progressHandler.hasCallbacks(songs.mRunnable));
    }

    @Test
    public void unreachableOrSonglessPageShowsNoConnection() throws InterruptedException {
        // The missing page answers 404 and the song page has no song list; both must give an empty
        // list and the toast.
        for (String page : new String[] {"artists/missing.html", "songs/1-1.html"}) {
            // Clears the previous page's toast so the assertion sees only this page's.
            ShadowToast.reset();
            songsListCode songs = open(SITE + page);
            assertEquals(0, songs.songsList.getAdapter().getCount());
            assertEquals(NO_CONNECTION, ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void songPageWithoutAudioShowsNoConnectionAndPlaysNothing() throws InterruptedException {
        songsListCode songs = open(SITE + "artists/2.html");

        tap(songs.songsList, 1);
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(NO_CONNECTION, ShadowToast.getTextOfLatestToast());
        assertFalse(songs.player.isPlaying() || songs.replay.isEnabled());
        // The title stays empty because no song was chosen.
        assertEquals("", songs.selectedSongTitle.getText().toString());
    }
}
