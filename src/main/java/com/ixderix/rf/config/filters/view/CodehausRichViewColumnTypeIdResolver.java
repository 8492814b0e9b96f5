/*
 * Lets the Codehaus Jackson 1.x mapper write and read stored rich view columns polymorphically,
 * with the column type key as the type id. Writing takes the key from the value's column type.
 * Reading maps the key back to a StoredRichViewColumn subclass and specializes the base type to
 * it. The mapper must call init with the base type before typeFromId is used.
 */
package com.ixderix.rf.config.filters.view;

import com.ixderix.rf.config.filters.impl.StoredRichViewColumn;

import org.codehaus.jackson.annotate.JsonTypeInfo;
import org.codehaus.jackson.map.jsontype.TypeIdResolver;
import org.codehaus.jackson.map.type.TypeFactory;
import org.codehaus.jackson.type.JavaType;
import org.eclipse.jdt.annotation.Nullable;

public class CodehausRichViewColumnTypeIdResolver implements TypeIdResolver {
    private @Nullable JavaType baseType;

    public void init( JavaType baseType ) {
        this.baseType = baseType;
    }

    public JsonTypeInfo.Id getMechanism() {
        return JsonTypeInfo.Id.CUSTOM;
    }

    public String idFromValue( Object value ) {
        if ( value instanceof StoredRichViewColumn ) {
            return ( (StoredRichViewColumn) value ).getColumnType().getKey();
        }
        // Any other object has no column type, so it cannot be given an id.
        throw new IllegalArgumentException( "Expected StoredRichViewColumn, got " + value );
    }

    public String idFromValueAndType( Object value, Class<?> suggestedType ) {
        return idFromValue( value );
    }

    public JavaType typeFromId( String id ) {
        // Without init, baseType is null and no specialized type can be built.
        if ( baseType == null ) {
            throw new IllegalStateException( "baseType not initialized" );
        }

        return TypeFactory.defaultInstance()
                .constructSpecializedType( baseType, classFromId( id ) );
    }

    private Class<? extends StoredRichViewColumn> classFromId( String id ) {
        // Ids other than the four known keys, including "unknown", resolve to StoredUnknownColumn
        // rather than failing, so an unrecognized stored column still deserializes.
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
