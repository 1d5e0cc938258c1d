/*
 * generateViewId returns ids that do not collide with the resource ids generated at build time.
 */
package com.facebook.ads.internal.w.b;

import android.view.View;

public class ViewUtils {
    /**
     * Gives the view a new id that no other view holds.
     */
    public static void assignUniqueId(View view) {
        view.setId(View.generateViewId());
    }
}
