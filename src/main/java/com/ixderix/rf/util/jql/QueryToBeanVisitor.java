/*
 * Turns a parsed JQL or worklog query tree into SerializedClause beans. AND, OR and NOT nodes
 * become nested clauses whose children are converted recursively in order. Terminal clauses are
 * first sanitized for the user through JqlHelper, then their field, operator and operand are
 * encoded as text. WAS and CHANGED clauses become predicate clauses, with history predicates
 * flattened into operator and operand pairs by PredicateToBeanVisitor. All operands are rendered
 * by OperandToStringVisitor, and the flag fixed at construction selects the worklog form of
 * terminal clauses.
 */
package com.ixderix.rf.util.jql;

import static com.ixderix.rf.query.QueryHelper.getWorklogQuery;
import static com.ixderix.rf.util.jql.HistoryPredicateVisitor.toVisitor;
import static com.ixderix.rf.web.rest.beans.gadget.SerializedQueryBean.SerializedClause.nestedClause;
import static com.ixderix.rf.web.rest.beans.gadget.SerializedQueryBean.SerializedClause.predicateCause;
import static com.ixderix.rf.web.rest.beans.gadget.SerializedQueryBean.SerializedClause.terminalClause;
import static com.ixderix.rf.web.rest.beans.gadget.SerializedQueryBean.SerializedClause.worklogTerminalClause;

import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.query.clause.AndClause;
import com.atlassian.query.clause.ChangedClause;
import com.atlassian.query.clause.Clause;
import com.atlassian.query.clause.ClauseVisitor;
import com.atlassian.query.clause.NotClause;
import com.atlassian.query.clause.OrClause;
import com.atlassian.query.clause.TerminalClause;
import com.atlassian.query.clause.WasClause;
import com.atlassian.query.history.HistoryPredicate;
import com.atlassian.query.history.PredicateVisitor;
import com.atlassian.query.operand.EmptyOperand;
import com.atlassian.query.operand.FunctionOperand;
import com.atlassian.query.operand.MultiValueOperand;
import com.atlassian.query.operand.Operand;
import com.atlassian.query.operand.OperandVisitor;
import com.atlassian.query.operand.SingleValueOperand;
import com.atlassian.query.operator.Operator;
import com.ixderix.rf.helpers.JqlHelper;
import com.ixderix.rf.web.rest.beans.gadget.SerializedQueryBean.SerializedClause;
import com.ixderix.rf.web.rest.beans.gadget.SerializedQueryBean.SerializedClause.EncodedName;
import com.ixderix.rf.web.rest.beans.gadget.SerializedQueryBean.SerializedClause.EncodedValue;
import com.ixderix.rf.web.rest.beans.gadget.SerializedQueryBean.SerializedClause.Field;
import com.ixderix.rf.web.rest.beans.gadget.SerializedQueryBean.SerializedClause.OperatorAndOperand;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.eclipse.jdt.annotation.Nullable;

/**
 * Query to serialized query converter. It basically converts an AST to a POJO or Bean classes
 *
 * @see SerializedQueryBean
 *
 */
public class QueryToBeanVisitor implements ClauseVisitor<SerializedClause> {

    /**
     * When true, terminal clauses are emitted through worklogTerminalClause with the plain encoded
     * field string, instead of a Field that also carries the clause property.
     */
    private final boolean isWorklogClause;
    private final JqlHelper jqlHelper;
    /**
     * Passed to getSanitizedClause for each terminal clause; it can be null when the visitor is
     * built through jqlVisitor.
     */
    private final @Nullable ApplicationUser user;

    /**
     * Constructor for {@link QueryToBeanVisitor}
     *
     * @param jqlHelper
     *            jql helper
     * @param user
     *            user the clauses are sanitized for
     * @param isWorklogClause
     *            is worklog query
     */
    public QueryToBeanVisitor(final JqlHelper jqlHelper, final ApplicationUser user,
            final boolean isWorklogClause) {
        this.jqlHelper = jqlHelper;
        this.user = user;
        this.isWorklogClause = isWorklogClause;
    }

    /**
     * Factory for ordinary issue queries; it accepts a null user.
     */
    public static QueryToBeanVisitor jqlVisitor(final JqlHelper jqlHelper,
            final @Nullable ApplicationUser user) {
        return new QueryToBeanVisitor(jqlHelper, user, false);
    }

    /**
     * Factory for worklog queries, whose terminal clauses take the worklog form.
     */
    public static QueryToBeanVisitor wqlVisitor(final JqlHelper jqlHelper,
            final ApplicationUser user) {
        return new QueryToBeanVisitor(jqlHelper, user, true);
    }

    @Override
    public SerializedClause visit(final AndClause andClause) {
        // The label strings "AND", "NOT" and "OR" mark the node kind in the serialized form.
        return nestedClause("AND", getSerializedClauses(andClause.getClauses()));
    }

    @Override
    public SerializedClause visit(final NotClause notClause) {
        return nestedClause("NOT", getSerializedClauses(notClause.getClauses()));
    }

    @Override
    public SerializedClause visit(final OrClause orClause) {
        return nestedClause("OR", getSerializedClauses(orClause.getClauses()));
    }

    @Override
    public SerializedClause visit(final TerminalClause terminalClause) {
        // Field, operator and operand below are read from the sanitized clause, while the
        // rfWorklog branch reads operator and operand from the clause as given.
        final TerminalClause sanitizedClause =
                (TerminalClause) jqlHelper.getSanitizedClause(terminalClause, this.user);
        final String field = jqlHelper.encodeFieldName(sanitizedClause.getName());

        // "rfWorklog NOT LIKE x" is serialized as "rfWorklog LIKE 'NOT(x)'"
        if (field.equalsIgnoreCase("rfWorklog")
                && terminalClause.getOperator().equals(Operator.NOT_LIKE)) {

            // If no worklog query string comes back, the clause falls through and is serialized
            // like any other terminal.
            final @Nullable String positiveQuery =
                    getWorklogQuery(terminalClause.getOperand(), Optional.of("IRRELEVANT"));
            if (null != positiveQuery) {

                // For a returned query q, the result has field rfWorklog, the LIKE display string,
                // and the value 'NOT(q)' with the quotes included.
                return terminalClause(new EncodedName(field), Operator.LIKE.getDisplayString(),
                        new EncodedValue("'NOT(" + positiveQuery + ")'"));
            }
        }
        // The whole operand renders as one string; for example, a list of the numbers 1 and 2
        // becomes (1, 2).
        final String operand = sanitizedClause.getOperand().accept(new OperandToStringVisitor(jqlHelper));

        final String operator = sanitizedClause.getOperator().getDisplayString();

        // Worklog mode gets the plain field string, while issue mode wraps it in a Field together
        // with the clause property.
        if (isWorklogClause) {
            return worklogTerminalClause(field, operator, operand);
        }

        return terminalClause(
                new Field(field, sanitizedClause.getProperty()), operator,
                new EncodedValue(operand));

    }

    @Override
    public SerializedClause visit(final WasClause wasClause) {
        // The WAS field name goes into EncodedName as written in the clause, without the
        // sanitizing or encodeFieldName step used for terminal clauses.
        String encodedName = wasClause.getName();
        String encodedOperator = wasClause.getOperator().getDisplayString();
        String encodedOperandValue = wasClause.getOperand()
                .accept(new OperandToStringVisitor(jqlHelper));
        List<OperatorAndOperand> encodedPredicates = serializePredicates(wasClause.getPredicate());

        return predicateCause(new EncodedName(encodedName), encodedOperator, new EncodedValue(encodedOperandValue),
                encodedPredicates);
    }

    @Override
    public SerializedClause visit(final ChangedClause changedClause) {
        String encodedName = changedClause.getField();
        String encodedOperator = changedClause.getOperator().getDisplayString();
        List<OperatorAndOperand> encodedPredicates = serializePredicates(changedClause.getPredicate());

        // CHANGED has no operand, so the value slot is null and only the predicates describe the
        // condition.
        return predicateCause(new EncodedName(encodedName), encodedOperator, null, encodedPredicates);
    }

    private List<SerializedClause> getSerializedClauses(final List<Clause> clauses) {
        // Children keep the order of the clause list, so the serialized AND, NOT and OR lists
        // follow the parsed query.
        return clauses.stream().map(clause -> clause.accept(this)).collect(Collectors.toList());
    }

    /**
     * Serialize the predicates
     *
     * @param predicate
     *            history predicate
     * @return serialized operator and operand pairs, empty if there is no predicate
     */
    private @Nullable List<OperatorAndOperand> serializePredicates(HistoryPredicate predicate) {
        // With no predicate, an empty list is returned rather than null, so the serialized clause
        // always gets a list from this path.
        if (predicate == null) {
            return Collections.emptyList();
        }

        return predicate.accept(new PredicateToBeanVisitor(jqlHelper));
    }

    /**
     * Visitor used to convert a {@link HistoryPredicate} to a list of operator and operand beans.
     */
    private static class PredicateToBeanVisitor
            implements PredicateVisitor<List<OperatorAndOperand>> {

        private final JqlHelper jqlHelper;

        public PredicateToBeanVisitor(JqlHelper jqlHelper) {
            this.jqlHelper = jqlHelper;
        }

        private @Nullable List<OperatorAndOperand> getPredicates(
                @Nullable final HistoryPredicate predicate) {
            if (predicate == null) {
                return null;
            }

            // The self supplied by toVisitor is what the AND branch hands to each child predicate,
            // so nested predicates are serialized by the same two rules.
            return predicate.accept(toVisitor(self -> new HistoryPredicateVisitor<List<OperatorAndOperand>>() {
                @Override
                public List<OperatorAndOperand> visitTerminal(final Operand operand,
                        final Operator operator, HistoryPredicate historyPredicate) {
                    String encodedOperand = operand.accept(new OperandToStringVisitor(jqlHelper));
                    // A single history condition becomes a one-element list holding its operator
                    // display string and rendered operand.
                    return Collections.singletonList(
                            new OperatorAndOperand(operator.getDisplayString(), encodedOperand));
                }

                @Override
                public List<OperatorAndOperand> visitAnd(final List<HistoryPredicate> predicates,
                        HistoryPredicate historyPredicate) {
                    // For example, an AND of terminal predicates with operands a and b gives the
                    // pair for a, then the pair for b, in one flat list; nested ANDs flatten the
                    // same way.
                    List<List<OperatorAndOperand>> serializedPredicates = predicates
                            .stream()
                            .map(p -> p.accept(self))
                            .collect(Collectors.toList());

                    // flatten the result here to return a List<OperatorAndOperand>
                    return serializedPredicates.stream()
                            .flatMap(List::stream)
                            .collect(Collectors.toList());
                }
            }));
        }

        @Override
        public List<OperatorAndOperand> visit(final HistoryPredicate historyPredicate) {
            // Entry point used by serializePredicates; getPredicates returns null only when handed
            // a null predicate.
            return getPredicates(historyPredicate);
        }
    }

    /**
     * Operand to string visitor.
     */
    private static final class OperandToStringVisitor implements OperandVisitor<String>
    {
        final JqlHelper jqlHelper;

        public OperandToStringVisitor(final JqlHelper jqlHelper) {
            this.jqlHelper = jqlHelper;
        }

        @Override
        public String visit(EmptyOperand empty)
        {
            // An EMPTY operand renders as the bare keyword.
            return "EMPTY";
        }

        @Override
        public String visit(final FunctionOperand function)
        {
            // The function name and each argument are encoded separately. Arguments x and y give
            // name(x, y) with ", " written before every argument but the first, and a function
            // with no arguments gives name().
            final StringBuilder sb = new StringBuilder(jqlHelper.encodeFunctionName(function.getName()));
            sb.append ("(");
            final List<String> args = function.getArgs();
            boolean first= true;
            for (String arg: args) {
                if(!first)
                    sb.append(", ");
                first= false;
                sb.append(jqlHelper.encodeFunctionArgument(arg));
            }
            sb.append(")");
            return sb.toString();
        }

        @Override
        public String visit(final MultiValueOperand multiValue)
        {
            StringBuilder sb= new StringBuilder("(");
            final List<Operand> operands= multiValue.getValues();
            boolean first= true;
            for(Operand operand: operands) {
                if(!first)
                    sb.append(", ");
                first= false;
                // Each value is rendered recursively with this same visitor, so function or list
                // values nested inside the list are handled too.
                sb.append(operand.accept(this));
            }
            sb.append(")");
            return sb.toString();
        }


        @Override
        public String visit(SingleValueOperand singleValueOperand) {
            // A numeric value is written as its decimal digits without encoding; otherwise the
            // string value goes through encodeStringValue.
            if(singleValueOperand.getLongValue() != null)
                return singleValueOperand.getLongValue().toString();
            else
                return jqlHelper.encodeStringValue(singleValueOperand.getStringValue());

        }
    }
}
