/*
 * Native adapter callbacks; beside load, error, click and impression it adds onAdViewReady and
 * onAdLeftApplication, and errors arrive as a plain AdError.
 */
package com.facebook.ads.listeners;

import android.view.View;

import com.facebook.ads.AdError;
import com.facebook.ads.internal.adapters.NativeAdAdapter;

/**
 * What a native adapter reports while it loads and shows its ad.
 */
public interface NativeAdEventListener {
    void onAdLoaded(NativeAdAdapter adapter);

    void onAdViewReady(NativeAdAdapter adapter, View adView);

    void onAdError(NativeAdAdapter adapter, AdError adError);

    void onAdClicked(NativeAdAdapter adapter);

    void onAdImpression(NativeAdAdapter adapter);

    void onAdLeftApplication(NativeAdAdapter adapter);
}
