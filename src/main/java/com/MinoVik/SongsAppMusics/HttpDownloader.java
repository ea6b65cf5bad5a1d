package com.MinoVik.SongsAppMusics;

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
 * Downloads a URL to a file over HttpURLConnection, reporting progress as it goes.
 */
public final class HttpDownloader {
    private static final int MAX_REDIRECTS = 5;

    /**
     * Told the size of the download, asked how often to report, and told the bytes received so
     * far; onProgress returns true to stop the download.
     */
    public interface ProgressCallback {
        void setTotalBytes(long totalBytes);

        int getProgressInterval();

        boolean onProgress(long progress);
    }

    private HttpDownloader() {
    }

    /**
     * Follows redirects, also between http and https. A non-2xx answer or a Content-Type listed in
     * unacceptableMimeTypes (compared without parameters, ignoring case) throws IOException before
     * the file is opened. A download stopped by the callback, or failing midway, leaves no file.
     */
    public static void download(String uri, File file, String acceptHeader, Collection<String> unacceptableMimeTypes, ProgressCallback callback) throws IOException {
        URL url = new URL(uri);
        HttpURLConnection connection = null;
        int redirects = 0;
        while (true) {
            connection = (HttpURLConnection) url.openConnection();
            // Redirects are followed below, because HttpURLConnection does not follow one that
            // changes the protocol.
            connection.setInstanceFollowRedirects(false);
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int code = connection.getResponseCode();
            String location = connection.getHeaderField("Location");
            if (code >= 300 && code < 400 && location != null && redirects < MAX_REDIRECTS) {
                connection.disconnect();
                url = new URL(url, location);
                redirects++;
                continue;
            }
            if (code < 200 || code >= 300) {
                String message = connection.getResponseMessage();
                connection.disconnect();
                throw new IOException("HTTP " + code + " " + message + ": " + url);
            }
            break;
        }
        try {
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                int semicolon = contentType.indexOf(';');
                String mimeType = (semicolon >= 0 ? contentType.substring(0, semicolon) : contentType).trim();
                for (String unacceptable : unacceptableMimeTypes) {
                    if (mimeType.equalsIgnoreCase(unacceptable)) {
                        throw new IOException("Unacceptable content type " + mimeType + ": " + url);
                    }
                }
            }
            // An unknown length is reported as 0.
            long totalBytes = Math.max(connection.getContentLength(), 0);
            if (callback != null) callback.setTotalBytes(totalBytes);
            int interval = callback != null ? Math.max(callback.getProgressInterval(), 1) : Integer.MAX_VALUE;
            boolean complete = false;
            InputStream in = connection.getInputStream();
            try {
                OutputStream out = new FileOutputStream(file);
                try {
                    byte[] buffer = new byte[8192];
                    long progress = 0;
                    long nextReport = interval;
                    long reported = -1;
                    boolean stopped = false;
                    int count;
                    while (!stopped && (count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                        progress += count;
                        if (callback != null && progress >= nextReport) {
                            nextReport = progress + interval;
                            reported = progress;
                            stopped = callback.onProgress(progress);
                        }
                    }
                    out.flush();
                    if (!stopped && callback != null && progress != reported) stopped = callback.onProgress(progress);
                    complete = !stopped;
                } finally {
                    out.close();
                }
            } finally {
                in.close();
                if (!complete) file.delete();
            }
        } finally {
            connection.disconnect();
        }
    }
}
