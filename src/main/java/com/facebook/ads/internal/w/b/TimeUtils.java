/*
 * Integer division truncates, so 1999 ms gives 1; a start time in the future gives a negative
 * count.
 */
package com.facebook.ads.internal.w.b;

public class TimeUtils {
    /**
     * @return the whole seconds since the given time, or "0" when it is 0 (never started)
     */
    public static String secondsSince(long startMillis) {
        if (startMillis == 0) {
            return "0";
        }
        return String.valueOf((System.currentTimeMillis() - startMillis) / 1000);
    }
}
