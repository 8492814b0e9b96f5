package com.ixderix.rf.stats.split;

import com.ixderix.rf.stats.axis.SplitTypeStatAxis;
import com.ixderix.rf.stats.vals.StatisticValue;
import com.ixderix.rf.util.ReflectionToString;
import com.ixderix.rf.util.i18n.Msg;

import java.util.List;
import java.util.Optional;

import org.eclipse.jdt.annotation.DefaultLocation;
import org.eclipse.jdt.annotation.NonNullByDefault;

/**
 * Base of chart split types. The constructor is package-private, so every subclass lives in this
 * package.
 */
public abstract class SplitType extends ReflectionToString {
    private final SplitTypeKey key;

    private final boolean worklogCompatible;

    SplitType(SplitTypeKey key, boolean worklogCompatible) {
        this.key = key;
        this.worklogCompatible = worklogCompatible;
    }

    public final SplitTypeKey getKey() {
        return key;
    }

    public final boolean isWorklogCompatible() {
        return this.worklogCompatible;
    }

    public abstract Msg getDisplayName();

    public abstract Msg getAxisName(StatisticValue statVal);

    /**
     * Only the return type is forced non-null here. An empty result means the slices keep their
     * ordinary legend entries.
     */
    @NonNullByDefault(DefaultLocation.RETURN_TYPE)
    /** If present, any Slice grouped under this SplitType gets a customized legend entry. */
    public abstract Optional<Msg> getLegendLabel();

    /**
     * All List instances returned from implementations of this method must be mutable (i.e. a fresh list instance).
     * @return A {@code List} which must order crossed slices in the visual order they must appear inside a crossed chart.
     */
    public abstract List<Slice> getEmptySlices();

    /**
     * Must be called once for {@code this} and once for each child of {@code this} in a crossed-type chart.
     */
    public abstract SplitTypeStatAxis makeStatAxis();
}
