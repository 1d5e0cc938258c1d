package com.facebook.ads.internal.viewability;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.VisibleForTesting;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;

import com.facebook.ads.internal.r.ViewabilityConfig;
import com.facebook.ads.internal.w.a.ResumedActivityTracker;
import com.facebook.ads.internal.w.b.LockScreenUtils;
import com.facebook.ads.internal.w.b.TimeUtils;
import com.facebook.ads.internal.w.b.ViewUtils;
import com.facebook.ads.internal.w.b.WeakTargetRunnable;
import com.facebook.ads.internal.w.i.LockScreenMetadata;
import com.facebook.ads.internal.w.i.ScreenUtils;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import org.json.JSONObject;

import unnamed.ViewFinder;
import unnamed.ViewabilityState;

/**
 * Periodically checks whether a view is viewable, taking transparency, occlusion, position on the
 * screen and screen state into account.
 */
public class ViewabilityChecker {
    private final static String TAG = "a";

    private final WeakReference<ViewabilityListener> listener;
    private final View view;
    private final int minViewablePercentage;
    private final int viewableCountThreshold;
    private final boolean repeatAfterViewable;

    /**
     * Bound to the Looper of the constructing thread, so checks and listener calls run on that
     * thread.
     */
    private final Handler handler = new Handler();
    private Runnable pendingCheck;

    private int initialDelay = 0;
    private int checkIntervalMillis = 1000;
    private boolean stopped = true;
    private ViewabilityResult lastResult = new ViewabilityResult(ViewabilityState.UNKNOWN);
    private Map<String, Integer> viewStateCounts = new HashMap<>();
    private long viewableStartTime = 0;
    private int consecutiveViewableCount = 0;

    public ViewabilityChecker(View view, int minViewablePercentage, ViewabilityListener listener) {
        this(view, minViewablePercentage, 0, false, listener);
    }

    public ViewabilityChecker(View view, int minViewablePercentage, boolean repeatAfterViewable,
                              ViewabilityListener listener) {
        this(view, minViewablePercentage, 0, repeatAfterViewable, listener);
    }

    public ViewabilityChecker(View view, int minViewablePercentage, int viewableCountThreshold,
                              boolean repeatAfterViewable, ViewabilityListener listener) {
        this.view = view;
        if (this.view.getId() == View.NO_ID) {
            // We need an id value for this view to successfully find it in the view hierarchy.
            ViewUtils.assignUniqueId(this.view);
        }
        this.minViewablePercentage = minViewablePercentage;
        this.listener = new WeakReference<>(listener);
        this.repeatAfterViewable = repeatAfterViewable;
        // Negative thresholds become 0, which means the first viewable result is reported.
        this.viewableCountThreshold = (viewableCountThreshold < 0) ? 0 : viewableCountThreshold;
    }

    @VisibleForTesting
    static float getCumulativeAlpha(View view) {
        // Only ancestor alphas are clamped to [0, 1]; the view's own alpha is used as is. The walk
        // stops at the first parent that is not a ViewGroup. Example: alpha 1.0 under a 0.8 parent
        // gives 0.8, which fails the 0.9 check.
        float alpha = view.getAlpha();
        ViewParent parent = view.getParent();
        while (parent instanceof ViewGroup) {
            // Get the alpha value
            View vg = (View) parent;
            float vgAlpha = vg.getAlpha();

            // Sanitize invalid values
            vgAlpha = (vgAlpha < 0) ? 0 : vgAlpha;
            vgAlpha = (vgAlpha > 1) ? 1 : vgAlpha;

            // Multiply it in
            alpha *= vgAlpha;
            parent = parent.getParent();
        }
        return alpha;
    }

    /**
     * Returns the area of the union of the rects using coordinate compression. The sorted edges
     * split the plane into a grid, every cell inside any rect is marked once, and the marked cell
     * areas are summed, so overlaps count only once. Example: (0,0,10,10) and (5,0,15,10) give
     * 150, not 200. An empty vector gives 0.
     */
    private static int computeCoveredArea(Vector<Rect> rects) {
        int numRects = rects.size();
        int[] xVals = new int[numRects * 2];
        int[] yVals = new int[numRects * 2];

        // xCount and yCount are indices to the first empty elements in the respective arrays.
        int xCount = 0;
        int yCount = 0;

        for (int i = 0; i < numRects; i++) {
            Rect rect = rects.elementAt(i);
            xVals[xCount++] = rect.left;
            yVals[yCount++] = rect.bottom;
            xVals[xCount++] = rect.right;
            yVals[yCount++] = rect.top;
        }

        Arrays.sort(xVals);
        Arrays.sort(yVals);

        boolean[][] matrix = new boolean[2 * numRects][2 * numRects];

        for (int i = 0; i < numRects; i++) {
            Rect rect = rects.elementAt(i);

            // Mark every grid cell that lies within a rect as covered.
            int xVal1 = binarySearch(xVals, rect.left);
            int xVal2 = binarySearch(xVals, rect.right);
            int yVal1 = binarySearch(yVals, rect.top);
            int yVal2 = binarySearch(yVals, rect.bottom);

            // The loops start at index + 1 because a cell spans from the previous edge to this
            // one. Column and row 0 are therefore never marked, so the x - 1 and y - 1 reads in
            // the sum never hit index -1.
            for (int x = xVal1 + 1; x <= xVal2; x++) {
                for (int y = yVal1 + 1; y <= yVal2; y++) {
                    matrix[x][y] = true;
                }
            }
        }

        int area = 0;

        // Sum all filled in matrix elements
        for (int x = 0; x < numRects * 2; x++) {
            for (int y = 0; y < numRects * 2; y++) {
                // Equal edge values sit side by side after sorting and form zero-width cells.
                // Whichever duplicate the search returns, the sum stays the same.
                area += matrix[x][y] ?
                        (xVals[x] - xVals[x - 1]) * (yVals[y] - yVals[y - 1]) : 0;
            }
        }
        return area;
    }

    /**
     * @return the index of the value in the sorted array, or -1 if it is not present
     */
    private static int binarySearch(int[] values, int target) {
        // Searches the half-open range [low, high). With duplicates, any matching index may be
        // returned. Every target passed in comes from the same array, so these calls always find a
        // match.
        int high = values.length;
        int low = 0;
        while (low < high) {
            // The midpoint is written as an offset from low so it cannot overflow int.
            int mid = (high - low) / 2 + low;
            if (values[mid] == target) {
                return mid;
            }
            if (values[mid] > target) {
                high = mid;
                continue;
            }
            low = mid + 1;
        }
        return -1;
    }

    public static ViewabilityResult checkViewability(View view,
                                                     int minViewablePercentage) {
        if (view == null) {
            return new ViewabilityResult(ViewabilityState.AD_IS_NULL);
        }

        if (view.getParent() == null) {
            return new ViewabilityResult(ViewabilityState.INVALID_PARENT);
        }

        // Not shown means the view or one of its ancestors is not VISIBLE. This is reported with
        // the same state as a missing parent.
        if (!view.isShown()) {
            return new ViewabilityResult(ViewabilityState.INVALID_PARENT);
        }

        if (view.getWindowVisibility() != View.VISIBLE) {
            return new ViewabilityResult(ViewabilityState.INVALID_WINDOW);
        }

        if (view.getMeasuredWidth() <= 0 || view.getMeasuredHeight() <= 0) {
            return new ViewabilityResult(ViewabilityState.INVALID_DIMENSIONS);
        }

        // Views with a cumulative alpha below 0.9 are treated as transparent.
        float alpha = getCumulativeAlpha(view);
        if (alpha < 0.9f) {
            return new ViewabilityResult(ViewabilityState.AD_IS_TRANSPARENT);
        }

        // Get view dimensions
        int width = view.getWidth();
        int height = view.getHeight();

        // Get view location
        int[] location = new int[2];
        try {
            view.getLocationOnScreen(location);
        } catch (NullPointerException e) {
            // getLocationOnScreen may throw a NullPointerException; treat it as invalid dimensions.
            return new ViewabilityResult(ViewabilityState.INVALID_DIMENSIONS);
        }

        // Check to see if the ad is visible on the screen at all
        Rect visRect = new Rect();
        boolean isShown = view.getGlobalVisibleRect(visRect);
        if (!isShown) {
            return new ViewabilityResult(ViewabilityState.AD_IS_NOT_VISIBLE);
        }

        Context context = view.getContext();
        DisplayMetrics displayMetrics;

        // Use the real display metrics where they are available (API 17+).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            final WindowManager windowManager =
                    (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            final Display display = windowManager.getDefaultDisplay();
            displayMetrics = new DisplayMetrics();
            display.getRealMetrics(displayMetrics);
        } else {
            displayMetrics = context.getResources().getDisplayMetrics();
        }

        // Compute the fraction of the view that is not covered by views drawn above it.
        float visibleFraction;
        Vector<Rect> occluders = getOccludingRects(view);
        int occludingArea = computeCoveredArea(occluders);
        occluders.add(visRect);
        // The union with visRect minus the union of the occluders alone is the part of visRect
        // that no occluder covers. It is divided by the full measured area. Example: a 100x100
        // view fully on screen with a 100x30 sibling on top gives 7000 / 10000 = 0.7.
        visibleFraction = (1.0f * (computeCoveredArea(occluders) - occludingArea))
                / (view.getMeasuredHeight() * view.getMeasuredWidth());

        boolean isLegacy = ViewabilityConfig.isLegacyAreaCheckOnly(context);
        int totalPixels = view.getWidth() * view.getHeight();
        // The threshold is at least one pixel's worth, rounded up to a whole percent. Example:
        // 10000 pixels and a minimum of 0 give ceil(0.01) = 1%. A view with no pixels needs 100%.
        int adjustedMinVisiblePercentage =
                (int) Math.max(minViewablePercentage, Math.ceil(
                        totalPixels > 0 ? 100.0f / totalPixels : 100.0f));
        float adjustedMinVisibleFraction = adjustedMinVisiblePercentage / 100.0f;

        // Check to see if the ad is offscreen either vertically or horizontally.
        if (isLegacy) {
            if (visibleFraction < adjustedMinVisibleFraction) {
                return new ViewabilityResult(ViewabilityState.AD_INSUFFICIENT_VISIBLE_AREA,
                        visibleFraction);
            }
        } else {
            // Horizontally, the whole view has to be on the screen.
            if (location[0] < 0 || displayMetrics.widthPixels - location[0] < width) {
                // Ad is offscreen horizontally.
                return new ViewabilityResult(ViewabilityState.AD_OFFSCREEN_HORIZONTALLY, visibleFraction);
            }

            // This is the share of the height that may be cut off, checked separately above and
            // below. visRect.top - location[1] counts the rows clipped above the view's top edge.
            double maxHiddenAreaPercentage = 100.0 - adjustedMinVisiblePercentage;
            // Example: a height of 200 with a 50% threshold allows 100 hidden rows at the top, and
            // separately 100 at the bottom.
            int maxHiddenAreaHeight = (int) (height * maxHiddenAreaPercentage / 100.0);
            // Vertically, the part hidden above or below the screen must not exceed the allowed height.
            if (visRect.top - location[1] > maxHiddenAreaHeight) {
                // Ad is too far up.
                return new ViewabilityResult(ViewabilityState.AD_OFFSCREEN_TOP, visibleFraction);
            } else if (location[1] + height - visRect.bottom > maxHiddenAreaHeight) {
                // Ad is too far down.
                return new ViewabilityResult(ViewabilityState.AD_OFFSCREEN_BOTTOM, visibleFraction);
            }
        }

        if (!ScreenUtils.isInteractive(context)) {
            return new ViewabilityResult(ViewabilityState.SCREEN_NOT_INTERACTIVE, visibleFraction);
        }

        Map<String, String> metadata = LockScreenMetadata.collect(context);
        if (LockScreenUtils.isObstructedByKeyguard(metadata)) {
            return new ViewabilityResult(ViewabilityState.AD_IS_OBSTRUCTED_BY_KEYGUARD, visibleFraction);
        }

        if (ViewabilityConfig.isLockScreenNotViewable(context) &&
                LockScreenUtils.isShownOverLockScreen(metadata)) {
            return new ViewabilityResult(ViewabilityState.AD_IN_LOCKSCREEN, visibleFraction, metadata);
        }

        // Finally, check that the ad is part of the current activity and visible there.
        Float activityVisibleFraction = null;
        if (ViewabilityConfig.isInActivityCheckEnabled(context)) {
            Activity currentActivity = ResumedActivityTracker.getResumedActivity();

            if (currentActivity != null) {
                View rootView = currentActivity.findViewById(android.R.id.content);
                if (rootView == null) {
                    rootView = currentActivity.getWindow().getDecorView().findViewById(android.R.id.content);
                }

                // The lookup is by id, which the constructor assigns when the view has none.
                if (rootView != null && view != null && view.getId() != View.NO_ID) {
                    if (rootView.findViewById(view.getId()) != null) {
                        // Ad was found in the current activity view, we now check the visibility on the activity.
                        activityVisibleFraction = ViewFinder.getVisibleFraction(rootView, view);
                    } else {
                        // Ad was not found in the current activity, returning -1.
                        activityVisibleFraction = -1f;
                    }
                }
            }
        }

        if (activityVisibleFraction != null) {
            // -1 is the sentinel set above for a view missing from the current activity. null
            // means the activity check was skipped, and then none of these states is returned.
            if (activityVisibleFraction == -1f) {
                return new ViewabilityResult(ViewabilityState.AD_IS_NOT_IN_ACTIVITY);
            } else if (activityVisibleFraction == 0f) {
                return new ViewabilityResult(ViewabilityState.AD_IS_NOT_VISIBLE);
            }
        }

        if (ViewabilityConfig.isActivityAreaCheckEnabled(context) && activityVisibleFraction != null) {
            if (activityVisibleFraction < adjustedMinVisibleFraction) {
                return new ViewabilityResult(ViewabilityState.AD_INSUFFICIENT_VISIBLE_AREA,
                        visibleFraction, metadata);
            }
        }

        // Nothing reported a negative viewability signal.
        return new ViewabilityResult(ViewabilityState.IS_VIEWABLE, visibleFraction, metadata);
    }

    /**
     * @param view The view to calculate occlusion for
     * @return A list of non-transparent rects (i.e. rects that occlude) still in the view hierarchy
     */
    private static Vector<Rect> getOccludingRects(View view) {
        Vector<Rect> rects = new Vector<>();

        // Only views drawn after this one can cover it. These are later siblings in child order,
        // then, recursively, the later siblings of each ancestor. Earlier siblings are drawn
        // beneath and are ignored.
        if (!(view.getParent() instanceof ViewGroup)) {
            return rects;
        }

        ViewGroup parent = (ViewGroup) view.getParent();
        for (int i = parent.indexOfChild(view) + 1; i < parent.getChildCount(); i++) {
            View sibling = parent.getChildAt(i);
            rects.addAll(collectVisibleRects(sibling));
        }
        rects.addAll(getOccludingRects(parent));
        return rects;
    }

    /**
     * @param rootView root view to fetch visible rects for
     * @return list of visible (i.e. not transparent) rects under this view recursively
     */
    private static Vector<Rect> collectVisibleRects(View rootView) {
        Vector<Rect> rects = new Vector<>();

        // a view is "visible" if rootView.isShown() returns true, which means it and all its
        // ancestors are VISIBLE
        if (!rootView.isShown()) {
            return rects;
        }

        // Views with zero or negative alpha do not occlude
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && rootView.getAlpha() <= 0) {
            return rects;
        }

        // if a ViewGroup has a background drawable, it occludes like a view;
        // otherwise, it occludes only because of its children
        boolean isOccluding = !(rootView instanceof ViewGroup) ||
                rootView.getBackground() != null &&
                        (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT ||
                                rootView.getBackground().getAlpha() > 0);

        // A ViewGroup without a background covers nothing itself, so its children are collected
        // instead. A background counts as covering unless, on API 19+, its alpha is 0.
        // Drawable.getAlpha only exists from API 19.
        if (!isOccluding) {
            ViewGroup rootViewGroup = (ViewGroup) rootView;
            for (int i = 0; i < rootViewGroup.getChildCount(); i++) {
                rects.addAll(collectVisibleRects(rootViewGroup.getChildAt(i)));
            }
            return rects;
        }

        // occluding view group or not a view group, check its bounds
        Rect rootBound = new Rect();
        // A view clipped entirely away adds no rect.
        if (rootView.getGlobalVisibleRect(rootBound)) {
            rects.add(rootBound);
        }
        return rects;
    }

    /**
     * Begin checking viewability at the configured interval. The first check occurs after the
     * initial delay (default of 0, see setInitialDelay(...)).
     */
    public synchronized void start() {
        // Cancels the earlier task first, so two check loops never run on the handler at once.
        if (pendingCheck != null) {
            stop();
        }
        pendingCheck = new ViewabilityCheckTask(this);
        handler.postDelayed(pendingCheck, initialDelay);
        stopped = false;
        // Each start begins a fresh threshold count, last result and histogram. viewableStartTime
        // is left as is until the next report.
        consecutiveViewableCount = 0;
        lastResult = new ViewabilityResult(ViewabilityState.UNKNOWN);
        viewStateCounts = new HashMap<>();
    }

    /**
     * Set the initial delay before the first viewability check is made
     */
    public void setInitialDelay(int millis) {
        initialDelay = millis;
    }

    /**
     * Adds the viewability results to the given report parameters.
     */
    public synchronized void addReportParams(Map<String, String> reportParams) {
        // Last known viewability state code.
        reportParams.put("vrc", String.valueOf(lastResult.getStateCode()));

        // Last known visible fraction.
        reportParams.put("vp", String.valueOf(lastResult.getVisibleFraction()));

        // Add histogram of view results
        JSONObject vh = new JSONObject(viewStateCounts);
        reportParams.put("vh", vh.toString());

        // Add duration of the view
        reportParams.put("vt", TimeUtils.secondsSince(viewableStartTime));

        // Add extra info (i.e. window state)
        Map<String, String> lastExtras = lastResult.getExtras();
        // Extras are added last, so an extras key named vrc, vp, vh or vt replaces that value.
        reportParams.putAll(lastExtras);
    }

    /**
     * Set the interval by which a viewability check is made
     */
    public void setCheckInterval(int milliseconds) {
        this.checkIntervalMillis = milliseconds;
    }

    /**
     * @return whether viewability checking is stopped
     */
    public synchronized boolean isStopped() {
        return stopped;
    }

    /**
     * Stop checking viewability
     */
    public synchronized void stop() {
        handler.removeCallbacks(pendingCheck);
        // Clearing pendingCheck is what stops a running task from requeueing itself.
        pendingCheck = null;
        stopped = true;
        consecutiveViewableCount = 0;
    }

    /**
     * @return A debug string describing the viewability results for this view
     */
    public synchronized String getVisibilityDescription() {
        // State codes are used as indexes into values(), so each code must equal the state's
        // position in the enum.
        return ViewabilityState.values()[lastResult.getStateCode()].toString() +
                String.format(Locale.US, " (%.1f%%)", lastResult.getVisibleFraction() * 100.0f);
    }

    public abstract static class ViewabilityListener {
        /* Called when the view becomes viewable after passing the viewable count threshold.
         */
        public abstract void onViewable();

        /* Called when a view that was reported viewable stops being viewable.
         */
        public void onNotViewable() {
            // Default: no op
        }
    }

    static final class ViewabilityCheckTask extends WeakTargetRunnable<ViewabilityChecker> {
        ViewabilityCheckTask(ViewabilityChecker viewabilityChecker) {
            super(viewabilityChecker);
        }

        @Override
        public void run() {
            // Returning here or below without posting ends the check loop for good. Once the
            // listener has been collected, checking stops.
            ViewabilityChecker checker = getTarget();
            if (checker == null) {
                return;
            }

            View view = checker.view;
            ViewabilityListener listener = checker.listener.get();
            if (view == null || listener == null) {
                return;
            }

            ViewabilityResult result =
                    checkViewability(view, checker.minViewablePercentage);
            final boolean viewableBeforeUpdate =
                    checker.lastResult != null && checker.lastResult.isViewable();

            boolean shouldReportViewable = false;
            if (result.isViewable()) {
                // If current ad is viewable, we increment the viewable count.
                checker.consecutiveViewableCount++;
            } else {
                // Always reset the consecutive count when we get a non-viewable result.
                checker.consecutiveViewableCount = 0;
            }

            // The ad counts as viewable only after more consecutive viewable results than the threshold.
            if (checker.consecutiveViewableCount > checker.viewableCountThreshold) {
                // Example: with a threshold of 2, the third consecutive viewable check is the
                // first one to report.
                shouldReportViewable = true;
            } else {
                shouldReportViewable = false;
            }

            // A viewable result is kept only once the threshold is passed; others are always kept.
            if (shouldReportViewable || !result.isViewable()) {
                // Holding back viewable results below the threshold keeps viewableBeforeUpdate
                // false until onViewable has fired. As a result, onNotViewable only ever follows a
                // reported onViewable.
                checker.lastResult = result;
            }

            // Update view histogram.
            String viewStateKey = String.valueOf(result.getStateCode());
            // Locked because addReportParams reads this map under the same monitor. Every result
            // is counted, including viewable ones still below the threshold.
            synchronized (checker) {
                int value = checker.viewStateCounts.containsKey(viewStateKey) ?
                        checker.viewStateCounts.get(viewStateKey) : 0;
                checker.viewStateCounts.put(viewStateKey, value + 1);
            }

            // If we have been viewable for threshold number of times, but previously we haven't
            // reported that.
            if (shouldReportViewable && !viewableBeforeUpdate) {
                // This is our first time viewable past the threshold.
                checker.viewableStartTime = System.currentTimeMillis();
                listener.onViewable();

                if (!checker.repeatAfterViewable) {
                    // This repetition qualifier requests that we don't check viewability
                    // anymore once we've hit true, so don't requeue
                    return;
                }
            } else if (!shouldReportViewable && viewableBeforeUpdate) {
                // We were marked as viewable since last check, invalidate.
                listener.onNotViewable();
            }

            // Requeue a check unless checking was stopped in the meantime.
            if (checker.stopped || checker.pendingCheck == null) {
                return;
            }

            checker.handler.postDelayed(checker.pendingCheck, checker.checkIntervalMillis);
        }
    }
}
