/*
 * Loads an interstitial ad through an InterstitialAdAdapter, races the load against a timeout
 * posted on the loader's handler, and reports the outcome to the request tracking URLs. loadAd
 * posts the timeout first and then starts the adapter load with a listener. onAdLoaded and
 * onAdError both remove the pending timeout, and the listener's reported flag lets those two
 * callbacks fire request URLs at most once between them. The loaded adapter is stored in
 * adAdapter, which show later casts and displays. Impression and click callbacks fire their own
 * tracking URLs once per load.
 */
package com.facebook.ads.internal.adloader;

import android.content.Context;
import android.support.annotation.Nullable;

import com.facebook.ads.NativeAdBase;
import com.facebook.ads.internal.adapters.AdAdapter;
import com.facebook.ads.internal.adapters.InterstitialAdAdapter;
import com.facebook.ads.internal.adapters.InterstitialAdListener2;
import com.facebook.ads.internal.adrequest.AdEventType;
import com.facebook.ads.internal.adrequest.AdRequestConfig;
import com.facebook.ads.internal.adrequest.AdTrackingUrls;
import com.facebook.ads.internal.protocol.AdErrorType;
import com.facebook.ads.internal.protocol.AdLoadError;
import com.facebook.ads.internal.textsupport.TextSupportMode;
import com.facebook.ads.internal.util.network.UrlFireTask;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class InterstitialAdLoader extends BaseAdLoader {
    public InterstitialAdLoader(Context context, AdLoaderListener listener) {
        super(context, listener);
    }

    /**
     * Returns an error only when a text support mode is set, is not NONE, and cleartext is not
     * allowed; a null mode or NONE skips the isCleartextAllowed call and yields null.
     */
    @Nullable
    @Override
    AdLoadError checkCleartextSupport() {
        if (AdSettings.textSupportMode != null &&
                AdSettings.textSupportMode != TextSupportMode.NONE &&
                !isCleartextAllowed()) {
            return new AdLoadError(
                    AdErrorType.CLEAR_TEXT_SUPPORT_NOT_ALLOWED,
                    "");
        }
        return null;
    }

    @Override
    protected void show() {
        // The cast assumes adAdapter holds an interstitial adapter, as onAdLoaded stores it; any
        // other adapter type fails here with ClassCastException before the readiness check.
        InterstitialAdAdapter interstitialAdAdapter = (InterstitialAdAdapter) adAdapter;
        // Showing displays the loaded ad through its adapter. It throws when the adapter is not
        // ready, including after the ad was already displayed.
        if (!interstitialAdAdapter.isAdReady()) {
            throw new IllegalStateException("ad is not ready or already displayed");
        }
        interstitialAdAdapter.show();
    }

    @Override
    protected void loadAd(
            AdAdapter adapter,
            final AdRequestConfig config,
            final AdTrackingUrls trackingUrls,
            final Map<String, Object> extraRequestData) {
        final InterstitialAdAdapter interstitialAdAdapter = (InterstitialAdAdapter) adapter;
        // Captured once per load, so every delay below is elapsed milliseconds from here: a start
        // at 1000 and a callback at 1350 report delay "350".
        final long startTime = System.currentTimeMillis();
        // Reports a timeout to the request tracking URLs when the adapter does not answer in time.
        final Runnable timeoutRunnable = new Runnable() {
            @Override
            public void run() {
                // The timeout reports error -1 with message timeout; it cannot consult the
                // reported flag, which lives on the listener created below.
                destroyAdapter(interstitialAdAdapter);
                Map<String, String> timeoutEventData = new HashMap<>();
                timeoutEventData.put("delay", String.valueOf(System.currentTimeMillis() - startTime));
                timeoutEventData.put("error", "-1");
                timeoutEventData.put("msg", "timeout");

                List<String> fallbackRequestUrls = trackingUrls.get(AdEventType.REQUEST);
                // A null or empty URL list skips firing, but finishLoading still runs.
                if (fallbackRequestUrls != null && !fallbackRequestUrls.isEmpty()) {
                    for (String url : fallbackRequestUrls) {
                        // Each URL gets its own UrlFireTask, and all of them share the same event
                        // map.
                        new UrlFireTask(context, timeoutEventData).execute(url);
                    }
                }

                finishLoading();
            }
        };

        // Posted before the adapter load starts, so a callback that arrives during loadAd can
        // already remove it.
        handler().postDelayed(timeoutRunnable, config.getSettings().getTimeoutMs());
        interstitialAdAdapter.loadAd(
                context,
                new InterstitialAdListener2() {
                    // Per-load flags on this listener instance: reported covers request URLs from
                    // both the success and the error callback, so only the first outcome is
                    // reported; the other two limit impression and click URLs to one firing each.
                    boolean reported = false;
                    boolean impressionLogged = false;
                    boolean clickLogged = false;

                    @Override
                    public void onAdLoaded(InterstitialAdAdapter adapter) {
                        // Ignore callbacks from an adapter that is no longer the current one.
                        if (adapter != pendingAdapter) return;
                        handler().removeCallbacks(timeoutRunnable);
                        // Only the URL firing is guarded by reported; a repeated onAdLoaded still
                        // replaces adAdapter and notifies the listener again.
                        adAdapter = adapter;
                        listener.onAdLoaded(adapter);
                        if (!reported) {
                            reported = true;
                            Map<String, String> successEventData = new HashMap<>();
                            successEventData.put("delay", String.valueOf(System.currentTimeMillis() - startTime));

                            List<String> requestUrls = trackingUrls.get(AdEventType.REQUEST);
                            if (requestUrls != null && !requestUrls.isEmpty()) {
                                for (String url : requestUrls) {
                                    new UrlFireTask(context, successEventData).execute(url);
                                }
                            }
                        }
                    }

                    @Override
                    public void onAdError(InterstitialAdAdapter adapter, AdLoadError adError) {
                        // Same stale-adapter guard as onAdLoaded, so a late error from a replaced
                        // adapter neither cancels the timeout nor ends loading.
                        if (adapter != pendingAdapter) return;
                        // Cancelling the timeout keeps its own destroy, request-URL firing and
                        // finishLoading from following this error's.
                        handler().removeCallbacks(timeoutRunnable);
                        destroyAdapter(adapter);

                        if (!reported) {
                            reported = true;
                            Map<String, String> errorEventData = new HashMap<>();
                            errorEventData.put("delay", String.valueOf(System.currentTimeMillis() - startTime));
                            errorEventData.put("error", String.valueOf(adError.getAdError().getErrorCode()));
                            // String.valueOf turns a null message into the text "null" rather than
                            // failing.
                            errorEventData.put("msg", String.valueOf(adError.getErrorMessage()));

                            List<String> fallbackRequestUrls = trackingUrls.get(AdEventType.REQUEST);
                            if (fallbackRequestUrls != null && !fallbackRequestUrls.isEmpty()) {
                                for (String url : fallbackRequestUrls) {
                                    new UrlFireTask(context, errorEventData).execute(url);
                                }
                            }
                        }

                        // Unlike the reported block, finishLoading runs on every accepted error.
                        finishLoading();
                    }

                    @Override
                    public void onAdImpression(InterstitialAdAdapter adapter) {
                        // Impression and click callbacks skip the pendingAdapter check and fire
                        // their URLs with no event data; the flags stop repeats, so a second click
                        // still reaches the listener but fires no URL.
                        if (!impressionLogged) {
                            impressionLogged = true;
                            List<String> impressionUrls = trackingUrls.get(AdEventType.IMPRESSION);
                            if (impressionUrls != null && !impressionUrls.isEmpty()) {
                                for (String url : impressionUrls) {
                                    new UrlFireTask(context, null).execute(url);
                                }
                            }
                        }
                    }

                    @Override
                    public void onAdClicked(InterstitialAdAdapter adapter) {
                        if (!clickLogged) {
                            clickLogged = true;
                            List<String> clickUrls = trackingUrls.get(AdEventType.CLICK);
                            if (clickUrls != null && !clickUrls.isEmpty()) {
                                for (String url : clickUrls) {
                                    new UrlFireTask(context, null).execute(url);
                                }
                            }
                        }
                        // The listener is null-checked only here; the load callbacks call it
                        // directly.
                        if (listener != null) {
                            listener.onAdClicked();
                        }
                    }
                },
                adData,
                extraRequestData,
                NativeAdBase.getViewTraversalPredicate());
    }

    @Override
    protected void onFailure(String reason) {
        // A validation error takes precedence: it goes to the AdLoadError overload and the string
        // reason is dropped; only a null result falls back to the base handling.
        AdLoadError error = AdRequestValidator.validate(context, 0, 1);
        if (error != null) {
            onFailure(error);
        } else {
            super.onFailure(reason);
        }
    }
}
