/*
 * Builds its AdError from either an AdErrorType's code or a raw int, so a code outside the enum
 * can also be carried; the message passes through unchanged.
 */
package com.facebook.ads.internal.protocol;

import com.facebook.ads.AdError;

/**
 * Why a load failed, as the loaders hand it to their listener.
 */
public class AdLoadError {
    private final AdError adError;

    public AdLoadError(AdErrorType type, String errorMessage) {
        this(type.getErrorCode(), errorMessage);
    }

    public AdLoadError(int errorCode, String errorMessage) {
        this.adError = new AdError(errorCode, errorMessage);
    }

    public AdError getAdError() {
        return adError;
    }

    public String getErrorMessage() {
        return adError.getErrorMessage();
    }
}
