/*
 * Base for typed preference keys: a string of colon-separated components made of letters, digits,
 * underscores and dots, kept in keyString. Subclasses build a key from a whole string or from
 * components joined with the separator. They then use the protected prefix helpers to test for and
 * strip leading components. Equality, hash code and the JSON form for both Jackson versions come
 * from keyString, so two keys of the same class with the same string are interchangeable.
 */
package com.ixderix.rf.util.data;

import java.util.Arrays;
import java.util.Optional;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.codehaus.jackson.annotate.JsonValue;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

public abstract class PrefKey {

    public static final String QOTI_PLUGIN_PREFIX = "qoti";
    public static final String TEMPO_ATTR_PREFIX = "tempo_";

    /**
     * Matches one or more non-empty components separated by single colons, e.g. "qoti:a.b:c_1"; a
     * leading, trailing or doubled colon fails.
     */
    private static final Pattern VALID_KEY_REGEX = Pattern.compile("(?:[a-zA-Z0-9_.]+)(?::[a-zA-Z0-9_.]+)*");

    public static final String SEPARATOR = ":";

    public static final boolean isValidPrefKey(@Nullable String key) {
        if (null == key || key.isEmpty()) return false;
        else return VALID_KEY_REGEX.matcher(key).matches();
    }

    public static final boolean isNotValidPrefKey(@Nullable String key) {
        return !isValidPrefKey(key);
    }

    public final String keyString;

    public PrefKey(String key) {
        // Validity is checked only by assertions, so with assertions disabled any string is stored
        // as given.
        assert isValidPrefKey(key) : key;
        // Each concrete key class must extend PrefKey directly, not another key class.
        assert getClass().getSuperclass() == PrefKey.class : getClass();
        this.keyString = key;
    }

    public PrefKey(String... components) {
        assert null != components : getClass();
        assert components.length > 0 : getClass();
        assert Arrays.stream(components).allMatch(PrefKey::isValidPrefKey) : Arrays.asList(components);
        assert getClass().getSuperclass() == PrefKey.class : getClass();
        // E.g. the components "qoti" and "x" give "qoti:x".
        this.keyString = Arrays.stream(components).collect(Collectors.joining(SEPARATOR));
    }

    @JsonValue
    @com.fasterxml.jackson.annotation.JsonValue
    public final String keyString() {
        return keyString;
    }

    @Override
    public final boolean equals(@Nullable Object obj) {
        if (obj == this) return true;
        else if (null == obj || !getClass().isInstance(obj)) {
            return false;
        } else {
            final PrefKey other = (PrefKey) obj;
            return keyString.equals(other.keyString);
        }
    }

    @Override
    public final int hashCode() {
        return keyString.hashCode();
    }

    @Override
    public final String toString() {
        return getClass().getSimpleName() + "[" + keyString + "]";
    }

    protected final boolean hasPrefix(PrefKey prefKey) {
        return hasPrefix(prefKey.keyString());
    }

    /**
     * True only when the key goes on past the prefix with a separator: "a:b" has prefix "a", but
     * "ab:c" and "a" do not. The length test comes first so charAt stays in range.
     */
    protected final boolean hasPrefix(String prefix) {
        return keyString.length() > prefix.length()
                && keyString.charAt(prefix.length()) == PrefKey.SEPARATOR.charAt(0)
                && keyString.startsWith(prefix);
    }

    protected final boolean hasPrefixes(@NonNull String... prefixes) {
        switch (prefixes.length) {
        case 0:
            throw new AssertionError(this);
        case 1:
            return hasPrefix(prefixes[0]);
        // Several prefixes are joined with the separator and tested as one prefix; an empty array
        // throws AssertionError.
        default:
            return hasPrefix(Arrays.stream(prefixes).collect(Collectors.joining(SEPARATOR)));
        }
    }

    protected final Optional<String> stringAfterPrefix(PrefKey prefKey) {
        return stringAfterPrefix(prefKey.keyString());
    }

    protected final Optional<String> stringAfterPrefix(String prefix) {
        // Yields the text after the prefix and its separator, e.g. "qoti:x:y" after "qoti" gives
        // "x:y"; no match or an empty remainder gives an empty Optional.
        return Optional.of(this).filter(k -> k.hasPrefix(prefix)).map(k -> k.keyString.substring(prefix.length() + 1))
                .filter(StringUtils::isNotEmpty);
    }

    protected final Optional<String> stringAfterPrefixes(@NonNull String... prefixes) {
        switch (prefixes.length) {
        case 0:
            throw new AssertionError(this);
        case 1:
            return stringAfterPrefix(prefixes[0]);
        default:
            return stringAfterPrefix(Arrays.stream(prefixes).collect(Collectors.joining(SEPARATOR)));
        }
    }

    /**
     * String.split takes a regex, but a colon has no special meaning there; trailing empty parts
     * are dropped.
     */
    protected String[] split(String toSplit) {
        return toSplit.split(SEPARATOR);
    }

}
