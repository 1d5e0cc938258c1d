/*
 * Asks PowerManager whether the device is interactive; this says nothing about whether the
 * keyguard is locked.
 */
package com.facebook.ads.internal.w.i;

import android.content.Context;
import android.os.PowerManager;

public class ScreenUtils {
    /**
     * @return whether the screen is interactive
     */
    public static boolean isInteractive(Context context) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return powerManager.isInteractive();
    }
}
