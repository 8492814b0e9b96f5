/*
 * Reports the outcome of a timed validation as JSON with only the error message and the elapsed
 * milliseconds. Either field is omitted when it is null, and the result itself is not carried.
 */
package com.ixderix.rf.web.rest.beans.rf;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.ixderix.rf.util.ReflectionToString;
import com.ixderix.rf.util.data.TimedValidation;

import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Instances come only from timed(), because the constructor is private.
 */
public final class ValidationResultBean extends ReflectionToString {

  @JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
  @com.fasterxml.jackson.annotation.JsonProperty("error")
  @JsonProperty("error")
  @JsonInclude(JsonInclude.Include.NON_NULL)
  public final @Nullable String error;

  @JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
  @com.fasterxml.jackson.annotation.JsonProperty("milliseconds")
  @JsonProperty("milliseconds")
  @JsonInclude(JsonInclude.Include.NON_NULL)
  public final @Nullable Long milliseconds;

  private ValidationResultBean(@Nullable final String error,
                               @Nullable final Long milliseconds) {
    this.error = error;
    this.milliseconds = milliseconds;
  }

  public static ValidationResultBean timed(final TimedValidation<?> tv) {
    // Copies tv.error and tv.milliseconds as they are; a passed validation has no error, so only
    // milliseconds appears in the JSON.
    return new ValidationResultBean(tv.error, tv.milliseconds);
  }

}
