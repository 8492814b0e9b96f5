package com.ixderix.rf.stats.vals;

import com.ixderix.rf.util.Immutable;
import com.ixderix.rf.util.data.PrefKey;

import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.jdt.annotation.Nullable;

/**
 * A display layout key
 *
 */
public final class LayoutKey extends PrefKey {
  /**
   * These strings are what prefs store and parse reads back, so changing one orphans saved values.
   */
  public static final LayoutKey INTEGER = new LayoutKey("integer");
  public static final LayoutKey DECIMAL = new LayoutKey("decimal");
  public static final LayoutKey OTHER = new LayoutKey("other");

  /**
   * The index of all of the possible display layout keys
   */
  private static final Map<String, LayoutKey> INDEX =
      Stream.of(INTEGER, DECIMAL, OTHER)
        .collect(Collectors.collectingAndThen(Collectors.toMap(PrefKey::keyString, k -> k), Immutable::immutableMapCopy));

  /**
   * The constructor is private so that INTEGER, DECIMAL and OTHER stay the only instances, and all
   * of them are listed in INDEX.
   */
  private LayoutKey(String key) {
    super(key);
  }

  /**
   * @param key Parse a key string from prefs
   * @return a new {@link LayoutKey} object if possible
   */
  public static Optional<LayoutKey> parse(@Nullable String key) {
    // An unknown key string gives an empty Optional.
    return Optional.ofNullable(INDEX.get(key));
  }
}
