package com.ixderix.rf.util;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.util.Collection;
import java.util.Map;

import org.eclipse.jdt.annotation.NonNull;

/**
 * Static factories for Guava's immutable collections. They keep insertion order and, as Guava
 * does, reject null elements, keys and values.
 */
public final class Immutable {

  private Immutable() {
  }

  /** @see ImmutableList#copyOf(Object[]) */
  @SafeVarargs
  public static <E> @NonNull ImmutableList<E> immutableList(final E... elements) {
    return ImmutableList.copyOf(elements);
  }

  /** @see ImmutableList#copyOf(Collection) */
  public static <E> @NonNull ImmutableList<E> immutableListCopy(final Collection<? extends E> elements) {
    return ImmutableList.copyOf(elements);
  }

  /** @see ImmutableList#copyOf(Object[]) */
  public static <E> @NonNull ImmutableList<E> immutableListCopy(final E[] elements) {
    return ImmutableList.copyOf(elements);
  }

  /** @see ImmutableSet#copyOf(Object[]) */
  @SafeVarargs
  public static <E> @NonNull ImmutableSet<E> immutableSet(final E... elements) {
    return ImmutableSet.copyOf(elements);
  }

  /** @see ImmutableSet#copyOf(Collection) */
  public static <E> @NonNull ImmutableSet<E> immutableSetCopy(final Collection<? extends E> elements) {
    return ImmutableSet.copyOf(elements);
  }

  /** @see ImmutableSet#copyOf(Object[]) */
  public static <E> @NonNull ImmutableSet<E> immutableSetCopy(final E[] elements) {
    return ImmutableSet.copyOf(elements);
  }

  /** @see ImmutableMap#of() */
  public static <K, V> @NonNull ImmutableMap<K, V> immutableMap() {
    return ImmutableMap.of();
  }

  /** @see ImmutableMap#of(Object, Object) */
  public static <K, V> @NonNull ImmutableMap<K, V> immutableMap(final K k1, final V v1) {
    return ImmutableMap.of(k1, v1);
  }

  /** @see ImmutableMap#of(Object, Object, Object, Object) */
  public static <K, V> @NonNull ImmutableMap<K, V> immutableMap(final K k1, final V v1, final K k2, final V v2) {
    return ImmutableMap.of(k1, v1, k2, v2);
  }

  /** @see ImmutableMap#of(Object, Object, Object, Object, Object, Object) */
  public static <K, V> @NonNull ImmutableMap<K, V> immutableMap(final K k1, final V v1, final K k2, final V v2, final K k3, final V v3) {
    return ImmutableMap.of(k1, v1, k2, v2, k3, v3);
  }

  /** @see ImmutableMap#copyOf(Map) */
  public static <K, V> @NonNull ImmutableMap<K, V> immutableMapCopy(final Map<? extends K, ? extends V> map) {
    return ImmutableMap.copyOf(map);
  }
}
