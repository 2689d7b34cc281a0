/*
 * Returns 1, 2, 3 and so on from one process-wide atomic counter, so concurrent callers never get
 * the same id.
 */
package com.mivorio.dev616728.app618328;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes, so no two PendingIntents of the app replace each other.
 */
public final class IdGenerator {
    private static final AtomicInteger lastId = new AtomicInteger();

    private IdGenerator() {
    }

    public static int nextId() {
        return lastId.incrementAndGet();
    }
}
