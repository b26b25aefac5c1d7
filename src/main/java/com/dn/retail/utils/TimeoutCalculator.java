package com.dn.retail.utils;

import java.util.concurrent.TimeUnit;

/**
 * Measures a timeout from the moment of construction, for loops around Object.wait(long).
 */
public final class TimeoutCalculator
{
    private final boolean isForever;
    private final long deadlineNanos;

    /**
     * @param timeoutMillis the timeout; a negative value (JposConst.JPOS_FOREVER) never times out.
     */
    public TimeoutCalculator( long timeoutMillis )
    {
        isForever = timeoutMillis < 0;
        // A negative timeout is clamped to 0 here; with 0 the timeout is reached at once.
        deadlineNanos = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(Math.max(0, timeoutMillis));
    }

    public boolean isTimeout()
    {
        // Comparing the difference keeps this right when nanoTime wraps.
        return !isForever && System.nanoTime() - deadlineNanos >= 0;
    }

    /**
     * The milliseconds left, at least 1 while not timed out, because Object.wait(0) waits forever.
     */
    public long getNextTimeout()
    {
        if( isForever )
        {
            return Long.MAX_VALUE;
        }
        // toMillis truncates, so 0.7 ms left gives 0, which is raised to 1.
        return Math.max(1, TimeUnit.NANOSECONDS.toMillis(deadlineNanos - System.nanoTime()));
    }
}
