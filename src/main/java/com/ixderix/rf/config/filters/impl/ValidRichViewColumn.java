/*
 * Columns of a view backed by stored column definitions, in four kinds: field, smart filter,
 * custom value and special column. The abstract base takes the column type from the definition and
 * derives options through optDefinition. Each subclass answers optDefinition with its own
 * definition, so the options always come from that stored definition. Each subclass also pairs its
 * definition with the object resolved for it: a navigable field, a smart filter, a custom value or
 * a special column type.
 */
package com.ixderix.rf.config.filters.impl;

import com.atlassian.jira.issue.fields.NavigableField;
import com.ixderix.rf.config.filters.quick.SmartFilter;
import com.ixderix.rf.config.filters.value.CustomValue;
import com.ixderix.rf.config.filters.view.RichViewColumn;
import com.ixderix.rf.config.filters.view.RichViewColumnDef;
import com.ixderix.rf.config.filters.view.SpecialColumnType;
import com.ixderix.rf.stats.base.BaseValue;
import com.ixderix.rf.stats.vals.CustomStatVal;
import com.ixderix.rf.stats.vals.StatisticValue;
import com.ixderix.rf.stats.vals.TotalRowValue;
import com.ixderix.rf.util.ReflectionToString;

import java.util.Map;
import java.util.Optional;

import org.eclipse.jdt.annotation.Nullable;

public abstract class ValidRichViewColumn extends ReflectionToString implements RichViewColumn {
	
/**
 * Read once from the definition, so getColumnType never consults the definition again.
 */
private final RichViewColumnDef.Type type;

ValidRichViewColumn(RichViewColumnDef def) {
    this.type = def.getColumnType();
}

@Override
public final RichViewColumnDef.Type getColumnType() {
    return this.type;
}

@Override
public final @Nullable Map<String, Object> getOptions() {
    // Calls the subclass's optDefinition, which always returns a present definition here. The
    // result is that definition's options, and it is null when the definition holds none.
    return optDefinition()
            .map(RichViewColumnDef::getOptions)
            .orElse(null);
}

/**
 * Field column: the field and the optional base and total values are what was resolved for the
 * FieldColumnDef.
 */
public static final class ValidFieldColumn extends ValidRichViewColumn implements RichViewFieldColumn {
	
	private final RichViewColumnDef.FieldColumnDef def;
	private final NavigableField navigableField;
	/**
	 * Both optionals come from the caller and are returned unchanged; either may be empty.
	 */
	private final Optional<BaseValue> baseValue;
	private final Optional<TotalRowValue> totalValue;
	
	public ValidFieldColumn(RichViewColumnDef.FieldColumnDef def, NavigableField navigableField, Optional<BaseValue> baseValue, Optional<TotalRowValue> totalValue) {
	    super(def);
	    this.def = def;
	    this.navigableField = navigableField;
	    this.baseValue = baseValue;
	    this.totalValue = totalValue;
	}
	
	@Override
	public NavigableField getField() {
	    return this.navigableField;
	}
	
	@Override
	public Optional<RichViewColumnDef.FieldColumnDef> optDefinition() {
	    return Optional.of(this.def);
	}
	
	@Override
	public Optional<BaseValue> optBaseValue() {
	    return this.baseValue;
	}
	
	@Override
	public Optional<TotalRowValue> optTotalValue() {
	    return this.totalValue;
	}
	
}

public static final class ValidSmartColumn extends ValidRichViewColumn implements RichViewSmartColumn {
	
	private final RichViewColumnDef.SmartColumnDef def;
	private final SmartFilter smartFilter;
	
	public ValidSmartColumn(RichViewColumnDef.SmartColumnDef def, SmartFilter smartFilter) {
	    super(def);
	    this.def = def;
	    this.smartFilter = smartFilter;
	}
	
	@Override
	public SmartFilter getSmartFilter() {
	    return this.smartFilter;
	}
	
	@Override
	public Optional<RichViewColumnDef.SmartColumnDef> optDefinition() {
	    return Optional.of(this.def);
	}
	
}

public static final class ValidCustomColumn extends ValidRichViewColumn implements RichViewCustomColumn {
	
	private final RichViewColumnDef.CustomColumnDef def;
	private final CustomValue customValue;
	/**
	 * Total for this custom value's column; it is empty when the caller supplied none.
	 */
	private final Optional<CustomStatVal> totalValue;
	
	public ValidCustomColumn(RichViewColumnDef.CustomColumnDef def, CustomValue customValue, Optional<CustomStatVal> totalValue) {
	    super(def);
	    this.def = def;
	    this.customValue = customValue;
	    this.totalValue = totalValue;
	}
	
	@Override
	public CustomValue getCustomValue() {
	    return this.customValue;
	}
	
	@Override
	public Optional<RichViewColumnDef.CustomColumnDef> optDefinition() {
	    return Optional.of(this.def);
	}
	
	@Override
	public Optional<CustomStatVal> optTotalValue() {
	    return totalValue;
	}
	
}

public static final class ValidSpecialColumn extends ValidRichViewColumn implements RichViewSpecialColumn {
	
	private final RichViewColumnDef.SpecialColumnDef def;
	private final SpecialColumnType specialColumnType;
	
	public ValidSpecialColumn(RichViewColumnDef.SpecialColumnDef def, SpecialColumnType specialColumnType) {
	    super(def);
	    this.def = def;
	    this.specialColumnType = specialColumnType;
	}
	
	@Override
	public Optional<? extends RichViewColumnDef> optDefinition() {
	    return Optional.of(this.def);
	}
	
	@Override
	public Optional<? extends StatisticValue> optTotalValue() {
	    // Special columns never carry a total value.
	    return Optional.empty();
	}
	
	@Override
	public SpecialColumnType getSpecialColumn() {
	    return this.specialColumnType;
	}
	
}

}
