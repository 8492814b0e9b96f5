/*
 * View backed by a stored definition and the columns that passed validation. The totals-row flag
 * is derived once from the definition's options.
 */
package com.ixderix.rf.config.filters.impl;

import com.ixderix.rf.config.filters.view.RichView;
import com.ixderix.rf.config.filters.view.RichViewDef;
import com.ixderix.rf.util.ReflectionToString;

import java.util.List;
import java.util.Optional;

import org.eclipse.jdt.annotation.DefaultLocation;
import org.eclipse.jdt.annotation.NonNullByDefault;

public class ValidRichView extends ReflectionToString implements RichView {
	
private final RichViewDef def;
private final List<ValidRichViewColumn> validColumns;
private final boolean hasTotalsRow;

public ValidRichView(RichViewDef def, List<ValidRichViewColumn> validColumns) {
    this.def = def;
    this.validColumns = validColumns;
    // True only when the options map exists and its "totals" entry equals Boolean.TRUE. A missing
    // map, a missing key, false or the string "true" all give false.
    hasTotalsRow = Optional.ofNullable(def.getOptions())
            .map(m -> m.get("totals"))
            .filter(Boolean.TRUE::equals)
            .isPresent();
}

@Override
public List<ValidRichViewColumn> getValidColumns() {
	return this.validColumns;
}

@Override
@NonNullByDefault(DefaultLocation.RETURN_TYPE)
public Optional<RichViewDef> optDefinition() {
	return Optional.of(this.def);
}

@Override
public boolean hasTotalsRow() {
	return hasTotalsRow;
}

}
