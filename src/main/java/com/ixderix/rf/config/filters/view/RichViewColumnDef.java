/*
 * Defines a stored rich view column as an id, a sequence, a column type and free-form options.
 * Each column kind has a sub-interface that carries the reference it needs: a field id, smart
 * filter id, custom value id or special column type id. Type converts between its constants and
 * the string keys used in JSON by both Jackson versions.
 */
package com.ixderix.rf.config.filters.view;

import java.util.Arrays;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonValue;
import org.eclipse.jdt.annotation.Nullable;

public interface RichViewColumnDef {

    Integer getId();

    Integer getSequence();

    Type getColumnType();

    @Nullable Map<String,Object> getOptions();

    enum Type {
        UNKNOWN( "unknown" ),
        FIELD( "navigable-field" ),
        SMART_FILTER( "smart-filter" ),
        CUSTOM_VALUE( "custom-value" ),
        SPECIAL_COLUMN( "special-column" ),
        ;

        private final String key;

        Type( String key ) {
            this.key = key;
        }

        @JsonCreator
        @com.fasterxml.jackson.annotation.JsonCreator
        public static Type of( final String key ) {
            // Keys must match exactly, and an unknown key throws IllegalArgumentException. The
            // type id resolvers behave differently and fall back to the unknown column class.
            return Arrays.stream( Type.values() )
                    .filter( value -> value.key.equals( key ) )
                    .findFirst()
                    .orElseThrow( () -> new IllegalArgumentException( "Unrecognized RichViewColumnDef.Type key: " + key ) );
        }

        @JsonValue
        @com.fasterxml.jackson.annotation.JsonValue
        public String getKey() {
            return key;
        }
    }

    interface FieldColumnDef extends RichViewColumnDef {

        String OPTKEY_TOTAL_TYPE = "total";

        String getFieldId();

        @Override
        @Nullable Map<String,Object> getOptions();

        /**
         * Keeps the "total" option only when it is a non-blank string. For example, {total: 5} or
         * {total: " "} both give an empty Optional.
         */
        default Optional<String> optTotalTypeOption() {
            return Optional.ofNullable( getOptions() )
                    .map( m -> m.get( OPTKEY_TOTAL_TYPE ) )
                    .filter( String.class::isInstance )
                    .map( String.class::cast )
                    .filter( StringUtils::isNotBlank );
        }
    }

    interface SmartColumnDef extends RichViewColumnDef {

        Integer getSmartFilterId();

    }

    interface CustomColumnDef extends RichViewColumnDef {

        Integer getCustomValueId();

    }

    interface SpecialColumnDef extends RichViewColumnDef {

        String getSpecialColumnTypeId();
    }
}
