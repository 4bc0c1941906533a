package com.Drarorex.DJPONGPONGREMIXTERBAIK;

/**
 * Implemented by AudioCacheService. Its listener receives every item state change of the current
 * cache map.
 */
public interface CacheBinding
{
    interface CacheStatusListener {
        void onStatusChanged(String filename, CacheItem.CacheState state);
    }
}
