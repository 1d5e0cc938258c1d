/*
 * Both checks read the same two metadata keys and split the locked case: with the keyguard locked,
 * exactly one of them is true, and with it unlocked, both are false.
 */
package com.facebook.ads.internal.w.b;

import com.facebook.ads.internal.w.i.LockScreenMetadata;

import java.util.Map;

/**
 * Reads the lock screen state from the metadata of {@link LockScreenMetadata#collect}.
 */
public class LockScreenUtils {
    /**
     * @return whether the keyguard is locked and the ad's window is not shown over it
     */
    public static boolean isObstructedByKeyguard(Map<String, String> metadata) {
        return isKeyguardLocked(metadata) && !isShownWhenLocked(metadata);
    }

    /**
     * @return whether the keyguard is locked and the ad's window is shown over it
     */
    public static boolean isShownOverLockScreen(Map<String, String> metadata) {
        return isKeyguardLocked(metadata) && isShownWhenLocked(metadata);
    }

    private static boolean isKeyguardLocked(Map<String, String> metadata) {
        // parseBoolean is true only for the text true in any case; a missing key gives null and
        // parses as false, so an empty map reads as unlocked.
        return Boolean.parseBoolean(metadata.get(LockScreenMetadata.KEYGUARD_LOCKED));
    }

    private static boolean isShownWhenLocked(Map<String, String> metadata) {
        return Boolean.parseBoolean(metadata.get(LockScreenMetadata.SHOW_WHEN_LOCKED));
    }
}
