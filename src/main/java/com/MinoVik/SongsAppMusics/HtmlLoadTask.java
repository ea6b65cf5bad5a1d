package com.MinoVik.SongsAppMusics;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a live stream's status from its SHOUTcast v1 server: the "7.html" page next to the
 * stream, whose body is "current listeners,status,peak,max,unique listeners,bitrate,title".
 * The result reaches the callback on the main thread; a cancelled task reports nothing.
 */
public class HtmlLoadTask extends MetadataTask<String, TrackMetadata> {
    /*
     * The callbacks of the other screens (Audio525022_ContentLoadCallback,
     * Audio525027_ContentLoadCallback, ContentLoadCallback) remember a failed status page for -1
     * and -3 only: the server answered, but with no status page. After -2 (maybe a passing network
     * fault) or -4 the page is asked again next time.
     */
    /** The server answered with an HTTP status other than 200. */
    static final int ERROR_HTTP_STATUS = -1;
    /** The server could not be reached or the page could not be read. */
    static final int ERROR_CONNECTION = -2;
    /** The page is not a status page. */
    static final int ERROR_PARSE = -3;
    /** The stream URL is not a URL. */
    static final int ERROR_MALFORMED_URL = -4;

    /** SHOUTcast v1 serves the audio stream instead of the page unless the client looks like a browser. */
    private static final String USER_AGENT = "Mozilla/5.0 (compatible; SongsAppMusics)";
    private static final int TIMEOUT_MILLIS = 15000;
    /** The page is a few hundred bytes; reading stops here in case the server sends audio anyway. */
    private static final int MAX_PAGE_CHARS = 8192;
    private static final Pattern BODY = Pattern.compile("<body>(.*?)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    /**
     * Receives the outcome. A failure calls onLoadFailed with the stream URL and an ERROR_ code,
     * then onLoaded with null.
     */
    public interface ItemCallback {
        void onLoaded(TrackMetadata metadata);

        default void onLoadFailed(String url, int status) {
        }
    }

    private final ItemCallback callback;
    private String url;
    private int errorCode;

    public HtmlLoadTask(ItemCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackMetadata doInBackground(String... urls) {
        url = urls[0];
        HttpURLConnection connection = null;
        try {
            URL streamUrl = new URL(url);
            // scheme://host:port/7.html; a port of -1 keeps the scheme's default.
            URL pageUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html");
            connection = (HttpURLConnection) pageUrl.openConnection();
            connection.setRequestProperty("User-Agent", USER_AGENT);
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                errorCode = ERROR_HTTP_STATUS;
                return null;
            }
            TrackMetadata metadata = parse(readPage(connection));
            if (metadata == null) {
                errorCode = ERROR_PARSE;
            }
            return metadata;
        } catch (MalformedURLException e) {
            errorCode = ERROR_MALFORMED_URL;
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            errorCode = ERROR_CONNECTION;
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        if (metadata == null) {
            callback.onLoadFailed(url, errorCode);
        }
        callback.onLoaded(metadata);
    }

    private static String readPage(HttpURLConnection connection) throws IOException {
        Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8");
        try {
            StringBuilder page = new StringBuilder();
            char[] buffer = new char[1024];
            int count;
            while (page.length() < MAX_PAGE_CHARS && (count = reader.read(buffer)) != -1) {
                page.append(buffer, 0, count);
            }
            return page.toString();
        } finally {
            reader.close();
        }
    }

    /**
     * Returns null unless the text between &lt;body&gt; and &lt;/body&gt; holds six numbers and
     * a title, all separated by commas. The title is everything after the sixth comma, commas
     * included.
     */
    static TrackMetadata parse(String page) {
        Matcher body = BODY.matcher(page);
        if (!body.find()) {
            return null;
        }
        String[] fields = body.group(1).split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        TrackMetadata metadata = new TrackMetadata();
        try {
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            metadata.serverStatus = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
            metadata.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        metadata.streamTitle = fields[6].trim();
        return metadata;
    }
}
