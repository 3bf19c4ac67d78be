package com.mivorio.dev679314.app844633;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out PendingIntent request codes, a new one on each call, so that PendingIntents built
 * for different requests do not replace one another.
 */
public final class RequestCodes {
    private static final AtomicInteger lastCode = new AtomicInteger();

    private RequestCodes() {
    }

    static int next() {
        // Atomic, so calls from different threads never get the same code; the first code is 1.
        return lastCode.incrementAndGet();
    }
}
