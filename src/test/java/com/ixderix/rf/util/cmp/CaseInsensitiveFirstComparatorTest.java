package com.ixderix.rf.util.cmp;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

class CaseInsensitiveFirstComparatorTest {

  @Test
  void ordersIgnoringCaseThenBreaksTiesByCase() {
    final TreeSet<String> set = new TreeSet<>(CaseInsensitiveFirstComparator.NON_NULL);
    set.addAll(List.of("b", "a", "B", "A", "a"));
    assertEquals(List.of("A", "a", "B", "b"), List.copyOf(set));
  }
}
