/*
 * Static helpers for nullness-annotated code: assertion-backed non-null casts, null-tolerant
 * defaults and number parsing, stream collectors into lists, sets and maps, comparators that place
 * nulls, string escaping, URL joining and cache setup. The helpers do not depend on one another's
 * state; most wrap Guava, Commons Lang or the JDK and add only nullness typing to the result. All
 * map collectors built from a value or key function pass through the two private toNewMap
 * builders, which accumulate in insertion order and build the caller's map type only at the end.
 * The non-null casts check their contract only when Java assertions are enabled; with assertions
 * off they are plain unchecked casts.
 */
package com.ixderix.rf.util;

import com.atlassian.cache.CacheSettings;
import com.atlassian.cache.CacheSettingsBuilder;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.net.UrlEscapers;
import com.ixderix.rf.util.rest.RequestCtx;

import java.lang.reflect.Method;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.concurrent.TimeUnit;
import java.util.function.BiPredicate;
import java.util.function.BinaryOperator;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.IntFunction;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collector;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.eclipse.jdt.annotation.DefaultLocation;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Utils {

  /**
   * Casts the argument to be of a non-nullable type, asserting that it is not null
   */
  public static <T> @NonNull T nn(@Nullable final T v) {
    // Checked only when assertions are enabled; otherwise a null passes through unchanged despite
    // the non-null return type.
    assert v != null;
    return v;
  }

  /** Identity function that types its result as nullable */
  public static <T> @Nullable T nullable(@Nullable final T object) {
    // Returns the very same reference; only the static type changes, so the checker accepts null
    // comparisons on the result.
    return object;
  }

  /**
   * Yields zero or one element, so flatMap(Utils::streamNonNull) drops nulls from a stream.
   */
  public static <T> @NonNull Stream<@NonNull T> streamNonNull(@Nullable final T value) {
    if (null == value) {
      return Stream.empty();
    } else {
      return Stream.of(value);
    }
  }

  /**
   * Turns an iterator into a sequential, ordered stream
   */
  public static <T> Stream<T> stream(Iterator<T> iterator) {
    // The spliterator reports unknown size, and false makes the stream sequential; the stream
    // consumes the iterator, so the iterator can't be reused afterwards.
    return StreamSupport.stream(Spliterators.spliteratorUnknownSize(iterator, Spliterator.ORDERED), false);
  }

  /** @see #nn(Object) */
  public static <T> @NonNull T @NonNull [] nna(final T[] array) {
    // Both checks run only with assertions enabled, and the second reports the array contents on
    // failure; the same array object is returned.
    assert null != array : null;
    assert Arrays.stream(array).allMatch(Objects::nonNull) : Arrays.asList(array);
    return unsafeCast(array);
  }

  /** @see #nn(Object) */
  public static <T extends @Nullable Object> @NonNull Collection<@NonNull T> nnc(@Nullable final Collection<? extends T> v) {
    // With assertions on, the check walks every element, so it costs time linear in the collection
    // size; the argument itself is returned.
    assert null != v && v.stream().allMatch(Objects::nonNull) : v;
    return unsafeCast(v);
  }

  /** @see #nn(Object) */
  public static <T extends @Nullable Object> @NonNull Set<@NonNull T> nns(@Nullable final Set<? extends T> v) {
    assert null != v && v.stream().allMatch(Objects::nonNull) : v;
    return unsafeCast(v);
  }

  /** @see #nn(Object) */
  public static <T extends @Nullable Object> @NonNull List<@NonNull T> nnl(@Nullable final List<? extends T> v) {
    assert null != v && v.stream().allMatch(Objects::nonNull) : v;
    return unsafeCast(v);
  }

  /** @see #nn(Object) */
  public static <K extends @Nullable Object, V extends @Nullable Object> @NonNull Map<@NonNull K, @NonNull V> nnm(
      final Map<? extends K, ? extends V> v) {
    // Both keys and values must be non-null; a single null value fails the assertion just as a
    // null key does.
    assert null != v
        && v.entrySet().stream().allMatch(e -> Objects.nonNull(e.getKey()) && Objects.nonNull(e.getValue())) : v;
    return unsafeCast(v);
  }

  /**
   * Unchecked cast to whatever type the caller expects
   */
  private static <I, O> O unsafeCast(final I v) {
    // Generics are erased, so nothing is checked here; a wrong target type fails later, where the
    // caller uses the value, with ClassCastException.
    return (O) v;
  }

  /** Wraps a function so that its result is asserted to be non-null */
  @NonNullByDefault({DefaultLocation.PARAMETER, DefaultLocation.RETURN_TYPE})
  public static <T, R> Function<T, @NonNull R> nnr(Function<T, @Nullable R> function) {
    // The composed function runs the original and then nn, so a null result trips the assertion
    // when the wrapper is applied, not when it is built.
    return function.andThen(Utils::nn);
  }

  public static <K, V> LoadingCache<K, V> makeLoadingCache(final CacheLoader<? super K, V> loader) {
    // Uses a default builder, so the cache has no size bound or expiry, and misses are filled by
    // calling the loader.
    return buildLoadingCache(nn(CacheBuilder.newBuilder()), loader);
  }

  /**
   * Invokes {@code CacheBuilder.build(CacheLoader)} reflectively
   */
  private static <K, V, K1 extends K, V1 extends V> LoadingCache<K1, V1> buildLoadingCache(final CacheBuilder<K, V> builder,
      final CacheLoader<? super K1, V1> loader) {
    try {
      // The lookup runs on every call; any reflection failure, including an exception thrown
      // inside build, is rethrown wrapped in an AssertionError below.
      final Method method = CacheBuilder.class.getMethod("build", CacheLoader.class);
      @SuppressWarnings("unchecked")
      LoadingCache<K1, V1> result = (LoadingCache<K1, V1>) method.invoke(builder, loader);
      return nn(result);
    } catch (Exception e) {
      throw new AssertionError(e);
    }
  }

  public static <T> @NonNull T defaultIfNull(final @Nullable T object, final @NonNull T defaultValue) {
    // The default is returned as given, without a null check of its own.
    return object != null ? object : defaultValue;
  }

  public static <T> @NonNull T ifNullGet(final @Nullable T object, final @NonNull Supplier<? extends @NonNull T> defaultValueSupplier) {
    // The supplier is called only when object is null, so a costly default is computed only when
    // needed.
    return object != null ? object : defaultValueSupplier.get();
  }

  public static <T, R> @NonNull Function<T, R> ifNonNull(final @NonNull Function<? super @NonNull T, R> noNullsFunc) {
    // A null input yields null without calling noNullsFunc, so the wrapped function never sees
    // null.
    return t -> null != t ? noNullsFunc.apply(t) : null;
  }

  public static <T> @NonNull T defaultIfEmpty(final @NonNull Optional<? extends T> option, final @NonNull T defaultValue) {
    // An Optional never holds null, so orElse(null) is null exactly when the Optional is empty.
    return defaultIfNull(option.orElse(null), defaultValue);
  }

  public static <T> @NonNull T ifEmptyGet(final @NonNull Optional<? extends T> option, final @NonNull Supplier<? extends @NonNull T> defaultValueSupplier) {
    return ifNullGet(option.orElse(null), defaultValueSupplier);
  }

  /**
   * Parses an integer, yielding null for blank or unparsable input instead of throwing
   */
  public static @Nullable Integer tryParseInt(final @Nullable String string) {
    // Blank covers empty and whitespace-only input, so "  " yields null without reaching the
    // parser.
    if (null == string || StringUtils.isBlank(string)) {
      return null;
    }
    try {
      // The parser does not trim, so " 42" yields null while "42" yields 42; out-of-range text
      // such as "3000000000" also yields null because the exception is caught.
      return Integer.parseInt(string);
    } catch (RuntimeException e) {
      return null;
    }
  }

  /**
   * @see #tryParseInt(String)
   */
  public static @NonNull Optional<Integer> optParseInt(final @Nullable String string) {
    return Optional.ofNullable(tryParseInt(string));
  }

  /**
   * Function that parses an integer id and converts it, or yields null if it doesn't parse
   */
  public static <In extends @Nullable String, Out> @NonNull Function<In, @Nullable Out> ifParseIntId(
      final Function<? super @NonNull Integer, Out> convertId) {
    // Input that does not parse returns null without calling convertId; for example "12" gives
    // convertId(12) and "x" gives null.
    return in -> {
      final Integer id = tryParseInt(in);
      if (null == id) {
        return null;
      }
      return convertId.apply(id);
    };
  }

  /**
   * Parses a long, yielding null for blank or unparsable input instead of throwing
   */
  public static @Nullable Long tryParseLong(final @Nullable String string) {
    if (null == string || StringUtils.isBlank(string)) {
      return null;
    }
    try {
      // Same rules as tryParseInt with the long range; "9223372036854775808", one past
      // Long.MAX_VALUE, yields null.
      return Long.parseLong(string);
    } catch (RuntimeException e) {
      return null;
    }
  }

  /**
   * Function that parses a long id and converts it, or yields null if it doesn't parse
   */
  public static <In extends @Nullable String, Out> @NonNull Function<In, @Nullable Out> ifParseLongId(
      final Function<? super @NonNull Long, Out> convertId) {
    // Mirrors ifParseIntId with long ids: "7" gives convertId(7L), a blank string gives null.
    return in -> {
      final Long id = tryParseLong(in);
      if (null == id) {
        return null;
      }
      return convertId.apply(id);
    };
  }

  /**
   * Suffix i is used once the value has been divided by 1024 i+1 times; after "P" the loop stops
   * dividing.
   */
  private static final String[] SI_SUFFIXES = new String[]{"k", "M", "G", "T", "P"};

  public static String siSuffixed(long input) {
    long value = Math.abs(input);
    String suffix = "";
    // Divides by 1024 while the magnitude exceeds 5 * 1024 = 5120, truncating each time. For
    // example 10000 becomes 9 with "k" because 10000 / 1024 = 9, while 5120 stays "5120" with no
    // suffix.
    for (int i = 0; value > 5 * 1024 && i < SI_SUFFIXES.length; value /= 1024, i++) {
      suffix = SI_SUFFIXES[i];
    }
    // The loop works on the magnitude, so the sign is taken back from input: -10000 gives "-9k".
    if (input < 0) {
      return "-" + value + suffix;
    } else {
      return value + suffix;
    }
  }

  /**
   * Raw type, so this one shared instance can be handed out for any element type by the accessors
   * below.
   */
  private static final Comparator NULL_LAST_NATURAL_COMPARATOR = Comparator.nullsLast(Comparator.naturalOrder());

  private static final Comparator NULL_FIRST_NATURAL_COMPARATOR = Comparator.nullsFirst(Comparator.naturalOrder());

  /**
   * Matches one run of non-whitespace characters, which is one word per match.
   */
  private static final @NonNull String WORDS_REGEX = "\\S+";

  /**
   * Natural order comparator that sorts nulls first
   */
  public static <T extends @Nullable Comparable<? super T>> @NonNull Comparator<T> nullLowNaturalComparator() {
    // Returns the shared instance; no comparator is created per call.
    return unsafeCast(NULL_FIRST_NATURAL_COMPARATOR);
  }

  /**
   * Natural order comparator that sorts nulls last
   */
  public static <T extends @Nullable Comparable<? super T>> @NonNull Comparator<T> nullHighNaturalComparator() {
    return unsafeCast(NULL_LAST_NATURAL_COMPARATOR);
  }

  /** Compares in natural order, nulls first */
  public static <T extends @Nullable Comparable<? super T>> int compareNullFirst(@Nullable final T o1, @Nullable final T o2) {
    // The raw comparator is called unchecked; two non-null arguments must be mutually comparable
    // or compareTo throws ClassCastException.
    return NULL_FIRST_NATURAL_COMPARATOR.compare(o1, o2);
  }

  /** Compares in natural order, nulls last */
  public static <T extends @Nullable Comparable<? super T>> int compareNullLast(@Nullable final T o1, @Nullable final T o2) {
    return NULL_LAST_NATURAL_COMPARATOR.compare(o1, o2);
  }

  /**
   * Predicate that hands matching objects to the consumer and keeps only the non-matching ones
   */
  public static <T> @NonNull Predicate<T> separate(final Predicate<? super T> predicate, final Consumer<? super T> consumer) {
    // Meant for Stream.filter: matching items go to the consumer as a side effect and are dropped,
    // all others pass; on a parallel stream the consumer may be called from several threads.
    return object -> {
      if (predicate.test(object)) {
        consumer.accept(object);
        return false;
      } else {
        return true;
      }
    };
  }

  /**
   * Collects the single distinct non-null element, or empty if there is none or more than one
   */
  public static <T> @NonNull Collector<T, ?, @NonNull Optional<T>> unique() {
    // Uses Object.equals, so [a, null, a] gives Optional.of(a), [a, b] gives empty, and an empty
    // stream gives empty.
    return unique(Object::equals);
  }

  /**
   * @see #unique()
   */
  public static <T> @NonNull Collector<T, ?, @NonNull Optional<T>> unique(final @NonNull BiPredicate<? super T, ? super T> equivalence) {
    // Every container is created with the same predicate instance, which is what merge's assertion
    // relies on.
    return Collector.of(() -> new Unique<>(equivalence), Unique::add, Unique::merge, Unique::get);
  }

  /**
   * Per-container state: value holds the first non-null element; multiple latches once a
   * non-equivalent element appears and value is cleared, so get then yields empty.
   */
  private static final class Unique<T> extends ReflectionToString {
    private final BiPredicate<? super T, ? super T> equivalence;
    private boolean multiple;
    private @Nullable T value;

    public Unique(final BiPredicate<? super T, ? super T> equivalence) {
      this.equivalence = equivalence;
      this.multiple = false;
      this.value = null;
    }

    public void add(final @Nullable T added) {
      // Nulls are skipped, so they neither count as a value nor make the result ambiguous; once
      // multiple is set, every later add is ignored.
      if (multiple || null == added) {
        return;
      }
      assert null != added;
      if (null != value) {
        // The predicate is called as (stored, added), with the first element kept as the
        // representative.
        if (!equivalence.test(value, added)) {
          this.multiple = true;
          this.value = null;
        }
      } else {
        this.value = added;
      }
    }

    public @NonNull Optional<T> get() {
      return Optional.ofNullable(value);
    }

    public static <T> @NonNull Unique<T> merge(final @NonNull Unique<T> a, final @NonNull Unique<T> b) {
      assert a.equivalence == b.equivalence : a + " / " + b;
      // An ambiguous side dominates the result; after that, an empty side adds nothing and the
      // other side is returned as is.
      if (a.multiple) {
        return a;
      }
      if (b.multiple) {
        return b;
      }
      if (null == a.value) {
        return b;
      }
      if (null == b.value) {
        return a;
      }
      assert null != a.value;
      assert null != b.value;
      if (a.equivalence.test(a.value, b.value)) {
        return a;
      }
      // The left container is reused as the merged result and mutated in place.
      a.multiple = true;
      a.value = null;
      return a;
    }
  }

  /**
   * Convenience method that turns a stream into a Guava {@link ImmutableList}
   */
  public static <T> @NonNull Collector<T, ?, @NonNull ImmutableList<T>> toImmutableList() {
    // Collects into an ArrayList, with the combiner appending b after a so encounter order
    // survives, then passes the list to Immutable.immutableListCopy as the finisher.
    return Collector.of(ArrayList<T>::new, ArrayList::add, (a, b) -> {
      a.addAll(b);
      return a;
    }, Immutable::immutableListCopy);
  }

  /**
   * Convenience method that turns a stream into an {@link ArrayList}
   */
  public static <T extends @Nullable Object, X extends T> @NonNull Collector<X, ?, @NonNull ArrayList<T>> toArrayList() {
    // No finisher, so the ArrayList itself is the result; null elements are accepted.
    return Collector.of(ArrayList::new, ArrayList::add, (a, b) -> {
      a.addAll(b);
      return a;
    });
  }

  /**
   * Convenience method that turns a stream into a {@link HashSet}
   */
  public static <T extends @Nullable Object> @NonNull Collector<T, ?, @NonNull HashSet<T>> toHashSet() {
    // Duplicates collapse by equals and hashCode; no iteration order is kept.
    return Collector.of(HashSet::new, HashSet::add, (a, b) -> {
      a.addAll(b);
      return a;
    });
  }

  /**
   * Convenience method that turns a stream into an {@link ImmutableSet}
   */
  public static <T> @NonNull Collector<T, ?, @NonNull ImmutableSet<T>> toImmutableSet() {
    // A LinkedHashSet keeps first-seen order before the final copy; HashSet::add applies because
    // LinkedHashSet extends HashSet.
    return Collector.of(LinkedHashSet<T>::new, HashSet::add, (a, b) -> {
      a.addAll(b);
      return a;
    }, Immutable::immutableSetCopy);
  }

  /**
   * Convenience method that turns a stream into a {@link LinkedHashSet}
   */
  public static <T> @NonNull Collector<T, ?, @NonNull LinkedHashSet<T>> toLinkedHashSet() {
    return Collector.of(LinkedHashSet::new, HashSet::add, (a, b) -> {
      a.addAll(b);
      return a;
    });
  }

  /**
   * Accumulation always goes into a LinkedHashMap; only the finisher creates the target map from
   * mapSupplier, sized to the final entry count, fills it in encounter order and applies finisher.
   */
  private static <T, K, V, A extends Map<K, V>, @NonNull M extends Map<K, V>> @NonNull Collector<T, ?, M> toNewMap(
      @NonNull final Function<? super T, K> keyFunc,
      @NonNull final Function<T, V> valueFunc,
      @NonNull final IntFunction<@NonNull A> mapSupplier,
      @NonNull final Function<? super A, @NonNull M> finisher) {
    return Collector.of(LinkedHashMap<K, V>::new, (map, input) -> {
      final K key = keyFunc.apply(input);
      // Duplicate keys are caught only with assertions enabled; otherwise the later value
      // overwrites and the key keeps its first position.
      assert !map.containsKey(key) : key;
      map.put(key, valueFunc.apply(input));
    }, (a, b) -> {
      // Same rule across parallel partial results; the detail expression recomputes the
      // intersection only when the assertion fails.
      assert Sets.intersection(a.keySet(), b.keySet()).isEmpty() : Sets.intersection(a.keySet(), b.keySet());
      a.putAll(b);
      return a;
    }, map -> {
      // For example, three entries call mapSupplier.apply(3); a HashMap then gets expected size 3,
      // and LinkedHashMap::new takes 3 as its initial capacity.
      final A x = mapSupplier.apply(map.size());
      x.putAll(map);
      return finisher.apply(x);
    });
  }

  private static <K, V, A extends Map<K, V>, @NonNull M extends Map<K, V>> @NonNull Collector<K, ?, M> toNewMap(
      @NonNull final Function<? super K, V> valueFunc,
      @NonNull final IntFunction<@NonNull A> mapSupplier,
      @NonNull final Function<? super @NonNull A, @NonNull M> finisher) {
    // The stream elements are the keys themselves; values are computed only in the finisher, once
    // per distinct key, in encounter order.
    return Collector.of(LinkedHashSet::new, (set, key) -> {
      // With assertions off, a repeated key is silently dropped by the set.
      assert !set.contains(key) : key;
      set.add(key);
    }, (@NonNull LinkedHashSet<K> a, @NonNull LinkedHashSet<K> b) -> {
      assert Sets.intersection(a, b).isEmpty() : Sets.intersection(a, b);
      a.addAll(b);
      return a;
    }, set -> {
      final A acc = mapSupplier.apply(set.size());
      // valueFunc runs sequentially inside the finisher, even when the stream is parallel.
      for (final K key : set) {
        acc.put(key, valueFunc.apply(key));
      }
      return finisher.apply(acc);
    });
  }

  public static <T, K, V, @NonNull M extends Map<K, V>> @NonNull Collector<T, ?, @NonNull M> toCustomMap(
      @NonNull final Function<T, K> keyFunc,
      @NonNull final Function<T, V> valueFunc,
      @NonNull final IntFunction<@NonNull M> mapSupplier) {
    // The finisher nn only asserts the built map is non-null and returns it.
    return toNewMap(keyFunc, valueFunc, mapSupplier, Utils::nn);
  }

  public static <K, V, @NonNull M extends Map<K, V>> @NonNull Collector<K, ?, @NonNull M> toCustomMap(
      @NonNull final Function<K, V> valueFunc,
      @NonNull final IntFunction<@NonNull M> mapSupplier) {
    return toNewMap(valueFunc, mapSupplier, Utils::nn);
  }

  /**
   * Convenience method that turns a stream into a {@link HashMap}
   */
  public static <T, K, V> @NonNull Collector<T, ?, @NonNull HashMap<K, V>> toHashMap(
      @NonNull final Function<T, K> keyFunc,
      @NonNull final Function<T, V> valueFunc) {
    // Maps.newHashMapWithExpectedSize receives the final entry count, so the map is sized once
    // before the copy.
    return toCustomMap(keyFunc, valueFunc, Maps::newHashMapWithExpectedSize);
  }

  /**
   * Convenience method that turns a stream of keys into a {@link HashMap}
   */
  public static <K, V> @NonNull Collector<K, ?, @NonNull HashMap<K, V>> toHashMap(
      @NonNull final Function<K, V> valueFunc) {
    return toCustomMap(valueFunc, Maps::newHashMapWithExpectedSize);
  }

  /**
   * Convenience method that turns a stream into a {@link LinkedHashMap}
   */
  public static <K, V> @NonNull Collector<K, ?, @NonNull LinkedHashMap<K, V>> toLinkedHashMap(
      @NonNull final Function<K, V> valueFunc) {
    // The count goes to LinkedHashMap(int initialCapacity); insertion order follows the stream's
    // encounter order.
    return toCustomMap(valueFunc, LinkedHashMap::new);
  }

  /**
   * Convenience method that turns a stream into an unmodifiable {@link Map}
   */
  public static <K, V> @NonNull Collector<K, ?, @NonNull Map<K, V>> toUnmodifiableMap(
      @NonNull final Function<K, V> valueFunc) {
    // The LinkedHashMap is wrapped as a read-only view; no other reference to it leaves the
    // finisher.
    return toNewMap(valueFunc, LinkedHashMap::new, Collections::unmodifiableMap);
  }

  /**
   * Convenience method that turns a stream into a {@link ImmutableMap}
   */
  public static <K, V> @NonNull Collector<@NonNull K, ?, @NonNull ImmutableMap<@NonNull K, @NonNull V>> toImmutableMap(
      @NonNull final Function<? super K, V> valueFunc) {
    // Keys keep encounter order in the intermediate map passed to Immutable.immutableMapCopy.
    return toNewMap(valueFunc, LinkedHashMap::new, Immutable::immutableMapCopy);
  }

  /**
   * Indexes the items by key into an {@link ImmutableMap}, failing on duplicate keys
   */
  public static <T, K> @NonNull Collector<@NonNull T, ?, @NonNull ImmutableMap<@NonNull K, @NonNull T>> indexedBy(@NonNull final Function<@NonNull T, @NonNull K> indexFunc) {
    // Unlike the toNewMap collectors, a duplicate key fails here whether or not assertions are
    // enabled, with both items named in the message.
    @NonNull
    final BinaryOperator<T> throwingMerger = (u, v) -> {
      throw new IllegalStateException(String.format("Duplicate key %s for items:\n%s\n%s", indexFunc.apply(u), u, v));
    };
    // The value mapper asserts each item non-null; a LinkedHashMap keeps encounter order before
    // the final immutable copy.
    return Collectors.collectingAndThen(Collectors.toMap(
        indexFunc,
        Utils::nn,
        throwingMerger,
        LinkedHashMap::new), Immutable::immutableMapCopy);
  }

  /** @see Maps#uniqueIndex(Iterable, com.google.common.base.Function) */
  public static <K, V> @NonNull ImmutableMap<@NonNull K, @NonNull V> uniqueIndex(
      final @NonNull Iterable<@NonNull V> values,
      final @NonNull Function<? super @NonNull V, @NonNull K> keyFunction) {
    @NonNull
    final ImmutableMap<@NonNull K, @NonNull V> result = Maps.uniqueIndex(values, keyFunction::apply);
    return result;
  }

  /**
   * Escapes the HTML-special characters <tt>" &amp; ' &lt; &gt;</tt>, returning the input itself if none occurs
   */
  public static @NonNull String encodeHtml(@NonNull final String input) {
    // An empty string has nothing to escape and is returned as the same instance.
    if (input.isEmpty()) {
      return input;
    }
    @Nullable
    StringBuilder escaped = null;
    int j = 0;
    // First pass finds the first special character; if none occurs, j reaches the length, escaped
    // stays null and the input is returned without allocating.
    for (; j < input.length(); j++) {
      final char c = input.charAt(j);
      switch (c) {
        case '"', '<', '>', '&', '\'' -> {
          escaped = new StringBuilder();
          // This break only leaves the switch; the break after the switch leaves the loop, while
          // continue in the default case skips that break.
          break;
        }
        default -> {
          continue;
        }
      }
      break;
    }
    if (null == escaped) {
      return input;
    }
    // Copy the unescaped prefix in one call, then escape from position j onward. For example,
    // "a<b" becomes "a&lt;b".
    if (j > 0) {
      escaped.append(input, 0, j);
    }
    for (; j < input.length(); j++) {
      final char c = input.charAt(j);
      switch (c) {
        case '"' -> escaped.append("&quot;");
        case '&' -> escaped.append("&amp;");
        // The apostrophe uses the numeric reference &#39; rather than a named entity.
        case '\'' -> escaped.append("&#39;");
        case '<' -> escaped.append("&lt;");
        case '>' -> escaped.append("&gt;");
        default -> escaped.append(c);
      }
    }
    return escaped.toString();
  }

  public static @NonNull String decodeHtml(@NonNull final String htmlInput) {
    // Commons Lang unescapes HTML 4 named entities and numeric references such as &#39;.
    return nn(StringEscapeUtils.unescapeHtml4(htmlInput));
  }

  public static @NonNull String escapeXml10(@NonNull final String input) {
    // Escapes the five XML entities and removes characters that XML 1.0 does not allow.
    return nn(StringEscapeUtils.escapeXml10(input));
  }

  public static @NonNull String escapeEcmaScript(@NonNull final String input) {
    // Produces backslash escapes that are valid inside a quoted JavaScript string literal.
    return nn(StringEscapeUtils.escapeEcmaScript(input));
  }

  public static @NonNull String urlEncode(String parameter) {
    try {
      assert null != parameter;
      // The form-parameter escaper encodes a space as '+'; any runtime failure is rethrown as an
      // AssertionError.
      return UrlEscapers.urlFormParameterEscaper().escape(parameter);
    } catch (final RuntimeException e) {
      throw new AssertionError(e);
    }
  }

  /** Obtains the SLF4J logger for the given class */
  public static @NonNull Logger getLogger(@NonNull final Class<?> loggerClass) {
    // nn asserts that SLF4J returned a logger.
    return nn(LoggerFactory.getLogger(loggerClass));
  }

  /**
   * UNICODE_CHARACTER_CLASS makes \S Unicode-aware, so non-ASCII whitespace also separates words.
   */
  private static final @NonNull Pattern WORDS_PATTERN = Pattern.compile(WORDS_REGEX, Pattern.UNICODE_CHARACTER_CLASS);

  /** Upper-cased first characters of the whitespace-separated words of the label */
  public static @NonNull String getWordInitials(@NonNull final String label) {
    StringBuilder sb = new StringBuilder();
    Matcher matcher = WORDS_PATTERN.matcher(label);
    while (matcher.find()) {
      final int index = matcher.start();
      // Reading a full code point keeps a surrogate-pair initial whole; for example "hello big
      // world" becomes "HBW".
      final int codePoint = label.codePointAt(index);
      sb.appendCodePoint(codePoint);
    }
    // Locale.ROOT keeps the upper-casing independent of the JVM's default locale.
    return sb.toString().toUpperCase(Locale.ROOT);
  }

  public static @NonNull String relativeUrl(@NonNull final String localPath, @NonNull final RequestCtx ctx) {
    return relativeUrl(localPath, ctx.canonicalBaseURL);
  }

  public static @NonNull String relativeUrl(@NonNull final String localPath, @NonNull final URI baseUrl) {
    return relativeUrl(localPath, baseUrl.toString());
  }

  public static @NonNull String relativeUrl(@NonNull final String localPath, @NonNull final String baseUrl) {
    if (baseUrl.isEmpty()) {
      return localPath;
    } else if (localPath.isEmpty()) {
      return baseUrl;
    } else {
      final boolean startsWithSlash = localPath.charAt(0) == '/';
      final boolean endsWithSlash = baseUrl.charAt(baseUrl.length() - 1) == '/';
      if (startsWithSlash != endsWithSlash) {
        return baseUrl + localPath;
      } else if (startsWithSlash) {
        // Only one leading slash is dropped, so "//a" after "x/" gives "x//a".
        return baseUrl + localPath.substring(1);
      } else {
        return baseUrl + '/' + localPath;
      }
    }
  }

  /**
   * Entries expire one hour after being written; the cache is flushable and remote, and it
   * replicates by invalidation.
   */
  public static final CacheSettings CACHED_REF_SETTINGS_AW_1H =
      new CacheSettingsBuilder().expireAfterWrite(1, TimeUnit.HOURS).flushable().remote().replicateViaInvalidation().build();

}
