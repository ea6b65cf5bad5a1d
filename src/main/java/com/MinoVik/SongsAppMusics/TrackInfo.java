package com.MinoVik.SongsAppMusics;

/**
 * The tags of a track shown in the track-info dialog besides its title and description.
 */
public class TrackInfo {
    public String artist;
    public String album;
    public String year;
}
