// Stand-in for the host's API (not the real library): written from the plug-in's calls, called members only.
package com.atlassian.query.clause;

import java.util.List;
import java.util.Objects;

public final class Property {
    private final List<String> keys;
    private final List<String> objectReferences;

    public Property(List<String> keys, List<String> objectReferences) {
        this.keys = List.copyOf(keys);
        this.objectReferences = List.copyOf(objectReferences);
    }

    public List<String> getKeys() {
        return keys;
    }

    public List<String> getObjectReferences() {
        return objectReferences;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Property && keys.equals(((Property) o).keys) && objectReferences.equals(((Property) o).objectReferences);
    }

    @Override
    public int hashCode() {
        return Objects.hash(keys, objectReferences);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (String k : keys) sb.append('[').append(k).append(']');
        for (String r : objectReferences) sb.append('.').append(r);
        return sb.toString();
    }
}
