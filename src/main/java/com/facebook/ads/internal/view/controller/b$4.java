package com.facebook.ads.internal.view.controller;

/**
 * Runnable that delegates to the enclosing {@link b} instance.
 */
class b$4 implements Runnable {

    /**
     * Fixed at construction, so every run acts on the same b.
     */
    final b val$a;

    b$4(b outer) {
        this.val$a = outer;
    }

    @Override
    public void run() {
        b.access$1500(val$a);
    }

}
