/*
 * Keys of AdTrackingUrls: the events a loader can fire tracking URLs for.
 */
package com.facebook.ads.internal.adrequest;

public enum AdEventType {
    REQUEST,
    IMPRESSION,
    CLICK
}
