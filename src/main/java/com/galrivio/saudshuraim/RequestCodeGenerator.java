/*
 * A process-wide atomic counter whose codes start at 1 and start again from 1 in each new process.
 */
package com.galrivio.saudshuraim;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out PendingIntent request codes. Two PendingIntents for the same component that differ
 * only in their extras are the same PendingIntent to the system, so each caller takes a code no
 * other caller got during this run.
 */
final class RequestCodeGenerator {
    private static final AtomicInteger lastCode = new AtomicInteger(0);

    private RequestCodeGenerator() {
    }

    /**
     * Returns a code greater than every code returned before it in this process.
     */
    static int next() {
        // The increment is atomic, so two threads asking at once still get different codes.
        return lastCode.incrementAndGet();
    }
}
