/*
 * Stand-in for the bandwidth type of the com.castify.common utility library, which no package
 * registry serves. Only the members that this project calls.
 */
package com.castify.common.datatype;

import java.util.Locale;

/**
 * Formats bit rates with decimal prefixes.
 */
public class BandwidthSpec {

    private static final String[] UNITS = { "bps", "kbps", "Mbps", "Gbps", "Tbps" };

    /**
     * @param p_BitsPerSecond a rate in bits per second
     * @return the rate in its largest unit with one decimal, e.g. "1.5 Gbps"
     */
    public static String formatShort(long p_BitsPerSecond) {
        double value = p_BitsPerSecond;
        int exp = 0;
        while (exp < UNITS.length - 1 && Math.abs(value) >= 1000) {
            value /= 1000;
            exp++;
        }
        if (exp == 0) {
            return p_BitsPerSecond + " " + UNITS[0];
        }
        return String.format(Locale.ROOT, "%.1f %s", value, UNITS[exp]);
    }
}
