package com.facebook.ads.internal.protocol;

import com.facebook.ads.AdError;

/**
 * Why a load failed, as the loaders hand it to their listener.
 */
public class AdLoadError {
    private final int errorCode;
    private final String errorMessage;

    public AdLoadError(AdErrorType type, String errorMessage) {
        this(type.getErrorCode(), errorMessage);
    }

    public AdLoadError(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public AdError getAdError() {
        return new AdError(errorCode, errorMessage);
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
