package com.renvolor.djharusnyaaku;

/**
 * The tags of a track; a tag the track lacks is empty.
 */
public class TrackInfo {
    public String artist = "";
    public String album = "";
    public String genre = "";
    public String year = "";
}
