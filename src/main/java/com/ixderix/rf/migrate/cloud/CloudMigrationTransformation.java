/*
 * Migrates stored rich filter settings for a cloud move by replacing server user references with
 * cloud account ids. apply() runs a fixed pipeline over shared instance collections. It gathers
 * admin user keys and JQL strings from every input filter, then parses the JQL. Next it collects
 * the operands of user-typed clauses and resolves them to user keys. It maps all keys to account
 * ids in batches through the migration gateway, rewrites the parsed queries, and rebuilds each
 * filter. Each step reads maps that the earlier steps filled, so the steps must run in this order.
 */
package com.ixderix.rf.migrate.cloud;

import com.atlassian.jira.issue.search.managers.SearchHandlerManager;
import com.atlassian.jira.jql.ClauseHandler;
import com.atlassian.jira.jql.builder.JqlClauseBuilder;
import com.atlassian.jira.jql.builder.JqlQueryBuilder;
import com.atlassian.jira.jql.parser.JqlParseException;
import com.atlassian.jira.jql.resolver.UserResolver;
import com.atlassian.migration.app.gateway.AppCloudMigrationGateway;
import com.atlassian.query.Query;
import com.atlassian.query.clause.AndClause;
import com.atlassian.query.clause.ChangedClause;
import com.atlassian.query.clause.Clause;
import com.atlassian.query.clause.MultiClause;
import com.atlassian.query.clause.NotClause;
import com.atlassian.query.clause.OrClause;
import com.atlassian.query.clause.TerminalClause;
import com.atlassian.query.clause.WasClause;
import com.atlassian.query.history.HistoryPredicate;
import com.atlassian.query.operand.EmptyOperand;
import com.atlassian.query.operand.FunctionOperand;
import com.atlassian.query.operand.MultiValueOperand;
import com.atlassian.query.operand.Operand;
import com.atlassian.query.operand.SingleValueOperand;
import com.atlassian.query.operator.Operator;
import com.google.common.collect.ImmutableSet;
import com.ixderix.rf.config.filters.AdminUserDef;
import com.ixderix.rf.config.filters.RichFilterDef;
import com.ixderix.rf.config.filters.impl.StoredAdminUser;
import com.ixderix.rf.config.filters.impl.StoredCustomRatio;
import com.ixderix.rf.config.filters.impl.StoredCustomValue;
import com.ixderix.rf.config.filters.impl.StoredRichFilter;
import com.ixderix.rf.config.filters.impl.StoredRichQueue;
import com.ixderix.rf.config.filters.impl.StoredSmartFilter;
import com.ixderix.rf.config.filters.impl.StoredSmartFilterClause;
import com.ixderix.rf.config.filters.impl.StoredStaticFilter;
import com.ixderix.rf.config.filters.impl.StoredTimeSeries;
import com.ixderix.rf.config.filters.queue.RichQueueDef;
import com.ixderix.rf.config.filters.quick.SmartFilterClauseDef;
import com.ixderix.rf.config.filters.quick.SmartFilterDef;
import com.ixderix.rf.config.filters.quick.StaticFilterDef;
import com.ixderix.rf.config.filters.ratio.CustomRatioDef;
import com.ixderix.rf.config.filters.series.TimeSeriesDef;
import com.ixderix.rf.config.filters.value.CustomValueDef;
import com.ixderix.rf.helpers.JqlHelper;
import com.ixderix.rf.query.JqlQuery;
import com.ixderix.rf.util.Utils;
import com.ixderix.rf.util.jql.HistoryPredicateVisitor;
import com.ixderix.rf.util.jql.NullCleanClauseVisitor;
import com.ixderix.rf.util.jql.NullCleanOperandVisitor;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jdt.annotation.Nullable;
import org.slf4j.Logger;

/**
 * Holds the whole working state of one migration pass; the collections below fill up during
 * apply() and are never cleared.
 */
public class CloudMigrationTransformation {
    private static final Logger log = Utils.getLogger(CloudMigrationTransformation.class);

    /**
     * Parses stored JQL into Query trees and renders rewritten trees back into exact JQL text.
     */
    private final JqlHelper jqlHelper;

    /**
     * Consulted per clause name to learn whether a clause's data type is a user, which decides
     * what gets rewritten.
     */
    private final SearchHandlerManager searchHandlers;

    /**
     * Turns operand text as written in JQL into the list of user keys it names.
     */
    private final UserResolver userResolver;

    /**
     * Read twice: once to gather admins and JQL, and again to build the migrated filters.
     */
    private final List<StoredRichFilter> inputRichFilters;

    /**
     * Asked only in translateUserKeys, with transferId and the "identity:user" namespace.
     */
    private final AppCloudMigrationGateway gateway;

    /**
     * The transfer ID of the cloud migration.
     */
    private final String transferId;

    /**
     * Every user key that needs an account id: admin keys plus the keys that user operands resolve
     * to.
     */
    private final Set<String> userKeys = new HashSet<>();

    /**
     * Distinct non-blank JQL strings from all filters, so a query shared by several filters is
     * parsed and rewritten once.
     */
    private final Set<String> jqlStrings = new HashSet<>();

    /**
     * Parsed query per JQL string; strings that fail to parse have no entry, so they are never
     * rewritten and keep their original text.
     */
    private final Map<String, Query> queries = new HashMap<>();

    /**
     * Original JQL to rewritten JQL, filled only for queries whose where clause actually changed;
     * a missing entry means keep the original.
     */
    private final Map<String, String> mappedJql = new HashMap<>();

    /**
     * Clause handler lookups cached by lower-cased clause name.
     */
    private final Map<String, Collection<ClauseHandler>> clauseHandlers = new HashMap<>();

    /**
     * Raw operand text found in user clauses; numeric operands are stored as decimal strings (see
     * getUserOperand).
     */
    private final Set<String> userOperands = new HashSet<>();

    /**
     * Operand text to resolved user keys; an empty list means nobody matched, which later yields
     * the literal "unknown_user".
     */
    private final Map<String, List<String>> userOperandKeys = new HashMap<>();

    /**
     * Presence of a key means the gateway was already asked; a null value means it returned no
     * account id for that key.
     */
    private final Map<String, @Nullable String> userKeyToAccountIds = new HashMap<>();

    /**
     * Output keyed by filter id with insertion order kept, so results follow input order and a
     * repeated id keeps only its first filter.
     */
    private final Map<Long, MigratedRichFilter> outputRichFilters = new LinkedHashMap<>();

    /**
     * Only stores references; all work happens in apply().
     */
    public CloudMigrationTransformation(
            List<StoredRichFilter> richFilters,
            AppCloudMigrationGateway gateway, String transferId,
            JqlHelper jqlHelper,
            SearchHandlerManager searchHandlers,
            UserResolver userResolver) {
        this.inputRichFilters = richFilters;
        this.gateway = gateway;
        this.transferId = transferId;
        this.jqlHelper = jqlHelper;
        this.searchHandlers = searchHandlers;
        this.userResolver = userResolver;
    }

    /**
     * Runs the pipeline once and returns the migrated filters in input order. The log lines
     * between steps report the size of each intermediate collection.
     */
    public List<MigratedRichFilter> apply() {
        log.info("Beginning cleanup task");
        accumulateAdminsAndJql();

        log.info("Accumulated {} admins and {} JQL strings", userKeys.size(), jqlStrings.size());

        // Must follow accumulation and precede operand collection, which walks the parsed trees in
        // queries.
        parseJqlStrings();

        log.info("Parsed {} JQL strings", queries.size());

        accumulateUserOperands();

        log.info("Accumulated {} user operands", userOperands.size());

        // Runs before translateUserKeys because it adds the resolved keys to userKeys, so they are
        // included in the gateway batches.
        resolveUserOperands();

        log.info("Resolved operands into {} total keys", userKeys.size());

        translateUserKeys();

        log.info("Finished translating user keys: {}", userKeyToAccountIds);
        log.info("{} user keys missing", userKeyToAccountIds.values().stream().filter(Objects::isNull).count());

        // Needs userOperandKeys and userKeyToAccountIds to be complete, since the operand rewrite
        // only reads them.
        transformJqlQueries();

        log.info("Finished transforming {} JQL queries: {}", mappedJql.size(),
                mappedJql.entrySet()
                        .stream()
                        .map(entry -> entry.getKey() + "\n->\n" + entry.getValue())
                        .collect(Collectors.joining("\n\n"))
        );

        transformRichFilters();

        log.info("Translated {} rich filters", outputRichFilters.size());

        return new ArrayList<>(outputRichFilters.values());
    }

    /**
     * Builds one MigratedRichFilter per input id. Each JQL-bearing part is rewritten through
     * mappedJql, and admins are mapped to account ids. Parts that did not change are passed on as
     * the same objects.
     */
    private void transformRichFilters() {
        for (StoredRichFilter input : inputRichFilters) {
            outputRichFilters.computeIfAbsent(input.getId(), id -> {
                // An empty admin list gets an immutable empty set, which is safe because nothing
                // is added to it; otherwise a LinkedHashSet keeps the admins' order.
                Set<StoredAdminUser> outputAdmins = input.getAdmins().isEmpty()
                        ? ImmutableSet.of()
                        : new LinkedHashSet<>();
                Set<String> missingAdminKeys = new HashSet<>();

                input.getAdmins().forEach(admin -> {
                    String userKey = admin.getUserKey();
                    // An admin whose key got no account id from the gateway is left out of the
                    // output and counted in missingAdminKeys instead.
                    String accountId = userKeyToAccountIds.get(userKey);
                    if (accountId != null) {
                        outputAdmins.add(new MigratedAdminUser(accountId));
                    } else {
                        missingAdminKeys.add(userKey);
                    }
                });


                // Returning the same cv when nothing was rewritten lets transformList detect "no
                // change" by identity and hand back the original list.
                List<StoredCustomValue> outputValues = transformList(
                        input.getCustomValues(), cv -> {
                            String jql = cv.getFilterJql();
                            if (StringUtils.isBlank(jql)) {
                                return cv;
                            }
                            String mapped = mappedJql.get(jql);
                            // mappedJql holds only changed queries, so a non-null value means this
                            // JQL was rewritten and a new value object must carry it.
                            if (mapped != jql && mapped != null) {
                                return new StoredCustomValue(cv.getId(), cv.getSequence(), cv.getLabel(), cv.getCustomColorDef(),
                                        cv.getBaseValueKey(), cv.getTotalTypeKey(), cv.getValueDisplayKey(), mapped);
                            }
                            return cv;
                        });

                // Each side of a ratio is looked up on its own; a blank or null side is simply not
                // in mappedJql and comes back unchanged.
                List<StoredCustomRatio> outputRatios = transformList(
                        input.getCustomRatios(), cr -> {
                            String numJql = cr.getNumeratorJql();
                            String denomJql = cr.getDenominatorJql();
                            if (StringUtils.isBlank(numJql) && StringUtils.isBlank(denomJql)) {
                                return cr;
                            }
                            // unmapped sides keep their original JQL
                            String mappedNum = mappedJql.getOrDefault(numJql, numJql);
                            String mappedDenom = mappedJql.getOrDefault(denomJql, denomJql);
                            // Example: the numerator was rewritten and the denominator was not, so
                            // a new ratio is built with the new numerator and the original
                            // denominator.
                            if (mappedNum != numJql || mappedDenom != denomJql) {
                                return new StoredCustomRatio(cr.getId(), cr.getSequence(), cr.getLabel(), cr.getCustomColorDef(),
                                        cr.getNumeratorBaseValueKey(), mappedNum, cr.getDenominatorBaseValueKey(), mappedDenom,
                                        cr.getDisplayFormatKey(), cr.getDecimalFormatKey());
                            }
                            return cr;
                        });

                List<StoredRichQueue> outputQueues = transformList(
                        input.getRichQueues(), queue -> {
                            String jql = queue.getJql();
                            if (StringUtils.isBlank(jql)) {
                                return queue;
                            }
                            String mapped = mappedJql.get(jql);
                            if (mapped != jql && mapped != null) {
                                return new StoredRichQueue(queue.getId(), queue.getSequence(), queue.getName(), queue.getColor(), mapped, queue.getRichQueueViews());
                            }
                            return queue;
                        });

                // Smart filters nest a second transformList over their clauses. The outer filter
                // is rebuilt only when that inner call returned a new list.
                List<StoredSmartFilter> outputSmart = transformList(
                        input.getSmartFilters(), filter -> {
                            List<StoredSmartFilterClause> clauses = transformList(
                                    filter.getSmartFilterClauses(), clause -> {
                                        String jql = clause.getJql();
                                        if (StringUtils.isBlank(jql)) {
                                            return clause;
                                        }
                                        String mapped = mappedJql.get(jql);
                                        if (mapped != jql && mapped != null) {
                                            return new StoredSmartFilterClause(clause.getId(), clause.getCssColor(),
                                                    clause.getLabel(), mapped, clause.getSequence());
                                        }
                                        return clause;
                                    });
                            // Relies on transformList returning the very same list when no clause
                            // changed.
                            if (clauses == filter.getSmartFilterClauses()) {
                                return filter;
                            }
                            return new StoredSmartFilter(filter.getId().intValue(),
                                    filter.getName(), filter.getTagTypes(), clauses, filter.getSequence());
                        });

                List<StoredStaticFilter> outputStatic = transformList(
                        input.getStaticFilters(), filter -> {
                            String jql = filter.getJql();
                            if (StringUtils.isBlank(jql)) {
                                return filter;
                            }
                            String mapped = mappedJql.get(jql);
                            if (mapped != jql && mapped != null) {
                                return new StoredStaticFilter(filter.getId(), filter.getLabel(), filter.getColor(), mapped, filter.getSequence());
                            }
                            return filter;
                        });

                List<StoredTimeSeries> outputSeries = transformList(
                        input.getTimeSeries(), series -> {
                            String jql = series.getFilterJql();
                            if (StringUtils.isBlank(jql)) {
                                return series;
                            }
                            String mapped = mappedJql.get(jql);
                            if (mapped != jql && mapped != null) {
                                return new StoredTimeSeries(series.getId(), series.getSequence(), series.getLabel(), series.getCssColor(),
                                        series.getSeriesKey(), series.getValueKey(), mapped);
                            }
                            return series;
                        });

                // Dynamic filters, views, advanced options and the other untouched fields are
                // copied over as they are; the missing-admin count travels with the result.
                return new MigratedRichFilter(new StoredRichFilter(id, input.getName(), input.getDescription(), input.getJiraFilterId(),
                        outputAdmins, input.getLastUsedDate(), outputStatic, input.getDynamicFilters(), outputSmart,
                        input.getRichViews(), outputQueues, outputValues, outputRatios, outputSeries,
                        input.getAdvancedOptions()), missingAdminKeys.size());
            });
        }
    }

    // will return the input list if no mappings were performed; otherwise an output list will be created
    private <T> List<T> transformList(List<T> input, UnaryOperator<T> transform) {
        for (int i = 0, n = input.size(); i < n; i++) {
            T original = input.get(i);
            T transformed = transform.apply(original);

            // Identity, not equals, decides "unchanged"; transforms must return their argument
            // itself to signal no change.
            if (original == transformed) {
                continue;
            }

            List<T> output = new ArrayList<>(n);
            // Elements before index i already came back unchanged, so they are copied as they are
            // rather than transformed again.
            output.addAll(input.subList(0, i));
            output.add(transformed);
            for (int j = i + 1; j < n; j++) {
                output.add(transform.apply(input.get(j)));
            }

            return output;
        }
        // No element changed, so the caller gets the input list back and can compare it by
        // identity.
        return input;
    }

    /**
     * Rewrites each parsed query's where clause bottom-up and records new JQL text only for
     * queries that changed.
     */
    private void transformJqlQueries() {
        queries.forEach((jql, query) -> {
            Clause where = query.getWhereClause();
            // A query without a where clause has no user values to rewrite.
            if (where == null) {
                return;
            }

            // Every visit returns its input clause instance when nothing inside changed, which
            // lets parent clauses and the final check below skip rebuilding.
            Clause mapped = where.accept(new NullCleanClauseVisitor<Clause>() {
                @Override
                public Clause visit(TerminalClause clause) {
                    // Clauses on non-user fields, such as status or project, are kept as they are.
                    if (!isUserClauseName(clause.getName())) {
                        return clause;
                    }

                    Operand operand = clause.getOperand();
                    Operator operator = clause.getOperator();

                    Operand mappedOperand = transformJqlUserOperand(operand);
                    // transformJqlUserOperand returns its argument only for empty and function
                    // operands, so any literal user value leads to a rebuilt clause.
                    if (operand == mappedOperand) {
                        return clause;
                    }

                    // Example: if assignee = bob resolves to two keys, the operand becomes a list,
                    // and the operator switches from = to IN, giving assignee in (id1, id2).
                    return JqlQueryBuilder.newClauseBuilder()
                            .addCondition(
                                    clause.getName(),
                                    transformJqlOperator(operator, operand, mappedOperand),
                                    mappedOperand)
                            .buildClause();
                }

                @Override
                public Clause visit(WasClause clause) {
                    // A WAS clause can need rewriting even on a non-user field, because its
                    // history predicate may contain BY user values.
                    boolean isUserField = isUserClauseName(clause.getField());
                    HistoryPredicate predicate = clause.getPredicate();
                    if (!isUserField && predicate == null) {
                        return clause;
                    }

                    Operand operand = clause.getOperand();
                    Operator operator = clause.getOperator();

                    // The operand of a non-user field is left alone; only its predicate may
                    // change.
                    Operand mappedOperand = isUserField
                            ? transformJqlUserOperand(operand)
                            : operand;
                    Operator mappedOperator = transformJqlOperator(operator, operand, mappedOperand);

                    HistoryPredicate mappedPredicate = transformHistoryPredicate(predicate, isUserField);

                    if (mappedOperand == operand
                            && mappedPredicate == predicate) {
                        return clause;
                    }

                    // Rebuilds through the runtime class's public (field, operator, operand,
                    // predicate) constructor so the concrete clause type is kept; a missing
                    // constructor surfaces as AssertionError.
                    try {
                        Class<? extends WasClause> cls = clause.getClass();
                        Constructor<? extends WasClause> constructor = cls.getConstructor(
                                String.class, Operator.class, Operand.class, HistoryPredicate.class);
                        return constructor.newInstance(
                                clause.getField(), mappedOperator, mappedOperand, mappedPredicate);
                    } catch (ReflectiveOperationException e) {
                        throw new AssertionError(e);
                    }
                }

                // A CHANGED clause has no operand, so only its predicate can carry users; the
                // field's user type decides whether FROM and TO values are mapped.
                @Override
                public Clause visit(ChangedClause clause) {
                    HistoryPredicate predicate = clause.getPredicate();
                    if (predicate == null) {
                        return clause;
                    }

                    boolean isUserField = isUserClauseName(clause.getField());

                    HistoryPredicate mappedPredicate = transformHistoryPredicate(predicate, isUserField);

                    if (mappedPredicate == predicate) {
                        return clause;
                    }

                    // Same reflective rebuild as for WAS, using the three-argument constructor.
                    try {
                        Class<? extends ChangedClause> cls = clause.getClass();
                        Constructor<? extends ChangedClause> constructor = cls.getConstructor(
                                String.class, Operator.class, HistoryPredicate.class);
                        return constructor.newInstance(clause.getField(), clause.getOperator(), mappedPredicate);
                    } catch (ReflectiveOperationException e) {
                        throw new AssertionError(e);
                    }
                }

                @Override
                public Clause visit(AndClause clause) {
                    return mapMultiClause(clause, () -> JqlQueryBuilder.newClauseBuilder().defaultAnd());
                }

                // Maps every child first, and then rebuilds with all mapped children only if at
                // least one changed. Example: in (a AND b) where only b changes, the result is a
                // new AND of a and b'. The supplier decides whether children are joined with AND
                // or OR.
                private Clause mapMultiClause(MultiClause inputClause, Supplier<JqlClauseBuilder> makeBuilder) {
                    List<Clause> clauses = inputClause.getClauses();

                    List<Clause> mapped = clauses.stream()
                            .map(c -> c.accept(this))
                            .collect(Collectors.toList());

                    // Index-by-index identity comparison; the first difference is enough to
                    // rebuild the whole group.
                    for (int i = 0, n = mapped.size(); i < n; i++) {
                        if (clauses.get(i) != mapped.get(i)) {
                            JqlClauseBuilder builder = makeBuilder.get();
                            mapped.forEach(builder::addClause);
                            return builder.buildClause();
                        }
                    }
                    return inputClause;
                }

                @Override
                public Clause visit(OrClause clause) {
                    return mapMultiClause(clause, () -> JqlQueryBuilder.newClauseBuilder().defaultOr());
                }

                @Override
                public Clause visit(NotClause clause) {
                    // Recurses into the single negated clause and wraps a changed result in a
                    // fresh NOT.
                    Clause negated = clause.getSubClause();
                    Clause mapped = negated.accept(this);
                    if (negated == mapped) {
                        return clause;
                    }
                    return JqlQueryBuilder.newClauseBuilder()
                            .not()
                            .addClause(mapped)
                            .buildClause();
                }
            });

            // Unchanged queries get no mappedJql entry, so their filters keep the original JQL
            // text.
            if (mapped == where) {
                return;
            }

            // Starts from the existing query and replaces only its where clause with the rewritten
            // one.
            Query mappedQuery = JqlQueryBuilder.newBuilder(query)
                    .where()
                    .clear()
                    .addClause(mapped)
                    .buildQuery();

            // Keyed by the original JQL text, which is what transformRichFilters looks up.
            mappedJql.put(jql, jqlHelper.getExactQueryJql(JqlQuery.wrap(mappedQuery)));
        });
    }

    /**
     * Rewrites user values inside a history predicate such as BY bob, or FROM/TO on user fields.
     * It returns the same predicate when nothing changed. Null passes through as null.
     */
    private @Nullable HistoryPredicate transformHistoryPredicate(
            @Nullable HistoryPredicate predicate, boolean isUserField) {
        if (predicate == null) {
            return null;
        }
        return predicate.accept(HistoryPredicateVisitor.toVisitor(visitor -> new HistoryPredicateVisitor<HistoryPredicate>() {
            @Override
            public HistoryPredicate visitTerminal(Operand operand, Operator operator, HistoryPredicate terminalPredicate) {
                // The switch relies on fall-through. FROM and TO on a non-user field return
                // unchanged, while on a user field they fall into BY and are mapped. BY breaks out
                // to the mapping below. Unknown operators log a warning and fall into the time
                // operators, which return unchanged.
                switch (operator) {
                    case FROM:
                    case TO:
                        if (!isUserField) {
                            return terminalPredicate;
                        }
                    case BY:
                        break;
                    default:
                        log.warn("Unexpected history predicate operator: {}", terminalPredicate.getDisplayString());
                    case AFTER:
                    case BEFORE:
                    case DURING:
                    case ON:
                        return terminalPredicate;
                }

                // Reached only for BY, or for FROM/TO on a user field; the result can be a single
                // id or a list of ids.
                Operand mapped = transformJqlUserOperand(operand);

                // Rebuilds the predicate through its runtime class's (operator, operand)
                // constructor so its concrete type stays the same.
                try {
                    Class<? extends HistoryPredicate> cls = terminalPredicate.getClass();
                    Constructor<? extends HistoryPredicate> constructor = cls.getConstructor(
                            Operator.class, Operand.class);
                    return constructor.newInstance(operator, mapped);
                } catch (ReflectiveOperationException e) {
                    throw new AssertionError(e);
                }
            }

            @Override
            public HistoryPredicate visitAnd(List<HistoryPredicate> predicates, HistoryPredicate andPredicate) {
                // Children are visited with the outer visitor, so nested AND predicates are
                // rewritten recursively.
                List<HistoryPredicate> mapped = predicates.stream()
                        .map(p -> p.accept(visitor))
                        .collect(Collectors.toList());

                // The first child that changed triggers a rebuild via the class's List
                // constructor, using all mapped children.
                for (int i = 0; i < mapped.size(); i++) {
                    if (mapped.get(i) != predicates.get(i)) {
                        try {
                            Class<? extends HistoryPredicate> cls = andPredicate.getClass();
                            Constructor<? extends HistoryPredicate> constructor = cls.getConstructor(List.class);
                            return constructor.newInstance(mapped);
                        } catch (ReflectiveOperationException e) {
                            throw new AssertionError(e);
                        }
                    }
                }
                return andPredicate;
            }
        }));
    }

    /**
     * Adjusts the operator only when a single value was expanded into a list of account ids,
     * because = and != cannot take a list.
     */
    private Operator transformJqlOperator(Operator operator, Operand operand, Operand mappedOperand) {
        // An operand that was already a list was written with IN, NOT IN or similar, which still
        // fits the mapped list.
        if (operand instanceof MultiValueOperand) {
            return operator; // no transform necessary
        }
        // Example: assignee != bob, where bob has two keys, becomes NOT_IN. Operators not listed
        // here are returned unchanged even when the operand became a list.
        if (mappedOperand instanceof MultiValueOperand) {
            switch (operator) {
                case EQUALS:
                case IS:
                    return Operator.IN;
                case IS_NOT:
                case NOT_EQUALS:
                    return Operator.NOT_IN;
                case WAS:
                    return Operator.WAS_IN;
                case WAS_NOT:
                    return Operator.WAS_NOT_IN;
                default:
                    return operator;
            }
        }
        return operator;
    }

    /**
     * Replaces user literals with cloud account ids using userOperandKeys and userKeyToAccountIds.
     * Empty operands and function calls are returned as the same instance, so they stay exactly as
     * written.
     */
    private Operand transformJqlUserOperand(Operand operand) {
        return operand.accept(new NullCleanOperandVisitor<Operand>() {
            @Override
            public Operand visit(EmptyOperand operand) {
                return operand;
            }

            @Override
            public Operand visit(SingleValueOperand operand) {
                // The lookup key must be built the same way as in accumulateUserOperand, so
                // getUserOperand is shared. The local userKeys shadows the field of the same name.
                List<String> userKeys = userOperandKeys.get(getUserOperand(operand));
                // Text that resolved to no user, or that was never collected, becomes the literal
                // "unknown_user" rather than being dropped.
                if (userKeys == null || userKeys.isEmpty()) {
                    return new SingleValueOperand("unknown_user");
                }

                // Example: bob resolves to [k1, k2], and only k1 has an account id, so the result
                // is the list (acc1, unknown_user).
                List<SingleValueOperand> accountIds = userKeys.stream()
                        .map(userKeyToAccountIds::get)
                        .map(accountId -> accountId != null ? accountId : "unknown_user")
                        .map(SingleValueOperand::new)
                        .collect(Collectors.toList());

                // A single key keeps a single-value operand, so the operator needs no change.
                if (accountIds.size() == 1) {
                    return accountIds.get(0);
                }

                return new MultiValueOperand(accountIds);
            }

            @Override
            public Operand visit(MultiValueOperand operand) {
                // Expanded entries are flattened so the list stays one level deep. Example:
                // (alice, bob), where bob has two keys, becomes (idA, idB1, idB2), not a nested
                // list.
                List<Operand> mapped =
                        operand.getValues().stream()
                                .map(op -> op.accept(this))
                                .flatMap(op -> op instanceof MultiValueOperand
                                        ? ((MultiValueOperand) op).getValues().stream()
                                        : Stream.of(op))
                                .collect(Collectors.toList());

                // Always a new instance, even when no value changed, so any list on a user field
                // causes its clause to be rebuilt.
                return new MultiValueOperand(mapped);
            }

            @Override
            public Operand visit(FunctionOperand operand) {
                return operand;
            }
        });
    }

    /**
     * Looks up account ids for every key not asked about yet, sending at most 100 keys per gateway
     * call. Each key is sent with the "jira.userkey/" prefix, and that prefix is stripped again
     * when the results are stored.
     */
    private void translateUserKeys() {
        // Keys already in the map are skipped, so nothing is asked twice.
        String[] allUserKeys = userKeys.stream()
                .filter(k -> !userKeyToAccountIds.containsKey(k))
                .toArray(String[]::new);

        Set<String> keysSet = new HashSet<>(132);
        // Example with 250 keys: the batches cover indexes 0–99, 100–199 and 200–249, because n is
        // capped at the array length.
        for (int p = 0; p < allUserKeys.length; p += 100) {
            int i = p;
            int n = Math.min(i + 100, allUserKeys.length);
            for (; i < n; i++) {
                keysSet.add("jira.userkey/" + allUserKeys[i]);
            }

            Map<String, String> mapping = gateway.getMappingById(transferId, "identity:user", keysSet);

            // Iterates the sent set rather than the response, so a key missing from the response
            // is still stored, with a null account id.
            for (String key : keysSet) {
                userKeyToAccountIds.put(key.substring("jira.userkey/".length()), mapping.get(key));
            }

            // The same set is reused for the next batch, so it must be emptied first.
            keysSet.clear();
        }
    }

    /**
     * Resolves each collected operand to user keys, remembers the list for the rewrite step, and
     * adds the keys to userKeys for translation.
     */
    private void resolveUserOperands() {
        for (String operand : userOperands) {
            List<String> asKeys = userResolver.getIdsFromName(operand);

            userOperandKeys.put(operand, asKeys);
            userKeys.addAll(asKeys);
        }
    }

    /**
     * Walks every parsed where clause and records user operands at exactly the places
     * transformJqlQueries will later rewrite, so every lookup there has a collected entry.
     */
    private void accumulateUserOperands() {
        for (Query query : queries.values()) {
            Clause where = query.getWhereClause();
            if (where == null) {
                continue;
            }
            where.accept(NullCleanClauseVisitor.ofVoid(visitor -> new NullCleanClauseVisitor.VoidClauseVisitor() {
                @Override
                public void visit(TerminalClause clause) {
                    if (!isUserClauseName(clause.getName())) {
                        return;
                    }

                    accumulateUserOperand(clause.getOperand());
                }

                @Override
                public void visit(WasClause clause) {
                    // As in the rewrite step, the WAS operand counts only on a user field, while
                    // the predicate is scanned in any case.
                    boolean isUserField = isUserClauseName(clause.getField());
                    HistoryPredicate predicate = clause.getPredicate();
                    if (isUserField) {
                        accumulateUserOperand(clause.getOperand());
                    }
                    if (predicate != null) {
                        accumulateUsersFromHistoryPredicate(predicate, isUserField);
                    }
                }

                @Override
                public void visit(ChangedClause clause) {
                    boolean isUserField = isUserClauseName(clause.getField());
                    HistoryPredicate predicate = clause.getPredicate();
                    if (predicate != null) {
                        accumulateUsersFromHistoryPredicate(predicate, isUserField);
                    }
                }

                // AND, NOT and OR just recurse into their children through the wrapping visitor.
                @Override
                public void visit(AndClause clause) {
                    for (Clause c : clause.getClauses()) {
                        c.accept(visitor);
                    }
                }

                @Override
                public void visit(NotClause clause) {
                    for (Clause c : clause.getClauses()) {
                        c.accept(visitor);
                    }
                }

                @Override
                public void visit(OrClause clause) {
                    for (Clause c : clause.getClauses()) {
                        c.accept(visitor);
                    }
                }
            }));
        }
    }

    /**
     * Collects user operands from a history predicate: BY always counts, and FROM/TO count only
     * when includeFromTo is set. Time operators are ignored, and any other operator throws
     * AssertionError, which aborts apply().
     */
    private void accumulateUsersFromHistoryPredicate(HistoryPredicate predicate, boolean includeFromTo) {
        predicate.accept(HistoryPredicateVisitor.VoidPredicateVisitor.toVisitor(
                visitor -> new HistoryPredicateVisitor.VoidPredicateVisitor() {
                    @Override
                    public void visitAnd(List<HistoryPredicate> predicates, HistoryPredicate andPredicate) {
                        // Nested AND predicates recurse through the wrapping visitor.
                        predicates.forEach(p -> p.accept(visitor));
                    }

                    @Override
                    public void visitTerminal(Operand operand, Operator operator, HistoryPredicate terminalPredicate) {
                        switch (operator) {
                            case BY:
                                accumulateUserOperand(operand);
                                return;
                            case FROM:
                            case TO:
                                if (includeFromTo) {
                                    accumulateUserOperand(operand);
                                }
                                return;
                            case AFTER:
                            case BEFORE:
                            case DURING:
                            case ON:
                                return;
                            default:
                                throw new AssertionError("Unexpected history predicate operator: " + terminalPredicate);
                        }
                    }
                }
        ));
    }

    /**
     * Records the user text carried by an operand: literal values directly, list entries one by
     * one, and arguments of certain functions.
     */
    private void accumulateUserOperand(Operand operand) {
        operand.accept(NullCleanOperandVisitor.ofVoid(visitor -> new NullCleanOperandVisitor.VoidOperandVisitor() {
            @Override
            public void visit(SingleValueOperand operand) {
                addUserOperand(getUserOperand(operand));
            }

            @Override
            public void visit(MultiValueOperand operand) {
                operand.getValues().forEach(op -> op.accept(visitor));
            }

            @Override
            public void visit(FunctionOperand func) {
                // Function names are compared in lower case. approver and pendingby add all their
                // arguments and then fall through to also add the first one again, which the set
                // absorbs. The three lead/updated functions add only their first argument. All
                // other functions contribute nothing.
                switch (func.getName().toLowerCase()) {
                    case "approver":
                    case "pendingby":
                        func.getArgs().forEach((Consumer<String>) CloudMigrationTransformation.this::addUserOperand);
                    case "componentsleadbyuser":
                    case "projectsleadbyuser":
                    case "updatedby":
                        func.getArgs().stream().findFirst()
                                .ifPresent((Consumer<String>) CloudMigrationTransformation.this::addUserOperand);
                        break;
                    default:
                        break;
                }
            }
        }));
    }

    /**
     * Example: assignee = 12345 parses as a long and is keyed as "12345", while assignee = bob
     * uses its string value. Both collection and rewrite use this form, so their map keys match.
     */
    private String getUserOperand(SingleValueOperand operand) {
        return Optional.ofNullable(operand.getLongValue())
                .map(Object::toString)
                .orElseGet(operand::getStringValue);
    }

    private void addUserOperand(String operand) {
        userOperands.add(operand);
    }

    /**
     * Cache of lower-cased clause name to whether that clause holds users.
     */
    final Map<String, Boolean> userClauseNames = new HashMap<>();

    /**
     * A clause counts as a user clause when any of its handlers lists ApplicationUser among its
     * data types; lower-casing lets "Assignee" and "assignee" share one entry.
     */
    private boolean isUserClauseName(String clauseName) {
        return userClauseNames.computeIfAbsent(clauseName.toLowerCase(), cn -> getClauseHandlers(cn).stream()
                .anyMatch(handler -> handler.getInformation()
                        .getDataType()
                        .asStrings()
                        .contains("com.atlassian.jira.user.ApplicationUser"))
        );
    }

    /**
     * Called with names isUserClauseName already lower-cased, so the lookup and the cache key
     * agree.
     */
    private Collection<ClauseHandler> getClauseHandlers(String clauseName) {
        return clauseHandlers.computeIfAbsent(clauseName.toLowerCase(), cn -> searchHandlers.getClauseHandler(clauseName));
    }

    /**
     * Parses each distinct JQL string. Strings that fail to parse are logged at debug level and
     * skipped, so the filters using them keep their original JQL.
     */
    private void parseJqlStrings() {
        for (String jql : jqlStrings) {
            try {
                if (StringUtils.isBlank(jql)) {
                    continue;
                }
                Query query = jqlHelper.parseJqlQuery(jql);

                queries.put(jql, query);
            } catch (JqlParseException e) {
                log.debug("Error parsing query", e);
            }
        }
    }


    /**
     * Visits every place a rich filter stores JQL: queues, static filters, smart filter clauses,
     * custom values, both sides of ratios, and time series. Any part missed here would be left out
     * of the rewrite in transformRichFilters.
     */
    private void accumulateAdminsAndJql() {
        for (RichFilterDef rf : inputRichFilters) {
            for (AdminUserDef admin : rf.getAdmins()) {
                addUserKey(admin);
            }
            for (RichQueueDef rq : rf.getRichQueues()) {
                addJql(rq.getJql());
            }
            for (StaticFilterDef sf : rf.getStaticFilters()) {
                addJql(sf.getJql());
            }
            for (SmartFilterDef sf : rf.getSmartFilters()) {
                for (SmartFilterClauseDef sc : sf.getSmartFilterClauses()) {
                    addJql(sc.getJql());
                }
            }
            for (CustomValueDef cv : rf.getCustomValues()) {
                addJql(cv.getFilterJql());
            }
            for (CustomRatioDef customRatio : rf.getCustomRatios()) {
                addJql(customRatio.getNumeratorJql());
                addJql(customRatio.getDenominatorJql());
            }
            for (TimeSeriesDef ts : rf.getTimeSeries()) {
                addJql(ts.getFilterJql());
            }
        }
    }


    /**
     * Null and blank strings are dropped; the set removes duplicates across filters.
     */
    private void addJql(@Nullable String jql) {
        if (StringUtils.isNotBlank(jql)) {
            jqlStrings.add(jql);
        }
    }

    /**
     * Admin entries already store user keys, so they skip resolution and go straight to
     * translation.
     */
    private void addUserKey(AdminUserDef admin) {
        userKeys.add(admin.getUserKey());
    }
}
