package com.melvalin.droid;

final class RetryPolicy {
    private static final int MAX_ATTEMPTS = 5;

    private RetryPolicy() {
    }

    /**
     * Returns the next retry index, or -1 to stop. Having been up resets the count to 0. With
     * failover, indices up to 4 are allowed; without it, only 0.
     */
    static int next(int retry, boolean wasUp, boolean autoReconnect, boolean failover) {
        if (!autoReconnect) return -1;
        int next = wasUp ? 0 : retry + 1;
        return next < (failover ? MAX_ATTEMPTS : 1) ? next : -1;
    }
}
