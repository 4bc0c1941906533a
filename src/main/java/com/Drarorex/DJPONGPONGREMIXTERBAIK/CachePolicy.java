package com.Drarorex.DJPONGPONGREMIXTERBAIK;

/**
 * Whether cached files are used and downloads may run. The app has no setting for either, so both
 * are on.
 */
public final class CachePolicy
{
    private static final boolean CACHE_ENABLED = true;
    private static final boolean DOWNLOAD_ALLOWED = true;

    private CachePolicy() {
    }

    public static boolean isCacheEnabled() {
        return CACHE_ENABLED;
    }

    public static boolean isDownloadAllowed() {
        return DOWNLOAD_ALLOWED;
    }

    /**
     * Gate for the cache service's downloads and deletes.
     */
    public static boolean isAllowed() {
        return isCacheEnabled() && isDownloadAllowed();
    }
}
