/*
 * Reads the keyguard state from KeyguardManager and, for an activity context, its window's
 * FLAG_SHOW_WHEN_LOCKED flag. Both values are stored as the strings true or false under the two
 * keys below, which LockScreenUtils parses back.
 */
package com.facebook.ads.internal.w.i;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.view.WindowManager;

import java.util.HashMap;
import java.util.Map;

/**
 * The lock screen state, as report params.
 */
public class LockScreenMetadata {
    /** Whether the keyguard is locked. */
    public static final String KEYGUARD_LOCKED = "kgl";
    /** Whether the context's activity window is shown over the lock screen. */
    public static final String SHOW_WHEN_LOCKED = "wsl";

    public static Map<String, String> collect(Context context) {
        KeyguardManager keyguardManager =
                (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        // A context that is not an Activity, such as the application, always gives false here,
        // since there is no window to read.
        boolean showWhenLocked = context instanceof Activity &&
                (((Activity) context).getWindow().getAttributes().flags &
                        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED) != 0;
        Map<String, String> metadata = new HashMap<>();
        // String.valueOf gives exactly true or false, the form Boolean.parseBoolean in
        // LockScreenUtils reads back.
        metadata.put(KEYGUARD_LOCKED, String.valueOf(keyguardManager.isKeyguardLocked()));
        metadata.put(SHOW_WHEN_LOCKED, String.valueOf(showWhenLocked));
        return metadata;
    }
}
