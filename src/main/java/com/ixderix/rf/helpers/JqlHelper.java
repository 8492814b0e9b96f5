package com.ixderix.rf.helpers;

import static com.ixderix.rf.util.Utils.nn;
import static com.ixderix.rf.util.Utils.toImmutableSet;
import static com.ixderix.rf.util.Utils.toLinkedHashSet;

import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.search.ClauseNames;
import com.atlassian.jira.issue.search.constants.SystemSearchConstants;
import com.atlassian.jira.issue.search.managers.SearchHandlerManager;
import com.atlassian.jira.jql.ClauseInformation;
import com.atlassian.jira.jql.builder.JqlClauseBuilder;
import com.atlassian.jira.jql.builder.JqlQueryBuilder;
import com.atlassian.jira.jql.parser.JqlParseException;
import com.atlassian.jira.jql.parser.JqlQueryParser;
import com.atlassian.jira.jql.util.JqlStringSupport;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.spring.scanner.annotation.Profile;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;
import com.atlassian.query.clause.AndClause;
import com.atlassian.query.clause.ChangedClause;
import com.atlassian.query.clause.Clause;
import com.atlassian.query.clause.ClauseVisitor;
import com.atlassian.query.clause.NotClause;
import com.atlassian.query.clause.OrClause;
import com.atlassian.query.clause.TerminalClause;
import com.atlassian.query.clause.WasClause;
import com.atlassian.query.operator.Operator;
import com.atlassian.query.order.OrderBy;
import com.atlassian.query.order.SearchSort;
import com.atlassian.query.order.SortOrder;
import com.google.common.collect.BiMap;
import com.google.common.collect.ImmutableBiMap;
import com.ixderix.rf.query.JqlQuery;
import com.ixderix.rf.util.Immutable;
import com.ixderix.rf.util.Utils;
import com.ixderix.rf.util.jql.JqlClauseFunc;
import com.ixderix.rf.util.jql.NullCleanClauseVisitor;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.function.UnaryOperator;
import java.util.stream.Collector;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Helper accessor for JQL Query construction, parsing and sanitisation functionality
 */

@JiraComponent
@Profile("jira")
@NonNullByDefault({})
public final class JqlHelper {

    // Treats a clause as empty unless some branch reaches a terminal, WAS or CHANGED clause. An
    // AND, OR or NOT with no children, or only empty children, counts as empty because anyMatch on
    // an empty stream is false.
    private static final @NonNull ClauseVisitor<Boolean> IS_NOT_EMPTY_CLAUSE = new NullCleanClauseVisitor<Boolean>() {
        @Override
        public Boolean visit(@NonNull TerminalClause terminalClause) {
            return true;
        }

        @Override
        public Boolean visit(@NonNull AndClause andClause) {
            // An AND group is non-empty if any child is non-empty, so one real condition under
            // nested empty groups is enough.
            return andClause.getClauses().stream().anyMatch(subClause -> subClause.accept(this));
        }

        @Override
        public Boolean visit(@NonNull NotClause notClause) {
            return notClause.getClauses().stream().anyMatch(subClause -> subClause.accept(this));
        }

        @Override
        public Boolean visit(@NonNull OrClause orClause) {
            return orClause.getClauses().stream().anyMatch(subClause -> subClause.accept(this));
        }

        @Override
        public Boolean visit(@NonNull WasClause wasClause) {
            return true;
        }

        @Override
        public Boolean visit(@NonNull ChangedClause changedClause) {
            return true;
        }
    };

    // Primary JQL name of the issue key field, used to build the key-descending sort below.
    private static final @NonNull String KEY_CLAUSE_NAME = nn(
            SystemSearchConstants.forIssueKey().getJqlClauseNames().getPrimaryName());

    // Each operator maps to its logical complement, so range operators cross over: "x > 5" negates
    // to "x <= 5", not "x < 5". ImmutableBiMap rejects duplicate keys or values when built, so
    // adding a pair that reuses an operator fails when the class loads. Operators not listed here
    // make negated() throw.
    private static final @NonNull BiMap<@NonNull Operator, @NonNull Operator> NEGATED_OPERATORS = nn(
        ImmutableBiMap.<@NonNull Operator, @NonNull Operator>builder()
            .put(Operator.IS, Operator.IS_NOT)
            .put(Operator.IS_NOT, Operator.IS)
            .put(Operator.IN, Operator.NOT_IN)
            .put(Operator.NOT_IN, Operator.IN)
            .put(Operator.LIKE, Operator.NOT_LIKE)
            .put(Operator.NOT_LIKE, Operator.LIKE)
            .put(Operator.EQUALS, Operator.NOT_EQUALS)
            .put(Operator.NOT_EQUALS, Operator.EQUALS)

            .put(Operator.GREATER_THAN, Operator.LESS_THAN_EQUALS)
            .put(Operator.GREATER_THAN_EQUALS, Operator.LESS_THAN)
            .put(Operator.LESS_THAN, Operator.GREATER_THAN_EQUALS)
            .put(Operator.LESS_THAN_EQUALS, Operator.GREATER_THAN)

            .put(Operator.WAS, Operator.WAS_NOT)
            .put(Operator.WAS_NOT, Operator.WAS)

            .put(Operator.CHANGED, Operator.NOT_CHANGED)
            .put(Operator.NOT_CHANGED, Operator.CHANGED)
            .build());

    public static final @NonNull OrderBy ORDER_BY_KEY_DESC =
        nn(JqlQueryBuilder.newOrderByBuilder().add(KEY_CLAUSE_NAME, SortOrder.DESC).buildOrderBy());

    // Both aliases are the same key-descending sort. Issue key is in BUILT_IN_STABLE_ORDERS, so
    // isKnownStableOrder accepts STABLE_ORDER_BY.
    public static final @NonNull OrderBy DEFAULT_ORDER_BY = ORDER_BY_KEY_DESC;
    public static final @NonNull OrderBy STABLE_ORDER_BY = ORDER_BY_KEY_DESC;
    // An ORDER BY with no sorts, which is not the same as a null OrderBy: hasSearchSorts is false
    // for both, but Objects.equals tells them apart.
    public static final @NonNull OrderBy EMPTY_ORDER_BY =
        nn(JqlQueryBuilder.newOrderByBuilder().setSorts(Collections.emptyList()).buildOrderBy());

    private final JqlQueryParser jqlQueryParser;
    private final JqlStringSupport jqlStringSupport;
    private final SearchService searchService;
    private final SearchHandlerManager searchHandlerManager;
    private final FieldsHelper fieldsHelper;

    @Autowired
    public JqlHelper(
            final @JiraImport JqlQueryParser jqlQueryParser,
            final @JiraImport JqlStringSupport jqlStringSupport,
            final @JiraImport SearchService searchService,
            final @JiraImport SearchHandlerManager searchHandlerManager,
            final FieldsHelper fieldsHelper) {

        this.jqlQueryParser = jqlQueryParser;
        this.jqlStringSupport = jqlStringSupport;
        this.searchService = searchService;
        this.searchHandlerManager = searchHandlerManager;
        this.fieldsHelper = fieldsHelper;
    }

    /**
     * Helpers and Utility methods for parsing and creating {@link JqlQuery} objects.
     */

    /**
     * Parse the given Clause text into a JqlQuery object
     *
     * @param queryString the query text, potentially including order by
     * @return a new constructed JQLQuery object
     */
    public @NonNull JqlQuery parseJqlQuery(final @NonNull String queryString) throws JqlParseException {
        // Keeps any ORDER BY in the text and throws JqlParseException on text that does not parse.
        return JqlQuery.wrap(nn(jqlQueryParser.parseQuery(queryString)));
    }

    /**
     * Sanitize the given query and move into JqlQuery wrapped object
     *
     * @param query starting query
     * @return the sanitized query for the given user
     */
    public @NonNull JqlQuery getSanitizedQuery(final @NonNull JqlQuery query,
            final @Nullable ApplicationUser user) {
        return JqlQuery.wrap(nn(searchService.sanitiseSearchQuery(user, query)));
    }

    /**
     * Sanitize the given clause
     *
     * @param clause starting clause
     * @return the sanitized where clause for the given user
     */
    public @NonNull Clause getSanitizedClause(final @NonNull Clause clause,
            final @Nullable ApplicationUser user) {
        // Sanitising works on whole queries, so the clause is wrapped as a WHERE-only query and
        // only its WHERE is returned.
        return nn(getSanitizedQuery(toQuery(clause), user).getWhereClause());
    }

    /**
     * Get the JQL string that exactly represents this query as an unsanitized query
     *
     * @param query to be encoded
     * @return JQL string of the query
     */
    public @NonNull String getExactQueryJql(final @NonNull JqlQuery query) {
        return nn(jqlStringSupport.generateJqlString(query));
    }

    /**
     * Get the JQL string that exactly represents this Clause as an unsanitized filter
     *
     * @param clause to be encoded
     * @return string with the constraint that the given clause represents.
     */
    public @NonNull String getExactClauseJql(final @NonNull Clause clause) {
        return nn(jqlStringSupport.generateJqlString(clause));
    }

    /**
     * Wrap value in quotes and escape quotes and wildcard that occur within value
     *
     * @param value to be encoded
     * @return string in double quotes, with internal double quotes and wildcards escaped.
     */
    public @NonNull String encodeStringValue(final @NonNull String value) {
        return nn(jqlStringSupport.encodeStringValue(value));
    }

    /**
     * Wrap value field name in double quotes if necessary due to space, special characters, or reserved words,
     * and escape quotes that occur within field name.
     *
     * @param field to be encoded
     * @return string in double quotes, with internal double quotes escaped, if necessary.
     * Otherwise returns the field name unmodified.
     */
    public @NonNull String encodeFieldName(final @NonNull String field) {
        return nn(jqlStringSupport.encodeFieldName(field));
    }

    /**
     * Wrap value of function argument in double quotes if necessary due to space, special characters, or reserved words,
     * and escape quotes that occur within the function names
     *
     * @param arg to be encoded
     * @return string in double quotes, with internal double quotes escaped, if necessary.
     * Otherwise returns the field unmodified.
     */
    public @NonNull String encodeFunctionArgument(final @NonNull String arg) {
        return nn(jqlStringSupport.encodeFunctionArgument(arg));
    }

    /**
     * Wrap value of function in double quotes if necessary due to space, special characters, or reserved words,
     * and escape quotes that occur within the function names
     *
     * @param name to be encoded
     * @return string in double quotes, with internal double quotes escaped, if necessary.
     * Otherwise returns the field unmodified.
     */
    public @NonNull String encodeFunctionName(final @NonNull String name) {
        return nn(jqlStringSupport.encodeFunctionName(name));
    }

    // A null orderBy gives an empty result.
    public @NonNull Optional<String> optSanitizedOrderByString(
            final @Nullable OrderBy orderBy,
            final @Nullable  ApplicationUser user) {
        return optSanitizedOrderByString(Optional.ofNullable(orderBy), user);
    }

    public @NonNull Optional<String> optSanitizedOrderByString(
            final @NonNull Optional<OrderBy> orderBy,
            final @Nullable  ApplicationUser user) {

        // Builds a query holding only the ORDER BY, then sanitises and renders it. A blank
        // rendering, such as from an OrderBy with no sorts, becomes an empty Optional rather than
        // an empty string.
        return orderBy.map(JqlQueryBuilder::newOrderByBuilder).map(b -> b.buildQuery()).map(JqlQuery::wrap)
                .map(query -> getSanitizedQueryString(query, user)).filter(StringUtils::isNotBlank);
    }

    public @NonNull String getSanitizedQueryString(final @NonNull JqlQuery query,
            final @Nullable ApplicationUser user) {
        return getExactQueryJql(getSanitizedQuery(query, user));
    }

    public @NonNull String getSanitizedQueryString(
            final @Nullable Clause whereClause,
            final @Nullable OrderBy orderByClause,
            final @Nullable ApplicationUser user) {

        // Either part may be null and is then left out, so with both null the rendered query has
        // neither WHERE nor ORDER BY.
        final JqlQueryBuilder builder = JqlQueryBuilder.newBuilder();

        if (null != whereClause) {
            builder.where().addClause(whereClause);
        }

        if (null != orderByClause) {
            builder.orderBy().setSorts(orderByClause);
        }

        @NonNull
        final JqlQuery query = JqlQuery.wrap(builder.buildQuery());
        return getSanitizedQueryString(query, user);
    }

    public @NonNull String getSanitizedClauseJql(final @NonNull Clause clause,
            final @Nullable ApplicationUser user) {
        return getSanitizedQueryString(toQuery(clause), user);
    }

    public @NonNull Optional<String> optSanitizedClauseJql(final @NonNull Optional<Clause> optClause,
            final @Nullable ApplicationUser user) {

        return optClause.map(c -> getSanitizedClauseJql(c, user));
    }

    // Throws IllegalArgumentException for any operator without an entry in NEGATED_OPERATORS.
    public static @NonNull Operator negated(final @NonNull Operator operator) {
        final @Nullable Operator negated = NEGATED_OPERATORS.get(operator);
        if (null == negated) {
            throw new IllegalArgumentException("Unrecognized operator: " + operator);
        }
        return negated;
    }

    /**
     *
     * @return true if the queries are the same
     */
    public static boolean queriesEqual(final @NonNull JqlQuery a, final @NonNull JqlQuery b) {

        // Same instance short-cut; otherwise WHERE and ORDER BY are compared structurally and
        // either may be null.
        if (a == b) {
            return true;
        }

        // Structural, not logical: a null WHERE and a WHERE made only of empty groups differ here,
        // although isEmptyQuery treats both as empty.
        return Objects.equals(a.getWhereClause(), b.getWhereClause())
                && Objects.equals(a.getOrderByClause(), b.getOrderByClause());
    }

    public static boolean queriesNotEqual(final @NonNull JqlQuery a, final @NonNull JqlQuery b) {
        return !queriesEqual(a, b);
    }

    /**
     *
     * @return true if the query has no WHERE clause or ORDER BY clause
     */
    public static boolean isEmptyQuery(final @NonNull JqlQuery query) {
        return !isNonEmptyQuery(query);
    }

    /**
     *
     * @return true if the query has a WHERE or ORDER BY clause
     */
    public static boolean isNonEmptyQuery(final @NonNull JqlQuery query) {
        return hasWhereClause(query) || hasSearchSorts(query);
    }

    /**
     *
     * @return true if the query has a WHERE clause
     */
    public static boolean hasWhereClause(final @NonNull JqlQuery query) {
        // A WHERE built only from empty AND, OR or NOT groups counts as having no WHERE clause.
        final @Nullable Clause whereClause = query.getWhereClause();
        if (null == whereClause) {
            return false;
        }

        return whereClause.accept(IS_NOT_EMPTY_CLAUSE);
    }

    /**
     *
     * @return true if the query contains any sort element
     */
    public static boolean hasSearchSorts(final @NonNull JqlQuery query) {
        return hasSearchSorts(query.getOrderByClause());
    }

    /**
     *
     * @return true if the orderBy contains any sort element
     */
    public static boolean hasSearchSorts(final @Nullable OrderBy orderBy) {
        return (null != orderBy && false == orderBy.getSearchSorts().isEmpty());
    }

    /**
     * Return an empty "find all" query
     */
    public static @NonNull JqlQuery allIssuesQuery() {
        // Returns the shared JqlQuery.EMPTY instance, not a fresh query.
        return JqlQuery.EMPTY;
    }

    /**
     * Create a JqlQuery from the provided clause by wrapping as a sole WHERE clause
     */
    public static @NonNull JqlQuery toQuery(final @NonNull Clause clause) {
        // The clause becomes the sole WHERE, with no ORDER BY.
        return JqlQuery.wrap(nn(JqlQueryBuilder.newClauseBuilder(clause).buildQuery()));
    }

    /**
     * Clause/Query merging/wrapping functions
     */

    /**
     * Merge the base query with the additional clauses and implicitly ANDing them with whatever
     * is specified in {@link JqlClauseBuilder#defaultAnd()}
     * @param baseQuery query to be merged with additional clauses
     * @param newOrderBy the ORDER BY of the resulting query
     * @param additionalClauses to add to the query.
     * @return Query with the where clause formed
     *         ({@code <baseClause> && (<additionalClauses>...)}) and the
     *         provided {@code newOrderBy}.
     */
    public static @NonNull JqlQuery mergeClauses(
            final @NonNull JqlQuery baseQuery,
            final @Nullable OrderBy newOrderBy,
            final @Nullable Clause... additionalClauses) {

        // Optimize for the case where we don't have to modify the query.
        if (ArrayUtils.isEmpty(additionalClauses)
                && Objects.equals(baseQuery.getOrderByClause(), newOrderBy)) {
            // Returns the same instance, so callers may see identity equality. An array holding
            // only nulls is not empty and falls through to a rebuild.
            return baseQuery;
        }

        // endOrderBy returns to the query builder so the WHERE can be added to the same query.
        final JqlQueryBuilder queryBuilder = JqlQueryBuilder.newBuilder()
                .orderBy().setSorts(newOrderBy).endOrderBy();

        final JqlClauseBuilder clauseBuilder = queryBuilder.where().defaultAnd();

        // Each part goes in its own sub-group so an OR inside it keeps its grouping. For example,
        // base "a OR b" plus "c" gives "(a OR b) AND (c)".
        Optional.ofNullable(baseQuery.getWhereClause()).ifPresent(baseClause ->
            clauseBuilder.sub().addClause(baseQuery.getWhereClause()).endsub());

        if (ArrayUtils.isNotEmpty(additionalClauses)) {
            for (Clause clause : additionalClauses) {
                // Null entries are skipped rather than added as clauses.
                if (null != clause) {
                    clauseBuilder.sub().addClause(clause).endsub();
                }
            }
        }

        return JqlQuery.wrap(queryBuilder.buildQuery());
    }

    /**
     * Merge the base query with the additional clauses preserving the base ORDER BY clause
     * @param baseQuery query to be merged with additional clauses
     * @param additionalClauses to add to the query.
     * @return Query with the where clause formed
     *         ({@code <baseClause> && (<additionalClauses>...)}) and the
     *         unchanged base query orderBy.
     */
    public static @NonNull JqlQuery mergeClauses(
            final @NonNull JqlQuery baseQuery,
            final @Nullable Clause... additionalClauses) {
        return mergeClauses(baseQuery, baseQuery.getOrderByClause(), additionalClauses);
    }

    /**
     *
     * @param firstClause an optional initial clause to be logically ANDed
     * @param additionalClauses to add to AND clause
     * @return an {@code Optional<Clause>} , wrapping a clause of the form
     *             {@code <clause1> && (<clause2>... )}
     */
    public static @NonNull Optional<Clause> and(
            final @NonNull Optional<Clause> firstClause,
            final @Nullable Clause... additionalClauses) {

        final JqlClauseBuilder builder = JqlQueryBuilder.newClauseBuilder().defaultAnd();

        // Each clause goes in its own sub-group so its inner OR precedence survives the AND join.
        firstClause.ifPresent(clause1 -> builder.sub().addClause(clause1).endsub()) ;

        if (ArrayUtils.isNotEmpty(additionalClauses)) {
            for (Clause clause : additionalClauses) {
                if (null != clause) {
                    builder.sub().addClause(clause).endsub();
                }
            }
        }

        // ofNullable covers a builder with nothing added: an absent first clause with no non-null
        // additional clauses gives an empty result.
        return Optional.ofNullable(builder.buildClause());
    }

    /**
     *
     * @param clauseName the clause name passed to each part
     * @param parts an ordered list of functions that add to the given builder
     * @return an {@code Optional<Clause>} wrapping the ANDed clauses added by {@code parts}
     */
    public static @NonNull Optional<Clause> and(final @NonNull String clauseName, final @NonNull JqlClauseFunc... parts) {
        // Every part receives the same builder and clause name, in array order, and whatever they
        // add is joined by AND.
        final JqlClauseBuilder builder = JqlQueryBuilder.newClauseBuilder().defaultAnd();

        if (ArrayUtils.isNotEmpty(parts)) {
            for (final JqlClauseFunc func : parts) {
                func.accept(builder, clauseName);
            }
        }

        return Optional.ofNullable(builder.buildClause());
    }

    /**
     * Collector for Optional of Stream of Clauses will be AND merged (see {@link #and(Optional, Clause...)}),
     * if no Clause is {@code null}; duplicates are dropped
     *
     * @return Collection as {@code Optional<Clause>}. Empty if given clauses are empty
     */
    @SuppressWarnings("null")
    public static <T> @NonNull Collector<@NonNull T, ?, @NonNull Optional<T>> anding(
            final @NonNull Function<@NonNull T, @NonNull Clause> unwrapper,
            final @NonNull Function<@NonNull Clause, @NonNull T> constructor) {

        // The LinkedHashSet drops duplicates by T's equals and keeps first-seen order. For
        // example, A, B, A merges to "(A) AND (B)". A single element is returned as is, and any
        // null clause from unwrapper makes the result empty.
        return Collectors.collectingAndThen(toLinkedHashSet(),
                clauses -> merge(clauses.stream().map(unwrapper).collect(Collectors.toList()),
                    j -> nn(j.defaultAnd()))
                        .map(constructor));
    }

    /**
     * Collector for Optional of Stream of Clauses that will be OR merged,
     * if no Clause is {@code null}; duplicates are dropped
     *
     * @return Collection as {@code Optional<Clause>}. Empty if given clauses are empty
     */
    @SuppressWarnings("null")
    public static <T> @NonNull Collector<@NonNull T, ?, @NonNull Optional<T>> oring(
            final @NonNull Function<@NonNull T, @NonNull Clause> unwrapper,
            final @NonNull Function<@NonNull Clause, @NonNull T> constructor) {

        // Same as anding, but joins with OR; for example A, B, A merges to "(A) OR (B)".
        return Collectors.collectingAndThen(toLinkedHashSet(),
                clauses -> merge(clauses.stream().map(unwrapper).collect(Collectors.toList()),
                    j -> nn(j.defaultOr()))
                        .map(constructor));
    }

    private static @NonNull Optional<Clause> merge( final @NonNull List<@NonNull Clause> clauses,
            final @NonNull UnaryOperator<@NonNull JqlClauseBuilder> setDefaultJoin) {

        @NonNull
        final Optional<Clause> merged;

        // One null clause makes the whole merge empty rather than skipping it, unlike and(), which
        // skips nulls.
        if (clauses.contains(null) || clauses.isEmpty()) {
            merged = Optional.empty();
        } else if (clauses.size() == 1) {
            // A single clause is returned as is, with no sub-group or join around it.
            merged = Optional.of(clauses.iterator().next());
        } else {
            // setDefaultJoin chooses AND or OR. Every clause is wrapped in a sub-group so mixed
            // joins inside each keep their meaning.
            JqlClauseBuilder builder = setDefaultJoin.apply(JqlQueryBuilder.newClauseBuilder());
            for (final Clause clause : clauses) {
                builder.sub().addClause(clause).endsub();
            }
            merged = Optional.of(nn(builder.buildClause()));
        }
        return merged;
    }

    /**
     * Does the given {@code SearchSort} represent an order that is effectively stable over time. This notion of
     * stable is logically the basis for pagination.
     *
     * @param searchSort We want to know if this is a "known" stable order, for the given {@code searcher}
     * @param searcher The {@code ApplicationUser} performing the search
     * @return {@code true} if the order is "known" to be stable, {@code false} if "known" to be "unstable".
     *
     * Cases where we don't *know*, the result is {@code false} (i.e. false negatives are acceptable).
     */
    public boolean isKnownStableOrder(
            final @Nullable SearchSort searchSort,
            final @Nullable ApplicationUser searcher) {

        if (null == searchSort) {
            return false;
        }

        final @Nullable String clauseName = searchSort.getField();
        if (null == clauseName) {
            return false;
        }

        // The built-in set holds lowercased names, so this match ignores case.
        final String lowerCased = clauseName.toLowerCase();
        if (BUILT_IN_STABLE_ORDERS.contains(lowerCased)) {
            return true;
        }

        // Resolves the clause name to the field ids it denotes for this searcher. Only custom
        // fields that fieldsHelper returns as navigable for the searcher count, and one name can
        // resolve to several fields.
        final Set<@NonNull String> typeKeys = searchHandlerManager.getFieldIds(searcher, clauseName).stream()
            .map(Utils::nn)
            .filter(FieldsHelper::isCustomFieldId)
            .map(id -> fieldsHelper.optNavigableField(id, searcher))
            .filter(Optional::isPresent)
            .map(Optional::get)
            .filter(CustomField.class::isInstance)
            .map(CustomField.class::cast)
            .map(CustomField::getCustomFieldType)
            .map(CustomFieldType::getKey)
            .collect(Collectors.toSet());

        // Stable if any resolved field has a listed type, even when others sharing the name do
        // not.
        return typeKeys.stream().anyMatch(CUSTOM_STABLE_ORDER_TYPES::contains);
    }

    /**
     * Does the given {@code OrderBy} contain any known "stable" sort? An "unstable" order would otherwise be
     * introduced to pagination, potentially manifesting whenever issues are added or updated.
     *
     * @param orderBy the {@code OrderBy} we want to know if any known "stable" sort is present.
     * @param searcher The {@code ApplicationUser} performing the search
     * @return {@code true} if {@code orderBy} contains any "known" stable order, otherwise {@code false}
     */
    public boolean isKnownStableOrder(
            final OrderBy orderBy,
            final @Nullable ApplicationUser searcher) {
        // Any single stable sort makes the whole order stable, wherever it sits in the list; an
        // OrderBy with no sorts gives false.
        return orderBy.getSearchSorts().stream()
                .anyMatch(searchSort -> isKnownStableOrder(searchSort, searcher));
    }

    /**
     * Lowercased built-in orderable field names treated as stable:
     * <ul>
     * <li>{@link SystemSearchConstants#forIssueId()}</li>
     * <li>{@link SystemSearchConstants#forIssueKey()}</li>
     * <li>{@link SystemSearchConstants#forCreatedDate()}</li>
     * <li>{@link SystemSearchConstants#forUpdatedDate()}</li>
     * </ul>
     */
    private static final @NonNull Set<@NonNull String> BUILT_IN_STABLE_ORDERS = Stream.of(
            SystemSearchConstants.forIssueId(),
            SystemSearchConstants.forIssueKey(),
            SystemSearchConstants.forCreatedDate(),
            SystemSearchConstants.forUpdatedDate())
        .map(ClauseInformation::getJqlClauseNames)
        .map(ClauseNames::getJqlFieldNames)
        .flatMap(Collection::stream)
        .map(String::toLowerCase)
        .collect(toImmutableSet());

    /**
     * Custom field types known to give a stable order: only Jira Lexo Rank fields.
     */
    private static final @NonNull Set<@NonNull String> CUSTOM_STABLE_ORDER_TYPES = Immutable.immutableSet(
            "com.pyxis.greenhopper.jira:gh-lexo-rank"
        );
}
