/*
 * Stand-in for the date formatter of the com.castify.common utility library, which no package
 * registry serves. Only the members that this project calls.
 */
package com.castify.common.util;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

/**
 * Formats a time as a local date, "yyyy-MM-dd".
 */
public class DateCache {

    /**
     * Formatter in the JVM's time zone.
     */
    public static final DateCache DEFAULT = new DateCache();

    private final DateTimeFormatter m_Format =
        DateTimeFormatter.ofPattern("yyyy-MM-dd").withZone(ZoneId.systemDefault());

    /**
     * @param p_Millis time in milliseconds since the epoch
     * @return the date
     */
    public String formatDate(long p_Millis) {
        return m_Format.format(Instant.ofEpochMilli(p_Millis));
    }
}
