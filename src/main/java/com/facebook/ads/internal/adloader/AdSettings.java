/*
 * Static and process-wide, so a value set here holds for every later load until reset, as the
 * test's tearDown does.
 */
package com.facebook.ads.internal.adloader;

import com.facebook.ads.NativeAdBase;
import com.facebook.ads.internal.textsupport.TextSupportMode;

/**
 * Settings the app may set before it loads ads; null until it does.
 */
public class AdSettings {
    public static TextSupportMode textSupportMode;
    public static NativeAdBase.ViewTraversalPredicate viewTraversalPredicate;
}
