package com.melvalin.droid;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RetryPolicyTest {
    @Test public void retriesOnlyWithAutoReconnectAndWithinTheLimit() {
        assertEquals(-1, RetryPolicy.next(0, true, false, true));
        assertEquals(4, RetryPolicy.next(3, false, true, true));
        assertEquals(-1, RetryPolicy.next(4, false, true, true));
        assertEquals(0, RetryPolicy.next(4, true, true, true));
        assertEquals(-1, RetryPolicy.next(0, false, true, false));
    }
}
