/*
 * Exposes the app's view traversal predicate by reading the static AdSettings field on every call,
 * so a later change there is seen at once, and null means none was set.
 */
package com.facebook.ads;

import android.view.View;

import com.facebook.ads.internal.adloader.AdSettings;

public class NativeAdBase {
    /**
     * Decides which views an adapter walks when it looks through an ad's view hierarchy.
     */
    public interface ViewTraversalPredicate {
        boolean shouldTraverse(View view);
    }

    /**
     * The predicate the app set in {@link AdSettings#viewTraversalPredicate}, or null.
     */
    public static ViewTraversalPredicate getViewTraversalPredicate() {
        return AdSettings.viewTraversalPredicate;
    }
}
