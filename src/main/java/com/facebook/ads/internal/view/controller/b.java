/*
 * Keeps the checker and, from its constructor, posts a StartViewabilityChecksRunnable to the ad
 * view. When the view runs that post, the static startViewabilityChecks calls the private one,
 * which calls start on the checker, so each b starts its checker at most once.
 */
package com.facebook.ads.internal.view.controller;

import android.view.View;

import com.facebook.ads.internal.viewability.ViewabilityChecker;

/**
 * Controls an ad view: once the view is attached, it starts the view's viewability checks.
 */
public class b {
    private final ViewabilityChecker viewabilityChecker;

    public b(View adView, ViewabilityChecker viewabilityChecker) {
        this.viewabilityChecker = viewabilityChecker;
        // A view runs what is posted to it only once it is attached to a window.
        adView.post(new StartViewabilityChecksRunnable(this));
    }

    static void startViewabilityChecks(b controller) {
        controller.startViewabilityChecks();
    }

    private void startViewabilityChecks() {
        viewabilityChecker.start();
    }
}
