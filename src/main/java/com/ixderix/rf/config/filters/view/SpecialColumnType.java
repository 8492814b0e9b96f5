/*
 * Enumerates the fixed special column kinds. Each has a key that both Jackson versions write as
 * JSON, and a message label derived from that key.
 */
package com.ixderix.rf.config.filters.view;

import com.ixderix.rf.util.i18n.Msg;

import org.codehaus.jackson.annotate.JsonValue;
import org.eclipse.jdt.annotation.Nullable;

public enum SpecialColumnType {
    LAST_COMMENT( "lastcomment" ),
    SATISFACTION_DATE( "satisfaction-date" ),
    SATISFACTION_COMMENT( "satisfaction-comment" ),
    ;

    private final String key;

    private SpecialColumnType( final String key ) {
        this.key = key;
    }

    @JsonValue
    @com.fasterxml.jackson.annotation.JsonValue
    public String getKey() {
        return this.key;
    }

    public Msg getLabel() {
        return Msg.text( "com.ixderix.qrf.table.rvc.optgroup.special." + key );
    }

    /**
     * Scans values for an exact key match. A null or unknown string returns null instead of
     * throwing.
     */
    public static @Nullable SpecialColumnType fromString( final @Nullable String specialColStr ) {
        if ( specialColStr == null ) {
            return null;
        }
        for ( final SpecialColumnType type : values() ) {
            if ( type.key.equals( specialColStr ) ) {
                return type;
            }
        }
        return null;
    }
}
