/*
 * Deserializes a reorder request whose JSON carries either 'position' or 'after', never both. The
 * creator constructor stores both values and validates them immediately, so a bad combination
 * fails during deserialization with a QotiJsonException.
 */
package com.ixderix.rf.web.rest.beans.rf;

import com.ixderix.rf.util.ReflectionToString;
import com.ixderix.rf.util.json.JsonExceptionWrapper;

import java.util.Objects;

import org.apache.commons.lang3.ObjectUtils;
import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;
import org.eclipse.jdt.annotation.Nullable;

/** A bean for position changes of arbitrary objects in a set of objects. */
public final class ReorderInputBean extends ReflectionToString {

    private static final String FIRST = "First";

    public final @Nullable String position;

    public final @Nullable String urlAfter;

    @JsonCreator
    @com.fasterxml.jackson.annotation.JsonCreator
    private ReorderInputBean(
        @JsonProperty("position") @com.fasterxml.jackson.annotation.JsonProperty("position") @Nullable final String position,
        @JsonProperty("after") @com.fasterxml.jackson.annotation.JsonProperty("after") @Nullable final String urlAfter
    ) throws JsonExceptionWrapper.QotiJsonException {
        this.position = position;
        this.urlAfter = urlAfter;
        validate();
    }

    /**
     * True only when position was exactly 'First'; a null position, from an 'after' request or an
     * empty body, gives false.
     */
    public boolean isFirst() {
        return Objects.equals(FIRST, position);
    }

    /**
     * Rejects both keys together and any position other than 'First', e.g. position 'Last' fails.
     * Both absent passes, leaving isFirst false and urlAfter null.
     */
    private void validate() throws JsonExceptionWrapper.QotiJsonException {
        if ((null != position) && (urlAfter != null)) {
            throw new JsonExceptionWrapper.QotiJsonException("Both 'position' and 'after' were present at the same time.");
        }
        if ((null != position) && (ObjectUtils.notEqual(position, FIRST))) {
            throw new JsonExceptionWrapper.QotiJsonException(
                "Attribute 'position' was '" + position + "', only '" + FIRST + "' is allowed.");
        }
    }
}
