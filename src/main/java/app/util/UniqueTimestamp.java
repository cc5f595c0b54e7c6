/*
 * Returns the clock in milliseconds modulo 10^10, or the last value plus one when the clock has
 * not passed it.
 */
package app.util;

public class UniqueTimestamp {
    public static long lastTimestamp;

    public static long nextTimestamp() {
        long tmpTimestamp = System.currentTimeMillis() % 10_000_000_000l;
        if (tmpTimestamp <= lastTimestamp) {
            tmpTimestamp = (lastTimestamp + 1) % 10_000_000_000l;
        }
        lastTimestamp = tmpTimestamp;
        return lastTimestamp;
    }
}
