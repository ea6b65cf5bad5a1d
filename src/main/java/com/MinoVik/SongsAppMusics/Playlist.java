/*
 * Keeps an ordered list of AudioItems, an index array giving their play order, and the current
 * index. next, previous and step move that index through either the list or the play order.
 * Builder fills a playlist from resource arrays. PlaylistLoader saves one playlist to a JSON file
 * and reads it back. PlaylistExpander builds one from the same arrays, downloading each remote
 * .m3u or .pls entry over HTTP and adding the tracks it lists in its place. add keeps items and
 * order the same length, and shuffle rebuilds order. PlaylistLoader.open must finish before
 * readPlaylist, and write needs the constructor that takes a playlist.
 */
package com.MinoVik.SongsAppMusics;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * The tracks of one screen with the current track, the play order and the shuffle and repeat
 * modes. Rows keep the natural order of the items; the play order only drives next and previous.
 */
public class Playlist {
    /**
     * SHUFFLE makes step walk the order array; SEQUENTIAL walks item indexes directly, even when
     * order has been shuffled.
     */
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /**
     * ONE_TRACK repeats only when a track ends; ALL_TRACKS lets step wrap from one end of the list
     * to the other.
     */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum LoadMode { AUTOMATIC }

    /** Why the playlist moves on: the user asked, or the track played to its end. */
    public enum AdvanceReason { MANUAL, TRACK_ENDED }

    /**
     * Shared by every playlist and used only by shuffle, which creates it first through
     * ensureInitialized.
     */
    private static Random random;

    /** The same logical playlist keeps its id across loads and expansions. */
    public String id;
    public String title;
    public String description;
    public String artworkPath;
    public String artist;
    public String genre;
    /** The asset folder of the asset tracks; Builder.path. */
    public String folder;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public LoadMode loadMode = LoadMode.AUTOMATIC;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    /**
     * Grows only through add, so row i and play-order entry i are always appended together.
     */
    private final List<AudioItem> items = new ArrayList<AudioItem>();
    /** Item indexes in play order. */
    private int[] order = new int[0];
    /**
     * -1 means no current track; setCurrentIndex turns any out-of-range index into -1.
     */
    private int currentIndex = -1;

    /**
     * Locks on the class so that racing callers create at most one Random.
     */
    public static void ensureInitialized() {
        synchronized (Playlist.class) {
            if (random == null) {
                random = new Random();
            }
        }
    }

    /**
     * True when one of the entries is a remote playlist file (.m3u or .pls) that the expander
     * replaces by its tracks.
     */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        // types may be shorter than files; an entry with no type passes null to
        // isRemotePlaylistFile.
        String[] types = context.getResources().getStringArray(typesRes);
        String[] files = context.getResources().getStringArray(filesRes);
        for (int i = 0; i < files.length; i++) {
            if (isRemotePlaylistFile(files[i], i < types.length ? types[i] : null)) {
                return true;
            }
        }
        return false;
    }

    static boolean isRemotePlaylistFile(String file, String type) {
        // Asset tracks never count as playlist files, whatever their name ends with.
        if (file == null || AudioItem.TrackType.parse(type) == AudioItem.TrackType.ASSET) {
            return false;
        }
        String path = file.toLowerCase();
        int query = path.indexOf('?');
        if (query >= 0) {
            path = path.substring(0, query);
        }
        return path.endsWith(".m3u") || path.endsWith(".pls");
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int i) {
        return i >= 0 && i < items.size();
    }

    public AudioItem getItem(int i) {
        return isValidIndex(i) ? items.get(i) : null;
    }

    public String getUrl(int i) {
        AudioItem item = getItem(i);
        return item != null ? item.url : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int i) {
        // On a three-item list, setCurrentIndex(5) or setCurrentIndex(-7) both leave -1.
        currentIndex = isValidIndex(i) ? i : -1;
    }

    public boolean isCurrentIndex(int i) {
        // Returns false for -1 even when there is no current track, so no row shows as current
        // then.
        return i != -1 && i == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int indexOf(AudioItem item) {
        // Relies on AudioItem's equals through List.indexOf and returns the first match, or -1.
        return items.indexOf(item);
    }

    public int indexOfUrl(String url) {
        for (int i = 0; i < items.size(); i++) {
            // Returns the first item whose url equals the argument; a null url always gives -1.
            if (url != null && url.equals(items.get(i).url)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves to the next track in play order. The end of a track repeats it in ONE_TRACK mode;
     * past the last track the list wraps only in ALL_TRACKS mode. Returns false when there is no
     * next track, leaving the current index alone.
     */
    public boolean next(AdvanceReason reason) {
        // An empty list has no next track, even in ONE_TRACK mode.
        if (items.isEmpty()) {
            return false;
        }
        // A manual next still moves on in ONE_TRACK mode; only the end of a track keeps the same
        // index.
        if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
            return true;
        }
        return step(1);
    }

    /** Moves to the previous track in play order, wrapping only in ALL_TRACKS mode. */
    public boolean previous() {
        return !items.isEmpty() && step(-1);
    }

    private boolean step(int direction) {
        // The shuffled order is followed only in SHUFFLE mode; otherwise the list order is.
        boolean shuffled = shuffleMode == ShuffleMode.SHUFFLE;
        // In shuffle mode the current item is first located in order, so moving goes by play
        // position and not by row.
        int position = shuffled ? positionInOrder(currentIndex) : currentIndex;
        // With no current track both directions start at position 0, the first row or order[0].
        int target = position == -1 ? 0 : position + direction;
        if (target < 0 || target >= items.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            // Wrap example with three items: position 2 plus 1 gives 3, and (3 + 3) % 3 = 0;
            // position 0 minus 1 gives -1, and (-1 + 3) % 3 = 2.
            target = (target + items.size()) % items.size();
        }
        // A position is turned back into a row index through order, so currentIndex always holds a
        // row.
        currentIndex = shuffled ? order[target] : target;
        return true;
    }

    private int positionInOrder(int index) {
        // Linear search; returns -1 when index is -1 or absent, and step then starts at position
        // 0.
        for (int i = 0; i < order.length; i++) {
            if (order[i] == index) {
                return i;
            }
        }
        return -1;
    }

    /** A new random play order that starts with the current track. */
    public void shuffle() {
        ensureInitialized();
        // Every row but the current one is shuffled. With no current track, all rows are shuffled.
        List<Integer> indexes = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            if (i != currentIndex) {
                indexes.add(i);
            }
        }
        Collections.shuffle(indexes, random);
        if (isValidIndex(currentIndex)) {
            // Example: four items with current 2 may give [3, 0, 1] after shuffling, then [2, 3,
            // 0, 1], so the current track plays first.
            indexes.add(0, currentIndex);
        }
        order = new int[indexes.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = indexes.get(i);
        }
    }

    public boolean sharesOrderWith(Playlist other) {
        // Compares order element by element, so two unshuffled playlists of equal length share the
        // identity order.
        return other != null && java.util.Arrays.equals(order, other.order);
    }

    public boolean isSamePlaylist(Playlist other) {
        // A playlist with a null id never counts as the same as any other.
        return other != null && id != null && id.equals(other.id);
    }

    public boolean isSame(Object other) {
        // Identity only, unlike isSamePlaylist, which compares ids.
        return this == other;
    }

    void add(AudioItem item) {
        items.add(item);
        // The new row goes at the end of the play order, so an item added after shuffle plays
        // last; without shuffle, order stays 0, 1, 2 and so on.
        order = java.util.Arrays.copyOf(order, order.length + 1);
        order[order.length - 1] = items.size() - 1;
    }

    /** Builds a playlist from a screen's four resource arrays. */
    public static class Builder {
        public String id;
        public String title;
        /** The asset folder of the playlist. */
        public String path;
        public LoadMode loadMode = LoadMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        private final List<AudioItem> items = new ArrayList<AudioItem>();

        public Builder(Context context) {
            // The title defaults to the app's label until the caller sets it.
            this.title = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
        }

        public Builder fromResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            String[] files = context.getResources().getStringArray(filesRes);
            String[] titles = context.getResources().getStringArray(titlesRes);
            String[] descriptions = context.getResources().getStringArray(descriptionsRes);
            String[] types = context.getResources().getStringArray(typesRes);
            // Only files decides the row count; shorter titles, descriptions or types arrays give
            // "" through entry. A second call appends further rows.
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(entry(titles, i), entry(descriptions, i), files[i],
                        AudioItem.TrackType.parse(entry(types, i))));
            }
            return this;
        }

        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.title = title;
            playlist.folder = path;
            playlist.loadMode = loadMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            for (AudioItem item : items) {
                playlist.add(item);
            }
            // No current track is set yet, so all rows are shuffled.
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }
    }

    static String entry(String[] values, int i) {
        // A null array or a missing position gives "" rather than null.
        return values != null && i < values.length ? values[i] : "";
    }

    /**
     * Reads and writes a playlist as JSON in the app's files, with the time it was written. The
     * manager that owns it may mark it CANCELLED from another thread.
     */
    public static class PlaylistLoader {
        public enum LoaderState { IDLE, READING, WRITING, DONE, FAILED, CANCELLED }

        /**
         * Volatile because the owning manager may write CANCELLED from another thread while open
         * or write runs here.
         */
        public volatile LoaderState state = LoaderState.IDLE;
        /** When the file was written, in milliseconds. */
        public long timestamp;
        private Playlist playlist;
        private JSONObject json;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isReading() {
            return state == LoaderState.READING;
        }

        public boolean isWriting() {
            return state == LoaderState.WRITING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        /**
         * Reads the file. A missing file throws FileNotFoundException; a file that is not a
         * playlist leaves the loader FAILED.
         */
        public void open(Context context, String fileName) throws IOException {
            // An IOException from opening or reading the file propagates and leaves the state
            // READING.
            state = LoaderState.READING;
            InputStream in = context.openFileInput(fileName);
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // On cancellation nothing is parsed: json and timestamp keep their earlier
                    // values, and the state stays CANCELLED.
                    if (isCancelled()) {
                        return;
                    }
                    bytes.write(buffer, 0, count);
                }
                json = new JSONObject(bytes.toString("UTF-8"));
                // A file without a numeric timestamp throws JSONException here and ends FAILED.
                timestamp = json.getLong("timestamp");
                finish(LoaderState.DONE);
            } catch (JSONException e) {
                finish(LoaderState.FAILED);
            } finally {
                in.close();
            }
        }

        private void finish(LoaderState newState) {
            // CANCELLED is final; a load or save that finishes after cancellation does not
            // overwrite it.
            if (!isCancelled()) {
                state = newState;
            }
        }

        /** The playlist of the file read by open. */
        public Playlist readPlaylist(Context context) throws IOException {
            try {
                // json is set only by a successful open; the playlist lives under the "playlist"
                // key of the wrapper that write produces.
                JSONObject object = json.getJSONObject("playlist");
                Playlist result = new Playlist();
                result.id = optString(object, "id");
                result.title = optString(object, "title");
                result.folder = optString(object, "folder");
                result.description = optString(object, "description");
                result.artworkPath = optString(object, "artworkPath");
                result.artist = optString(object, "artist");
                result.genre = optString(object, "genre");
                // A missing mode, or a name that is not a constant, throws; the catch below turns
                // either into IOException.
                result.shuffleMode = ShuffleMode.valueOf(object.getString("shuffleMode"));
                result.repeatMode = RepeatMode.valueOf(object.getString("repeatMode"));
                JSONArray tracks = object.getJSONArray("items");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem(optString(track, "title"), optString(track, "description"),
                            optString(track, "url"), AudioItem.TrackType.valueOf(track.getString("type")));
                    item.artist = optString(track, "artist");
                    item.album = optString(track, "album");
                    item.year = optString(track, "year");
                    result.add(item);
                }
                // A saved index past the end of the items, or a missing one, becomes -1.
                result.setCurrentIndex(object.optInt("currentIndex", -1));
                // The play order is not saved, so a shuffled playlist gets a fresh order on each
                // load, led by the restored current track.
                if (result.shuffleMode == ShuffleMode.SHUFFLE) {
                    result.shuffle();
                }
                return result;
            } catch (JSONException | IllegalArgumentException e) {
                throw new IOException("Not a playlist file", e);
            }
        }

        /** Writes the playlist given to the constructor, stamped with the current time. */
        public void write(Context context, String fileName) throws IOException {
            state = LoaderState.WRITING;
            try {
                JSONObject object = new JSONObject();
                // JSONObject.put with a null value drops the key, and optString reads an absent
                // key back as null, so null fields round-trip as null.
                object.put("id", playlist.id);
                object.put("title", playlist.title);
                object.put("folder", playlist.folder);
                object.put("description", playlist.description);
                object.put("artworkPath", playlist.artworkPath);
                object.put("artist", playlist.artist);
                object.put("genre", playlist.genre);
                object.put("shuffleMode", playlist.shuffleMode.name());
                object.put("repeatMode", playlist.repeatMode.name());
                object.put("currentIndex", playlist.getCurrentIndex());
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject track = new JSONObject();
                    track.put("title", item.title);
                    track.put("description", item.description);
                    track.put("url", item.url);
                    track.put("type", item.type.name());
                    track.put("artist", item.artist);
                    track.put("album", item.album);
                    track.put("year", item.year);
                    tracks.put(track);
                }
                object.put("items", tracks);
                JSONObject file = new JSONObject();
                // The wrapper is {"timestamp": ms, "playlist": {...}}, the shape open and
                // readPlaylist expect.
                file.put("timestamp", System.currentTimeMillis());
                file.put("playlist", object);
                // MODE_PRIVATE replaces any earlier file of the same name; an IOException here
                // propagates with the state still WRITING.
                OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
                try {
                    out.write(file.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                finish(LoaderState.DONE);
            } catch (JSONException e) {
                finish(LoaderState.FAILED);
                throw new IOException(e);
            }
        }

        private static String optString(JSONObject object, String name) {
            // isNull is true both for a missing key and for JSON null, so either gives null rather
            // than optString's "".
            return object.isNull(name) ? null : object.optString(name);
        }
    }

    /**
     * Builds a playlist from a screen's four arrays, replacing each remote playlist file (.m3u,
     * .pls) by the tracks it lists. build() returns null when a playlist file can't be read, and
     * stops early once cancelled.
     */
    public static class PlaylistExpander {
        private enum State { QUEUED, RUNNING, DONE, CANCELLED }

        public String description;
        public String artworkPath;
        public String artist;
        public String genre;
        /** The asset folder of the playlist's asset tracks. */
        public String folder;
        private final String id;
        private final String title;
        private String[] files, titles, descriptions, types;
        /**
         * Volatile because cancel is called from another thread while build runs.
         */
        private volatile State state = State.QUEUED;

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.types = types;
            return this;
        }

        public boolean isQueued() {
            return state == State.QUEUED;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public void cancel() {
            state = State.CANCELLED;
        }

        public Playlist build() {
            // A task cancelled before it starts returns null and stays CANCELLED.
            if (isCancelled()) {
                return null;
            }
            state = State.RUNNING;
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.title = title;
            playlist.description = description;
            playlist.artworkPath = artworkPath;
            playlist.artist = artist;
            playlist.genre = genre;
            playlist.folder = folder;
            // Cancellation is checked before each entry, so a long list stops between downloads.
            for (int i = 0; files != null && i < files.length; i++) {
                if (isCancelled()) {
                    return null;
                }
                AudioItem.TrackType type = AudioItem.TrackType.parse(entry(types, i));
                // Every entry that is not a remote playlist file becomes one row, with its title,
                // description and type.
                if (!isRemotePlaylistFile(files[i], entry(types, i))) {
                    playlist.add(new AudioItem(entry(titles, i), entry(descriptions, i), files[i], type));
                    continue;
                }
                try {
                    for (AudioItem item : readPlaylistFile(files[i], entry(titles, i), entry(descriptions, i), type)) {
                        playlist.add(item);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    // One unreadable playlist file fails the whole build; the state becomes DONE
                    // unless it was cancelled meanwhile.
                    state = isCancelled() ? State.CANCELLED : State.DONE;
                    return null;
                }
            }
            // readPlaylistFile stops reading once cancelled and returns a partial list, so this
            // check drops the partly built playlist.
            if (isCancelled()) {
                return null;
            }
            state = State.DONE;
            return playlist;
        }

        /**
         * The entries of an .m3u (one URL a line, #EXTINF:length,title before it) or a .pls
         * (FileN=, TitleN=) file, each of the type given for the file. Relative entries are
         * resolved against the file's URL.
         */
        private List<AudioItem> readPlaylistFile(String url, String title, String description, AudioItem.TrackType type) throws IOException {
            URL fileUrl = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) fileUrl.openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try {
                // Integer division keeps only the hundreds digit, so any 2xx status passes and
                // everything else throws.
                if (connection.getResponseCode() / 100 != 2) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
                }
                List<AudioItem> result = new ArrayList<AudioItem>();
                // The N of each .pls FileN entry, and the TitleN values by N
                Map<AudioItem, String> plsNumbers = new HashMap<AudioItem, String>();
                Map<String, String> plsTitles = new HashMap<String, String>();
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                String entryTitle = null;
                String line;
                // Reading stops at the end of the file or once the expander is cancelled.
                while ((line = reader.readLine()) != null && !isCancelled()) {
                    // a UTF-8 byte order mark may open the file
                    line = line.replace("\uFEFF", "").trim();
                    // The text after the first '='; a line without '=' gives the whole line, since
                    // indexOf returns -1 and -1 + 1 = 0.
                    String value = line.substring(line.indexOf('=') + 1).trim();
                    if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        // "#EXTINF:245,Artist - Song" gives the title "Artist - Song" for the next
                        // URL line only.
                        entryTitle = comma >= 0 ? line.substring(comma + 1).trim() : null;
                    } else if (line.matches("(?i)file\\d+=.*")) {
                        AudioItem item = new AudioItem(null, description, resolve(fileUrl, value), type);
                        plsNumbers.put(item, line.substring(4, line.indexOf('=')));
                        result.add(item);
                    } else if (line.matches("(?i)title\\d+=.*")) {
                        // "Title2=Song" is stored under "2", so it matches File2 after all lines
                        // are read.
                        plsTitles.put(line.substring(5, line.indexOf('=')), value);
                    } else if (line.length() > 0 && !line.startsWith("#") && !line.startsWith("[")
                            && !line.matches("(?i)(length\\d+|numberofentries|version)=.*")) {
                        // Lines that are empty, start with '#' or '[', or hold Length,
                        // NumberOfEntries or Version keys add no row; any other line is an .m3u
                        // URL, and it uses up the pending #EXTINF title.
                        result.add(new AudioItem(entryTitle, description, resolve(fileUrl, line), type));
                        entryTitle = null;
                    }
                }
                for (int i = 0; i < result.size(); i++) {
                    AudioItem item = result.get(i);
                    // A missing or empty title falls back to the .pls TitleN value, then to the
                    // file's title numbered by position, such as "Radio 1", "Radio 2", "Radio 3"
                    // for three untitled entries.
                    if (item.title == null || item.title.length() == 0) {
                        String plsTitle = plsTitles.get(plsNumbers.get(item));
                        item.title = plsTitle != null ? plsTitle : result.size() > 1 ? title + " " + (i + 1) : title;
                    }
                }
                return result;
            } finally {
                connection.disconnect();
            }
        }

        private static String resolve(URL base, String entry) {
            try {
                return new URL(base, entry).toString();
            } catch (MalformedURLException e) {
                return entry;
            }
        }
    }
}
