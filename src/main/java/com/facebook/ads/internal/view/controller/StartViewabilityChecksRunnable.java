/*
 * Posted by b's constructor; run goes through b's static startViewabilityChecks to reach the
 * private instance method, and the strong field keeps b alive while pending.
 */
package com.facebook.ads.internal.view.controller;

/**
 * Runnable that delegates to the {@link b} instance it is made with.
 */
class StartViewabilityChecksRunnable implements Runnable {

    /**
     * Fixed at construction, so every run acts on the same b.
     */
    final b controller;

    StartViewabilityChecksRunnable(b controller) {
        this.controller = controller;
    }

    @Override
    public void run() {
        b.startViewabilityChecks(controller);
    }

}
