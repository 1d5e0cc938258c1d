/*
 * Native adapter contract: loadAd reports through a NativeAdEventListener and showAd displays the
 * loaded ad; extraRequestData precedes adData, unlike the interstitial.
 */
package com.facebook.ads.internal.adapters;

import android.content.Context;

import com.facebook.ads.NativeAdBase;
import com.facebook.ads.listeners.NativeAdEventListener;

import java.util.Map;

public interface NativeAdAdapter extends AdAdapter {
    void loadAd(Context context, NativeAdEventListener listener, Map<String, Object> extraRequestData,
                String adData, NativeAdBase.ViewTraversalPredicate viewTraversalPredicate);

    void showAd();
}
