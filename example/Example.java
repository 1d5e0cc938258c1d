/*
 * Builds a visible activity whose content is a FrameLayout and loads two ads into it. The first is
 * a native ad: once its view is ready, showNativeView places it in that layout under a
 * ViewabilityChecker and a b controller. The second is an interstitial whose tracking URLs point
 * at a local TrackingEndpoint. Every loader callback goes through a listener made by printing,
 * which tags each printed line with the ad kind. Robolectric's main looper only moves when idle
 * advances it, so each step is followed by an idle that lets posted work, such as the viewability
 * start, run.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.facebook.ads.internal.adapters.AdAdapter;
import com.facebook.ads.internal.adloader.AdLoaderListener;
import com.facebook.ads.internal.adloader.InterstitialAdLoader;
import com.facebook.ads.internal.adloader.NativeAdLoader;
import com.facebook.ads.internal.adrequest.AdEventType;
import com.facebook.ads.internal.adrequest.AdRequestConfig;
import com.facebook.ads.internal.adrequest.AdTrackingUrls;
import com.facebook.ads.internal.protocol.AdLoadError;
import com.facebook.ads.internal.view.controller.b;
import com.facebook.ads.internal.viewability.ViewabilityChecker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import adnetwork.StubInterstitialAdAdapter;
import adnetwork.StubNativeAdAdapter;
import adnetwork.TrackingEndpoint;

/**
 * Loads, shows and clicks a native and an interstitial ad as an app would, and prints what
 * happens. Robolectric is the host: run it with {@code mvn -B test -Dtest=Example}.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    /**
     * Set in run before the native load, because showNativeView, reached through onAdViewReady,
     * adds the ad view to it.
     */
    private FrameLayout layout;
    /**
     * Replaced on every showNativeView call; the viewability listener reads this field when it
     * fires, so it sees the latest checker.
     */
    private ViewabilityChecker checker;
    /** The checker holds its listener weakly: the caller keeps it. */
    private ViewabilityChecker.ViewabilityListener viewabilityListener;

    /** Puts the native ad's view in the layout, under a viewability checker and the controller. */
    private void showNativeView(View adView) {
        // The listener is created before checker is assigned below, which works because onViewable
        // cannot fire until the checks start, and that start only comes from a post on the view.
        viewabilityListener = new ViewabilityChecker.ViewabilityListener() {
            @Override
            public void onViewable() {
                Map<String, String> params = new HashMap<>();
                checker.addReportParams(params);
                System.out.println("native: viewable " + checker.getVisibilityDescription()
                        + ", report params " + params);
            }
        };
        checker = new ViewabilityChecker(adView, 50, viewabilityListener);
        // The controller is not stored here; the runnable it posts to adView holds it until the
        // attached view runs the post, which then calls start on checker.
        new b(adView, checker);
        // The layout is already in the visible window, so adding the view attaches it and the
        // posted start can run on the next idle; the 200 by 100 pixel size gives the view a
        // nonzero area.
        layout.addView(adView, new FrameLayout.LayoutParams(200, 100));
    }

    /**
     * Every callback prints one line starting with ad. onAdViewReady also hands the view to the
     * consumer without a null check, so a caller that passes null, as the interstitial does, must
     * not receive that callback.
     */
    private static AdLoaderListener printing(String ad, Consumer<View> onAdViewReady) {
        return new AdLoaderListener() {
            @Override
            public void onAdLoaded(AdAdapter adapter) {
                System.out.println(ad + ": loaded " + adapter.getClass().getSimpleName());
            }

            @Override
            public void onAdViewReady(View adView) {
                System.out.println(ad + ": ad view ready");
                onAdViewReady.accept(adView);
            }

            @Override
            public void onAdError(AdLoadError error) {
                // Prints the numeric code, for example 1001 for AdErrorType.NO_FILL, followed by
                // the message.
                System.out.println(ad + ": error " + error.getAdError().getErrorCode()
                        + " " + error.getErrorMessage());
            }

            @Override
            public void onAdClicked() {
                System.out.println(ad + ": clicked");
            }

            @Override
            public void onAdImpression() {
                System.out.println(ad + ": impression");
            }

            @Override
            public void onAdLeftApplication() {
                System.out.println(ad + ": left application");
            }
        };
    }

    /**
     * Moves the main looper's clock forward by millis and runs every task due by then; idle(0)
     * runs only what is already due, such as freshly posted runnables.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void run() throws Exception {
        // The native loader gets the application as context, while its view still ends up in the
        // activity's layout through showNativeView.
        NativeAdLoader nativeLoader =
                new NativeAdLoader(RuntimeEnvironment.getApplication(), printing("native", this::showNativeView));

        // The host's part: an activity whose window is visible.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // dispatchAppVisibility is not public API, so it is called by reflection on the decor
        // view's parent, the root above the window's views, with true to mark the window visible.
        ReflectionHelpers.callInstanceMethod(activity.getWindow().getDecorView().getParent(),
                "dispatchAppVisibility", ClassParameter.from(boolean.class, true));
        layout = new FrameLayout(activity);
        activity.setContentView(layout);

        StubNativeAdAdapter nativeAdapter = new StubNativeAdAdapter();
        // Native load with no tracking URLs, a 3000 ms timeout and no extra request data.
        nativeLoader.load(nativeAdapter, "A native ad", new AdRequestConfig(3000), new AdTrackingUrls(), null);
        nativeLoader.showAd();
        // Runs what was posted so far, including the runnable b posted to start the viewability
        // checks.
        idle(0);
        // Index 0 is the ad view, the only child showNativeView put in the layout.
        layout.getChildAt(0).performClick();
        // One second of looper time for the checker to report and for anything the click
        // scheduled.
        idle(1000);

        try (TrackingEndpoint endpoint = new TrackingEndpoint()) {
            AdTrackingUrls urls = new AdTrackingUrls();
            // One URL per event on the local endpoint, so the three hits awaited below are
            // /request, /impression and /click.
            urls.put(AdEventType.REQUEST, Collections.singletonList(endpoint.url("/request")));
            urls.put(AdEventType.IMPRESSION, Collections.singletonList(endpoint.url("/impression")));
            urls.put(AdEventType.CLICK, Collections.singletonList(endpoint.url("/click")));
            // Made with the activity as context, unlike the native loader.
            InterstitialAdLoader interstitialLoader =
                    new InterstitialAdLoader(activity, printing("interstitial", null));
            StubInterstitialAdAdapter interstitialAdapter = new StubInterstitialAdAdapter(200);
            interstitialLoader.load(interstitialAdapter, "An interstitial", new AdRequestConfig(3000), urls, null);
            // Idles 200 ms, the same number given to the stub adapter above, before showing.
            idle(200);
            interstitialLoader.showAd();
            interstitialAdapter.click();
            // Tracking URLs fire in the background.
            for (int i = 0; i < 100 && endpoint.hits().size() < 3; i++) {
                // Waits at most 100 rounds of 20 ms, about two seconds, until the endpoint holds
                // three hits; idle(0) lets main-looper callbacks run between rounds.
                Thread.sleep(20);
                idle(0);
            }
            // Prints whatever arrived, even when fewer than three hits came in before the wait ran
            // out.
            for (String hit : endpoint.hits()) {
                System.out.println("tracking hit: " + hit);
            }
        }
    }
}
