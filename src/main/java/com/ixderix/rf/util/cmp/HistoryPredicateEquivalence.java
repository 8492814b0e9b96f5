/*
 * Treats two history predicates as equivalent when their display strings are equal, and hashes
 * them by that same string so equivalent predicates get equal hashes. The private constructor
 * leaves HISTORY_PREDICATE_EQ as the only instance.
 */
package com.ixderix.rf.util.cmp;

import com.atlassian.query.history.HistoryPredicate;
import com.google.common.base.Equivalence;

import java.util.Objects;

import org.eclipse.jdt.annotation.DefaultLocation;
import org.eclipse.jdt.annotation.NonNullByDefault;

/**
 * Hand-rolled {@link Equivalence} for {@link HistoryPredicate}s, by display string.
 */
@NonNullByDefault({DefaultLocation.FIELD})
public final class HistoryPredicateEquivalence
    extends Equivalence<HistoryPredicate> {
  public static final HistoryPredicateEquivalence HISTORY_PREDICATE_EQ =
      new HistoryPredicateEquivalence();

  private HistoryPredicateEquivalence() {
    super();
  }

  @Override
  protected boolean doEquivalent(HistoryPredicate a, HistoryPredicate b) {
    // Objects.equals lets two null display strings match.
    return Objects.equals(a.getDisplayString(), b.getDisplayString());
  }

  @Override
  protected int doHash(HistoryPredicate t) {
    return t.getDisplayString().hashCode();
  }
}
