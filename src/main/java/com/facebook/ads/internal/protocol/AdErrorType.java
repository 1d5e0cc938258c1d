/*
 * Each type carries the fixed code AdLoadError puts in its AdError, and tracking hits show it,
 * e.g. error=1001 for NO_FILL.
 */
package com.facebook.ads.internal.protocol;

public enum AdErrorType {
    NO_FILL(1001),
    MISSING_PERMISSION(1002),
    CLEAR_TEXT_SUPPORT_NOT_ALLOWED(1003);

    private final int errorCode;

    AdErrorType(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
