/*
 * Subclasses implement run and must check getTarget for null each time, since the target can be
 * collected between posting and running.
 */
package com.facebook.ads.internal.w.b;

import java.lang.ref.WeakReference;

/**
 * A runnable that holds its target weakly, so a pending run does not keep the target alive.
 */
public abstract class WeakTargetRunnable<T> implements Runnable {
    private final WeakReference<T> target;

    public WeakTargetRunnable(T target) {
        this.target = new WeakReference<>(target);
    }

    /**
     * @return the target, or null once it was collected
     */
    public T getTarget() {
        return target.get();
    }
}
