package com.facebook.ads.internal.w.b;

import com.facebook.ads.internal.w.i.b;

import java.util.Map;

/**
 * Reads the lock screen state from the metadata of {@link b#a}.
 */
public class z {
    /**
     * @return whether the keyguard is locked and the ad's window is not shown over it
     */
    public static boolean b(Map<String, String> metadata) {
        return isKeyguardLocked(metadata) && !isShownWhenLocked(metadata);
    }

    /**
     * @return whether the keyguard is locked and the ad's window is shown over it
     */
    public static boolean a(Map<String, String> metadata) {
        return isKeyguardLocked(metadata) && isShownWhenLocked(metadata);
    }

    private static boolean isKeyguardLocked(Map<String, String> metadata) {
        return Boolean.parseBoolean(metadata.get(b.KEYGUARD_LOCKED));
    }

    private static boolean isShownWhenLocked(Map<String, String> metadata) {
        return Boolean.parseBoolean(metadata.get(b.SHOW_WHEN_LOCKED));
    }
}
