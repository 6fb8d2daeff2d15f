/*
 * Stand-in for the byte size type of the com.castify.common utility library, which no package
 * registry serves. Only the members that this project calls.
 */
package com.castify.common.datatype;

import java.text.ParseException;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A byte count written as a bare number, with a B suffix, or with a prefix k, M, G, T or P
 * ("10mb", "1G", "1 kB"). Prefixes are binary: 1 MB is 1024 * 1024 bytes.
 */
public class ByteSizeSpec {

    private static final Pattern SIZE =
        Pattern.compile("\\s*(\\d+)\\s*([kmgtp]?)i?b?\\s*", Pattern.CASE_INSENSITIVE);
    private static final String[] UNITS = { "B", "KB", "MB", "GB", "TB", "PB" };

    private final long m_Bytes;

    /**
     * @param p_Spec the written size
     * @throws ParseException when the text is not a size
     */
    public ByteSizeSpec(String p_Spec) throws ParseException {
        m_Bytes = parse(p_Spec);
    }

    public long getBytes() {
        return m_Bytes;
    }

    /**
     * @param p_Spec the written size
     * @return the size in bytes
     * @throws ParseException when the text is not a size
     */
    public static long parse(String p_Spec) throws ParseException {
        Matcher m = SIZE.matcher(p_Spec == null ? "" : p_Spec);
        if (!m.matches()) {
            throw new ParseException("Invalid byte size [" + p_Spec + "]", 0);
        }
        int exp = "kmgtp".indexOf(m.group(2).toLowerCase(Locale.ROOT)) + 1;
        return Long.parseLong(m.group(1)) << (10 * exp);
    }

    /**
     * @param p_Bytes a byte count
     * @return the count in its largest unit with two decimals, e.g. "1.50 GB"
     */
    public static String format(long p_Bytes) {
        return format(p_Bytes, "%.2f %s");
    }

    /**
     * @param p_Bytes a byte count
     * @return the count in its largest unit with one decimal, e.g. "1.5 GB"
     */
    public static String formatShort(long p_Bytes) {
        return format(p_Bytes, "%.1f %s");
    }

    /**
     * @param p_Bytes a byte count
     * @return the count in the largest unit that holds it whole, e.g. "1 MB" or "1536 KB"
     */
    public static String formatMinimal(long p_Bytes) {
        int exp = 0;
        while (exp < UNITS.length - 1 && p_Bytes != 0 && p_Bytes % (1L << (10 * (exp + 1))) == 0) {
            exp++;
        }
        return (p_Bytes >> (10 * exp)) + " " + UNITS[exp];
    }

    private static String format(long p_Bytes, String p_Format) {
        int exp = 0;
        while (exp < UNITS.length - 1 && Math.abs(p_Bytes) >= (1L << (10 * (exp + 1)))) {
            exp++;
        }
        if (exp == 0) {
            return p_Bytes + " B";
        }
        return String.format(Locale.ROOT, p_Format, p_Bytes / (double) (1L << (10 * exp)), UNITS[exp]);
    }

    @Override
    public String toString() {
        return formatMinimal(m_Bytes);
    }
}
