package com.caldedex.lagutimur;

/**
 * One track of a playlist: its file (a path or URL), title, description and type from the
 * playlist's arrays, and its duration, empty until known.
 */
public class AudioItem {
    public String file;
    public String title;
    public String description;
    public String type;
    public String duration = "";

    public AudioItem(String file, String title, String description, String type) {
        this.file = file;
        this.title = title;
        this.description = description;
        this.type = type;
    }
}
