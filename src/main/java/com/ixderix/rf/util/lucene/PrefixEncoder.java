/*
 * Encodes non-negative int and long values as text of the form prefix char, '#', decimal digits,
 * where the prefix gives the digit count, and decodes such text back. Decoding validates the whole
 * range: bounds errors throw, while any other mismatch (short text, missing '#', bad prefix, wrong
 * length, non-digit, int overflow) yields the caller's default or null. The private encoders
 * rebuild the text from a number and are called from assertions to check that a decoded value
 * round-trips to the same text.
 */
package com.ixderix.rf.util.lucene;

import org.eclipse.jdt.annotation.Nullable;

/**
 * Encoding/decoding non-negative numbers into Lucene-compatible strings.
 * 
 */
public class PrefixEncoder {
    // {prefix-char}#{digits} -- the prefix char encodes the number of digits (1..9, a = 10, b = 11, ...)
    private static final int MAX_INT_DIGITS = Integer.toString(Integer.MAX_VALUE).length();
    /**
     * Both limits are the decimal length of the type's maximum value: 10 digits for int and 19 for
     * long, so the largest valid prefixes are 'a' and 'j'.
     */
    private static final int MAX_LONG_DIGITS = Long.toString(Long.MAX_VALUE).length();

    /**
     * The range [beginIndex, endIndex) must be exactly one encoded value; trailing or leading
     * extra characters make it return defaultValue rather than a partial parse.
     */
    @SuppressWarnings("null") // {} interpreted as @Nullable?
    public static int tryDecodeInt(CharSequence chars, int beginIndex, int endIndex, int defaultValue) {
        if (beginIndex < 0)
            throw new StringIndexOutOfBoundsException(beginIndex);
        if (endIndex > chars.length())
            throw new StringIndexOutOfBoundsException(endIndex);
        int strLength = (endIndex - beginIndex);
        if (strLength < 0)
            throw new StringIndexOutOfBoundsException(beginIndex + " > " + endIndex);
        // The shortest possible encoding is a prefix, '#' and one digit, e.g. "1#7".
        if (strLength < 3)
            return defaultValue;
        if (chars.charAt(beginIndex + 1) != '#')
            return defaultValue;
        char prefix = chars.charAt(beginIndex);
        int digitsCount = prefixValue(prefix);
        if (digitsCount <= 0 || digitsCount > MAX_INT_DIGITS)
            return defaultValue;
        // The length must match the prefix exactly, so "3#12" and "2#123" both fall back to
        // defaultValue.
        if (strLength != digitsCount + 2)
            return defaultValue;
        int result = 0;
        for (int i = (beginIndex + 2); i < endIndex; i++) {
            // Any character outside '0'..'9', including a sign, gives a difference below 0 or
            // above 9.
            int digit = chars.charAt(i) - '0';
            if (digit < 0 || digit > 9)
                return defaultValue;
            // value does not fit into an int
            if (result > (Integer.MAX_VALUE - digit) / 10)
                return defaultValue;
            // The guard above keeps this within int range: after "214748364", digit 7 passes
            // because (2147483647 - 7) / 10 = 214748364, while digit 8 gives 214748363 and is
            // rejected.
            result = (result * 10) + digit;
        }
        assert result >= 0 : (chars + " -> " + result);
        // Checks in assertion-enabled runs that re-encoding the result reproduces the decoded
        // slice.
        assert encodeInt(result).equals(chars.subSequence(beginIndex, endIndex)) //
                : (chars + "[" + beginIndex + ":" + endIndex + "] -> " + result + " != " + encodeInt(result));
        return result;
    }

    /**
     * Decodes the whole string, returning null when it is not a complete encoded long.
     */
    public static @Nullable Long tryDecodeLong(String string) {
        return tryDecodeLong(string, 0, string.length());
    }

    @SuppressWarnings("null") // {} interpreted as @Nullable?
    private static @Nullable Long tryDecodeLong(CharSequence chars, int beginIndex, int endIndex) {
        if (beginIndex < 0)
            throw new StringIndexOutOfBoundsException(beginIndex);
        if (endIndex > chars.length())
            throw new StringIndexOutOfBoundsException(endIndex);
        int strLength = (endIndex - beginIndex);
        if (strLength < 0)
            throw new StringIndexOutOfBoundsException(beginIndex + " > " + endIndex);
        if (strLength < 3)
            return null;
        if (chars.charAt(beginIndex + 1) != '#')
            return null;
        char prefix = chars.charAt(beginIndex);
        int digitsCount = prefixValue(prefix);
        if (digitsCount <= 0 || digitsCount > MAX_LONG_DIGITS)
            return null;
        if (strLength != digitsCount + 2)
            return null;
        long result = 0;
        for (int i = (beginIndex + 2); i < endIndex; i++) {
            int digit = chars.charAt(i) - '0';
            if (digit < 0 || digit > 9)
                return null;
            result = (result * 10) + digit;
        }
        assert result >= 0 : (chars + " -> " + result);
        assert encodeLong(result).equals(chars) //
                : (chars + " -> " + result + " != " + encodeLong(result));
        return result;
    }

    /**
     * Maps '1'..'9' to 1..9 and 'a'..'z' to 10..35; '0', upper case and everything else give -1,
     * which the decoders reject.
     */
    private static int prefixValue(char prefix) {
        if (prefix > '0' && prefix <= '9')
            return (prefix - '0');
        if (prefix >= 'a' && prefix <= 'z')
            return (prefix - 'a') + 10;
        return -1;
    }

    /**
     * Indexed by digit count, the inverse of prefixValue; entry 0 is never chosen because a number
     * always has at least one digit.
     */
    private static final char[] PREFIXES = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd',
            'e', 'f', 'g', 'h', 'i', 'j', 'k', 'l', 'm', 'n', 'o', 'p', 'q', 'r', 's', 't', 'u', 'v', 'w', 'x', 'y',
            'z' };

    private static String encodeLong(long value) {
        assert value >= 0 : value;
        StringBuilder sb = new StringBuilder(MAX_LONG_DIGITS + 2); // "0#"...
        // "0#" is a placeholder whose first char is overwritten once the digit count is known:
        // 1234 gives "0#1234", 4 digits, so "4#1234".
        sb.append("0#").append(value);
        int digitsCount = sb.length() - 2;
        assert digitsCount > 0 && digitsCount <= MAX_LONG_DIGITS : (value + " -> '" + sb + "'");
        sb.setCharAt(0, PREFIXES[digitsCount]);
        return sb.toString();
    }

    private static String encodeInt(int value) {
        assert value >= 0 : value;
        StringBuilder sb = new StringBuilder(MAX_INT_DIGITS + 2); // "0#"...
        sb.append("0#").append(value);
        int digitsCount = sb.length() - 2;
        assert digitsCount > 0 && digitsCount <= MAX_INT_DIGITS : (value + " -> '" + sb + "'");
        sb.setCharAt(0, PREFIXES[digitsCount]);
        return sb.toString();
    }
}
