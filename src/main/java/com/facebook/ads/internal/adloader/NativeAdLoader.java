/*
 * Loads native ads through a NativeAdAdapter and forwards each adapter callback to the loader's
 * listener. On success the adapter is stored in adAdapter, which show later casts and displays.
 * Unlike the interstitial loader there is no timeout, stale-adapter check or tracking URL firing
 * here. Errors go through onFailure, which consults AdRequestValidator first.
 */
package com.facebook.ads.internal.adloader;

import android.content.Context;
import android.view.View;

import com.facebook.ads.AdError;
import com.facebook.ads.listeners.NativeAdEventListener;
import com.facebook.ads.internal.adapters.AdAdapter;
import com.facebook.ads.internal.adapters.NativeAdAdapter;
import com.facebook.ads.internal.adrequest.AdRequestConfig;
import com.facebook.ads.internal.adrequest.AdTrackingUrls;
import com.facebook.ads.internal.protocol.AdLoadError;

import java.util.Map;

public class NativeAdLoader extends BaseAdLoader {
    public NativeAdLoader(Context context, AdLoaderListener listener) {
        super(context, listener);
    }

    /**
     * The cast fails with ClassCastException if adAdapter holds a non-native adapter, and no
     * readiness check precedes showAd.
     */
    @Override
    protected void show() {
        ((NativeAdAdapter) adAdapter).showAd();
    }

    @Override
    protected void loadAd(
            AdAdapter adapter,
            final AdRequestConfig config,
            final AdTrackingUrls trackingUrls,
            final Map<String, Object> extraRequestData) {
        ((NativeAdAdapter) adapter).loadAd(
                context,
                new NativeAdEventListener() {
                    @Override
                    public void onAdLoaded(NativeAdAdapter adapter) {
                        adAdapter = adapter;
                        // loading is cleared here before the listener is notified, so the listener
                        // already observes a finished load.
                        loading = false;
                        listener.onAdLoaded(adapter);
                    }

                    @Override
                    public void onAdViewReady(NativeAdAdapter adapter, View adView) {
                        listener.onAdViewReady(adView);
                    }

                    @Override
                    public void onAdError(NativeAdAdapter adapter, AdError adError) {
                        // The adapter's AdError becomes an AdLoadError with the same code and
                        // message, and loading finishes.
                        onFailure(new AdLoadError(adError.getErrorCode(), adError.getErrorMessage()));
                    }

                    @Override
                    public void onAdClicked(NativeAdAdapter adapter) {
                        // Clicks, impressions and leaving the app are forwarded on every call,
                        // with no once-only flag and no null check on listener.
                        listener.onAdClicked();
                    }

                    @Override
                    public void onAdImpression(NativeAdAdapter adapter) {
                        listener.onAdImpression();
                    }

                    @Override
                    public void onAdLeftApplication(NativeAdAdapter adapter) {
                        listener.onAdLeftApplication();
                    }
                },
                extraRequestData,
                adData,
                AdSettings.viewTraversalPredicate
        );
    }

    @Override
    protected void onFailure(String reason) {
        // Same precedence as the interstitial loader, though validated with a different argument
        // list: a non-null result replaces the string reason.
        AdLoadError error = AdRequestValidator.validate(context, 0);
        if (error != null) {
            onFailure(error);
        } else {
            super.onFailure(reason);
        }
    }
}
