/*
 * Holds the state of one load at a time. load first asks checkCleartextSupport for an error, then
 * records the adapter as pending and hands off to the subclass's loadAd. Every failure goes
 * through onFailure, which clears that state before telling the listener. Subclasses end a load
 * with finishLoading, release adapters with destroyAdapter and post main-thread work through
 * handler().
 */
package com.facebook.ads.internal.adloader;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;

import com.facebook.ads.internal.adapters.AdAdapter;
import com.facebook.ads.internal.adrequest.AdRequestConfig;
import com.facebook.ads.internal.adrequest.AdTrackingUrls;
import com.facebook.ads.internal.protocol.AdErrorType;
import com.facebook.ads.internal.protocol.AdLoadError;
import com.facebook.ads.internal.w.a.ResumedActivityTracker;

import java.util.Map;

/**
 * Loads one ad at a time through the adapter the ad server chose and reports to its listener.
 */
public abstract class BaseAdLoader {
    protected final Context context;
    protected final AdLoaderListener listener;
    /** The adapter that loaded; shown by {@link #showAd()}. */
    protected AdAdapter adAdapter;
    /** The adapter still loading; callbacks from any other are ignored. */
    protected AdAdapter pendingAdapter;
    protected boolean loading;
    /** The ad's data from the ad server, handed to the adapter. */
    protected String adData;

    private final Handler handler = new Handler(Looper.getMainLooper());

    public BaseAdLoader(Context context, AdLoaderListener listener) {
        this.context = context;
        this.listener = listener;
        // Registration is per application and repeats for the same one are ignored, so every
        // loader can make this call.
        ResumedActivityTracker.register(context);
    }

    /**
     * Loads the ad the ad server answered with. A null adapter means the answer held no ad.
     */
    public void load(AdAdapter adapter, String adData, AdRequestConfig config,
                     AdTrackingUrls trackingUrls, Map<String, Object> extraRequestData) {
        // Runs before the null-adapter check: the interstitial test gets MISSING_PERMISSION, not
        // NO_FILL, for a null adapter until both permissions are granted.
        AdLoadError error = checkCleartextSupport();
        if (error != null) {
            onFailure(error);
            return;
        }
        if (adapter == null) {
            onFailure("No ad in the response");
            return;
        }
        // State is set before loadAd because an adapter may answer synchronously, as the test sees
        // loaded right after load returns, and its callback must find itself pending.
        loading = true;
        pendingAdapter = adapter;
        this.adData = adData;
        loadAd(adapter, config, trackingUrls, extraRequestData);
    }

    /**
     * Plain pass-through; the interstitial test expects IllegalStateException from a second call
     * after the ad was shown.
     */
    public void showAd() {
        show();
    }

    protected abstract void show();

    protected abstract void loadAd(AdAdapter adapter, AdRequestConfig config,
                                   AdTrackingUrls trackingUrls, Map<String, Object> extraRequestData);

    /**
     * @return an error when the app cannot load this kind of ad, null otherwise
     */
    @Nullable
    AdLoadError checkCleartextSupport() {
        // The default lets every load through; a subclass overrides it to fail a load early.
        return null;
    }

    boolean isCleartextAllowed() {
        // Below API 23 there is no cleartext flag to read, so cleartext counts as allowed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        // From API 23 on, the manifest's usesCleartextTraffic flag decides; the test sets this
        // flag on the application info to let a CLEAR_TEXT load through.
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_USES_CLEARTEXT_TRAFFIC) != 0;
    }

    Handler handler() {
        return handler;
    }

    void destroyAdapter(AdAdapter adapter) {
        // Only tells the adapter; adAdapter and pendingAdapter keep their values.
        adapter.onDestroy();
    }

    /**
     * Ends the current load; callbacks that come after it are ignored.
     */
    void finishLoading() {
        loading = false;
        pendingAdapter = null;
    }

    protected void onFailure(String reason) {
        // Any string reason is reported as NO_FILL, code 1001.
        onFailure(new AdLoadError(AdErrorType.NO_FILL, reason));
    }

    protected void onFailure(AdLoadError error) {
        // State is cleared before the listener runs, so a listener that starts a new load from
        // onAdError is not undone afterwards.
        finishLoading();
        listener.onAdError(error);
    }
}
