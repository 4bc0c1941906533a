package com.Drarorex.DJPONGPONGREMIXTERBAIK;

/**
 * One entry of an AudioCacheMap: the cached file's name inside the cache directory, whether the
 * file is downloaded, the item's state and an int value (the screens keep a playback position).
 */
public class CacheItem
{
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
    }

    public String fileName;
    public boolean pinned;
    public CacheState state = CacheState.NONE;
    public int intValue;

    /**
     * A fresh item with no file, not downloaded, in state NONE.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
