/*
 * Describes a resolved rich view: its optional stored definition, the columns that are valid, and
 * whether a totals row is shown. Only return types default to non-null.
 */
package com.ixderix.rf.config.filters.view;

import java.util.List;
import java.util.Optional;

import org.eclipse.jdt.annotation.DefaultLocation;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.NonNullByDefault;

@NonNullByDefault( DefaultLocation.RETURN_TYPE )
public interface RichView {

    Optional<RichViewDef> optDefinition();

    List<@NonNull ? extends RichViewColumn> getValidColumns();

    boolean hasTotalsRow();

}
