/*
 * Interstitial adapter contract: loadAd gets the ad data and a listener that receives the adapter
 * back on each event, and isAdReady tells whether show may be called.
 */
package com.facebook.ads.internal.adapters;

import android.content.Context;

import com.facebook.ads.NativeAdBase;

import java.util.Map;

public interface InterstitialAdAdapter extends AdAdapter {
    /**
     * Note the order, adData before extraRequestData, the reverse of NativeAdAdapter.loadAd.
     */
    void loadAd(Context context, InterstitialAdListener2 listener, String adData,
                Map<String, Object> extraRequestData,
                NativeAdBase.ViewTraversalPredicate viewTraversalPredicate);

    /**
     * @return whether the ad is loaded and not yet shown
     */
    boolean isAdReady();

    /**
     * Displays the loaded ad.
     */
    void show();
}
