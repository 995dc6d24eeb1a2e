package com.renvolor.djharusnyaaku;

/**
 * One track of a playlist. path names the downloaded copy, and is empty when there is none.
 */
public class AudioItem {
    /** The track type of an endless stream, which has no tags to read. */
    static final String TYPE_STREAM = "stream";

    public String title = "";
    public String url = "";
    public String path = "";
    public String description = "";
    public String type = "";
}
