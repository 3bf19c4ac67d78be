package com.mivorio.dev679314.app844633;

/**
 * What the audio cache offers the components bound to it.
 */
public interface CacheBinding {

    /**
     * Told when a cache item's status changes.
     */
    interface Callback {
        /**
         * Gets the new status of the item that file names.
         */
        void onStatusChanged(String file, CacheItem.Status status);
    }
}
