package com.valsato.bosch.utils;

import java.util.concurrent.TimeUnit;

/**
 * Interface typically implemented by classes which keep track of the current time in milliseconds or nanoseconds.
 * This interface provides the basis to determine a timestamp for certain scenarios.
 */
public interface TimeProvider
{

    /**
     * Returns the current time in nanoseconds.
     */
    long nanos();

    /**
     * {@link #nanos()} converted to milliseconds, effectively returns the current time in milliseconds
     */
    default long millis()
    {
        // Truncates, e.g. 1,999,999 ns gives 1 ms, and keeps whatever origin nanos() has.
        return TimeUnit.NANOSECONDS.toMillis(this.nanos());
    }
}
