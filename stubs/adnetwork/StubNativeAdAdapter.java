// Stand-in for the ad network's native adapter: the real one talks to the ad network, which is not
// rebuilt here. Non-empty ad data fills with a plain TextView of that data; empty data is no fill.
package adnetwork;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.facebook.ads.AdError;
import com.facebook.ads.NativeAdBase;
import com.facebook.ads.internal.adapters.NativeAdAdapter;
import com.facebook.ads.internal.protocol.AdErrorType;
import com.facebook.ads.listeners.NativeAdEventListener;

import java.util.Map;

public class StubNativeAdAdapter implements NativeAdAdapter {
    private NativeAdEventListener listener;

    @Override
    public void loadAd(Context context, NativeAdEventListener listener,
                       Map<String, Object> extraRequestData, String adData,
                       NativeAdBase.ViewTraversalPredicate viewTraversalPredicate) {
        this.listener = listener;
        if (adData == null || adData.isEmpty()) {
            listener.onAdError(this, new AdError(AdErrorType.NO_FILL.getErrorCode(), "No fill"));
            return;
        }
        listener.onAdLoaded(this);
        TextView adView = new TextView(context);
        adView.setText(adData);
        adView.setOnClickListener((View view) -> {
            listener.onAdClicked(this);
            listener.onAdLeftApplication(this);
        });
        listener.onAdViewReady(this, adView);
    }

    @Override
    public void showAd() {
        listener.onAdImpression(this);
    }

    @Override
    public void onDestroy() {
    }
}
