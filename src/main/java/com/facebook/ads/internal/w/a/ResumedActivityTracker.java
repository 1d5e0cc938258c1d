/*
 * register installs an instance of this class as lifecycle callbacks on the application. From then
 * on, onActivityResumed and onActivityPaused update the static resumedActivity that
 * getResumedActivity reads. Both static fields hold weak references, so neither keeps an activity
 * or an application from being collected. The other lifecycle callbacks are empty.
 */
package com.facebook.ads.internal.w.a;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import java.lang.ref.WeakReference;

/**
 * Keeps, weakly, the activity that is resumed now, as the app's activity callbacks tell it.
 */
public class ResumedActivityTracker implements Application.ActivityLifecycleCallbacks {
    private static WeakReference<Activity> resumedActivity = new WeakReference<>(null);
    private static WeakReference<Application> registeredApplication = new WeakReference<>(null);

    /**
     * Starts tracking the context's application; a second call for the same one does nothing.
     */
    public static synchronized void register(Context context) {
        // An Activity's or Application's application context is the Application, so the cast holds
        // for them; any context whose application context is not an Application throws
        // ClassCastException.
        Application application = (Application) context.getApplicationContext();
        // Only the last application is remembered: registering A, then B, then A again adds a
        // second callback instance to A.
        if (application == registeredApplication.get()) {
            return;
        }
        registeredApplication = new WeakReference<>(application);
        application.registerActivityLifecycleCallbacks(new ResumedActivityTracker());
    }

    /**
     * @return the resumed activity, or null when none is
     */
    public static Activity getResumedActivity() {
        return resumedActivity.get();
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Overwrites whatever was resumed before, so the newest resumed activity always wins.
        resumedActivity = new WeakReference<>(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // The identity check keeps a late pause of an older activity from clearing a newer one
        // that already resumed.
        if (resumedActivity.get() == activity) {
            resumedActivity = new WeakReference<>(null);
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
