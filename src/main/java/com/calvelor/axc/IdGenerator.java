package com.calvelor.axc;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out unique request codes for PendingIntents.
 */
public class IdGenerator {

    private static final AtomicInteger lastId = new AtomicInteger();

    /**
     * @return a new id on every call.
     */
    public static int next() {
        return lastId.incrementAndGet();
    }
}
