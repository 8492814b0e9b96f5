/*
 * Base for stat types whose identity is their StatTypeKey alone: the key is fixed at construction,
 * and the final equals and hashCode use only that key, so any StatType with an equal key counts as
 * equal whatever its class. The string form is inherited from ReflectionToString.
 */
package com.ixderix.rf.stats.type;

import com.ixderix.rf.util.ReflectionToString;

import java.util.Objects;

import org.eclipse.jdt.annotation.Nullable;

public abstract class AbstractStatType
extends ReflectionToString
implements StatType {

    private final StatTypeKey key;

    AbstractStatType(final StatTypeKey key) {
        this.key = key;
    }

    @Override
    public final StatTypeKey getKey() {
        return key;
    }

    @Override
    public final boolean equals(@Nullable final Object obj) {
        if (obj == this) {
            return true;
        }
        if (obj instanceof StatType) {
            final StatType other = (StatType)obj;
            return Objects.equals(getKey(), other.getKey());
        }
        return false;
    }

    @Override
    public final int hashCode() {
        return key.hashCode();
    }
}
