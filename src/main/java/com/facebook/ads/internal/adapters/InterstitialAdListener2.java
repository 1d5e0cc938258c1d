/*
 * Every callback carries the reporting adapter, letting a listener compare it with the one it
 * waits for, as BaseAdLoader keeps in pendingAdapter.
 */
package com.facebook.ads.internal.adapters;

import com.facebook.ads.internal.protocol.AdLoadError;

/**
 * What an interstitial adapter reports, each time with itself.
 */
public interface InterstitialAdListener2 {
    void onAdLoaded(InterstitialAdAdapter adapter);

    void onAdError(InterstitialAdAdapter adapter, AdLoadError adError);

    void onAdImpression(InterstitialAdAdapter adapter);

    void onAdClicked(InterstitialAdAdapter adapter);
}
