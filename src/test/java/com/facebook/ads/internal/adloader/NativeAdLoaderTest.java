/*
 * Runs NativeAdLoader under Robolectric with the stub native adapter and checks, through a
 * RecordingListener, which callbacks reach the listener, in what order and with what payload.
 * JUnit builds a new test instance for every test method, so each test starts with a fresh loader
 * and an empty event list. The permission test relies on the Robolectric application starting
 * without the INTERNET permission.
 */
package com.facebook.ads.internal.adloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.widget.TextView;

import com.facebook.ads.internal.adrequest.AdRequestConfig;
import com.facebook.ads.internal.adrequest.AdTrackingUrls;
import com.facebook.ads.internal.protocol.AdErrorType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import adnetwork.StubNativeAdAdapter;

@RunWith(RobolectricTestRunner.class)
public class NativeAdLoaderTest {
    private final Application application = RuntimeEnvironment.getApplication();
    private final RecordingListener listener = new RecordingListener();
    private final NativeAdLoader loader = new NativeAdLoader(application, listener);

    private void load(StubNativeAdAdapter adapter, String adData) {
        // Every load uses the same request config, empty tracking URLs and a null last argument,
        // so the tests differ only in the adapter and the ad data.
        loader.load(adapter, adData, new AdRequestConfig(3000), new AdTrackingUrls(), null);
    }

    @Test
    public void loadsShowsAndClicksThroughTheAdapter() {
        StubNativeAdAdapter adapter = new StubNativeAdAdapter();
        load(adapter, "Try the new app");
        // The assertion follows load without idling the looper, so the loader must forward the
        // stub's callbacks within the call.
        assertEquals(Arrays.asList("loaded", "viewReady"), listener.events);
        assertSame(adapter, listener.adapter);
        assertEquals("Try the new app", ((TextView) listener.adView).getText().toString());

        loader.showAd();
        // The stub's click listener reports clicked and then leftApplication, which gives the last
        // two events in that order.
        listener.adView.performClick();
        assertEquals(Arrays.asList("loaded", "viewReady", "impression", "clicked", "leftApplication"),
                listener.events);
    }

    @Test
    public void adapterErrorKeepsItsCodeAndMessage() {
        load(new StubNativeAdAdapter(), "");
        assertEquals(Arrays.asList("error"), listener.events);
        // The stub reports an AdError; the loader is expected to pass on its code and message
        // unchanged in an AdLoadError and to clear its loading flag.
        assertEquals(AdErrorType.NO_FILL.getErrorCode(), listener.error.getAdError().getErrorCode());
        assertEquals("No fill", listener.error.getErrorMessage());
        assertFalse(loader.loading);
    }

    @Test
    public void loadWithoutAdapterReportsValidatorErrorFirst() {
        load(null, "ad");
        assertEquals(AdErrorType.MISSING_PERMISSION.getErrorCode(), listener.error.getAdError().getErrorCode());
        assertEquals("Missing permission: " + Manifest.permission.INTERNET, listener.error.getErrorMessage());

        shadowOf(application).grantPermissions(Manifest.permission.INTERNET);
        // The same null-adapter load now gets past the permission check, which shows that check
        // runs before the missing-adapter check.
        load(null, "ad");
        assertEquals(AdErrorType.NO_FILL.getErrorCode(), listener.error.getAdError().getErrorCode());
        assertEquals("No ad in the response", listener.error.getErrorMessage());
    }
}
