/*
 * Unlike the adapter listeners, only onAdLoaded carries an adapter, and errors arrive as
 * AdLoadError wrapping the AdError code and message.
 */
package com.facebook.ads.internal.adloader;

import android.view.View;

import com.facebook.ads.internal.adapters.AdAdapter;
import com.facebook.ads.internal.protocol.AdLoadError;

/**
 * What a loader reports to its caller.
 */
public interface AdLoaderListener {
    void onAdLoaded(AdAdapter adapter);

    void onAdViewReady(View adView);

    void onAdError(AdLoadError error);

    void onAdClicked();

    void onAdImpression();

    void onAdLeftApplication();
}
