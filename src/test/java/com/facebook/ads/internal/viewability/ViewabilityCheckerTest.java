/*
 * Checks ViewabilityChecker against a 100x100 view laid out in a Robolectric activity. It uses the
 * one-shot checkViewability and also the periodic checks, which run when the tests idle the main
 * looper for set times. Each test changes one signal, such as alpha, margin, power, keyguard, a
 * covering sibling or the resumed activity, then puts it back. States are read back by using the
 * result's code as an index into the ViewabilityState enum. Events from the periodic checks
 * collect in one list, so their order and count can be asserted.
 */
package com.facebook.ads.internal.viewability;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.os.Looper;
import android.os.PowerManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.facebook.ads.internal.adloader.NativeAdLoader;
import com.facebook.ads.internal.r.ViewabilityConfig;
import com.facebook.ads.internal.view.controller.b;
import com.facebook.ads.internal.w.i.LockScreenMetadata;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unnamed.ViewabilityState;

@RunWith(RobolectricTestRunner.class)
public class ViewabilityCheckerTest {
    private final List<String> events = new ArrayList<>();
    private final ViewabilityChecker.ViewabilityListener listener =
            new ViewabilityChecker.ViewabilityListener() {
                @Override
                public void onViewable() {
                    events.add("viewable");
                }

                @Override
                public void onNotViewable() {
                    events.add("notViewable");
                }
            };
    private Activity activity;
    private FrameLayout layout;
    private View ad;

    /** Does the host's part: Robolectric never tells the window it is visible. */
    private static Activity showActivity() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // For an attached window the decor view's parent is the ViewRootImpl, and its hidden
        // dispatchAppVisibility is called by reflection with true.
        ReflectionHelpers.callInstanceMethod(activity.getWindow().getDecorView().getParent(),
                "dispatchAppVisibility", ClassParameter.from(boolean.class, true));
        return activity;
    }

    private static void idle(long millis) {
        // Advances the paused main looper's clock and runs every task due by then; idle(0) runs
        // only the tasks that are already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Before
    public void setUp() {
        // A loader registers the resumed-activity tracker, as in the SDK.
        new NativeAdLoader(RuntimeEnvironment.getApplication(), null);
        // The loader is built first, so this activity is resumed only after the tracker is
        // registered.
        activity = showActivity();
        layout = new FrameLayout(activity);
        activity.setContentView(layout);
        ad = new View(activity);
        // The ad sits at the top-left of the layout, 100 by 100 pixels, and the expected fractions
        // and margins are measured against that size.
        layout.addView(ad, new FrameLayout.LayoutParams(100, 100));
        // Runs the posted layout pass so the view has its size before any check.
        idle(0);
    }

    private ViewabilityResult check() {
        // Idling first applies the requestLayout, alpha and flag changes a test has just made.
        idle(0);
        // The 80 works as a minimum visible percentage: the 70% case in
        // laterSiblingCoversPartOfTheView falls short of it, while 100% passes.
        return ViewabilityChecker.checkViewability(ad, 80);
    }

    private static void assertState(ViewabilityState state, ViewabilityResult result) {
        // This assumes the state code equals the enum ordinal; reordering ViewabilityState would
        // break the mapping.
        assertEquals(state, ViewabilityState.values()[result.getStateCode()]);
    }

    @Test
    public void fullyShownViewIsViewable() {
        new ViewabilityChecker(ad, 80, listener);
        ViewabilityResult result = check();
        assertState(ViewabilityState.IS_VIEWABLE, result);
        // Nothing covers or clips the 100x100 view, so its whole area counts as visible.
        assertEquals(1.0f, result.getVisibleFraction(), 0.001f);
    }

    @Test
    public void negativeSignalsMakeAViewNotViewable() {
        assertState(ViewabilityState.AD_IS_NULL, ViewabilityChecker.checkViewability(null, 80));
        // The view was made with the activity's context but was never added to a parent.
        assertState(ViewabilityState.INVALID_PARENT,
                ViewabilityChecker.checkViewability(new View(activity), 80));

        // The alpha is set on the parent, not on the ad, so an ancestor's transparency counts too.
        layout.setAlpha(0.5f);
        assertState(ViewabilityState.AD_IS_TRANSPARENT, check());
        layout.setAlpha(1f);

        ((FrameLayout.LayoutParams) ad.getLayoutParams()).topMargin = -60;
        ad.requestLayout();
        assertState(ViewabilityState.AD_OFFSCREEN_TOP, check());
        ((FrameLayout.LayoutParams) ad.getLayoutParams()).topMargin = 0;
        ad.requestLayout();

        PowerManager powerManager = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
        shadowOf(powerManager).setIsInteractive(false);
        assertState(ViewabilityState.SCREEN_NOT_INTERACTIVE, check());
        shadowOf(powerManager).setIsInteractive(true);

        KeyguardManager keyguardManager =
                (KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE);
        shadowOf(keyguardManager).setKeyguardLocked(true);
        assertState(ViewabilityState.AD_IS_OBSTRUCTED_BY_KEYGUARD, check());
        // With the keyguard still locked, adding FLAG_SHOW_WHEN_LOCKED turns the state from
        // obstructed into AD_IN_LOCKSCREEN.
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        assertState(ViewabilityState.AD_IN_LOCKSCREEN, check());
        shadowOf(keyguardManager).setKeyguardLocked(false);

        // The flag stays on, so once the keyguard is unlocked it does not stop the view from being
        // viewable.
        assertState(ViewabilityState.IS_VIEWABLE, check());
    }

    @Test
    public void laterSiblingCoversPartOfTheView() {
        // commit writes at once, so the setting is already stored when check runs.
        activity.getSharedPreferences(ViewabilityConfig.PREFERENCES, Context.MODE_PRIVATE)
                .edit().putBoolean(ViewabilityConfig.LEGACY_AREA_CHECK, true).commit();
        // Added after the ad, this sibling is drawn on top of it and covers the top 30 rows, which
        // leaves 70 of 100 visible, under the 80 minimum.
        layout.addView(new View(activity), new FrameLayout.LayoutParams(100, 30));
        ViewabilityResult result = check();
        assertState(ViewabilityState.AD_INSUFFICIENT_VISIBLE_AREA, result);
        assertEquals(0.7f, result.getVisibleFraction(), 0.001f);
    }

    @Test
    public void viewOutsideTheResumedActivityIsNotInActivity() {
        new ViewabilityChecker(ad, 80, listener);
        // Showing a second activity makes it the resumed one, so the ad's own activity no longer
        // is.
        showActivity();
        assertState(ViewabilityState.AD_IS_NOT_IN_ACTIVITY, check());
    }

    @Test
    public void periodicChecksReportPastTheThresholdAndStop() {
        ViewabilityChecker checker = new ViewabilityChecker(ad, 80, 2, true, listener);
        checker.start();
        idle(0);
        idle(1000);
        // After the checks at 0 and 1000 ms nothing has been reported yet.
        assertTrue(events.isEmpty());
        idle(1000);
        // Viewable arrives only at the 2000 ms mark and is not reported again while the view stays
        // viewable.
        assertEquals(List.of("viewable"), events);
        idle(1000);
        assertEquals(List.of("viewable"), events);

        ad.setVisibility(View.INVISIBLE);
        idle(1000);
        // The first check after the view goes invisible reports notViewable once.
        assertEquals(List.of("viewable", "notViewable"), events);

        checker.stop();
        Map<String, String> before = new HashMap<>();
        checker.addReportParams(before);
        idle(5000);
        Map<String, String> after = new HashMap<>();
        checker.addReportParams(after);
        // The vh history stays the same across five more seconds, which shows no checks ran after
        // stop.
        assertEquals(before.get("vh"), after.get("vh"));
    }

    @Test
    public void reportAfterViewableHoldsTheResults() {
        ViewabilityChecker checker = new ViewabilityChecker(ad, 80, 2, false, listener);
        checker.start();
        idle(2000);
        // In this mode viewable is still reported at the 2000 ms mark, as in the repeating case.
        assertEquals(List.of("viewable"), events);
        // Without repeat, checks end once the view was viewable.
        idle(5000);

        Map<String, String> params = new HashMap<>();
        checker.addReportParams(params);
        assertEquals(String.valueOf(ViewabilityState.IS_VIEWABLE.getCode()), params.get("vrc"));
        assertEquals("1.0", params.get("vp"));
        // vh maps each state code to how many checks returned it: three IS_VIEWABLE results, from
        // the checks at 0, 1000 and 2000 ms, with none added during the extra five seconds.
        assertEquals("{\"" + ViewabilityState.IS_VIEWABLE.getCode() + "\":3}", params.get("vh"));
        assertEquals("0", params.get("vt"));
        assertEquals("false", params.get(LockScreenMetadata.KEYGUARD_LOCKED));
        assertEquals("false", params.get(LockScreenMetadata.SHOW_WHEN_LOCKED));
        // The description gives the last state name and its visible percentage.
        assertEquals("IS_VIEWABLE (100.0%)", checker.getVisibilityDescription());
    }

    @Test
    public void controllerStartsChecksOnceTheViewIsAttached() {
        View detached = new View(activity);
        ViewabilityChecker checker = new ViewabilityChecker(detached, 80, listener);
        new b(detached, checker);
        idle(0);
        // While the view is detached, the checker stays stopped and reports nothing.
        assertTrue(checker.isStopped());

        layout.addView(detached, new FrameLayout.LayoutParams(100, 100));
        idle(0);
        assertFalse(checker.isStopped());
        // Once the view is attached, checks start and the first one reports viewable without any
        // further delay.
        assertEquals(List.of("viewable"), events);
    }
}
