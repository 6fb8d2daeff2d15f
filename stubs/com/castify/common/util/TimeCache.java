/*
 * Stand-in for the time formatter of the com.castify.common utility library, which no package
 * registry serves. Only the members that this project calls.
 */
package com.castify.common.util;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

/**
 * Formats a time as a local time of day, "HH:mm:ss".
 */
public class TimeCache {

    /**
     * Formatter in the JVM's time zone.
     */
    public static final TimeCache DEFAULT = new TimeCache();

    private final DateTimeFormatter m_Format =
        DateTimeFormatter.ofPattern("HH:mm:ss").withZone(ZoneId.systemDefault());

    /**
     * @param p_Millis time in milliseconds since the epoch
     * @return the time of day
     */
    public String formatTime(long p_Millis) {
        return m_Format.format(Instant.ofEpochMilli(p_Millis));
    }
}
