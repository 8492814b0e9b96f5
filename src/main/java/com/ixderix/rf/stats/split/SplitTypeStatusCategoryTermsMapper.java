/*
 * Maps an issue's status term to a split slice for that status's category, with its stat values.
 * mapIssueFieldTerms takes the first term, looks up the status through the StatusManager, then
 * reads its category. A missing list, a null term, an unknown status or a status without a
 * category all go to the null key, which holds the none slice. category and slice fill two
 * HashMaps keyed by category, null included, on first use, so repeated terms get back the same
 * StatValues and Slice objects. getMappedValues returns every slice created so far, ordered by
 * category sequence, then id, with the none slice last.
 */
package com.ixderix.rf.stats.split;

import com.atlassian.jira.config.StatusManager;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.issue.status.category.StatusCategory;
import com.atlassian.jira.jql.builder.JqlQueryBuilder;
import com.atlassian.query.clause.Clause;
import com.ixderix.rf.query.split.IssueClause;
import com.ixderix.rf.query.split.SplitClauseUnion;
import com.ixderix.rf.stats.terms.StatTermsMapper;
import com.ixderix.rf.stats.terms.StatValues;
import com.ixderix.rf.util.ReflectionToString;
import com.ixderix.rf.util.Utils;
import com.ixderix.rf.util.i18n.Msg;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import org.eclipse.jdt.annotation.DefaultLocation;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Terms mapper that groups stats splits by status category.
 */
@NonNullByDefault({ DefaultLocation.FIELD, DefaultLocation.PARAMETER, DefaultLocation.RETURN_TYPE })
public final class SplitTypeStatusCategoryTermsMapper extends ReflectionToString
    implements StatTermsMapper<Slice> {
  /**
   * Slice used for a non-null status category.
   * 
   * @see #slice(StatusCategory)
   */
  public static final class StatusCategorySlice extends Slice {
    /**
     * Always present, and wraps the same JQL clause that clauses returns, so both views filter on
     * this category's name.
     */
    private final Optional<SplitClauseUnion> splitClause;
    private final Clause clause;
    private final StatusCategory category;

    /**
     * Construct this slice.
     */
    public StatusCategorySlice(final StatusCategory category) {
      // The label key is built from the category key; for example, key "done" gives
      // "common.statuscategory.done".
      super(Msg.of("common.statuscategory." + category.getKey()), getCssColor(category));
      this.category = category;
      final Clause jqlClause =
          JqlQueryBuilder.newClauseBuilder().statusCategory(category.getName()).buildClause();
      this.clause = jqlClause;
      this.splitClause = Optional.of(SplitClauseUnion.of(new IssueClause(Utils.nn(jqlClause))));
    }

    /**
     * The three known category keys get fixed colours, and any other key gets the fallback colour.
     */
    private static String getCssColor(final StatusCategory category) {
      final String key = category.getKey();
      switch (key) {
        case "new":
          return "#69c";
        case "indeterminate":
          return "#f5c73d";
        case "done":
          return "#57D9A3";
        default:
          return "#f0f";
      }
    }

    @Override
    public String getClassName() {
      // Joins the category key and the category's colour name into two CSS class names.
      return "qrf-status-category-" + category.getKey() + " qrf-adg-color-"
          + category.getColorName();
    }

    @Override
    public boolean keepEmptySlice() {
      return false;
    }

    @Override
    public Optional<SplitClauseUnion> optSplitClauses() {
      return splitClause;
    }

    @Override
    public Clause clauses() {
      return clause;
    }

    @Override
    public boolean equals(final @Nullable Object obj) {
      if (this == obj) {
        return true;
      }
      if (obj instanceof StatusCategorySlice) {
        final StatusCategorySlice other = (StatusCategorySlice) obj;
        // Equality and the hash use only the category, which matches how the slices map is keyed.
        return category.equals(other.category);
      }
      return false;
    }

    @Override
    public int hashCode() {
      return 1302803 * category.hashCode() + 1303129;
    }
  }

  /**
   * Special slice used when the split-field value is <em>null</em>.
   * 
   * @see #category(StatusCategory)
   * @see #slice(StatusCategory)
   */
  private static final Slice NONE_SLICE = new Slice(Msg.of("com.ixderix.qrf.axis.split.none.label"),
      "#6B778C") {
    // The none slice has no split clause and a null JQL clause.
    @Override
    @NonNullByDefault(DefaultLocation.RETURN_TYPE)
    public Optional<SplitClauseUnion> optSplitClauses() {
      return Optional.empty();
    }

    @Override
    public @Nullable Clause clauses() {
      return null;
    }

    @Override
    public String getClassName() {
      return "qrf-status-category-null";
    }

    @Override
    public boolean keepEmptySlice() {
      return false;
    }

    @Override
    public boolean equals(final @Nullable Object obj) {
      // Identity is enough here because this slice exists as a single static instance.
      return this == obj;
    }

    @Override
    public int hashCode() {
      return 1303573;
    }
  };

  /** Status categories are sorted by their sequence, then by their IDs. */
  private static final Comparator<StatusCategory> NONNULL_COMPARATOR = //
      Comparator.comparing(StatusCategory::getSequence)
          .thenComparing((Function<StatusCategory, Long>) StatusCategory::getId);

  // A null category sorts after all real categories, so the none slice comes last.
  private static final Comparator<@Nullable StatusCategory> COMPARATOR = //
      Comparator.nullsLast(NONNULL_COMPARATOR);

  private final StatusManager statusManager;

  /**
   * Slices indexed per status category; the {@code null} key holds the {@link #NONE_SLICE}.
   */
  private final Map<@Nullable StatusCategory, @NonNull Slice> slices = new HashMap<>();

  /**
   * There is one {@link StatValues} for each possible split - <em>including the absent
   * category</em>.
   */
  private final Map<@Nullable StatusCategory, @NonNull StatValues<Slice>> sliceVals =
      new HashMap<>();

  /**
   * Public constructor.
   * 
   * @param statusManager component for getting access to {@link Status statuses}.
   */
  public SplitTypeStatusCategoryTermsMapper(final StatusManager statusManager) {
    this.statusManager = statusManager;
  }

  @Override
  public StatValues<Slice> mapIssueFieldTerms(final @Nullable List<String> terms) {
    // A null or empty list goes to the none bucket, and so does a null first element below.
    if (null == terms || terms.isEmpty()) {
      return none();
    }
    // Only the first term is read, and any later terms are ignored.
    final String term = terms.get(0);
    if (null == term) {
      return none();
    }

    // Get the status first and then the status category.
    final Status status = statusManager.getStatus(term);
    // A term that the StatusManager does not resolve also lands in the none bucket.
    if (null == status) {
      return none();
    }
    return status(status);
  }

  @Override
  public List<Slice> getMappedValues() {
    // Lists only the categories that have been seen so far, sorted. Entries are never removed, so
    // the list can only grow across calls.
    return slices.keySet().stream().sorted(COMPARATOR).map(slices::get).collect(Utils.toImmutableList());
  }

  private StatValues<Slice> status(final Status status) {
    final StatusCategory statusCategory = status.getStatusCategory();
    if (null != statusCategory) {
      return category(statusCategory);
    }
    return none();
  }

  private StatValues<Slice> none() {
    return category(null);
  }

  private StatValues<Slice> category(final @Nullable StatusCategory statusCategory) {
    // Caches one StatValues per category, so issues in the same category share it. The null key is
    // the none bucket.
    return sliceVals.computeIfAbsent(statusCategory, category -> StatValues.singleton(slice(category)));
  }

  private Slice slice(final @Nullable StatusCategory statusCategory) {
    // The null key always gets the shared NONE_SLICE. Any other category gets one new
    // StatusCategorySlice the first time it is asked for.
    return slices.computeIfAbsent(statusCategory, category -> {
      if (null == category) {
        return NONE_SLICE;
      }
      return new StatusCategorySlice(category);
    });
  }
}
