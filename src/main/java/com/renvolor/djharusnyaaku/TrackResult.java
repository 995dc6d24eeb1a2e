package com.renvolor.djharusnyaaku;

/**
 * A track that TrackLoader found playable: the item and the source to play, its downloaded file
 * or its URL.
 */
public class TrackResult {
    public final AudioItem item;
    public final String source;

    public TrackResult(AudioItem item, String source) {
        this.item = item;
        this.source = source;
    }
}
