/*
 * Holds the outcome of one viewability check: a state, the visible fraction and string extras. The
 * shorter constructors default the fraction to 0 and the extras to an empty map.
 */
package com.facebook.ads.internal.viewability;

import java.util.HashMap;
import java.util.Map;

import unnamed.ViewabilityState;

public class ViewabilityResult {
    private ViewabilityState state;
    private float visibleFraction;
    private Map<String, String> extras;

    public ViewabilityResult(ViewabilityState state) {
        this(state, 0);
    }

    public ViewabilityResult(ViewabilityState state, float visibleFraction) {
        this(state, visibleFraction, null);
    }

    public ViewabilityResult(ViewabilityState state, float visibleFraction, Map<String, String> extras) {
        this.state = state;
        this.visibleFraction = visibleFraction;
        // A null map is replaced with a new empty one, so getExtras never returns null.
        if (extras != null) {
            this.extras = extras;
        } else {
            this.extras = new HashMap<>();
        }
    }

    public boolean isViewable() {
        // Only IS_VIEWABLE counts as viewable; every other state, including UNKNOWN, does not.
        return state == ViewabilityState.IS_VIEWABLE;
    }

    public int getStateCode() {
        return state.getCode();
    }

    public float getVisibleFraction() {
        return visibleFraction;
    }

    public Map<String, String> getExtras() {
        return extras;
    }
}
