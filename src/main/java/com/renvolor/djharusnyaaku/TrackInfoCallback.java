package com.renvolor.djharusnyaaku;

/**
 * Receives a track's tags on the main thread, or null when the track has none.
 */
public interface TrackInfoCallback {
    void onTrackInfo(TrackInfo info);
}
