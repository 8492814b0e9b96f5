/*
 * Pairs the raw input string of a field with the outcome of validating it: either a value or an
 * error message, plus an optional duration for timed checks. Factories build the valid, optional,
 * invalid and timed cases, and the timed variant converts a TimedValidation's result with a
 * supplied function. In JSON, input and milliseconds are plain properties, while
 * moreJsonProperties adds exactly one of error or value.
 */
package com.ixderix.rf.web.rest.beans.rf;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.google.common.collect.Lists;
import com.ixderix.rf.util.Immutable;
import com.ixderix.rf.util.ReflectionToString;
import com.ixderix.rf.util.data.TimedValidation;

import java.util.Collections;
import java.util.Map;
import java.util.function.Function;

import org.codehaus.jackson.annotate.JsonAnyGetter;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.eclipse.jdt.annotation.Nullable;

public final class ValidatedPropertyBean<T> extends ReflectionToString {

  @com.fasterxml.jackson.annotation.JsonProperty("input")
  @JsonProperty("input")
  public final @Nullable String input;

  /**
   * Ignored as a plain field, so it is written only through moreJsonProperties.
   */
  @com.fasterxml.jackson.annotation.JsonIgnore
  @JsonIgnore
  public final @Nullable String error;

  /**
   * Ignored as a plain field, so it is written only through moreJsonProperties, and only when
   * error is null.
   */
  @com.fasterxml.jackson.annotation.JsonIgnore
  @JsonIgnore
  public final @Nullable T value;

  /**
   * Only the timed factories set this, so it is omitted from the JSON for the other factories.
   */
  @JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
  @com.fasterxml.jackson.annotation.JsonProperty("milliseconds")
  @JsonProperty("milliseconds")
  @JsonInclude(JsonInclude.Include.NON_NULL)
  public final @Nullable Long milliseconds;

  private ValidatedPropertyBean(@Nullable final String input,
                                @Nullable final T value,
                                @Nullable final String error,
                                @Nullable final Long milliseconds) {
    // Error and value must never both be set; this is checked only when assertions are enabled.
    assert null == error || null == value : Lists.newArrayList(input, value, error);
    this.input = input;
    this.value = value;
    this.error = error;
    this.milliseconds = milliseconds;
  }

  /**
   * Returns a PropertyBean instance with valid, non-null value.
   */
  public static <T> ValidatedPropertyBean<T> valid(final String input, final T value) {
    return new ValidatedPropertyBean<T>(input, value, null, null);
  }

  /**
   * Returns a PropertyBean instance for an optional field: with any value, possibly null.
   */
  public static <T> ValidatedPropertyBean<T> optional(final @Nullable String input,
                                                     final @Nullable T value) {
    // This is the same as valid(), but input and value may be null, so the JSON then shows
    // "value": null.
    return new ValidatedPropertyBean<T>(input, value, null, null);
  }

  /**
   * Returns a PropertyBean instance with invalid value.
   */
  public static <T> ValidatedPropertyBean<T> invalid(final @Nullable String input,
                                                    final String error) {
    return new ValidatedPropertyBean<T>(input, null, error, null);
  }

  /**
   * Converts and returns a PropertyBean instance whose type is to be mapped using conversion fn.
   */
  public static <T, R> ValidatedPropertyBean<R> timed(final TimedValidation<T> tv,
                                                     final Function<T, R> conversion) {
    // An error takes priority, and the conversion is not called; for example, error "bad" with 12
    // ms gives input, error "bad" and milliseconds 12.
    if (null != tv.error) {
      return new ValidatedPropertyBean<R>(tv.input, null, tv.error, tv.milliseconds);
    }
    // The conversion receives tv.result, and any exception it throws propagates to the caller.
    return new ValidatedPropertyBean<R>(tv.input, conversion.apply(tv.result), null, tv.milliseconds);
  }

  /**
   * Converts and returns a PropertyBean instance of same type.
   */
  public static <T> ValidatedPropertyBean<T> timed(final TimedValidation<T> timedValidationResult) {
    return timed(timedValidationResult, v -> v);
  }

  @JsonAnyGetter
  @com.fasterxml.jackson.annotation.JsonAnyGetter
  public Map<String, ? extends @Nullable Object> moreJsonProperties() {
    // When there is no error, value is emitted even if it is null, because singletonMap accepts a
    // null value.
    if (null != error) {
      return Immutable.immutableMap("error", error);
    } else {
      return Collections.singletonMap("value", value);
    }
  }

}
