/*
 * Defines a stored rich view as a name, its column definitions and free-form options, one of which
 * switches on the totals row.
 */
package com.ixderix.rf.config.filters.view;

import java.util.List;
import java.util.Map;

import org.eclipse.jdt.annotation.Nullable;

public interface RichViewDef {

    String OPTKEY_SHOW_TOTALS = "totals";

    Integer getId();

    Integer getSequence();

    String getName();

    List<? extends RichViewColumnDef> getRichViewColumns();

    @Nullable Map<String,Object> getOptions();

    default boolean hasTotalsRow() {
        final Map<String,Object> options = getOptions();
        // Only a Boolean TRUE stored under "totals" enables the totals row. A missing options map
        // or the string "true" gives false.
        return null != options && Boolean.TRUE == options.get( OPTKEY_SHOW_TOTALS );
    }

}
