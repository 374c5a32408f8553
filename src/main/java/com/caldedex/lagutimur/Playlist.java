/*
 * Holds a playlist's metadata and tracks, turns it into one UTF-8 JSON file in the app's private
 * files and back, and builds one from parallel arrays. PlaylistFile and PlaylistBuilder each keep
 * a volatile state that goes from pending to running to done or failed, and that another thread
 * may set to CANCELLED; their loops check it before each track. A cancelled load or save returns
 * without throwing and leaves the earlier playlist, timestamp and file as they were.
 */
package com.caldedex.lagutimur;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its metadata and its tracks. The playlist managers load and save it with
 * PlaylistFile and expand it with PlaylistBuilder.
 */
public class Playlist {
    public String id;
    public String title;
    public String description;
    public String artwork;
    public String author;
    public String copyright;
    public String category;
    public String extras;
    public List<AudioItem> tracks = new ArrayList<>();

    /**
     * A playlist file in the app's files dir, written as one JSON object: the time it was saved,
     * the metadata and the tracks. Another thread may set state to CANCELLED to stop a load or
     * save.
     */
    public static class PlaylistFile {
        public enum PlaylistFileState { pending, running, CANCELLED, failed, done }

        /**
         * Volatile so that a CANCELLED written by another thread is seen at the next isCancelled
         * check in the load or save loop.
         */
        public volatile PlaylistFileState state = PlaylistFileState.pending;
        /** When the file was saved, in milliseconds since the epoch. */
        public long timestamp;
        /**
         * Set by the saving constructor; on a file made for loading it stays null until a load
         * completes, and only then does readPlaylist give non-null.
         */
        private Playlist playlist;

        /** A file to load. */
        public PlaylistFile() {
        }

        /** A file to save the playlist to. */
        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the named file; throws FileNotFoundException when there is none and IOException
         * when it cannot be read.
         */
        public void load(Context context, String filename) throws IOException {
            if (isCancelled()) {
                return;
            }
            state = PlaylistFileState.running;
            try {
                // The whole file is read into memory first; a missing file's FileNotFoundException
                // goes through the IOException catch, which marks the state failed.
                final JSONObject json = new JSONObject(read(context, filename));
                final Playlist loaded = new Playlist();
                // optString with a null fallback turns an absent key into null, so absent metadata
                // reads back as null.
                loaded.id = json.optString("id", null);
                loaded.title = json.optString("title", null);
                loaded.description = json.optString("description", null);
                loaded.artwork = json.optString("artwork", null);
                loaded.author = json.optString("author", null);
                loaded.copyright = json.optString("copyright", null);
                loaded.category = json.optString("category", null);
                loaded.extras = json.optString("extras", null);
                // getJSONArray throws when tracks is absent or not an array; that JSONException is
                // rethrown as an IOException after the state is set to failed.
                final JSONArray items = json.getJSONArray("tracks");
                for (int i = 0; i < items.length(); i++) {
                    // Returning here leaves the state CANCELLED and playlist unassigned, so a
                    // partly read list is never exposed.
                    if (isCancelled()) {
                        return;
                    }
                    final JSONObject item = items.getJSONObject(i);
                    final AudioItem track = new AudioItem(item.optString("file", null),
                            item.optString("title", null), item.optString("description", null),
                            item.optString("type", null));
                    // Without a fallback, optString gives an empty string, so a track stored with
                    // no duration loads with duration "" rather than null.
                    track.duration = item.optString("duration");
                    loaded.tracks.add(track);
                }
                // Read after the tracks, so a missing or non-numeric timestamp fails the whole
                // load and leaves both timestamp and playlist unchanged.
                timestamp = json.getLong("timestamp");
                playlist = loaded;
                state = PlaylistFileState.done;
            } catch (JSONException e) {
                state = PlaylistFileState.failed;
                throw new IOException(e);
            } catch (IOException e) {
                state = PlaylistFileState.failed;
                throw e;
            }
        }

        /** The playlist load read. */
        public Playlist readPlaylist(Context context) {
            return playlist;
        }

        /** Writes the playlist and the current time to the named file. */
        public void save(Context context, String filename) throws IOException {
            if (isCancelled()) {
                return;
            }
            state = PlaylistFileState.running;
            try {
                // Taken once before serialising, so the value written into the file equals the
                // timestamp field set after a successful write.
                final long now = System.currentTimeMillis();
                final JSONArray items = new JSONArray();
                for (AudioItem track : playlist.tracks) {
                    if (isCancelled()) {
                        return;
                    }
                    items.put(new JSONObject().put("file", track.file).put("title", track.title)
                            .put("description", track.description).put("type", track.type)
                            .put("duration", track.duration));
                }
                final JSONObject json = new JSONObject().put("timestamp", now)
                        .put("id", playlist.id).put("title", playlist.title)
                        .put("description", playlist.description).put("artwork", playlist.artwork)
                        .put("author", playlist.author).put("copyright", playlist.copyright)
                        .put("category", playlist.category).put("extras", playlist.extras)
                        .put("tracks", items);
                // MODE_PRIVATE replaces any existing file of that name and keeps it readable only
                // by this app.
                final OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(json.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                // Set only after close returns, so a failed write leaves timestamp at its earlier
                // value.
                timestamp = now;
                state = PlaylistFileState.done;
            } catch (JSONException e) {
                // Wrapping lets callers handle one exception type; either way the state is marked
                // failed before the exception leaves.
                state = PlaylistFileState.failed;
                throw new IOException(e);
            } catch (IOException e) {
                state = PlaylistFileState.failed;
                throw e;
            }
        }

        /**
         * Reads the whole file into memory in 8 KB chunks and decodes it as UTF-8, the encoding
         * save writes; the stream is closed even when a read fails.
         */
        private static String read(Context context, String filename) throws IOException {
            final InputStream in = context.openFileInput(filename);
            try {
                final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                final byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    bytes.write(buffer, 0, count);
                }
                return bytes.toString("UTF-8");
            } finally {
                in.close();
            }
        }

        public boolean isPending() {
            return state == PlaylistFileState.pending;
        }

        public boolean isRunning() {
            return state == PlaylistFileState.running;
        }

        public boolean isCancelled() {
            return state == PlaylistFileState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == PlaylistFileState.failed;
        }
    }

    /**
     * Builds a playlist from metadata and tracks given as parallel arrays. cancel() may be called
     * from another thread: adding stops and build gives null.
     */
    public static class PlaylistBuilder {
        public String description;
        public String artwork;
        public String author;
        public String copyright;
        public String category;
        public String extras;
        private final String id;
        private final String title;
        private final List<AudioItem> tracks = new ArrayList<>();
        /**
         * Shares the PlaylistFile states; volatile so that cancel() from another thread stops the
         * addTracks loop at its next check.
         */
        private volatile PlaylistFile.PlaylistFileState state = PlaylistFile.PlaylistFileState.pending;

        public PlaylistBuilder(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /** Adds one track for each entry of files, taking the same entry of the other arrays. */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions,
                                         String[] trackTypes) {
            // A cancelled builder is not moved back to running, so its cancellation sticks.
            if (!isCancelled()) {
                state = PlaylistFile.PlaylistFileState.running;
            }
            // titles, descriptions and trackTypes must be at least as long as files, else indexing
            // throws; extra entries are ignored, e.g. two files with three titles adds two tracks.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                tracks.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            return this;
        }

        /** The new playlist, or null when the builder was cancelled. */
        public Playlist build() {
            if (isCancelled()) {
                return null;
            }
            final Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.title = title;
            playlist.description = description;
            playlist.artwork = artwork;
            playlist.author = author;
            playlist.copyright = copyright;
            playlist.category = category;
            playlist.extras = extras;
            // Copies the track references into the new playlist's own list, so later addTracks
            // calls do not change a playlist already built.
            playlist.tracks.addAll(tracks);
            state = PlaylistFile.PlaylistFileState.done;
            return playlist;
        }

        public boolean isPending() {
            return state == PlaylistFile.PlaylistFileState.pending;
        }

        public boolean isRunning() {
            return state == PlaylistFile.PlaylistFileState.running;
        }

        public boolean isCancelled() {
            return state == PlaylistFile.PlaylistFileState.CANCELLED;
        }

        /**
         * Has no effect on a playlist already built; every later build returns null.
         */
        public void cancel() {
            state = PlaylistFile.PlaylistFileState.CANCELLED;
        }
    }
}
