package com.ixderix.rf.config.filters.value;

import com.ixderix.rf.util.data.ValidColor;

import java.util.Optional;
import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jdt.annotation.Nullable;

/**
 * represents a configurable color:
 * <ul>
 * <li>-parsed from: null, none := {@code defaultColor()}</li>
 * <li>-parsed from css:coloring := {@code css(coloring)}; anything else falls back to {@code defaultColor()}</li>
 * </ul>
 */
public abstract class CustomValueColor {
    private static final String NONE_KEY = "none";
    private static final String CSS_PREFIX = "css:";

    private final String defString;

    /**
     * Private, so only the nested classes extend CustomValueColor directly. defString is what
     * toDefString hands back for storage.
     */
    private CustomValueColor( String defString ) {
        this.defString = defString;
    }

    public final String toDefString() {
        return defString;
    }

    public abstract <T> Optional<T> map( Function<CustomCssColor, T> mapping );

    /**
     * The default is itself a css color, so its def string carries CSS_PREFIX and never NONE_KEY.
     * Parsing "none" and writing it back yields the css form.
     */
    public static final class DefaultValueColor extends CustomCssColor {
        public static final DefaultValueColor SINGLETON = new DefaultValueColor();

        private DefaultValueColor() {
            super( ValidColor.DEFAULT_GLOBAL_COLOR );
        }
    }

    public static class CustomCssColor extends CustomValueColor {
        private final ValidColor cssColor;

        public CustomCssColor( ValidColor cssColor ) {
            super( CSS_PREFIX + cssColor );
            this.cssColor = cssColor;
        }

        public ValidColor getCssColor() {
            return cssColor;
        }

        @Override
        public <T> Optional<T> map( Function<CustomCssColor, T> mapping ) {
            // Always calls mapping; the Optional is empty only when mapping returns null.
            return Optional.ofNullable( mapping.apply( this ) );
        }
    }

    /**
     * @param defString a def string for a {@link CustomValueColor}
     * @return the parsed {@link CustomValueColor}
     */
    public static CustomValueColor parse( @Nullable final String defString ) {
        // NONE_KEY and CSS_PREFIX match exactly and case-sensitively, with no trimming, so " none"
        // or "CSS:..." end in the default below.
        if ( null == defString || StringUtils.isBlank( defString ) || NONE_KEY.equals( defString ) ) {
            return DefaultValueColor.SINGLETON;
        } else if ( defString.startsWith( CSS_PREFIX ) ) {
            final String cssColor = defString.substring( CSS_PREFIX.length() );
            // The whole remainder after CSS_PREFIX must match COLOR_PATTERN; a partial match is
            // rejected.
            if ( ValidColor.COLOR_PATTERN.matcher( cssColor ).matches() ) {
                return new CustomCssColor( ValidColor.of( cssColor ) );
            }
        }
        // Unknown prefixes and invalid colors never throw; they yield the default color.
        return DefaultValueColor.SINGLETON;
    }

    /**
     * @return the color to use if a {@link CustomValue}  instructs us to use the  default bg and fg color
     */
    public static DefaultValueColor defaultColor() {
        return DefaultValueColor.SINGLETON;
    }

    /**
     * @return a {@link CustomValueColor} for the provided css color
     */
    public static CustomCssColor css( ValidColor cssColor ) {
        return new CustomCssColor( cssColor );
    }
}
