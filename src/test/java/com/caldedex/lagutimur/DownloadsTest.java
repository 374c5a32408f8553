/*
 * Runs FileDownloader against local HTTP servers and checks its broadcasts, the files it writes
 * and its error messages. request builds a download intent with URL, target path, accept header,
 * autoplay flag and a list of refused MIME types; run starts the service with it, and error wraps
 * run to return the message of a final ERROR broadcast. The cancel test drives the service
 * instance by hand instead, and holds the response open on a latch so that CANCEL arrives
 * mid-download.
 */
package com.caldedex.lagutimur;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class DownloadsTest extends AppTest {
    private static final String X = "com.caldedex.lagutimur.extra.";
    private static final String B = "com.caldedex.lagutimur.FileDownloader.broadcast.";
    /**
     * Collects every FileDownloader broadcast in arrival order; actions() strips the B prefix.
     */
    private final List<Intent> heard = listen(B + "DOWNLOADING", B + "PROGRESS", B + "DOWNLOADED", B + "ERROR", B + "CANCELLED");
    /**
     * 14-byte body, so one PROGRESS carries the whole length.
     */
    private final byte[] body = "ID3 some audio".getBytes();
    private final File file = new File(app.getFilesDir(), "a.mp3");

    /**
     * TO_PATH may name a file or a directory; UNACCEPTABLE_MIME_TYPES holds text/html, so HTML
     * answers are refused.
     */
    private static Intent request(String from, String to) {
        return new Intent().putExtra(X + "FROM_URI", from).putExtra(X + "TO_PATH", to)
                .putExtra(X + "ACCEPT_HEADER", "audio/*").putExtra(X + "AUTOPLAY", true)
                .putStringArrayListExtra(X + "UNACCEPTABLE_MIME_TYPES", new ArrayList<>(Collections.singletonList("text/html")));
    }

    private List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : heard) {
            actions.add(intent.getAction().substring(B.length()));
        }
        return actions;
    }

    /**
     * Clears earlier broadcasts, runs the download and asserts it ended in ERROR without
     * DOWNLOADED, then returns the message extra of the last broadcast.
     */
    private String error(Intent intent) {
        heard.clear();
        run(FileDownloader.class, intent);
        assertEquals("ERROR", actions().get(heard.size() - 1));
        assertFalse(actions().contains("DOWNLOADED"));
        return heard.get(heard.size() - 1).getStringExtra(X + "ERROR_MESSAGE");
    }

    @Test
    public void downloadsToFileAndToDirectory() throws Exception {
        String url = serve(200, "audio/mpeg", body) + "song.mp3";
        run(FileDownloader.class, request(url, file.getPath()));
        run(FileDownloader.class, request(url, app.getFilesDir().getPath()));
        // Each run gives DOWNLOADING, one PROGRESS and DOWNLOADED, in that order.
        assertEquals("[DOWNLOADING, PROGRESS, DOWNLOADED, DOWNLOADING, PROGRESS, DOWNLOADED]", actions().toString());
        for (Intent intent : heard) {
            // Every broadcast carries the source URL and the autoplay flag back.
            assertEquals(url, intent.getStringExtra(X + "FROM_URI"));
            assertTrue(intent.getBooleanExtra(X + "AUTOPLAY", false));
        }
        // heard.get(1) is the first PROGRESS: progress and total both equal the 14 bytes of body.
        assertEquals(body.length, heard.get(1).getLongExtra(X + "PROGRESS_BYTES", 0));
        assertEquals(body.length, heard.get(1).getLongExtra(X + "TOTAL_BYTES", 0));
        // The explicit file path comes back as an absolute path.
        assertEquals(file.getAbsolutePath(), heard.get(2).getStringExtra(X + "TO_PATH"));
        // With a directory as TO_PATH the file name is taken from the URL's last segment,
        // song.mp3.
        File guessed = new File(app.getFilesDir(), "song.mp3");
        assertEquals(guessed.getAbsolutePath(), heard.get(5).getStringExtra(X + "TO_PATH"));
        assertArrayEquals(body, Files.readAllBytes(file.toPath()));
        assertArrayEquals(body, Files.readAllBytes(guessed.toPath()));
    }

    @Test
    public void keepsExistingFileWithoutOverwrite() throws Exception {
        String url = serve(200, "audio/mpeg", body);
        Files.write(file.toPath(), new byte[] {1});
        // An existing file with OVERWRITE false is kept: DOWNLOADED is sent without contacting the
        // server, and the file keeps its single byte.
        run(FileDownloader.class, request(url, file.getPath()).putExtra(X + "OVERWRITE", false));
        assertEquals("[DOWNLOADED]", actions().toString());
        assertEquals(0, requests);
        assertEquals(1, file.length());
    }

    @Test
    public void reportsNotFoundAndMissingPath() throws Exception {
        String url = serve(404, "audio/mpeg", body);
        // The HTTP status is part of the error message.
        assertTrue(error(request(url, file.getPath())).contains("404"));
        // A null TO_PATH yields the invalid-parameters string, not an HTTP error.
        assertEquals(app.getString(R.string.error_invalid_parameters), error(request(url, null)));
    }

    @Test
    public void rejectsHtml() throws Exception {
        // The charset suffix must not keep the type from matching text/html.
        String url = serve(200, "text/html; charset=utf-8", body);
        assertTrue(error(request(url, file.getPath())).contains("text/html"));
    }

    @Test
    public void cancelStopsRunningDownload() throws Exception {
        final CountDownLatch cancelled = new CountDownLatch(1);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Announces 3 MiB (3145728 bytes), sends 2 MiB and then blocks on the latch, so the
            // download stalls partway.
            exchange.sendResponseHeaders(200, 3 << 20);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[2 << 20]);
                out.flush();
                cancelled.await();
                out.write(new byte[1 << 20]);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/big.mp3";
            FileDownloader service = Robolectric.buildService(FileDownloader.class, request(url, file.getPath()))
                    .create().startCommand(0, 1).get();
            // Waits for DOWNLOADING and the first PROGRESS, proving the transfer is underway.
            while (heard.size() < 2) {
                idle();
            }
            assertEquals("[DOWNLOADING, PROGRESS]", actions().toString());
            // CANCEL with the same FROM_URI goes straight to onStartCommand with start id 2.
            service.onStartCommand(new Intent("com.caldedex.lagutimur.FileDownloader.action.CANCEL")
                    .putExtra(X + "FROM_URI", url), 0, 2);
            cancelled.countDown();
            // Idles the service's worker looper, read through reflection, then the main looper to
            // deliver the resulting broadcasts.
            shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
            idle();
            assertTrue(actions().contains("CANCELLED"));
            assertFalse(actions().contains("DOWNLOADED"));
            assertFalse(actions().contains("ERROR"));
            // Cancelling leaves no partial file.
            assertFalse(file.exists());
        } finally {
            // Releases the handler again in case an assertion failed earlier, so its thread is not
            // left blocked on the latch.
            cancelled.countDown();
            server.stop(0);
        }
    }
}
