package com.ixderix.rf.stats.vals;

import com.ixderix.rf.util.Immutable;
import com.ixderix.rf.util.data.PrefKey;

import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.jdt.annotation.Nullable;

/**
 * Prefs key of formula types
 *
 */
public final class FormulaKey extends PrefKey {
  public static final FormulaKey NONE = new FormulaKey("none");
  public static final FormulaKey SUM = new FormulaKey("sum");
  public static final FormulaKey AVG = new FormulaKey("avg");
  public static final FormulaKey MIN = new FormulaKey("min");
  public static final FormulaKey MAX = new FormulaKey("max");

  /**
   * Collectors.toMap throws IllegalStateException on a duplicate key string, so every constant's
   * key must be unique. The map is public and looked up by key string.
   */
  public static final Map<String, FormulaKey> INDEX =
      Stream.of(NONE, SUM, AVG, MIN, MAX)
        .collect(Collectors.collectingAndThen(Collectors.toMap(PrefKey::keyString, k -> k), Immutable::immutableMapCopy));

  private FormulaKey(String key) {
    super(key);
  }

  /**
   * @param key Parse a key string from prefs
   * @return a new {@link FormulaKey} object if possible
   */
  public static Optional<FormulaKey> parse(@Nullable String key) {
    // An unknown key string gives an empty Optional.
    return Optional.ofNullable(INDEX.get(key));
  }

  /**
   * Pulls the field name from the given column key, which is prefixed with a formula key and a separator character
   */
  public static Optional<String> getFieldName(String field) {
    // The formula key must be followed by one separator character (not a letter or digit), which is
    // skipped. For example, "sum_timespent" gives "timespent", and a field equal to a bare key
    // such as "sum" gives an empty Optional.
    for (FormulaKey formulaKey : INDEX.values()) {
      int keyLength = formulaKey.keyString.length();
      if (field.length() > keyLength + 1 && field.startsWith(formulaKey.keyString)
          && !Character.isLetterOrDigit(field.charAt(keyLength))) return Optional.of(field.substring(keyLength + 1));
    }

    // The field has no formula prefix.
    return Optional.empty();
  }
}
