package com.facebook.ads.internal.adapters;

/**
 * An adapter renders one ad for an ad network.
 */
public interface AdAdapter {
    /**
     * Releases the adapter; it is not used after this.
     */
    void onDestroy();
}
