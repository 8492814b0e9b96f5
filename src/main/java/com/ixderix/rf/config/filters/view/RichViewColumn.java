/*
 * Models a rich view table column as one of four kinds: navigable field, smart filter, custom
 * value or special column. Each kind is a nested interface that fixes its own branch of visit and
 * map. Because of this, callers can handle every kind through one call without instanceof checks.
 * computeColumnHeading resolves the heading text against the request context. It reads the
 * column's "header" option and recurses between heading modes until it reaches a name, initials,
 * custom text or an empty string.
 */
package com.ixderix.rf.config.filters.view;

import com.atlassian.jira.issue.fields.NavigableField;
import com.ixderix.rf.config.filters.quick.SmartFilter;
import com.ixderix.rf.config.filters.value.CustomValue;
import com.ixderix.rf.stats.base.BaseValue;
import com.ixderix.rf.stats.vals.CustomStatVal;
import com.ixderix.rf.stats.vals.StatisticValue;
import com.ixderix.rf.util.Utils;
import com.ixderix.rf.util.i18n.Msg;
import com.ixderix.rf.util.rest.RequestCtx;

import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jdt.annotation.Nullable;

public interface RichViewColumn {

    RichViewColumnDef.Type getColumnType();
    Msg getColumnName();

    @Nullable Map<String,Object> getOptions();

    Optional<? extends RichViewColumnDef> optDefinition();
    Optional<? extends StatisticValue> optTotalValue();

    /**
     * Each nested kind overrides visit to invoke only the consumer for its own kind. map follows
     * the same pattern but returns that function's result.
     */
    void visit(
            Consumer<RichViewFieldColumn> fieldColumn,
            Consumer<RichViewSmartColumn> smartColumn,
            Consumer<RichViewCustomColumn> customColumn,
            Consumer<RichViewSpecialColumn> specialColumn
    );

    <T> T map(
            Function<RichViewFieldColumn,? extends T> fieldColumn,
            Function<RichViewSmartColumn,? extends T> smartColumn,
            Function<RichViewCustomColumn,? extends T> customColumn,
            Function<RichViewSpecialColumn,? extends T> specialColumn
    );

    static String computeColumnHeading( RichViewColumn column, RequestCtx ctx ) {
        // A missing options map, a missing "header" entry or a non-string value gives null, which
        // the overload treats as "default".
        final String headerOpt = Optional.ofNullable( column.getOptions() )
                .map( m -> m.get( "header" ) )
                .filter( String.class::isInstance )
                .map( String.class::cast )
                .orElse( null );
        return computeColumnHeading( column, headerOpt, ctx );
    }

    static String computeColumnHeading( RichViewColumn column, @Nullable String headerOpt, RequestCtx ctx ) {
        // The modes work as follows: "none" gives an empty heading, "init" gives the initials of
        // the name, "name" gives the column name resolved against ctx, and "text" gives the custom
        // heading. Any other value, "default" included, falls through to the per-kind default
        // below.
        switch ( Utils.defaultIfNull( headerOpt, "default" ) ) {
            case "none":
                return "";
            case "init":
                // This recurses with "name", so initials are always taken from the resolved column
                // name.
                return Utils.getWordInitials( computeColumnHeading( column, "name", ctx ) );
            case "name":
                return column.getColumnName().get( ctx );
            case "text":
                // A blank or non-string "heading" option counts as absent. For example, "text"
                // with a heading of "  " behaves like "default".
                final String customHeading = Optional.ofNullable( column.getOptions() )
                        .map( m -> m.get( "heading" ) )
                        .filter( String.class::isInstance )
                        .map( String.class::cast )
                        .map( StringUtils::trimToNull )
                        .orElse( null );
                if(null != customHeading) {
                    return customHeading;
                }
                return computeColumnHeading( column, "default", ctx );
        }
        // Only field columns can supply a heading of their own, from Msg.columnHeading. Every
        // other kind, and a field without such a heading, yields null here.
        final String specialHeading = column.map(
                fieldColumn -> Msg.columnHeading(fieldColumn.getField())
                        .map( msg -> msg.get( ctx ) )
                        .orElse( null ),
                smartColumn -> null,
                customColumn -> null,
                specialColumn -> null
        );
        if(null != specialHeading) {
            return specialHeading;
        }
        // Smart columns default to initials, while field, custom and special columns default to
        // the full name. The recursion chain default to init to name always terminates.
        if(column instanceof RichViewSmartColumn) {
            return computeColumnHeading( column, "init", ctx );
        }
        return computeColumnHeading(column, "name", ctx);
    }

    /**
     * A column backed by a Jira navigable field. Its name comes from the field, and its
     * definition, when present, is a FieldColumnDef.
     */
    interface RichViewFieldColumn extends RichViewColumn {

        NavigableField getField();

        default String getFieldId() {
            return Utils.nn( getField().getId() );
        }

        @Override
        default Msg getColumnName() {
            return Msg.fieldName( getField() );
        }

        @Override
        Optional<RichViewColumnDef.FieldColumnDef> optDefinition();
        Optional<BaseValue> optBaseValue();

        @Override
        default void visit(
                Consumer<RichViewFieldColumn> fieldColumn,
                Consumer<RichViewSmartColumn> smartColumn,
                Consumer<RichViewCustomColumn> customColumn,
                Consumer<RichViewSpecialColumn> specialColumn
        ) {
            fieldColumn.accept( this );
        }

        @Override
        default <T> T map(
                Function<RichViewFieldColumn,? extends T> fieldColumn,
                Function<RichViewSmartColumn,? extends T> smartColumn,
                Function<RichViewCustomColumn,? extends T> customColumn,
                Function<RichViewSpecialColumn,? extends T> specialColumn
        ) {
            return fieldColumn.apply( this );
        }

    }

    /**
     * A column backed by a smart filter. Its name is the filter's name wrapped with Msg.exact, and
     * it never reports a total value.
     */
    interface RichViewSmartColumn extends RichViewColumn {

        SmartFilter getSmartFilter();

        default Integer getSmartFilterId() {
            return getSmartFilter().getId();
        }

        @Override
        default Msg getColumnName() {
            return Msg.exact( getSmartFilter().getName() );
        }

        @Override
        Optional<RichViewColumnDef.SmartColumnDef> optDefinition();

        /**
         * Smart columns always return an empty total, whatever the view's totals setting.
         */
        @Override
        default Optional<? extends StatisticValue> optTotalValue() {
            return Optional.empty();
        }

        @Override
        default void visit(
                Consumer<RichViewFieldColumn> ignored,
                Consumer<RichViewSmartColumn> smartColumn,
                Consumer<RichViewCustomColumn> customColumn,
                Consumer<RichViewSpecialColumn> specialColumn
        ) {
            smartColumn.accept( this );
        }

        @Override
        default <T> T map(
                Function<RichViewFieldColumn,? extends T> fieldColumn,
                Function<RichViewSmartColumn,? extends T> smartColumn,
                Function<RichViewCustomColumn,? extends T> customColumn,
                Function<RichViewSpecialColumn,? extends T> specialColumn
        ) {
            return smartColumn.apply( this );
        }

    }

    /**
     * A column showing a configured custom value. The value's label names the column, and its
     * total, when present, is a CustomStatVal.
     */
    interface RichViewCustomColumn extends RichViewColumn {

        CustomValue getCustomValue();

        default Integer getCustomValueId() {
            return getCustomValue().getId();
        }

        @Override
        default Msg getColumnName() {
            return Msg.exact( getCustomValue().getLabel() );
        }

        @Override
        Optional<RichViewColumnDef.CustomColumnDef> optDefinition();

        @Override
        Optional<CustomStatVal> optTotalValue();

        @Override
        default void visit(
                Consumer<RichViewFieldColumn> fieldColumn,
                Consumer<RichViewSmartColumn> smartColumn,
                Consumer<RichViewCustomColumn> customColumn,
                Consumer<RichViewSpecialColumn> specialColumn
        ) {
            customColumn.accept( this );
        }

        @Override
        default <T> T map(
                Function<RichViewFieldColumn,? extends T> fieldColumn,
                Function<RichViewSmartColumn,? extends T> smartColumn,
                Function<RichViewCustomColumn,? extends T> customColumn,
                Function<RichViewSpecialColumn,? extends T> specialColumn
        ) {
            return customColumn.apply( this );
        }

    }
    /**
     * A column of one of the SpecialColumnType kinds. It does not implement optDefinition or
     * optTotalValue itself, so implementations must supply them.
     */
    interface RichViewSpecialColumn extends RichViewColumn {

        SpecialColumnType getSpecialColumn();

        @Override
        default void visit(
                Consumer<RichViewFieldColumn> fieldColumn,
                Consumer<RichViewSmartColumn> smartColumn,
                Consumer<RichViewCustomColumn> customColumn,
                Consumer<RichViewSpecialColumn> specialColumn
        ) {
            specialColumn.accept( this );
        }

        @Override
        default <T> T map(
                Function<RichViewFieldColumn,? extends T> fieldColumn,
                Function<RichViewSmartColumn,? extends T> smartColumn,
                Function<RichViewCustomColumn,? extends T> customColumn,
                Function<RichViewSpecialColumn,? extends T> specialColumn
        ) {
            return specialColumn.apply( this );
        }

        @Override
        default Msg getColumnName() {
            // Builds the same message key as SpecialColumnType.getLabel. For example, LAST_COMMENT
            // gives "com.ixderix.qrf.table.rvc.optgroup.special.lastcomment".
            return Msg.text( "com.ixderix.qrf.table.rvc.optgroup.special." + getSpecialColumn().getKey() );
        }
    }
}
