package com.valsato.bosch.utils;

/**
 * {@link TimeProvider} - based implementation provides the current time in nanoseconds based on {@link System#nanoTime()}.
 */
public class SystemNanoTimeProvider implements TimeProvider
{

    /**
     * Returns the current time in nanoseconds based on {@link System#nanoTime()}
     */
    @Override
    public long nanos()
    {
        // nanoTime has an arbitrary origin, so only differences within one JVM are meaningful.
        return System.nanoTime();
    }
}
