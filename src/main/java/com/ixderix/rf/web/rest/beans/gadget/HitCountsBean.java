package com.ixderix.rf.web.rest.beans.gadget;

import com.atlassian.jira.util.I18nHelper;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.ixderix.rf.collect.common.IssuesGadgetResults;
import com.ixderix.rf.util.ReflectionToString;
import com.ixderix.rf.util.Utils;

import java.text.NumberFormat;
import java.util.OptionalLong;

import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Bean representing the hit counts for a gadget query.
 *
 * The text fields hold the counts formatted for the user's locale.
 */
public class HitCountsBean extends ReflectionToString {
    /** The hit count for the query. */
    @JsonProperty( "filtered" )
    @com.fasterxml.jackson.annotation.JsonProperty( "filtered" )
    public final long filteredHitCount;

    /** The unfiltered hit count for the query. */
    @JsonSerialize( include = JsonSerialize.Inclusion.NON_NULL )
    @JsonProperty( "unfiltered" )
    @com.fasterxml.jackson.annotation.JsonProperty( "unfiltered" )
    @JsonInclude( JsonInclude.Include.NON_NULL )
    public final @Nullable Long unfilteredHitCount;

    /** The hidden hit count for the query. */
    @JsonSerialize( include = JsonSerialize.Inclusion.NON_NULL )
    @JsonProperty( "hidden" )
    @com.fasterxml.jackson.annotation.JsonProperty( "hidden" )
    @JsonInclude( JsonInclude.Include.NON_NULL )
    public final @Nullable Long hiddenByFiltersCount;

    /** The text for the hit count. */
    @JsonProperty( "filteredText" )
    @com.fasterxml.jackson.annotation.JsonProperty( "filteredText" )
    public final String filteredText;

    /** The text for the unfiltered hit count. */
    @JsonSerialize( include = JsonSerialize.Inclusion.NON_NULL )
    @JsonProperty( "unfilteredText" )
    @com.fasterxml.jackson.annotation.JsonProperty( "unfilteredText" )
    @JsonInclude( JsonInclude.Include.NON_NULL )
    public final @Nullable String unfilteredText;

    /** The text for the hidden hit count. */
    @JsonSerialize( include = JsonSerialize.Inclusion.NON_NULL )
    @JsonProperty( "hiddenText" )
    @com.fasterxml.jackson.annotation.JsonProperty( "hiddenText" )
    @JsonInclude( JsonInclude.Include.NON_NULL )
    public final @Nullable String hiddenText;

    /**
     * Constructor.
     *
     * @param filteredHitCount number of filtered hits
     * @param unfilteredHitCount number of unfiltered hits or {@code null}
     * @param i18n localized message providers
     */
    private HitCountsBean( final long filteredHitCount, final @Nullable Long unfilteredHitCount,
            final I18nHelper i18n ) {
        // Integers are formatted for the user's locale. For example, 1234 becomes "1,234" in an
        // English locale and "1.234" in a German one.
        final NumberFormat format = NumberFormat.getIntegerInstance( Utils.nn( i18n.getLocale() ) );

        this.filteredHitCount = filteredHitCount;
        this.filteredText = format.format( filteredHitCount );

        this.unfilteredHitCount = unfilteredHitCount;
        // With no unfiltered count, all three derived fields stay null and are left out of the
        // JSON.
        if ( null != unfilteredHitCount ) {
            // Both factories pass a count here only when it is strictly larger than the filtered
            // count, so the assertion holds through them. It is checked only when assertions are
            // enabled.
            assert unfilteredHitCount >= filteredHitCount;
            // For example, 120 unfiltered and 100 filtered give 20 hidden.
            this.hiddenByFiltersCount = unfilteredHitCount - filteredHitCount;
            this.unfilteredText = format.format( unfilteredHitCount );
            this.hiddenText = format.format( this.hiddenByFiltersCount );
        }
        else {
            this.hiddenByFiltersCount = null;
            this.hiddenText = null;
            this.unfilteredText = null;
        }
    }

    public long getFilteredHitCount() {
        return filteredHitCount;
    }

    public String getFilteredText() {
        return filteredText;
    }

    public @Nullable Long getUnfilteredHitCount() {
        return unfilteredHitCount;
    }

    public @Nullable String getUnfilteredText() {
        return unfilteredText;
    }

    public @Nullable Long getHiddenByFiltersCount() {
        return hiddenByFiltersCount;
    }

    public @Nullable String getHiddenText() {
        return hiddenText;
    }

    /**
     * Factory.
     *
     * @param results issue results
     * @param i18n i18n bundle
     * @return new bean
     */
    public static HitCountsBean of( final IssuesGadgetResults results, final I18nHelper i18n ) {
        // Delegates to whichever overload matches the type of getUnfilteredHitCount. Both
        // overloads apply the same rule.
        return of( results.getHitCount(), results.getUnfilteredHitCount(), i18n );
    }

    /**
     * Factory.
     *
     * @param filteredHitCount number of filtered hits
     * @param unfilteredCount number of unfiltered hit, if known
     * @param i18n i18n bundle
     * @return new instance
     */
    public static HitCountsBean of( final long filteredHitCount, final OptionalLong unfilteredCount,
            final I18nHelper i18n ) {
        // An unfiltered count equal to or below the filtered count is dropped. This way a hidden
        // count of 0 is never shown, and the count can never be negative.
        if ( unfilteredCount.isPresent() && unfilteredCount.getAsLong() > filteredHitCount )
            return new HitCountsBean( filteredHitCount, unfilteredCount.getAsLong(), i18n );
        else
            return new HitCountsBean( filteredHitCount, null, i18n );
    }

    /**
     * Factory.
     *
     * @param filteredHitCount number of filtered hits
     * @param unfilteredCount number of unfiltered hit, if known
     * @param i18n i18n bundle
     * @return new instance
     */
    public static HitCountsBean of( final long filteredHitCount, final @Nullable Long unfilteredCount,
            final I18nHelper i18n ) {
        // This follows the same rule as the OptionalLong overload: only a strictly larger
        // unfiltered count is kept.
        if ( null != unfilteredCount && unfilteredCount > filteredHitCount )
            return new HitCountsBean( filteredHitCount, unfilteredCount, i18n );
        else
            return new HitCountsBean( filteredHitCount, null, i18n );
    }
}
