package com.MinoVik.SongsAppMusics;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes for PendingIntents, a new one on each call, so PendingIntents that
 * differ only in their extras are kept apart.
 */
public final class RequestCodeGenerator {
    private static final AtomicInteger lastCode = new AtomicInteger(0);

    private RequestCodeGenerator() {
    }

    public static int next() {
        return lastCode.incrementAndGet();
    }
}
