/*
 * Compares JQL clause trees by structure rather than by identity, as a Guava Equivalence.
 * doEquivalent visits the first clause to find its kind, then requires the second clause to be of
 * the same kind and compares their fields. Child lists are compared through CLAUSE_LIST_EQ, which
 * calls back into CLAUSE_EQ for each pair, so the two recurse down the tree together. History
 * predicates are handed to HistoryPredicateEquivalence. doHash walks the tree the same way and
 * mixes each node's fields with the hashes of its parts.
 */
package com.ixderix.rf.util.cmp;

import com.atlassian.query.clause.AndClause;
import com.atlassian.query.clause.ChangedClause;
import com.atlassian.query.clause.Clause;
import com.atlassian.query.clause.ClauseVisitor;
import com.atlassian.query.clause.NotClause;
import com.atlassian.query.clause.OrClause;
import com.atlassian.query.clause.TerminalClause;
import com.atlassian.query.clause.WasClause;
import com.google.common.base.Equivalence;

import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import org.eclipse.jdt.annotation.DefaultLocation;
import org.eclipse.jdt.annotation.NonNullByDefault;

/**
 * Hand-rolled structural {@link Equivalence} for JQL {@link Clause}s.
 */
@NonNullByDefault({DefaultLocation.FIELD})
public final class ClauseEquivalence extends Equivalence<Clause> {
  // Shared singleton; the private constructor keeps it the only instance.
  public static final ClauseEquivalence CLAUSE_EQ = new ClauseEquivalence();

  // Order-sensitive: [x, y] and [y, x] are equivalent only if x and y are.
  public static final Equivalence<List<Clause>> CLAUSE_LIST_EQ = new Equivalence<List<Clause>>() {
    @Override
    protected boolean doEquivalent(List<Clause> a,
        List<Clause> b) {
      // Checking the sizes first lets the loop below advance both iterators together without ib
      // running out.
      if (a.size() != b.size()) {
        return false;
      }
      // else, a.size() == b.size()
      Iterator<Clause> ia = a.iterator();
      Iterator<Clause> ib = b.iterator();
      while (ia.hasNext()) {
        if (!CLAUSE_EQ.equivalent(ia.next(), ib.next())) {
          return false;
        }
      }
      return true;
    }

    @Override
    protected int doHash(List<Clause> t) {
      int hashCode = 1;
      for (Clause c : t) {
        // Same recurrence as List.hashCode but with clause hashes: for [x, y] the result is 31 *
        // (31 + hash(x)) + hash(y).
        hashCode = 31 * hashCode + CLAUSE_EQ.hash(c);
      }
      return hashCode;
    }
  };

  private ClauseEquivalence() {
    super();
  }

  @Override
  protected boolean doEquivalent(Clause a, Clause b) {
    // The visitor dispatches on the runtime type of a, while b is only tested with instanceof, so
    // each branch first rejects a b of another kind. Guava's equivalent settles null arguments
    // before this method is reached.
    return a.accept(new ClauseVisitor<Boolean>() {
      @Override
      public Boolean visit(AndClause a) {
        if (!(b instanceof AndClause)) {
          return false;
        }
        // Children are compared pairwise in order, recursing through CLAUSE_EQ.
        return CLAUSE_LIST_EQ.equivalent(a.getClauses(), b.getClauses());
      }

      @Override
      public Boolean visit(NotClause a) {
        if (!(b instanceof NotClause)) {
          return false;
        }
        return CLAUSE_LIST_EQ.equivalent(a.getClauses(), b.getClauses());
      }

      @Override
      public Boolean visit(OrClause a) {
        if (!(b instanceof OrClause)) {
          return false;
        }
        return CLAUSE_LIST_EQ.equivalent(a.getClauses(), b.getClauses());
      }

      @Override
      public Boolean visit(TerminalClause a) {
        // we don't know what all subclasses are out there,
        // so just check this one
        if (!(b instanceof TerminalClause)) {
          return false;
        } else if (b instanceof WasClause) {
          // WasClause is a TerminalClause, but not an interchangeable one!
          return false;
        }
        // else, compare the fields
        TerminalClause cb = (TerminalClause) b;
        // Objects.equals treats two null fields as equal.
        return Objects.equals(a.getOperator(), cb.getOperator())
            && Objects.equals(a.getName(), cb.getName())
            && Objects.equals(a.getOperand(), cb.getOperand())
            && Objects.equals(a.getProperty(), cb.getProperty());
      }

      @Override
      public Boolean visit(WasClause a) {
        if (!(b instanceof WasClause)) {
          return false;
        }
        WasClause cb = (WasClause) b;
        // Two predicates match when their display strings are equal.
        return Objects.equals(a.getOperator(), cb.getOperator())
            && Objects.equals(a.getName(), cb.getName())
            && Objects.equals(a.getOperand(), cb.getOperand())
            && Objects.equals(a.getProperty(), cb.getProperty())
            && HistoryPredicateEquivalence.HISTORY_PREDICATE_EQ.equivalent(a.getPredicate(), cb.getPredicate());
      }

      @Override
      public Boolean visit(ChangedClause a) {
        if (!(b instanceof ChangedClause)) {
          return false;
        }
        ChangedClause cb = (ChangedClause) b;
        // Only the operator, field and predicate take part in this comparison.
        return Objects.equals(a.getOperator(), cb.getOperator())
            && Objects.equals(a.getField(), cb.getField())
            && HistoryPredicateEquivalence.HISTORY_PREDICATE_EQ.equivalent(a.getPredicate(), cb.getPredicate());
      }
    });
  }

  @Override
  protected int doHash(Clause t) {
    // Hashes are built per kind through the same visitor dispatch, with child lists hashed by
    // CLAUSE_LIST_EQ.
    return t.accept(new ClauseVisitor<Integer>() {
      @Override
      public Integer visit(AndClause a) {
        return Objects.hash(a.getName(), CLAUSE_LIST_EQ.hash(a.getClauses()));
      }

      @Override
      public Integer visit(NotClause a) {
        return Objects.hash(a.getName(), CLAUSE_LIST_EQ.hash(a.getClauses()));
      }

      @Override
      public Integer visit(OrClause a) {
        return Objects.hash(a.getName(), CLAUSE_LIST_EQ.hash(a.getClauses()));
      }

      @Override
      public Integer visit(TerminalClause a) {
        return Objects.hash(a.getName(), a.getOperator(), a.getOperand(), a.getProperty());
      }

      @Override
      public Integer visit(WasClause a) {
        // The predicate's hash comes from its display string, matching how predicates are
        // compared.
        return Objects.hash(
            a.getName(), a.getOperator(), a.getOperand(), a.getProperty(),
            HistoryPredicateEquivalence.HISTORY_PREDICATE_EQ.hash(a.getPredicate()));
      }

      @Override
      public Integer visit(ChangedClause a) {
        return Objects.hash(
            a.getName(), a.getOperator(), HistoryPredicateEquivalence.HISTORY_PREDICATE_EQ.hash(a.getPredicate()));
      }
    });
  }
}
