// Stand-in for the host's API (not the real library): written from the plug-in's calls, called members only.
package com.atlassian.jira.jql.builder;

import com.atlassian.query.Query;
import com.atlassian.query.QueryImpl;
import com.atlassian.query.clause.AndClause;
import com.atlassian.query.clause.Clause;
import com.atlassian.query.clause.NotClause;
import com.atlassian.query.clause.OrClause;
import com.atlassian.query.clause.TerminalClauseImpl;
import com.atlassian.query.operand.EmptyOperand;
import com.atlassian.query.operand.FunctionOperand;
import com.atlassian.query.operand.MultiValueOperand;
import com.atlassian.query.operand.Operand;
import com.atlassian.query.operand.SingleValueOperand;
import com.atlassian.query.operator.Operator;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.function.Supplier;
import java.util.stream.Collectors;

/**
 * Builds a clause from conditions joined by and()/or() (AND binds tighter), not() and sub()/endsub() groups.
 * Conditions added without an explicit and()/or() are joined with the default operator (AND unless defaultOr()).
 */
public class JqlClauseBuilder {
    private static final String AND = "AND", OR = "OR";

    private final JqlQueryBuilder parent;
    private Deque<Level> levels = new ArrayDeque<>();
    private String defaultOp = AND;

    private static final class Level {
        final List<Object> items = new ArrayList<>();
        boolean not;
        boolean negated;
    }

    JqlClauseBuilder(JqlQueryBuilder parent, Clause start) {
        this.parent = parent;
        levels.push(new Level());
        if (start != null) addClause(start);
    }

    public JqlClauseBuilder addClause(Clause clause) {
        return add(() -> clause);
    }

    JqlClauseBuilder addLazy(Supplier<Clause> clause) {
        return add(clause);
    }

    private JqlClauseBuilder add(Supplier<Clause> clause) {
        Level level = levels.peek();
        if (!level.items.isEmpty() && level.items.get(level.items.size() - 1) instanceof Supplier) {
            level.items.add(defaultOp);
        }
        if (level.not) {
            level.not = false;
            level.items.add((Supplier<Clause>) () -> new NotClause(clause.get()));
        } else {
            level.items.add(clause);
        }
        return this;
    }

    public ConditionBuilder addCondition(String clauseName) {
        return new ConditionBuilder(this, clauseName);
    }

    public JqlClauseBuilder addCondition(String clauseName, Operator operator, Operand operand) {
        return addClause(new TerminalClauseImpl(clauseName, operator, operand));
    }

    public JqlClauseBuilder addCondition(String clauseName, Operand operand) {
        Operator op = operand instanceof EmptyOperand ? Operator.IS
                : operand instanceof MultiValueOperand ? Operator.IN : Operator.EQUALS;
        return addCondition(clauseName, op, operand);
    }

    public JqlClauseBuilder addCondition(String clauseName, Operand... operands) {
        return addCondition(clauseName, operands.length == 1 ? operands[0] : new MultiValueOperand(operands));
    }

    public JqlClauseBuilder addCondition(String clauseName, String... values) {
        return addCondition(clauseName, Arrays.stream(values).map(SingleValueOperand::new).toArray(Operand[]::new));
    }

    public JqlClauseBuilder addCondition(String clauseName, Long... values) {
        return addCondition(clauseName, Arrays.stream(values).map(SingleValueOperand::new).toArray(Operand[]::new));
    }

    public JqlClauseBuilder addStringCondition(String clauseName, String value) {
        return addCondition(clauseName, new SingleValueOperand(value));
    }

    public JqlClauseBuilder addStringCondition(String clauseName, Operator operator, String value) {
        return addCondition(clauseName, operator, new SingleValueOperand(value));
    }

    public JqlClauseBuilder addNumberCondition(String clauseName, Operator operator, Long value) {
        return addCondition(clauseName, operator, new SingleValueOperand(value));
    }

    public JqlClauseBuilder addFunctionCondition(String clauseName, Operator operator, String functionName, String... args) {
        return addCondition(clauseName, operator, new FunctionOperand(functionName, args));
    }

    public JqlClauseBuilder addEmptyCondition(String clauseName) {
        return addCondition(clauseName, Operator.IS, EmptyOperand.EMPTY);
    }

    /**
     * Unlike the host's builder, whose and() and or() throw IllegalStateException when the
     * operator cannot follow the current state, this stub only appends a marker. combine skips
     * every AND marker and drops an OR that has no clauses on both sides, so a stray call goes
     * unnoticed.
     */
    public JqlClauseBuilder and() {
        levels.peek().items.add(AND);
        return this;
    }

    public JqlClauseBuilder or() {
        levels.peek().items.add(OR);
        return this;
    }

    public JqlClauseBuilder not() {
        levels.peek().not = !levels.peek().not;
        return this;
    }

    public JqlClauseBuilder defaultAnd() {
        defaultOp = AND;
        return this;
    }

    public JqlClauseBuilder defaultOr() {
        defaultOp = OR;
        return this;
    }


    public JqlClauseBuilder sub() {
        Level level = new Level();
        level.negated = levels.peek().not;
        levels.peek().not = false;
        levels.push(level);
        return this;
    }

    public JqlClauseBuilder endsub() {
        if (levels.size() < 2) throw new IllegalStateException("endsub() without sub()");
        Level level = levels.pop();
        Clause c = combine(level.items);
        if (c != null) {
            Clause clause = level.negated ? new NotClause(c) : c;
            add(() -> clause);
        }
        return this;
    }

    public JqlClauseBuilder clear() {
        levels = new ArrayDeque<>();
        levels.push(new Level());
        return this;
    }

    public ConditionBuilder issue() {
        return addCondition("issuekey");
    }

    public JqlClauseBuilder issue(String... keys) {
        return addCondition("issuekey", keys);
    }

    public JqlClauseBuilder project(String... keys) {
        return addCondition("project", keys);
    }

    public JqlClauseBuilder project(Long... ids) {
        return addCondition("project", ids);
    }


    public ConditionBuilder resolution() {
        return addCondition("resolution");
    }

    public JqlClauseBuilder unresolved() {
        return addEmptyCondition("resolution");
    }

    public ConditionBuilder status() {
        return addCondition("status");
    }

    public ConditionBuilder statusCategory() {
        return addCondition("statusCategory");
    }

    public JqlClauseBuilder statusCategory(String... categories) {
        return addCondition("statusCategory", categories);
    }


    public JqlClauseBuilder issueTypeIsSubtask() {
        return addCondition("issuetype", Operator.IN, new FunctionOperand("subTaskIssueTypes"));
    }


    public Clause buildClause() {
        if (levels.size() != 1) throw new IllegalStateException("sub() without endsub()");
        return combine(levels.peek().items);
    }

    public Query buildQuery() {
        return parent != null ? parent.buildQuery() : new QueryImpl(buildClause());
    }

    /** OR of AND-groups; markers between clauses, markers without clauses on both sides are ignored. */
    @SuppressWarnings("unchecked")
    private static Clause combine(List<Object> items) {
        List<Clause> ors = new ArrayList<>();
        List<Clause> ands = new ArrayList<>();
        for (Object item : items) {
            if (OR.equals(item)) {
                if (!ands.isEmpty()) ors.add(group(ands));
                ands = new ArrayList<>();
            } else if (item instanceof Supplier) {
                ands.add(((Supplier<Clause>) item).get());
            }
        }
        if (!ands.isEmpty()) ors.add(group(ands));
        return ors.isEmpty() ? null : ors.size() == 1 ? ors.get(0) : new OrClause(flatten(ors, OrClause.class));
    }

    private static Clause group(List<Clause> ands) {
        return ands.size() == 1 ? ands.get(0) : new AndClause(flatten(ands, AndClause.class));
    }

    private static List<Clause> flatten(List<Clause> clauses, Class<?> type) {
        return clauses.stream().flatMap(c -> type.isInstance(c) ? c.getClauses().stream() : java.util.stream.Stream.of(c))
                .collect(Collectors.toList());
    }
}
