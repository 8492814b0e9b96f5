/*
 * Parses version strings leniently into major, minor, patch and an optional modifier, filling
 * missing parts with zero, and orders versions numerically and then by modifier. The normalised
 * string from makeString is the single basis for equals, hashCode and toString, so "1.3" and
 * "1.3.0" are equal. The atLeast, atMost, isAbove and isBelow helpers parse their limit the same
 * way before comparing.
 */
package com.ixderix.rf.plugin;

import java.util.Optional;
import java.util.regex.Pattern;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Semantic versions up to major.minor.patch, plus an optional modifier, e.g. 1.0.0-alpha.
 */
public final class PluginVersion
        implements Comparable<PluginVersion>
{
    private final String asString;
    private final int major;
    private final int minor;
    private final int patch;
    private final Optional<String> modifier;

    /**
     * Builds the normalised string from the parts so the two can never disagree.
     */
    private PluginVersion(int major, int minor, int patch, Optional<String> modifier)
    {
        this(makeString(major, minor, patch, modifier), major, minor, patch, modifier);
    }

    private PluginVersion(String asString, int major, int minor, int patch, Optional<String> modifier)
    {
        // Checked only when assertions are enabled.
        assert asString.equals(makeString(major, minor, patch, modifier));
        this.asString = asString;
        this.major = major;
        this.minor = minor;
        this.patch = patch;
        this.modifier = modifier;
    }

    private static String makeString(int major, int minor, int patch, Optional<String> modifier)
    {
        // For example 1, 2, 0 with modifier "beta" gives "1.2.0-beta", and with no modifier gives
        // "1.2.0".
        return major + "." + minor + "." + patch + modifier.map(s -> "-" + s).orElse("");
    }

    public static PluginVersion fromPluginInfo(String stringVersion)
    {
        return parseLenient(stringVersion);
    }

    public static PluginVersion parseLenient(String versionString)
    {
        // Only a dash after at least one character starts the modifier, and everything after the
        // first dash becomes the modifier: "2.1-rc-1" gives modifier "rc-1" and pieces ["2", "1"].
        final int dash = versionString.indexOf('-');
        final @Nullable String modifier;
        final @NonNull String[] pieces;
        if (dash > 0)
        {
            modifier = versionString.substring(dash + 1);
            // Pattern.quote is needed because split takes a regex, in which a bare dot matches any
            // character.
            pieces = versionString.substring(0, dash).split(Pattern.quote("."));
        }
        else
        {
            modifier = null;
            pieces = versionString.split(Pattern.quote("."));
        }
        // With assertions off, pieces beyond the third are never read.
        assert pieces.length <= 3 : versionString;
        try
        {
            // An empty or non-numeric first piece throws NumberFormatException, which is turned
            // into an AssertionError below.
            final int major = Integer.parseInt(pieces[0]);
            final int minor;
            if (pieces.length >= 2)
            {
                minor = Integer.parseInt(pieces[1]);
            }
            else
            {
                // Missing parts default to zero, so "1.3" parses as 1.3.0.
                minor = 0;
            }
            final int patch;
            if (pieces.length == 3)
            {
                patch = Integer.parseInt(pieces[2]);
            }
            else
            {
                patch = 0;
            }

            return new PluginVersion(major, minor, patch, Optional.ofNullable(modifier));
        }
        catch (final NumberFormatException e)
        {
            throw new AssertionError(versionString, e);
        }
    }

    public int getMajor()
    {
        return this.major;
    }

    public int getMinor()
    {
        return this.minor;
    }

    public int getPatch()
    {
        return this.patch;
    }

    /**
     * Is this plugin version >= the given string. Partial versions such as "1.3" are tolerated.
     */
    public boolean atLeast(String limit)
    {
        return compareTo(PluginVersion.parseLenient(limit)) >= 0;
    }

    /**
     * Is this plugin version <= the given string. Partial versions such as "1.3" are tolerated.
     */
    public boolean atMost(String limit)
    {
        return compareTo(PluginVersion.parseLenient(limit)) <= 0;
    }

    /**
     * Is this plugin version > the given string. Partial versions such as "1.3" are tolerated.
     */
    public boolean isAbove(String limit)
    {
        return compareTo(PluginVersion.parseLenient(limit)) > 0;
    }

    /**
     * Is this plugin version < the given string. Partial versions such as "1.3" are tolerated.
     */
    public boolean isBelow(String limit)
    {
        return compareTo(PluginVersion.parseLenient(limit)) < 0;
    }

    @Override
    public int compareTo(PluginVersion other)
    {
        int cmp = this.major - other.major;
        if (cmp != 0)
        {
            return cmp;
        }

        cmp = this.minor - other.minor;
        if (cmp != 0)
        {
            return cmp;
        }

        cmp = this.patch - other.patch;
        if (cmp != 0)
        {
            return cmp;
        }

        /*
         * For modifiers sort "" as before any modifiers
         */
        if (this.modifier.isPresent())
        {
            if (other.modifier.isPresent())
            {
                return this.modifier.get().compareTo(other.modifier.get());
            }
            else
            {
                return 1;
            }
        }
        else
        {
            if (other.modifier.isPresent())
            {
                return -1;
            }
            else
            {
                return 0;
            }
        }
    }

    @Override
    public boolean equals(final @Nullable Object obj)
    {
        if (this == obj)
        {
            return true;
        }
        if (obj instanceof PluginVersion)
        {
            final PluginVersion other = (PluginVersion) obj;
            // Equality on the normalised string matches compareTo, which returns zero only when
            // all three numbers and the modifier match.
            return this.asString.equals(other.asString);
        }
        return false;
    }

    @Override
    public int hashCode()
    {
        return this.asString.hashCode();
    }

    @Override
    public @NonNull String toString()
    {
        return this.asString;
    }
}
