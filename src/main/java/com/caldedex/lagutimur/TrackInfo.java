package com.caldedex.lagutimur;

/**
 * The tag fields of a track that the track-info dialogs show.
 */
public class TrackInfo {
    public String artist;
    public String album;
    public String year;
    public String genre;

    public TrackInfo(String artist, String album, String year, String genre) {
        this.artist = artist;
        this.album = album;
        this.year = year;
        this.genre = genre;
    }
}
