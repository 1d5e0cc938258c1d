/*
 * Codes come from ordinal, so adding or moving a constant renumbers every one after it; UNKNOWN is
 * 0 and IS_VIEWABLE is 15.
 */
package unnamed;

/**
 * The outcome of one viewability check. A state's code is its position here.
 */
public enum ViewabilityState {
    UNKNOWN,
    AD_IS_NULL,
    INVALID_PARENT,
    INVALID_WINDOW,
    INVALID_DIMENSIONS,
    AD_IS_TRANSPARENT,
    AD_IS_NOT_VISIBLE,
    AD_INSUFFICIENT_VISIBLE_AREA,
    AD_OFFSCREEN_HORIZONTALLY,
    AD_OFFSCREEN_TOP,
    AD_OFFSCREEN_BOTTOM,
    SCREEN_NOT_INTERACTIVE,
    AD_IS_OBSTRUCTED_BY_KEYGUARD,
    AD_IN_LOCKSCREEN,
    AD_IS_NOT_IN_ACTIVITY,
    IS_VIEWABLE;

    public int getCode() {
        return ordinal();
    }
}
