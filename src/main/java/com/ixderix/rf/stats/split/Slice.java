package com.ixderix.rf.stats.split;

import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.query.clause.Clause;
import com.ixderix.rf.helpers.JqlHelper;
import com.ixderix.rf.query.split.SplitClauseUnion;
import com.ixderix.rf.util.ReflectionToString;
import com.ixderix.rf.util.i18n.Msg;

import java.util.Optional;

import org.eclipse.jdt.annotation.DefaultLocation;
import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;

/**
 * The non-null default covers fields, parameters and return types only. Type arguments and array
 * components are not covered.
 */
@NonNullByDefault({DefaultLocation.FIELD, DefaultLocation.PARAMETER, DefaultLocation.RETURN_TYPE})
public abstract class Slice extends ReflectionToString {
    /** The label for this slice. */
    private final Msg label;
    /** The CSS color to use for this slice. */
    private final String cssColor;

    // Neither argument may be null under the default above.
    public Slice(Msg label, String cssColor) {
        this.label = label;
        this.cssColor = cssColor;
    }

    /** See {@link #label} */
    public final Msg getLabel() {
        return label;
    }

    /**
     * Returns an Optional containing SplitClauses to apply when generating a filter clause for a given slice
     * over this SplitType, or else an empty Optional if the slice isn't actually applicable.
     */
    public abstract Optional<SplitClauseUnion> optSplitClauses();

    /**
     * Returns a Clause to apply when generating a filter clause for a given slice
     * over this SplitType, or null if the slice isn't actually applicable.
     */
    public abstract @Nullable Clause clauses();

    /**
     * Hover text when using this slice.
     */
    public Optional<Msg> getHover(JqlHelper jql, @Nullable ApplicationUser user) {
        // There is no hover text by default. Subclasses override this to supply one.
        return Optional.empty();
    }

    /**
     * CSS class to use for this slice, or null for default coloring.
     */
    public @Nullable String getClassName() {
        // Subclasses override this to give the slice its own CSS class.
        return null;
    }

    /**
     * See {@link #cssColor}
     */
    public final String getCssColor() {
        return cssColor;
    }

    /**
     * Whether this slice should be kept or discarded if no data (issues) exist for the slice.
     * Default implementation returns true.
     */
    public boolean keepEmptySlice() {
        return true;
    }

    /**
     * Implementations must be equality-comparable.
     */
    @Override
    public abstract boolean equals(@Nullable Object obj);

    // This is declared abstract alongside equals, so each subclass must supply a hash that agrees
    // with its equality.
    @Override
    public abstract int hashCode();
}
