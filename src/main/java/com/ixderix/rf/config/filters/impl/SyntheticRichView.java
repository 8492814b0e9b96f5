/*
 * View assembled in code from a list of columns, with no stored definition behind it. It always
 * reports an empty definition and never has a totals row.
 */
package com.ixderix.rf.config.filters.impl;

import com.ixderix.rf.config.filters.view.RichView;
import com.ixderix.rf.config.filters.view.RichViewColumn;
import com.ixderix.rf.config.filters.view.RichViewDef;
import com.ixderix.rf.util.Immutable;
import com.ixderix.rf.util.ReflectionToString;

import java.util.List;
import java.util.Optional;

import org.eclipse.jdt.annotation.DefaultLocation;
import org.eclipse.jdt.annotation.NonNullByDefault;

public final class SyntheticRichView extends ReflectionToString implements RichView{
    
    private final List<RichViewColumn> columns;
    public SyntheticRichView(List<? extends RichViewColumn> columns) {
        // The wildcard parameter accepts a list of any column subtype. immutableListCopy is what
        // turns it into the List<RichViewColumn> this field holds.
        this.columns = Immutable.immutableListCopy(columns);
    }
    
    @Override
    public List<RichViewColumn> getValidColumns() {
        return columns;
    }
    
    @NonNullByDefault(DefaultLocation.RETURN_TYPE)
    @Override
    public Optional<RichViewDef> optDefinition() {
        return Optional.empty();
    }
    
    @Override
    public boolean hasTotalsRow() {
        return false;
    }
    
}
