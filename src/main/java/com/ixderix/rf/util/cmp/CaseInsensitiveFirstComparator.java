package com.ixderix.rf.util.cmp;

import java.util.Comparator;

/**
 * Orders strings case-insensitively first, then breaks ties case-sensitively, so only equal
 * strings compare as equal.
 */
public final class CaseInsensitiveFirstComparator implements Comparator<String> {
  /**
   * NON_NULL asserts both strings are non-null.
   */
  public static final Comparator<String> NON_NULL = new CaseInsensitiveFirstComparator();

  private CaseInsensitiveFirstComparator() {
    super();
  }

  @Override
  public final int compare(String s1, String s2) {
    assert null != s1;
    assert null != s2;
    final int cmp = String.CASE_INSENSITIVE_ORDER.compare(s1, s2);
    return (0 != cmp) ? cmp : s1.compareTo(s2);
  }
}
