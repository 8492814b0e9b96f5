package com.ixderix.rf.util.cmp;

import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.issue.customfields.statistics.CascadingOption;
import com.ixderix.rf.util.Utils;

import java.util.Comparator;

import org.eclipse.jdt.annotation.Nullable;

/**
 * Comparators for custom field {@link Option}s.
 */
public final class OptionComparators {
  private OptionComparators() {
  }

  /**
   * Comparator for non-null top-level options: by field config, then sequence, then id; asserts
   * that neither option has a parent option!
   */
  public static final Comparator<Option> NON_NULL_LOGICAL_SIMPLE = new Comparator<Option>() {
    @Override
    public int compare(@Nullable Option o1, @Nullable Option o2) {
      assert null != o1;
      assert null != o2;
      assert null == o1.getParentOption();
      assert null == o2.getParentOption();
      // FIELD_CONFIG, SEQUENCE and ID are declared further down. That works only because they are
      // read when compare runs, after class initialisation.
      int cmp = FIELD_CONFIG.compare(o1, o2);
      if (0 == cmp)
        cmp = SEQUENCE.compare(o1, o2);
      if (0 == cmp)
        cmp = ID.compare(o1, o2);
      return cmp;
    }
  };

  /**
   * Initialisers that capture another comparator by value, like this one, must stay below the
   * field they capture, or they capture null.
   */
  public static final Comparator<@Nullable Option> NULL_LOW_LOGICAL_SIMPLE =
      Comparator.nullsFirst(NON_NULL_LOGICAL_SIMPLE);

  /** Comparator for non-null options by field config, then with each child placed right after its parent.
   */
  public static final Comparator<Option> NON_NULL_LOGICAL_PARENTS = new Comparator<Option>() {
    @Override
    public int compare(@Nullable Option o1, @Nullable Option o2) {
      assert null != o1;
      assert null != o2;
      // Options are grouped by field config first. Within one config, each parent is followed
      // directly by its own children.
      int cmp = FIELD_CONFIG.compare(o1, o2);
      return (0 != cmp) ? cmp : NON_NULL_SEQ_ID_PARENTS.compare(o1, o2);
    }
  };

  public static final Comparator<@Nullable Option> NULL_LOW_LOGICAL_PARENTS =
      Comparator.nullsFirst(NON_NULL_LOGICAL_PARENTS);

  /** Comparator for non-null cascading options: by parent option, then by child option (null low).
   */
  public static final Comparator<CascadingOption> NON_NULL_CASCADING =
      new Comparator<CascadingOption>() {
        @Override
        public int compare(@Nullable CascadingOption o1, @Nullable CascadingOption o2) {
          assert null != o1;
          assert null != o2;
          // Parents go through LOGICAL_SIMPLE, whose assertion rejects a parent that itself has a
          // parent option. A null child sorts before any child, so a parent-only entry precedes
          // its children.
          int cmp = NULL_LOW_LOGICAL_SIMPLE.compare(o1.getParent(), o2.getParent());
          return (0 != cmp) ? cmp : NULL_LOW_SEQ_ID.compare(o1.getChild(), o2.getChild());
        }
      };

  public static final Comparator<@Nullable CascadingOption> NULL_LOW_CASCADING =
      Comparator.nullsFirst(NON_NULL_CASCADING);

  protected static final Comparator<Option> FIELD_CONFIG = new Comparator<Option>() {
    @Override
    public int compare(@Nullable Option o1, @Nullable Option o2) {
      assert null != o1;
      assert null != o2;
      return FieldConfigComparator.NULL_LOW.compare(o1.getRelatedCustomField(), o2.getRelatedCustomField());
    }
  };

  protected static final Comparator<Option> SEQUENCE = new Comparator<Option>() {
    @Override
    public int compare(@Nullable Option o1, @Nullable Option o2) {
      assert null != o1;
      assert null != o2;

      return Utils.compareNullLast(o1.getSequence(), o2.getSequence());
    }
  };

  protected static final Comparator<Option> ID = new Comparator<Option>() {
    @Override
    public int compare(@Nullable Option o1, @Nullable Option o2) {
      assert null != o1;
      assert null != o2;
      return Utils.compareNullLast(o1.getOptionId(), o2.getOptionId());
    }
  };

  protected static final Comparator<Option> NON_NULL_SEQ_ID =
      new Comparator<Option>() {
        @Override
        public int compare(@Nullable Option o1, @Nullable Option o2) {
          assert null != o1;
          assert null != o2;

          int cmp = SEQUENCE.compare(o1, o2);
          return (0 != cmp) ? cmp : ID.compare(o1, o2);
        }
      };

  protected static final Comparator<@Nullable Option> NULL_LOW_SEQ_ID = Comparator.nullsFirst(NON_NULL_SEQ_ID);

  protected static final Comparator<Option> NON_NULL_SEQ_ID_PARENTS =
      new ParentsComparator(NON_NULL_SEQ_ID, NON_NULL_SEQ_ID);

  /**
   * Places each parent directly before its children. Top-level options, and children by their
   * parent, are positioned under parentsOrder; siblings are ordered by childrenOrder.
   */
  private static final class ParentsComparator implements Comparator<Option> {

    private final Comparator<Option> parentsOrder;

    private final Comparator<Option> childrenOrder;

    public ParentsComparator(Comparator<Option> parentsOrder, Comparator<Option> childrenOrder) {
      super();
      this.parentsOrder = parentsOrder;
      this.childrenOrder = childrenOrder;
    }

    @Override
    public int compare(@Nullable Option o1, @Nullable Option o2) {
      assert null != o1;
      assert null != o2;

      // Only the direct parent is consulted, so deeper nesting is not ordered by grandparents.
      Option p1 = o1.getParentOption(), p2 = o2.getParentOption();

      if (null == p1) {
        if (null == p2) {
          // both *are* parents - compare them
          return parentsOrder.compare(o1, o2);
        }

        // A 0 from parentsOrder is taken to mean o1 is o2's parent, so it must not return 0 for
        // distinct options. Example: parent P (seq 1), its child C, and top-level Q (seq 2) sort
        // as P, C, Q.
        int cp = parentsOrder.compare(o1, p2);
        if (0 != cp) {
          return cp;
        }

        // o1 is o2's parent, so o1 comes first
        return -1;
      }

      if (null != p2) {
        // both are dependent:
        // compare their parent
        int cp = parentsOrder.compare(p1, p2);
        if (0 != cp) {
          return cp;
        }

        // hm, are same parent; compare as children
        return childrenOrder.compare(o1, o2);
      }

      // p2 == null
      // o2 is a parent (and *not* o1)
      int cp = parentsOrder.compare(p1, o2);
      if (0 != cp) {
        return cp;
      }

      // o2 is o1's parent, so o1 is after o2
      return 1;
    }
  }
}
