/*
 * Each switch is a boolean key in one private SharedPreferences file and is read fresh on every
 * call, so a value written to the file applies to the next check. A missing key falls back to its
 * default: the legacy area check is off, and the in-activity, activity-area and lock-screen checks
 * are on.
 */
package com.facebook.ads.internal.r;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The viewability switches, read from the app's SharedPreferences file {@link #PREFERENCES}.
 */
public class ViewabilityConfig {
    public static final String PREFERENCES = "com.facebook.ads.viewability";
    public static final String LEGACY_AREA_CHECK = "legacy_area_check";
    public static final String CHECK_IN_ACTIVITY = "check_in_activity";
    public static final String CHECK_ACTIVITY_AREA = "check_activity_area";
    public static final String LOCKSCREEN_NOT_VIEWABLE = "lockscreen_not_viewable";

    /**
     * @return whether only the legacy visible area check runs, not the on-screen position checks
     */
    public static boolean isLegacyAreaCheckOnly(Context context) {
        return get(context, LEGACY_AREA_CHECK, false);
    }

    /**
     * @return whether the ad must be in the resumed activity
     */
    public static boolean isInActivityCheckEnabled(Context context) {
        return get(context, CHECK_IN_ACTIVITY, true);
    }

    /**
     * @return whether enough of the ad's area must be visible in the resumed activity
     */
    public static boolean isActivityAreaCheckEnabled(Context context) {
        return get(context, CHECK_ACTIVITY_AREA, true);
    }

    /**
     * @return whether an ad shown over the lock screen counts as not viewable
     */
    public static boolean isLockScreenNotViewable(Context context) {
        return get(context, LOCKSCREEN_NOT_VIEWABLE, true);
    }

    /**
     * getSharedPreferences hands back the process's single instance for this name, so repeated
     * reads do not reopen the file; a key stored with a non-boolean value makes getBoolean throw
     * ClassCastException.
     */
    private static boolean get(Context context, String key, boolean defaultValue) {
        SharedPreferences preferences =
                context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        return preferences.getBoolean(key, defaultValue);
    }
}
