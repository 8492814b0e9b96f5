/*
 * Does the same job as the Codehaus resolver, but for Jackson 2 databind. A column's type key
 * becomes the type id on write, and on read it selects a StoredRichViewColumn subclass through
 * classFromId. The base type comes from init, so init must run before typeFromId. The Jackson 2
 * interface adds idFromBaseType and getDescForKnownTypeIds, which return fixed strings here.
 */
package com.ixderix.rf.config.filters.view;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.DatabindContext;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.jsontype.TypeIdResolver;
import com.fasterxml.jackson.databind.type.TypeFactory;
import com.ixderix.rf.config.filters.impl.StoredRichViewColumn;

import java.io.IOException;

import org.eclipse.jdt.annotation.Nullable;

public class FasterXmlRichViewColumnTypeIdResolver implements TypeIdResolver {
    private @Nullable JavaType baseType;

    public void init( JavaType baseType ) {
        this.baseType = baseType;
    }

    public JsonTypeInfo.Id getMechanism() {
        return JsonTypeInfo.Id.CUSTOM;
    }

    public String idFromValue( Object value ) {
        if ( value instanceof StoredRichViewColumn ) {
            return ((StoredRichViewColumn) value).getColumnType().getKey();
        }
        // Only StoredRichViewColumn values carry a column type key, so any other value is
        // rejected.
        throw new IllegalArgumentException( "Expected StoredRichViewColumn, got " + value );
    }

    public String idFromValueAndType( Object value, Class<?> suggestedType ) {
        return idFromValue( value );
    }

    public String idFromBaseType() {
        return "";
    }

    /**
     * The DatabindContext is not consulted, and the specialized type is built with the default
     * TypeFactory instead.
     */
    public JavaType typeFromId( DatabindContext context, String id ) throws IOException {
        if ( baseType == null ) {
            throw new IllegalStateException( "baseType not initialized" );
        }

        return TypeFactory.defaultInstance().constructSpecializedType( baseType, classFromId( id ) );
    }

    public String getDescForKnownTypeIds() {
        return "";
    }

    private Class<? extends StoredRichViewColumn> classFromId( String id ) {
        // The known keys match the Codehaus resolver exactly, and any other id, including
        // "unknown", falls back to StoredUnknownColumn.
        switch ( id ) {
            case "special-column":
                return StoredRichViewColumn.StoredSpecialColumn.class;
            case "custom-value":
                return StoredRichViewColumn.StoredCustomColumn.class;
            case "smart-filter":
                return StoredRichViewColumn.StoredSmartColumn.class;
            case "navigable-field":
                return StoredRichViewColumn.StoredFieldColumn.class;
            default:
                return StoredRichViewColumn.StoredUnknownColumn.class;
        }
    }
}
