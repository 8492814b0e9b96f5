// Stand-in for the host's API (not the real library): written from the plug-in's calls, called members only.
package com.atlassian.jira.lucenelegacy;

/**
 * Prefix-coded numeric terms as the host writes them: a shift character (0x20 + shift) followed by
 * 7-bit chunks of the sign-flipped value.
 */
public final class NumericUtils {
    public static final char SHIFT_START_LONG = (char) 0x20;

    private NumericUtils() {
    }

    public static String longToPrefixCoded(long val) {
        int nChars = 63 / 7 + 1;
        char[] buf = new char[nChars + 1];
        buf[0] = SHIFT_START_LONG;
        long bits = val ^ 0x8000000000000000L;
        for (int i = nChars; i >= 1; i--) {
            buf[i] = (char) (bits & 0x7f);
            bits >>>= 7;
        }
        return new String(buf);
    }

    public static String doubleToPrefixCoded(double val) {
        return longToPrefixCoded(org.apache.lucene.util.NumericUtils.doubleToSortableLong(val));
    }

    public static long prefixCodedToLong(String prefixCoded) {
        int shift = prefixCoded.charAt(0) - SHIFT_START_LONG;
        if (shift > 63 || shift < 0) {
            throw new NumberFormatException("Invalid shift value in prefixCoded string (is encoded value really a LONG?)");
        }
        long bits = 0L;
        for (int i = 1; i < prefixCoded.length(); i++) {
            bits <<= 7;
            char ch = prefixCoded.charAt(i);
            if (ch > 0x7f) {
                throw new NumberFormatException("Invalid prefixCoded numerical value representation (char "
                        + Integer.toHexString(ch) + " at position " + i + " is invalid)");
            }
            bits |= ch;
        }
        return (bits << shift) ^ 0x8000000000000000L;
    }

    public static double prefixCodedToDouble(String prefixCoded) {
        return org.apache.lucene.util.NumericUtils.sortableLongToDouble(prefixCodedToLong(prefixCoded));
    }
}
