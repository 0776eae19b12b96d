package com.elnonex.monkey.androapp2020;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents, so intents that differ only in their extras stay apart.
 */
public final class RequestCodes {
    private static final AtomicInteger last = new AtomicInteger();

    private RequestCodes() {
    }

    public static int next() {
        return last.incrementAndGet();
    }
}
