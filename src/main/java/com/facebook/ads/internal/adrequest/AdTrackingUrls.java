package com.facebook.ads.internal.adrequest;

import java.util.HashMap;
import java.util.List;

/**
 * The tracking URLs the ad server gave, by the event that fires them.
 */
public class AdTrackingUrls extends HashMap<AdEventType, List<String>> {
}
