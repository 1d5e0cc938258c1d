/*
 * Tests InterstitialAdLoader against a stub adapter and a local TrackingEndpoint that records each
 * hit as its path and query. JUnit builds a fresh instance per test, so the loader, listener and
 * URLs never carry state from one test to the next. setUp makes AsyncTask run inline, and cases
 * that depend on time advance Robolectric's main looper by hand. tearDown closes the endpoint and
 * resets the static textSupportMode.
 */
package com.facebook.ads.internal.adloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.os.Looper;

import com.facebook.ads.internal.adrequest.AdEventType;
import com.facebook.ads.internal.adrequest.AdRequestConfig;
import com.facebook.ads.internal.adrequest.AdTrackingUrls;
import com.facebook.ads.internal.protocol.AdErrorType;
import com.facebook.ads.internal.textsupport.TextSupportMode;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import adnetwork.StubInterstitialAdAdapter;
import adnetwork.TrackingEndpoint;

@RunWith(RobolectricTestRunner.class)
public class InterstitialAdLoaderTest {
    private final Application application = RuntimeEnvironment.getApplication();
    private final RecordingListener listener = new RecordingListener();
    /**
     * Built with the application as context, not an activity.
     */
    private final InterstitialAdLoader loader = new InterstitialAdLoader(application, listener);
    private final AdTrackingUrls trackingUrls = new AdTrackingUrls();
    /**
     * Created in setUp, so trackingUrls point at this test's own endpoint.
     */
    private TrackingEndpoint endpoint;

    @Before
    public void setUp() throws Exception {
        // Tracking URLs fire on the test thread, so each hit is in before execute returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        endpoint = new TrackingEndpoint();
        trackingUrls.put(AdEventType.REQUEST, Collections.singletonList(endpoint.url("/request")));
        trackingUrls.put(AdEventType.IMPRESSION, Collections.singletonList(endpoint.url("/impression")));
        trackingUrls.put(AdEventType.CLICK, Collections.singletonList(endpoint.url("/click")));
    }

    @After
    public void tearDown() {
        endpoint.close();
        // AdSettings is static; without this reset, the CLEAR_TEXT set by one test would fail
        // later loads in the same process.
        AdSettings.textSupportMode = null;
    }

    private void load(StubInterstitialAdAdapter adapter, String adData, int timeoutMs) {
        loader.load(adapter, adData, new AdRequestConfig(timeoutMs), trackingUrls, null);
    }

    @Test
    public void loadsShowsAndTracksEachEventOnce() {
        StubInterstitialAdAdapter adapter = new StubInterstitialAdAdapter(0);
        // With no looper idling, the test expects loaded to be recorded as soon as load returns.
        load(adapter, "ad", 3000);
        assertEquals(Arrays.asList("loaded"), listener.events);
        List<String> hits = endpoint.hits();
        assertEquals(1, hits.size());
        // The delay value varies from run to run, so only the form of the request hit is checked.
        assertTrue(hits.get(0), hits.get(0).matches("/request\\?delay=\\d+"));

        loader.showAd();
        assertSame(adapter, listener.adapter);
        // A second impression and click from the network are not tracked again.
        adapter.show();
        adapter.click();
        adapter.click();
        // The equality check is order-sensitive: the earlier request hit, then one impression,
        // then one click.
        assertEquals(Arrays.asList(hits.get(0), "/impression", "/click"), endpoint.hits());
        // The app listener sees both clicks, while the endpoint recorded only one.
        assertEquals(Arrays.asList("loaded", "clicked", "clicked"), listener.events);
        // After show the ad is no longer ready, so a second showAd must throw
        // IllegalStateException; the empty catch is the passing path.
        try {
            loader.showAd();
            fail("an ad that was shown is not ready");
        } catch (IllegalStateException expected) {
        }
    }

    @Test
    public void adapterErrorDestroysItAndTracksTheError() {
        StubInterstitialAdAdapter adapter = new StubInterstitialAdAdapter(0);
        // With empty ad data the test expects the adapter destroyed and its NO_FILL error carried
        // on the request hit.
        load(adapter, "", 3000);
        assertTrue(adapter.isDestroyed());
        List<String> hits = endpoint.hits();
        assertEquals(1, hits.size());
        // Each part is checked on its own, so the order of the query parameters is not asserted.
        assertTrue(hits.get(0), hits.get(0).startsWith("/request?"));
        assertTrue(hits.get(0), hits.get(0).contains("delay="));
        assertTrue(hits.get(0), hits.get(0).contains("error=" + AdErrorType.NO_FILL.getErrorCode()));
        assertTrue(hits.get(0), hits.get(0).contains("msg=No%20fill"));
    }

    @Test
    public void timeoutDestroysTheAdapterAndIgnoresItsLateAnswer() {
        StubInterstitialAdAdapter adapter = new StubInterstitialAdAdapter(500);
        load(adapter, "ad", 100);
        // Advancing the main looper by exactly the 100 ms timeout is what ends the load, before
        // the stub's 500 can pass.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(adapter.isDestroyed());
        List<String> hits = endpoint.hits();
        assertEquals(1, hits.size());
        // -1 is not one of AdErrorType's codes.
        assertTrue(hits.get(0), hits.get(0).contains("error=-1"));
        assertTrue(hits.get(0), hits.get(0).contains("msg=timeout"));

        // Another 500 ms gives the stub time to answer late; the listener must stay silent, with
        // not even an error for the timeout, and no hits may be added.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(Collections.emptyList(), listener.events);
        assertEquals(hits, endpoint.hits());
        assertFalse(adapter.isAdReady());
    }

    @Test
    public void cleartextModeNeedsCleartextAllowed() {
        AdSettings.textSupportMode = TextSupportMode.CLEAR_TEXT;
        StubInterstitialAdAdapter adapter = new StubInterstitialAdAdapter(0);
        // With the default application flags, the load fails before the adapter is touched: one
        // error event, code 1003, and no hits at all, not even the request.
        load(adapter, "ad", 3000);
        assertEquals(Arrays.asList("error"), listener.events);
        assertEquals(AdErrorType.CLEAR_TEXT_SUPPORT_NOT_ALLOWED.getErrorCode(),
                listener.error.getAdError().getErrorCode());
        assertFalse(adapter.isAdReady());
        assertEquals(Collections.emptyList(), endpoint.hits());

        // Sets the flag on the same ApplicationInfo that isCleartextAllowed reads; this matters
        // only from API 23 on, below which cleartext is always allowed.
        application.getApplicationInfo().flags |= ApplicationInfo.FLAG_USES_CLEARTEXT_TRAFFIC;
        // The first load never reached the adapter, so reusing it here loads normally and appends
        // loaded after the earlier error.
        load(adapter, "ad", 3000);
        assertEquals(Arrays.asList("error", "loaded"), listener.events);
    }

    @Test
    public void loadWithoutAdapterChecksBothPermissions() {
        shadowOf(application).grantPermissions(Manifest.permission.INTERNET);
        // A null adapter still reaches the permission checks, because they run before
        // BaseAdLoader's null check.
        load(null, "ad", 3000);
        assertEquals(AdErrorType.MISSING_PERMISSION.getErrorCode(), listener.error.getAdError().getErrorCode());
        assertEquals("Missing permission: " + Manifest.permission.ACCESS_NETWORK_STATE,
                listener.error.getErrorMessage());

        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
        // With both permissions granted, the null adapter itself fails the load as NO_FILL with
        // BaseAdLoader's message.
        load(null, "ad", 3000);
        assertEquals(AdErrorType.NO_FILL.getErrorCode(), listener.error.getAdError().getErrorCode());
        assertEquals("No ad in the response", listener.error.getErrorMessage());
    }
}
