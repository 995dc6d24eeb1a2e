package com.renvolor.djharusnyaaku;

/**
 * The cache's record of one track: its download status and progress, the path of its file, and a
 * flag that is set while that file holds the downloaded track.
 */
public class CacheItem {
    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public Status status = Status.READY;
    public int progress;
    public String path = "";
    public boolean flag;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
