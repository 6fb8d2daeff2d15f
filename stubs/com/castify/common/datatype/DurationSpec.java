/*
 * Stand-in for the duration type of the com.castify.common utility library, which no package
 * registry serves. Only the members that this project calls.
 */
package com.castify.common.datatype;

import java.text.ParseException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A duration written as one or more numbers with a unit: "500ms", "5s", "1m", "4h", "1d" or
 * "1h 30m". A bare number counts as milliseconds.
 */
public class DurationSpec {

    private static final Pattern PART = Pattern.compile("\\s*(\\d+)\\s*(ms|s|m|h|d)?\\s*",
                                                        Pattern.CASE_INSENSITIVE);

    private final long m_Millis;
    private final String m_Spec;

    /**
     * @param p_Spec the written duration
     * @throws ParseException when the text is not a duration
     */
    public DurationSpec(String p_Spec) throws ParseException {
        if (p_Spec == null || p_Spec.trim().isEmpty()) {
            throw new ParseException("Empty duration [" + p_Spec + "]", 0);
        }
        Matcher m = PART.matcher(p_Spec);
        long millis = 0;
        int pos = 0;
        while (pos < p_Spec.length()) {
            if (!m.find(pos) || m.start() != pos || m.end() == pos) {
                throw new ParseException("Invalid duration [" + p_Spec + "]", pos);
            }
            millis += Long.parseLong(m.group(1)) * unitMillis(m.group(2));
            pos = m.end();
        }
        m_Millis = millis;
        m_Spec = p_Spec.trim();
    }

    /**
     * @param p_Millis the duration in milliseconds
     */
    public DurationSpec(long p_Millis) {
        m_Millis = p_Millis;
        m_Spec = p_Millis + "ms";
    }

    /**
     * Parses a duration written in code, where a bad one is a programming error.
     *
     * @param p_Spec the written duration
     * @return the duration
     * @throws IllegalArgumentException when the text is not a duration
     */
    public static DurationSpec from(String p_Spec) {
        try {
            return new DurationSpec(p_Spec);
        } catch (ParseException ex) {
            throw new IllegalArgumentException(ex.getMessage(), ex);
        }
    }

    private static long unitMillis(String p_Unit) {
        if (p_Unit == null) {
            return 1L;
        }
        switch (p_Unit.toLowerCase()) {
            case "s":
                return 1000L;
            case "m":
                return 60_000L;
            case "h":
                return 3_600_000L;
            case "d":
                return 86_400_000L;
            default:
                return 1L;
        }
    }

    public long getMillis() {
        return m_Millis;
    }

    /**
     * @return the milliseconds as int, capped at Integer.MAX_VALUE
     */
    public int getMillisAsInt() {
        return (int) Math.min(m_Millis, Integer.MAX_VALUE);
    }

    @Override
    public String toString() {
        return m_Spec;
    }
}
