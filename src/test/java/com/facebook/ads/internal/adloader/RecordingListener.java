/*
 * Listener double for the loader tests: each callback appends a fixed tag to events and keeps what
 * it was handed, so a test can check both the order of the calls and their arguments.
 */
package com.facebook.ads.internal.adloader;

import android.view.View;

import com.facebook.ads.internal.adapters.AdAdapter;
import com.facebook.ads.internal.protocol.AdLoadError;

import java.util.ArrayList;
import java.util.List;

/** Records what a loader reports, in order. */
class RecordingListener implements AdLoaderListener {
    final List<String> events = new ArrayList<>();
    /**
     * Each of these holds only the latest value; a second load overwrites it, and
     * loadWithoutAdapterReportsValidatorErrorFirst depends on that.
     */
    AdAdapter adapter;
    View adView;
    AdLoadError error;

    @Override
    public void onAdLoaded(AdAdapter adapter) {
        events.add("loaded");
        this.adapter = adapter;
    }

    @Override
    public void onAdViewReady(View adView) {
        events.add("viewReady");
        this.adView = adView;
    }

    @Override
    public void onAdError(AdLoadError error) {
        events.add("error");
        this.error = error;
    }

    @Override
    public void onAdClicked() {
        events.add("clicked");
    }

    @Override
    public void onAdImpression() {
        events.add("impression");
    }

    @Override
    public void onAdLeftApplication() {
        events.add("leftApplication");
    }
}
