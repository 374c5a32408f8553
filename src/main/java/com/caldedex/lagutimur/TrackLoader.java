package com.caldedex.lagutimur;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Reads the ID3v1 tag of a track's file, a local path or an http(s) URL, when run in the
 * background. A failure goes to Listener.onError first (the HTTP status of a failed response, -1
 * for an I/O error, -3 for a track with no file); onLoaded always follows with the outcome.
 */
public class TrackLoader implements Runnable {
    /** Hears a TrackLoader, on its background thread. */
    public interface Listener {
        void onLoaded(LoadResult result);

        void onError(String error, int code);
    }

    /** The ID3v1 genres, by number. */
    private static final String[] GENRES = {"Blues", "Classic Rock", "Country", "Dance", "Disco",
            "Funk", "Grunge", "Hip-Hop", "Jazz", "Metal", "New Age", "Oldies", "Other", "Pop", "R&B",
            "Rap", "Reggae", "Rock", "Techno", "Industrial", "Alternative", "Ska", "Death Metal",
            "Pranks", "Soundtrack", "Euro-Techno", "Ambient", "Trip-Hop", "Vocal", "Jazz+Funk",
            "Fusion", "Trance", "Classical", "Instrumental", "Acid", "House", "Game", "Sound Clip",
            "Gospel", "Noise", "AlternRock", "Bass", "Soul", "Punk", "Space", "Meditative",
            "Instrumental Pop", "Instrumental Rock", "Ethnic", "Gothic", "Darkwave",
            "Techno-Industrial", "Electronic", "Pop-Folk", "Eurodance", "Dream", "Southern Rock",
            "Comedy", "Cult", "Gangsta", "Top 40", "Christian Rap", "Pop/Funk", "Jungle",
            "Native American", "Cabaret", "New Wave", "Psychadelic", "Rave", "Showtunes", "Trailer",
            "Lo-Fi", "Tribal", "Acid Punk", "Acid Jazz", "Polka", "Retro", "Musical", "Rock & Roll",
            "Hard Rock"};

    private final String file;
    private final Listener listener;

    public TrackLoader(String file, Listener listener) {
        this.file = file;
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.onLoaded(load());
    }

    private LoadResult load() {
        if ((file == null) || file.isEmpty()) {
            listener.onError("The track has no file", -3);
            return new LoadResult(false, null);
        }
        try {
            final InputStream in;
            if (file.startsWith("http://") || file.startsWith("https://")) {
                final HttpURLConnection connection = (HttpURLConnection) new URL(file).openConnection();
                final int status = connection.getResponseCode();
                if (status != HttpURLConnection.HTTP_OK) {
                    listener.onError(connection.getResponseMessage(), status);
                    connection.disconnect();
                    return new LoadResult(false, null);
                }
                in = connection.getInputStream();
            } else {
                in = new FileInputStream(file);
            }
            return new LoadResult(true, readTag(in));
        } catch (IOException e) {
            listener.onError(e.getMessage(), -1);
            return new LoadResult(false, null);
        }
    }

    /** Reads the stream to its end; the tag is its last 128 bytes, when they begin with "TAG". */
    private static TrackInfo readTag(InputStream in) throws IOException {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            final byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
        } finally {
            in.close();
        }
        final byte[] all = bytes.toByteArray();
        if ((all.length < 128) || !"TAG".equals(text(all, all.length - 128, 3))) {
            return null;
        }
        final byte[] tag = Arrays.copyOfRange(all, all.length - 128, all.length);
        final int genre = tag[127] & 0xFF;
        return new TrackInfo(text(tag, 33, 30), text(tag, 63, 30), text(tag, 93, 4),
                genre < GENRES.length ? GENRES[genre] : "");
    }

    /** A fixed-size tag field: Latin-1, padded with NULs or spaces. */
    private static String text(byte[] bytes, int offset, int length) {
        int end = offset;
        while ((end < offset + length) && (bytes[end] != 0)) {
            end++;
        }
        return new String(bytes, offset, end - offset, StandardCharsets.ISO_8859_1).trim();
    }
}
