/*
 * Columns created in code without a stored column definition. The abstract base fixes the column
 * type at construction and reports no options; its two nested subclasses cover a field column and
 * a smart-filter column. Both subclasses answer optDefinition with empty, and the field column
 * carries an optional base value but never a total value. The package-private constructor means
 * only classes in this package can extend the base.
 */
package com.ixderix.rf.config.filters.impl;

import com.atlassian.jira.issue.fields.NavigableField;
import com.google.common.collect.ImmutableMap;
import com.ixderix.rf.config.filters.quick.SmartFilter;
import com.ixderix.rf.config.filters.view.RichViewColumn;
import com.ixderix.rf.config.filters.view.RichViewColumnDef;
import com.ixderix.rf.stats.base.BaseValue;
import com.ixderix.rf.stats.vals.TotalRowValue;
import com.ixderix.rf.util.ReflectionToString;

import java.util.Optional;

import org.eclipse.jdt.annotation.Nullable;

public abstract class SyntheticRichViewColumn extends ReflectionToString implements RichViewColumn {
    
    /**
     * Set by each subclass constructor: FIELD for SyntheticFieldColumn and SMART_FILTER for
     * SyntheticSmartColumn.
     */
    private final RichViewColumnDef.Type columnType;
    
    SyntheticRichViewColumn(RichViewColumnDef.Type columnType) {
        this.columnType = columnType;
    }
    
    @Override
    public final RichViewColumnDef.Type getColumnType() {
        return columnType;
    }
    
    @Override
    public final @Nullable ImmutableMap<String, Object> getOptions() {
        // Always null rather than an empty map, since there is no definition to take options from.
        // Callers must cope with null, as the annotation states.
        return null;
    }
    
    public static final class SyntheticFieldColumn extends SyntheticRichViewColumn implements RichViewFieldColumn {
        
        private final NavigableField navigableField;
        private final Optional<BaseValue> baseValue;
        
        public SyntheticFieldColumn(NavigableField navigableField, Optional<BaseValue> baseValue) {
            super(RichViewColumnDef.Type.FIELD);
            this.navigableField = navigableField;
            this.baseValue = baseValue;
        }
        
        @Override
        public NavigableField getField() {
            return navigableField;
        }
        
        @Override
        public Optional<RichViewColumnDef.FieldColumnDef> optDefinition() {
            return Optional.empty();
        }
        
        @Override
        public Optional<BaseValue> optBaseValue() {
            return baseValue;
        }
        
        @Override
        public Optional<TotalRowValue> optTotalValue() {
            // No total is produced for a synthetic field column, whatever baseValue holds.
            return Optional.empty();
        }
        
    }
    
    public static final class SyntheticSmartColumn extends SyntheticRichViewColumn implements RichViewSmartColumn {
        
        private final SmartFilter smartFilter;
        
        public SyntheticSmartColumn(SmartFilter smartFilter) {
            super(RichViewColumnDef.Type.SMART_FILTER);
            this.smartFilter = smartFilter;
        }
        
        @Override
        public SmartFilter getSmartFilter() {
            return smartFilter;
        }
        
        @Override
        public Optional<RichViewColumnDef.SmartColumnDef> optDefinition() {
            return Optional.empty();
        }
    }
    
}
