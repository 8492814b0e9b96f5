/*
 * Collects JQL strings and user keys through a caller callback, finds every user reference inside
 * the parsed JQL, maps all user keys to account IDs with a caller-supplied function, then rewrites
 * the JQL so that user operands hold account IDs. gatherAndMapData drives the run, and
 * mapGatheredData makes one MappingOperation for it. The steps must run in order: accumulate
 * operands, resolve them to keys, map the keys, then rewrite the clauses, because each step reads
 * maps the step before it filled. Every rewrite returns the same instance when nothing changed,
 * and callers compare by identity, so only queries that actually changed are rebuilt and reported.
 */
package com.ixderix.rf.migrate.cloud;

import com.atlassian.jira.issue.search.managers.SearchHandlerManager;
import com.atlassian.jira.jql.ClauseHandler;
import com.atlassian.jira.jql.builder.JqlClauseBuilder;
import com.atlassian.jira.jql.builder.JqlQueryBuilder;
import com.atlassian.jira.jql.parser.JqlParseException;
import com.atlassian.jira.jql.resolver.UserResolver;
import com.atlassian.plugin.spring.scanner.annotation.Profile;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;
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
import com.ixderix.rf.helpers.JqlHelper;
import com.ixderix.rf.query.JqlQuery;
import com.ixderix.rf.util.Utils;
import com.ixderix.rf.util.jql.HistoryPredicateVisitor;
import com.ixderix.rf.util.jql.NullCleanClauseVisitor;
import com.ixderix.rf.util.jql.NullCleanOperandVisitor;

import java.lang.reflect.Constructor;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jdt.annotation.Nullable;
import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Registered as a component only under the "jira" profile; the Jira services are imported from the
 * host application.
 */
@JiraComponent @Profile("jira")
public final class DataMappingHelper {
    private static final Logger log = Utils.getLogger(DataMappingHelper.class);

    private final UserResolver userResolver;
    private final SearchHandlerManager searchHandlers;
    private final JqlHelper jqlHelper;

    @Autowired
    public DataMappingHelper(
            @JiraImport UserResolver userResolver,
            @JiraImport SearchHandlerManager searchHandlerManager,
            JqlHelper jqlHelper
    ) {
        this.userResolver = userResolver;
        this.jqlHelper = jqlHelper;
        this.searchHandlers = searchHandlerManager;
    }

    /**
     * Runs three phases against a fresh accumulator: gatherData fills it with JQL strings and user
     * keys and returns the caller's own data D; everything collected is then mapped in one pass;
     * finally applyMappedData gets D together with a supplier of the mapped results and builds T.
     */
    public <T, D> T gatherAndMapData(
            Function<MappingDataAccumulator, D> gatherData,
            Function<Set<String>, Map<String, @Nullable String>> mapUserKeys,
            BiFunction<D, MappedDataSupplier, T> applyMappedData
    ) {
        MappingDataAccumulator accumulator = new MappingDataAccumulator();
        D data = gatherData.apply(accumulator);
        MappedDataSupplier supplier = mapGatheredData(accumulator, mapUserKeys);
        return applyMappedData.apply(data, supplier);
    }

    /**
     * Blank and unparseable JQL strings are dropped during parsing, so they appear in neither
     * result; user keys given directly are mapped together with the keys resolved from JQL, in a
     * single call to mapUserKeys.
     */
    private MappedDataSupplier mapGatheredData(
            MappingDataAccumulator accumulator,
            Function<Set<String>, Map<String, @Nullable String>> mapUserKeys
    ) {
        Set<String> inputJql = accumulator.getInputJql();
        Set<String> inputUserKeys = accumulator.getUserKeys();

        log.info("Beginning mapping {} JQL clauses and {} user keys.", inputJql.size(), inputUserKeys.size());

        Map<String, Query> queries = parseJqlStrings(inputJql);
        log.info("Parsed {} JQL strings", queries.size());

        MappingOperation data = new MappingOperation();

        data.accumulateUserOperands(queries.values());
        log.info("Accumulated {} user operands", data.userOperands.size());

        data.resolveUserOperands();
        log.info("Resolved operands into {} keys", data.userKeys.size());

        // Both sources go into one LinkedHashSet, so a key that was given directly and also
        // resolved from JQL is passed to mapUserKeys only once.
        data.userKeys.addAll(inputUserKeys);
        log.info("Mapping {} total user keys", data.userKeys.size());

        data.transformUserKeysToAccountIds(mapUserKeys);
        log.trace("Mapped user keys: {}", data.userKeyToAccountIds);
        if (log.isInfoEnabled()) {
            // A null value marks a key that mapUserKeys could not map; for example, 10 entries
            // with 3 nulls log "Mapped 7 total user keys (3 missing)".
            long mappedCount = data.userKeyToAccountIds.values().stream().filter(Objects::nonNull).count();
            log.info("Mapped {} total user keys ({} missing)", mappedCount, data.userKeyToAccountIds.size() - mappedCount);
        }

        // Only queries whose WHERE clause changed are put in mappedJql, so a query with no user
        // references is absent rather than mapped to itself.
        Map<String, String> mappedJql = transformJqlStrings(queries, data);

        if (log.isTraceEnabled()) {
            log.trace("Finished transforming {} JQL queries: {}",
                mappedJql.size(),
                mappedJql.entrySet().stream()
                    .map(entry -> entry.getKey() + "\n->\n" + entry.getValue())
                    .collect(Collectors.joining("\n\n"))
            );
        } else {
            log.info("Finished transforming {} JQL queries", mappedJql.size());
        }

        return new MappedDataSupplier(data.userKeyToAccountIds, mappedJql);
    }

    /**
     * Holds the state of one mapping run. userOperands keeps the raw user references found in the
     * JQL, userOperandKeys maps each of them to its resolved keys, and userKeyToAccountIds holds
     * the final key-to-account mapping. userClauseNames and clauseHandlers cache handler lookups
     * by lowercased clause name. As an inner class it uses the outer userResolver and
     * searchHandlers.
     */
    private class MappingOperation {
        final Set<String> userOperands = new LinkedHashSet<>();
        final Set<String> userKeys = new LinkedHashSet<>();
        final Map<String, List<String>> userOperandKeys = new HashMap<>();
        /**
         * A TreeMap, so entries are ordered by user key; a null value means the key has no account
         * ID.
         */
        final Map<String, @Nullable String> userKeyToAccountIds = new TreeMap<>();
        final Map<String, Boolean> userClauseNames = new HashMap<>();
        public final Map<String, Collection<ClauseHandler>> clauseHandlers = new HashMap<>();

        /**
         * Walks each WHERE clause. Terminal clauses on user fields add their operand values. WAS
         * clauses add their operand when the field is a user field, plus any users in the history
         * predicate. CHANGED clauses add users only from the predicate. AND, OR and NOT recurse
         * through self, so nested clauses are reached at any depth.
         */
        public void accumulateUserOperands(Collection<Query> queries) {
            for (Query query : queries) {
                Clause where = query.getWhereClause();
                if (where == null) {
                    continue;
                }
                where.accept(NullCleanClauseVisitor.ofVoid(self -> new NullCleanClauseVisitor.VoidClauseVisitor() {
                    @Override
                    public void visit(TerminalClause clause) {
                        if (!isUserClauseName(clause.getName())) {
                            return;
                        }
                        accumulateUserOperand(clause.getOperand());
                    }

                    @Override
                    public void visit(WasClause clause) {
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
                        // A CHANGED clause has no operand of its own, so its predicate is the only
                        // place a user can appear; FROM and TO values count only when the field
                        // itself holds users.
                        if (predicate != null) {
                            accumulateUsersFromHistoryPredicate(predicate, isUserField);
                        }
                    }

                    @Override
                    public void visit(AndClause clause) {
                        for (Clause c : clause.getClauses()) {
                            c.accept(self);
                        }
                    }

                    @Override
                    public void visit(NotClause clause) {
                        for (Clause c : clause.getClauses()) {
                            c.accept(self);
                        }
                    }

                    @Override
                    public void visit(OrClause clause) {
                        for (Clause c : clause.getClauses()) {
                            c.accept(self);
                        }
                    }
                }));
            }
        }

        /**
         * Each raw operand is resolved by name into zero or more user keys, and the list is stored
         * even when empty; an operand that resolves to two keys later becomes two account IDs in
         * the rewritten clause.
         */
        public void resolveUserOperands() {
            for (String operand : userOperands) {
                List<String> asKeys = userResolver.getIdsFromName(operand);
                userOperandKeys.put(operand, asKeys);
                userKeys.addAll(asKeys);
            }
        }

        /**
         * Only what mapUserKeys returns is stored; a key that it leaves out stays absent, reads as
         * null later, and is written as "unknown_user".
         */
        public void transformUserKeysToAccountIds(Function<Set<String>, Map<String, @Nullable String>> mapUserKeys) {
            userKeyToAccountIds.putAll(mapUserKeys.apply(userKeys));
        }

        /**
         * Rebuilds the clause tree from the bottom up. Each visit returns its input instance when
         * nothing below it changed, so unchanged subtrees are shared and a query with no mapped
         * users comes back as the very same object.
         */
        public Clause mapUserKeysToAccountIds(Clause input) {
            return input.accept(new NullCleanClauseVisitor<Clause>() {
                @Override
                public Clause visit(TerminalClause clause) {
                    if (!isUserClauseName(clause.getName())) {
                        return clause;
                    }

                    Operand operand = clause.getOperand();
                    Operator operator = clause.getOperator();
                    Operand mappedOperand = transformJqlUserOperand(operand);
                    // Only empty and function operands come back as the same instance; literal
                    // user values always yield new operands, so any clause with a literal user
                    // value is rebuilt.
                    if (operand == mappedOperand) {
                        return clause;
                    }

                    // The operator may be widened to fit a list; for example, assignee = x where x
                    // resolves to two keys becomes assignee in (id1, id2).
                    return JqlQueryBuilder.newClauseBuilder()
                        .addCondition(clause.getName(),
                            transformJqlOperator(operator, operand, mappedOperand),
                            mappedOperand)
                        .buildClause();
                }

                @Override
                public Clause visit(WasClause clause) {
                    boolean isUserField = isUserClauseName(clause.getField());

                    HistoryPredicate predicate = clause.getPredicate();
                    // A non-user field without a predicate holds nothing to map.
                    if (!isUserField && predicate == null) {
                        return clause;
                    }

                    Operand operand = clause.getOperand();
                    Operator operator = clause.getOperator();

                    // For a non-user field the operand is kept as it is, so transformJqlOperator
                    // also returns the operator unchanged and only the predicate can differ.
                    Operand mappedOperand = isUserField ? transformJqlUserOperand(operand) : operand;
                    Operator mappedOperator = transformJqlOperator(operator, operand, mappedOperand);
                    HistoryPredicate mappedPredicate = transformHistoryPredicate(predicate, isUserField);

                    if (mappedOperand == operand && mappedPredicate == predicate) {
                        return clause;
                    }

                    // The WAS clause is rebuilt through the public (String, Operator, Operand,
                    // HistoryPredicate) constructor of its runtime class, which keeps the concrete
                    // subclass; if that constructor cannot be found or called, an AssertionError
                    // is thrown.
                    try {
                        Class<? extends WasClause> cls = clause.getClass();
                        Constructor<? extends WasClause> constructor = cls.getConstructor(String.class, Operator.class, Operand.class, HistoryPredicate.class);
                        return constructor.newInstance(clause.getField(), mappedOperator, mappedOperand, mappedPredicate);
                    } catch (ReflectiveOperationException e) {
                        throw new AssertionError(e);
                    }
                }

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

                    // The same reflective rebuild is used here, through a (String, Operator,
                    // HistoryPredicate) constructor, with the original operator and field kept.
                    try {
                        Class<? extends ChangedClause> cls = clause.getClass();
                        Constructor<? extends ChangedClause> constructor = cls.getConstructor(String.class, Operator.class, HistoryPredicate.class);
                        return constructor.newInstance(clause.getField(), clause.getOperator(), mappedPredicate);
                    } catch (ReflectiveOperationException e) {
                        throw new AssertionError(e);
                    }
                }

                @Override
                public Clause visit(AndClause clause) {
                    return mapMultiClause(clause, () -> JqlQueryBuilder.newClauseBuilder().defaultAnd());
                }

                // Maps every child first, then builds a new AND or OR clause from all mapped
                // children only if at least one child is a different instance; for example, in (a
                // AND b), where only b maps, the result is a new AND of a and mapped b, and
                // otherwise the input is returned.
                private Clause mapMultiClause(MultiClause inputClause, Supplier<JqlClauseBuilder> makeBuilder) {
                    List<Clause> clauses = inputClause.getClauses();
                    List<Clause> mapped = clauses.stream().map(c -> c.accept(this)).collect(Collectors.toList());
                    int n = mapped.size();
                    for (int i = 0; i < n; i++) {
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

                // NOT has a single sub-clause, so it is rebuilt only when that child changed.
                @Override
                public Clause visit(NotClause clause) {
                    Clause negated = clause.getSubClause();
                    Clause mapped = negated.accept(this);
                    if (negated == mapped) {
                        return clause;
                    }

                    return JqlQueryBuilder.newClauseBuilder().not().addClause(mapped).buildClause();
                }
            });
        }

        /**
         * A clause name counts as a user field when any of its handlers reports a data type that
         * includes the ApplicationUser class name. The answer is cached under the lowercased name,
         * so "Assignee" and "assignee" share one lookup; a name whose handlers report no such type
         * counts as not a user field.
         */
        private boolean isUserClauseName(String clauseName) {
            return userClauseNames.computeIfAbsent(clauseName.toLowerCase(), cn ->
                    getClauseHandlers(cn, this).stream().anyMatch(handler ->
                            handler.getInformation().getDataType().asStrings().contains("com.atlassian.jira.user.ApplicationUser")));
        }

        private Collection<ClauseHandler> getClauseHandlers(String clauseName, MappingOperation data) {
            // isUserClauseName passes a name that is already lowercased, so both the cache key and
            // the handler lookup use the lowercased form.
            return clauseHandlers.computeIfAbsent(clauseName.toLowerCase(), cn -> searchHandlers.getClauseHandler(clauseName));
        }

        /**
         * Single values are added as text through getUserOperand, and lists recurse into their
         * elements. Function operands add their arguments only for the user functions listed
         * below; any other function adds nothing.
         */
        private void accumulateUserOperand(Operand operand) {
            operand.accept(NullCleanOperandVisitor.ofVoid(self ->
                    new NullCleanOperandVisitor.VoidOperandVisitor() {
                        @Override
                        public void visit(SingleValueOperand operand) {
                            userOperands.add(getUserOperand(operand));
                        }

                        @Override
                        public void visit(MultiValueOperand operand) {
                            operand.getValues().forEach(op -> op.accept(self));
                        }

                        @Override
                        public void visit(FunctionOperand func) {
                            // Function names are compared in lowercase, so the case used in the
                            // query does not matter.
                            switch (func.getName().toLowerCase()) {
                                // For approver and pendingby every argument is added, and the fall
                                // through then adds the first argument again, which the set
                                // ignores. The single-user functions add only their first
                                // argument, so a call with no arguments adds nothing.
                                case "approver":
                                case "pendingby":
                                    // functions with multiple user arguments
                                    userOperands.addAll(func.getArgs());
                                    // no break => fall through to handle first argument

                                case "componentsleadbyuser":
                                case "projectsleadbyuser":
                                case "updatedby":
                                    // functions with a single user argument
                                    func.getArgs().stream().findFirst().ifPresent(userOperands::add);
                                    break;

                                default:
                                    break;
                            }
                        }
                    }
            ));
        }

        /**
         * BY values are always users. FROM and TO values are users only when the field holds users
         * (includeFromTo). Date operators carry no users, and any other operator throws an
         * AssertionError.
         */
        private void accumulateUsersFromHistoryPredicate(HistoryPredicate predicate, boolean includeFromTo) {
            predicate.accept(HistoryPredicateVisitor.VoidPredicateVisitor.toVisitor(self ->
                    new HistoryPredicateVisitor.VoidPredicateVisitor() {
                        @Override
                        public void visitAnd(List<HistoryPredicate> predicates, HistoryPredicate andPredicate) {
                            predicates.forEach(predicate -> predicate.accept(self));
                        }

                        @Override
                        public void visitTerminal(Operand operand, Operator operator, HistoryPredicate terminalPredicate) {
                            switch (operator) {
                                case FROM:
                                case TO:
                                    if (includeFromTo) {
                                        accumulateUserOperand(operand);
                                    }
                                    return;

                                case BY:
                                    accumulateUserOperand(operand);
                                    return;

                                case BEFORE:
                                case AFTER:
                                case ON:
                                case DURING:
                                    return;

                                default:
                                    throw new AssertionError("Unexpected history predicate operator: " + terminalPredicate);
                            }
                        }
                    }
            ));
        }

        /**
         * Maps a user operand to account IDs. For example, a name that resolves to one key mapped
         * to "abc" becomes the single value "abc". A name that resolves to two keys, one of them
         * unmapped, becomes a list of the mapped ID and "unknown_user". A name that did not
         * resolve becomes "unknown_user". Empty and function operands are returned as the same
         * instance.
         */
        private Operand transformJqlUserOperand(Operand operand) {
            return operand.accept(new NullCleanOperandVisitor<Operand>() {
                @Override
                public Operand visit(EmptyOperand operand) {
                    return operand;
                }

                @Override
                public Operand visit(SingleValueOperand operand) {
                    List<String> userKeys = userOperandKeys.get(getUserOperand(operand));
                    if (userKeys == null || userKeys.isEmpty()) {
                        return new SingleValueOperand("unknown_user");
                    }

                    List<SingleValueOperand> accountIds = userKeys.stream()
                            .map(userKeyToAccountIds::get)
                            .map(accountId -> accountId != null ? accountId : "unknown_user")
                            .map(SingleValueOperand::new)
                            .collect(Collectors.toList());

                    if (accountIds.size() == 1) {
                        return accountIds.get(0);
                    } else {
                        return new MultiValueOperand(accountIds);
                    }
                }

                @Override
                public Operand visit(MultiValueOperand operand) {
                    // Any list produced by a mapped element is flattened into this list, so
                    // results stay one level deep; for example, (a, b), where a maps to two IDs,
                    // becomes (a1, a2, b').
                    List<Operand> mapped = operand.getValues().stream()
                            .map(op -> op.accept(this))
                            .flatMap(op -> op instanceof MultiValueOperand
                                    ? ((MultiValueOperand) op).getValues().stream()
                                    : Stream.of(op))
                            .collect(Collectors.toList());

                    return new MultiValueOperand(mapped);
                }

                @Override
                public Operand visit(FunctionOperand operand) {
                    return operand;
                }
            });
        }


        /**
         * The operator is widened only when a single-value operand became a list; for example,
         * reporter != x, where x maps to two IDs, becomes reporter not in (...). Operators outside
         * the four pairs below are kept as they are.
         */
        private Operator transformJqlOperator(Operator operator, Operand operand, Operand mappedOperand) {
            if (operand instanceof MultiValueOperand) {
                // the original operand was already a list, so its operator already fits one
                return operator;
            }

            if (!(mappedOperand instanceof MultiValueOperand)) {
                return operator;
            }

            switch (operator) {
                case IS:
                case EQUALS:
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

        /**
         * A numeric literal is used as its decimal string and any other literal as its string
         * value, so assignee = 123 yields "123". Accumulation and rewriting both use this method,
         * so their lookup keys in userOperandKeys match.
         */
        private String getUserOperand(SingleValueOperand operand) {
            return Optional.ofNullable(operand.getLongValue())
                    .map(Object::toString)
                    .orElseGet(operand::getStringValue);
        }

        /**
         * A null predicate stays null. Terminal predicates are mapped for BY, or for FROM and TO
         * on user fields, and rebuilt through their (Operator, Operand) constructor; other
         * operators are returned unchanged, and unknown ones are only logged here. An AND
         * predicate is rebuilt through its (List) constructor only when at least one child is a
         * different instance.
         */
        private @Nullable HistoryPredicate transformHistoryPredicate(@Nullable HistoryPredicate predicate, boolean isUserField) {
            if (predicate == null) {
                return null;
            }

            return predicate.accept(HistoryPredicateVisitor.toVisitor(self ->
                    new HistoryPredicateVisitor<HistoryPredicate>() {
                        @Override
                        public HistoryPredicate visitTerminal(Operand operand, Operator operator, HistoryPredicate terminalPredicate) {
                            switch (operator) {
                                case FROM:
                                case TO:
                                    if (!isUserField) {
                                        return terminalPredicate;
                                    }
                                    break;

                                case BY:
                                    break;

                                case BEFORE:
                                case AFTER:
                                case ON:
                                case DURING:
                                    return terminalPredicate;

                                default:
                                    log.warn("Unexpected history predicate operator: {}", terminalPredicate.getDisplayString());
                                    return terminalPredicate;
                            }

                            Operand mapped = transformJqlUserOperand(operand);
                            if (mapped == operand) {
                                return terminalPredicate;
                            }
                            try {
                                Class<? extends HistoryPredicate> cls = terminalPredicate.getClass();
                                Constructor<?> constructor = cls.getConstructor(Operator.class, Operand.class);
                                return (HistoryPredicate) constructor.newInstance(operator, mapped);
                            } catch (ReflectiveOperationException e) {
                                throw new AssertionError(e);
                            }
                        }

                        @Override
                        public HistoryPredicate visitAnd(List<HistoryPredicate> predicates, HistoryPredicate andPredicate) {
                            List<HistoryPredicate> mapped = predicates.stream().map(p -> p.accept(self)).collect(Collectors.toList());

                            for (int i = 0; i < mapped.size(); i++) {
                                if (mapped.get(i) != predicates.get(i)) {
                                    try {
                                        Class<? extends HistoryPredicate> cls = andPredicate.getClass();
                                        Constructor<?> constructor = cls.getConstructor(List.class);
                                        return (HistoryPredicate) constructor.newInstance(mapped);

                                    } catch (ReflectiveOperationException e) {
                                        throw new AssertionError(e);
                                    }
                                }
                            }

                            return andPredicate;
                        }
                    }
            ));
        }
    }

    /**
     * Results are keyed by the original string so that mapped JQL can be matched back to its
     * input. Blank strings are skipped, and parse failures are logged at debug level and dropped.
     */
    private Map<String, Query> parseJqlStrings(Set<String> jqlStrings) {
        Map<String, Query> queries = new HashMap<>();
        for (String jql : jqlStrings) {
            try {
                if (StringUtils.isBlank(jql)) {
                    // blank JQL is skipped
                    continue;
                }
                Query query = jqlHelper.parseJqlQuery(jql);
                queries.put(jql, query);
            } catch (JqlParseException e) {
                log.debug("Error parsing query", e);
            }
        }
        return queries;
    }

    /**
     * Queries with no WHERE clause, or whose WHERE clause did not change, are left out. Each
     * changed query is built from the original query with its WHERE clause replaced, and then
     * rendered back to JQL text by jqlHelper.
     */
    private Map<String, String> transformJqlStrings(Map<String, Query> queries, MappingOperation data) {
        Map<String, String> mappedJql = new HashMap<>();
        queries.forEach((jql, query) -> {
            Clause where = query.getWhereClause();
            if (where == null) {
                return;
            }

            Clause mapped = data.mapUserKeysToAccountIds(where);
            if (mapped == where) {
                return;
            }

            Query mappedQuery = JqlQueryBuilder.newBuilder(query).where()
                    .clear()
                    .addClause(mapped)
                    .buildQuery();
            mappedJql.put(jql, jqlHelper.getExactQueryJql(JqlQuery.wrap(mappedQuery)));
        });
        return mappedJql;
    }
}
