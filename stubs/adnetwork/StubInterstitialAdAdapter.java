// Stand-in for the ad network's interstitial adapter: the real one talks to the ad network, which
// is not rebuilt here. It answers after the delay it is made with: non-empty ad data fills, empty
// data is no fill.
package adnetwork;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.facebook.ads.NativeAdBase;
import com.facebook.ads.internal.adapters.InterstitialAdAdapter;
import com.facebook.ads.internal.adapters.InterstitialAdListener2;
import com.facebook.ads.internal.protocol.AdErrorType;
import com.facebook.ads.internal.protocol.AdLoadError;

import java.util.Map;

public class StubInterstitialAdAdapter implements InterstitialAdAdapter {
    private final long answerDelayMs;
    private InterstitialAdListener2 listener;
    private boolean ready;
    private boolean destroyed;

    /**
     * @param answerDelayMs how long the network takes to answer; 0 answers inside loadAd
     */
    public StubInterstitialAdAdapter(long answerDelayMs) {
        this.answerDelayMs = answerDelayMs;
    }

    @Override
    public void loadAd(Context context, InterstitialAdListener2 listener, String adData,
                       Map<String, Object> extraRequestData,
                       NativeAdBase.ViewTraversalPredicate viewTraversalPredicate) {
        this.listener = listener;
        Runnable answer = () -> {
            if (adData == null || adData.isEmpty()) {
                listener.onAdError(this, new AdLoadError(AdErrorType.NO_FILL, "No fill"));
            } else {
                ready = !destroyed;
                listener.onAdLoaded(this);
            }
        };
        if (answerDelayMs == 0) {
            answer.run();
        } else {
            new Handler(Looper.getMainLooper()).postDelayed(answer, answerDelayMs);
        }
    }

    @Override
    public boolean isAdReady() {
        return ready;
    }

    /** Shows the interstitial, which reports an impression. */
    @Override
    public void show() {
        ready = false;
        listener.onAdImpression(this);
    }

    /** The user taps the interstitial. */
    public void click() {
        listener.onAdClicked(this);
    }

    /** @return whether the loader destroyed this adapter */
    public boolean isDestroyed() {
        return destroyed;
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        ready = false;
    }
}
