/*
 * Drives AudioCacheService through its start-command intents and direct method calls, then checks
 * item states, stored files, result broadcasts and the foreground notification. Intents go through
 * send, which calls onStartCommand and then idles the main looper. runAll then drives any services
 * that were started until none is left, so assertions see the finished state. AsyncTasks run
 * inline on the calling thread, and the static cache maps are cleared after each test so cache
 * state does not carry into the next test.
 */
package com.caldedex.lagutimur;

import static com.caldedex.lagutimur.CacheItem.CacheState.CANCELLED;
import static com.caldedex.lagutimur.CacheItem.CacheState.DOWNLOADED;
import static com.caldedex.lagutimur.CacheItem.CacheState.ERROR;
import static com.caldedex.lagutimur.CacheItem.CacheState.QUEUED;
import static com.caldedex.lagutimur.CacheItem.CacheState.READY;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class AudioCacheTest extends AppTest {
    /**
     * Prefixes for extra keys and broadcast actions; heard() strips B so that assertions compare
     * bare names such as DOWNLOADED.
     */
    private static final String X = "com.caldedex.lagutimur.extra.", B = "com.caldedex.lagutimur.AudioCache.broadcast.";
    /**
     * Small body served as audio/mpeg; tests compare stored files byte for byte against it.
     */
    private static final byte[] BODY = "ID3 some audio".getBytes();
    /**
     * Built through create() and onBind, then unwrapped from the ServiceBinder so tests can call
     * service methods directly; the cast is unchecked because onBind returns a plain IBinder.
     */
    @SuppressWarnings("unchecked")
    private final AudioCacheService svc = ((ServiceBinder<AudioCacheService>) Robolectric
            .buildService(AudioCacheService.class).create().get().onBind(new Intent())).getService();
    /**
     * Collects every broadcast with one of these seven actions in arrival order; tests read it
     * through heard() or clear it to drop earlier events.
     */
    private final List<Intent> got = listen(B + "DOWNLOADED", B + "ALREADY_IN_CACHE", B + "DELETED",
            B + "LOADED", B + "SAVED", B + "CANCELLED", B + "ERROR");

    /**
     * Makes the paused-looper AsyncTask shadow run each task inline on the calling thread, so
     * AsyncTask work finishes within the call that starts it.
     */
    @Before
    public void runTasksInPlace() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /**
     * Nulls the static audioCacheMaps field through reflection, so the next test starts with no
     * maps held in memory.
     */
    @After
    public void forgetCaches() {
        ReflectionHelpers.setStaticField(AudioCacheService.class, "audioCacheMaps", null);
    }

    /**
     * Returns each collected action without the B prefix, for example B + DOWNLOADED becomes
     * DOWNLOADED.
     */
    private List<String> heard() {
        List<String> actions = new ArrayList<>();
        for (Intent i : got) {
            actions.add(i.getAction().substring(B.length()));
        }
        return actions;
    }

    /**
     * Builds an AudioCache action intent with one string extra, such as DELETE with FROM_URI set
     * to a URL.
     */
    private void send(String action, String extra, String value) {
        send(new Intent("com.caldedex.lagutimur.AudioCache.action." + action).putExtra(X + extra, value));
    }

    /**
     * Uses flags 0 and start id 1, then idles the main looper so that broadcasts posted by the
     * service arrive before the caller asserts.
     */
    private void send(Intent intent) {
        svc.onStartCommand(intent, 0, 1);
        idle();
    }

    /**
     * Alternates runStarted and idle until runStarted returns null, so work started by earlier
     * work is drained as well.
     */
    private void runAll() {
        while (runStarted() != null) {
            idle();
        }
    }

    /**
     * FROM_URI names the source; OVERWRITE decides whether a file already in the cache is fetched
     * again.
     */
    private Intent download(String url, boolean overwrite) {
        return new Intent("com.caldedex.lagutimur.AudioCache.action.DOWNLOAD").putExtra(X + "FROM_URI", url)
                .putExtra(X + "OVERWRITE", overwrite);
    }

    /**
     * Serves BODY, downloads it once without overwrite and drains the started work, leaving one
     * DOWNLOADED broadcast in got; returns the URL for the later steps.
     */
    private String downloaded() throws Exception {
        String url = serve(200, "audio/mpeg", BODY) + "song.mp3";
        send(download(url, false));
        runAll();
        return url;
    }

    /**
     * Clears the active network in the connectivity shadow; the tests below check that downloads
     * then start nothing while deletion still goes ahead.
     */
    private void offline() {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    /** Makes "one" the active cache (its file does not exist yet: the load answers ERROR). */
    private void activateOne() {
        svc.setActiveCache("one");
        runAll();
        // Drops the load's broadcast, so a heard() list in the caller starts empty.
        got.clear();
    }

    @Test
    public void downloadStoresPinnedFileAutoplaysAndLeavesForeground() throws Exception {
        String url = serve(200, "audio/mpeg", BODY) + "song.mp3";
        // Immutable broadcast with action play; the test expects the service to fire it after the
        // download, because AUTOPLAY is set.
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
        send(download(url, false).putExtra(X + "AUTOPLAY", true).putExtra(X + "AUTOPLAY_INTENT", play));
        // Still QUEUED here: send only queues the item and enters the foreground, and the transfer
        // happens later in runAll.
        assertEquals(QUEUED, svc.getItem(url).status);
        assertNotNull(shadowOf(svc).getLastForegroundNotification());
        runAll();
        assertEquals(DOWNLOADED, svc.getItem(url).status);
        assertTrue(svc.isStored(url));
        assertArrayEquals(BODY, Files.readAllBytes(new File(svc.getFilePath(url)).toPath()));
        assertEquals(asList("DOWNLOADED"), heard());
        // The first broadcast sent by the app is the autoplay intent.
        assertEquals("play", shadowOf(app).getBroadcastIntents().get(0).getAction());
        // The foreground state ends once the download is done.
        assertTrue(shadowOf(svc).isForegroundStopped());
    }

    @Test
    public void cachedFileAnswersAlreadyInCacheUnlessOverwritten() throws Exception {
        String url = downloaded();
        send(download(url, false));
        // A file already cached, requested with OVERWRITE false, starts no downloader and answers
        // ALREADY_IN_CACHE.
        assertNull(runStarted());
        send(download(url, true));
        runAll();
        // requests counts server hits: one for the first download and one for the overwrite.
        assertEquals(2, requests);
        assertEquals(asList("DOWNLOADED", "ALREADY_IN_CACHE", "DOWNLOADED"), heard());
    }

    @Test
    public void downloadWithoutNetworkStartsNothingAndStaysInBackground() throws Exception {
        String url = serve(200, "audio/mpeg", BODY) + "song.mp3";
        offline();
        send(download(url, false));
        assertNull(runStarted());
        // Offline, the item is not even created, and no foreground notification is posted.
        assertFalse(svc.hasItem(url));
        assertNull(shadowOf(svc).getLastForegroundNotification());
    }

    @Test
    public void refusedBodyEndsInErrorWithItsMessage() throws Exception {
        // The server answers text/html, which the service refuses; the test expects the error
        // message to name that type.
        String url = serve(200, "text/html", BODY) + "page.html";
        send(download(url, false));
        runAll();
        assertEquals(ERROR, svc.getItem(url).status);
        assertEquals(asList("ERROR"), heard());
        assertTrue(got.get(0).getStringExtra(X + "ERROR_MESSAGE").contains("text/html"));
        assertFalse(svc.isStored(url));
        // The foreground state also ends on failure.
        assertTrue(shadowOf(svc).isForegroundStopped());
    }

    @Test
    public void deleteRemovesStoredFileEvenOffline() throws Exception {
        String url = downloaded();
        String path = svc.getFilePath(url);
        offline();
        send("DELETE", "FROM_URI", url);
        assertFalse(new File(path).exists());
        assertFalse(svc.isStored(url));
        // The file is gone but the item stays known, with status READY.
        assertEquals(READY, svc.getItem(url).status);
        assertEquals(asList("DOWNLOADED", "DELETED"), heard());
    }

    @Test
    public void cancelDownloadStopsRunningDownload() throws Exception {
        // The server handler blocks on go, so the download is still open when it is cancelled.
        final CountDownLatch go = new CountDownLatch(1);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            try {
                go.await();
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, BODY.length);
            exchange.getResponseBody().write(BODY);
            exchange.close();
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/song.mp3";
        send(download(url, false));
        // Builds the FileDownloader from the intent the service started and starts it by hand
        // instead of through runStarted, so the test holds the live instance.
        ServiceController<FileDownloader> downloader = Robolectric
                .buildService(FileDownloader.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        FileDownloader fd = downloader.get();
        // Polls until progressListener is set, which this test takes as the sign that the download
        // has begun.
        while (fd.progressListener == null) {
            Thread.sleep(5);
        }
        // cancelDownload starts another FileDownloader intent; delivering it to the same instance
        // with start id 2 must make the downloader stop itself.
        svc.cancelDownload(url);
        fd.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        assertTrue(shadowOf(fd).isStoppedBySelf());
        // The service is destroyed before the server is released, so the response only arrives
        // after cancellation.
        downloader.destroy();
        go.countDown();
        ((Looper) ReflectionHelpers.getField(fd, "mServiceLooper")).getThread().join();
        // Runs after the worker thread of the service looper, read through reflection, has been
        // joined, so idle delivers everything that thread posted.
        idle();
        server.stop(0);
        // The item ends CANCELLED with no stored or partial file.
        assertEquals(CANCELLED, svc.getItem(url).status);
        assertFalse(svc.isStored(url));
        assertFalse(new File(svc.getFilePath(url)).exists());
        assertTrue(shadowOf(svc).isForegroundStopped());
    }

    @Test
    public void brokenDownloadLeavesNoFileAndIsDownloadedWholeAgain() throws Exception {
        // 260000 zero bytes with a 7 in the last byte, so a truncated copy cannot compare equal.
        final byte[] body = new byte[260000];
        body[259999] = 7;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // A length of 0 makes HttpServer send the body chunked, so the client cannot tell a
            // short body from its size.
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            // The first request sends 90000 bytes and then throws, dropping the connection
            // mid-body; later requests send all 260000.
            out.write(body, 0, ++requests == 1 ? 90000 : body.length);
            out.flush();
            if (requests == 1) {
                throw new IOException("connection dropped");
            }
            out.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/song.mp3";
            send(download(url, false));
            runAll();
            assertEquals(ERROR, svc.getItem(url).status);
            // The failed attempt leaves no partial file behind.
            assertFalse(new File(svc.getFilePath(url)).exists());
            send(download(url, false));
            runAll();
            // The second attempt fetched the whole body again instead of resuming; the byte
            // comparison below proves it is complete.
            assertEquals(2, requests);
            assertEquals(asList("ERROR", "DOWNLOADED"), heard());
            assertArrayEquals(body, Files.readAllBytes(new File(svc.getFilePath(url)).toPath()));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void loadCacheGivesBackSavedItems() {
        activateOne();
        // setPinned and setStatus create items a and b in the active cache one.
        svc.setPinned("a", true);
        svc.setStatus("a", DOWNLOADED);
        svc.setStatus("b", ERROR);
        send("SAVE_CACHE", "FILENAME", "one");
        runAll();
        // Changes item a after saving, so only the file can bring back pinned and DOWNLOADED.
        svc.setPinned("a", false);
        svc.setStatus("a", READY);
        send("LOAD_CACHE", "FILENAME", "one");
        runAll();
        assertTrue(svc.isStored("a"));
        assertEquals(DOWNLOADED, svc.getItem("a").status);
        assertEquals(ERROR, svc.getItem("b").status);
        assertEquals(asList("SAVED", "LOADED"), heard());
    }

    @Test
    public void setActiveCacheSwitchesBetweenCaches() throws Exception {
        activateOne();
        svc.setPinned("a", true);
        // The switch hides item a, which belongs only to cache one.
        svc.setActiveCache("two");
        runAll();
        assertFalse(svc.hasItem("a"));
        svc.setStatus("b", QUEUED);
        svc.setActiveCache("one");
        runAll();
        assertTrue(svc.isStored("a"));
        assertFalse(svc.hasItem("b"));
        // Reading the files directly shows that each switch wrote the cache it left.
        assertTrue(AudioCacheMap.read(app, "one").isStored("a"));
        assertTrue(AudioCacheMap.read(app, "two").hasItem("b"));
    }

    @Test
    public void prefetchMergesSavedCacheAndDeletesItsFile() throws Exception {
        // Separate map of size 9 with no eviction listener, written to the file extra.
        AudioCacheMap saved = new AudioCacheMap(9, null);
        saved.setPinned("p", true);
        saved.write(app, "extra");
        activateOne();
        svc.setPinned("a", true);
        // prefetch merges the saved items into the active cache next to the existing ones and
        // sends LOADED.
        svc.prefetch("extra");
        runAll();
        assertTrue(svc.isStored("p"));
        assertTrue(svc.isStored("a"));
        // The merged file is deleted, so a second prefetch finds nothing and starts nothing.
        assertFalse(app.getFileStreamPath("extra").exists());
        assertEquals(asList("LOADED"), heard());
        svc.prefetch("extra");
        assertNull(runStarted());
    }

    @Test
    public void downloadFinishedForAnotherCacheGoesThroughUpdater() throws Exception {
        String url = serve(200, "audio/mpeg", BODY) + "song.mp3";
        activateOne();
        // The download is queued for cache one; cache two becomes active before the download runs,
        // so the result must go to one's map and file, not the active map.
        send(download(url, false));
        svc.setActiveCache("two");
        runAll();
        assertFalse(svc.hasItem(url));
        assertTrue(AudioCacheService.getCacheMap("one").isStored(url));
        assertTrue(AudioCacheMap.read(app, "one").isStored(url));
        assertTrue(heard().contains("DOWNLOADED"));
        assertTrue(shadowOf(svc).isForegroundStopped());
    }

    @Test
    public void mapDropsLeastRecentlyUsedUnpinnedItemPastItsSize() throws Exception {
        final List<String> evicted = new ArrayList<>();
        // Size 3; the listener records the uri, the deleted flag and whether the file still exists
        // when it is called.
        AudioCacheMap map = new AudioCacheMap(3, (uri, path, deleted) -> evicted.add(uri + deleted + new File(path).exists()));
        map.setPinned("p", true);
        map.setStatus("a", READY);
        map.setStatus("b", READY);
        new File(map.getCacheDirectory()).mkdirs();
        // Only b gets a file on disk.
        assertTrue(new File(map.getFilePath("b")).createNewFile());
        // Reading a makes b the least recently used unpinned item.
        map.getItem("a");
        // c makes four items; p is pinned, so b is dropped, with deleted true and its file already
        // gone: btruefalse.
        map.setStatus("c", QUEUED);
        assertEquals(asList("btruefalse"), evicted);
        assertTrue(map.hasItem("p") && map.hasItem("a") && map.hasItem("c"));
    }
}
