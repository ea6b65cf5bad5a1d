package com.MinoVik.SongsAppMusics;

/**
 * What a live stream's server reports on its status page: whether the stream is up, its
 * listener counts, its bitrate and the title now playing.
 */
public class TrackMetadata {
    private static final TrackMetadata EMPTY = new TrackMetadata();

    /** Non-zero while the server has a source connected. */
    public int serverStatus;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    /** In kbit/s. */
    public int bitrate;
    String streamTitle = "";

    /** The title now playing; "" when the server gives none. */
    public String getStreamTitle() {
        return streamTitle;
    }

    /** The one shared "nothing known" instance; callers compare against it by reference. */
    public static TrackMetadata empty() {
        return EMPTY;
    }
}
