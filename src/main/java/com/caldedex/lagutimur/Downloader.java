package com.caldedex.lagutimur;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Downloads a URL to a file over HTTP, telling a listener the total size and the progress.
 */
public final class Downloader {
    /**
     * Hears a download's total and progress; onProgress returning true stops the download.
     */
    public interface DownloadListener {
        void setTotalBytes(long totalBytes);

        int getBufferSize();

        boolean onProgress(long progressBytes);
    }

    private Downloader() {
    }

    /**
     * Downloads from into toFile. A response that isn't 2xx or has an unacceptable content type
     * fails with an IOException; a download stopped by the listener or broken off leaves no file behind.
     */
    public static void download(String from, File toFile, String acceptHeader, Collection<String> unacceptableMimeTypes,
                                DownloadListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(from).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int code = connection.getResponseCode();
            if (code < 200 || code > 299) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + " from " + from);
            }
            String type = connection.getContentType();
            if (type != null && unacceptableMimeTypes != null) {
                type = type.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptableMimeTypes.contains(type)) {
                    throw new IOException("Unacceptable content type " + type + " from " + from);
                }
            }
            listener.setTotalBytes(Math.max(connection.getContentLengthLong(), 0));
            int step = listener.getBufferSize();
            long bytes = 0;
            long next = step;
            boolean stopped = false;
            byte[] buffer = new byte[8192];
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(toFile)) {
                int n;
                while (!stopped && (n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    bytes += n;
                    if (bytes >= next) {
                        next += step;
                        stopped = listener.onProgress(bytes);
                    }
                }
                if (!stopped) {
                    stopped = listener.onProgress(bytes);
                }
            } catch (IOException e) {
                toFile.delete();
                throw e;
            }
            if (stopped) {
                toFile.delete();
            }
        } finally {
            connection.disconnect();
        }
    }
}
