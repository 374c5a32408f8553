package com.caldedex.lagutimur;

/**
 * Something that tells of status changes of cached items.
 */
public interface CacheStatusNotifier {
    interface StatusCallback {
        void onStatusChanged(String fromUri, CacheItem.CacheState status);
    }
}
