// Stand-in for the host's API (not the real library): written from the plug-in's calls, called members only.
package com.atlassian.jira.jql.util;

import com.atlassian.query.Query;
import com.atlassian.query.clause.AndClause;
import com.atlassian.query.clause.ChangedClause;
import com.atlassian.query.clause.Clause;
import com.atlassian.query.clause.ClausePrecedence;
import com.atlassian.query.clause.ClauseVisitor;
import com.atlassian.query.clause.NotClause;
import com.atlassian.query.clause.OrClause;
import com.atlassian.query.clause.TerminalClause;
import com.atlassian.query.clause.WasClause;
import com.atlassian.query.history.HistoryPredicate;

import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/** Prints clause trees as JQL text that {@code JqlQueryParser} reads back. */
public class JqlStringSupport {
    /**
     * The host exposes this as an interface whose implementation is injected; a static shared
     * instance like this exists only in this stub.
     */
    public static final JqlStringSupport INSTANCE = new JqlStringSupport();

    /** Words that must be quoted to be read as values. */
    public static final Set<String> RESERVED_WORDS = Set.of("and", "or", "not", "empty", "null", "order", "by",
            "asc", "desc", "in", "is", "was", "changed", "from", "to", "on", "before", "after", "during");

    private static final Pattern PLAIN = Pattern.compile("[\\p{L}\\p{N}_.@:/+*\\-#$%^?]+");
    private static final Pattern NUMBER = Pattern.compile("-?\\d+");
    private static final Pattern CF = Pattern.compile("(?i)cf\\[\\d+\\]");

    public String encodeStringValue(String value) {
        return '"' + value.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }

    /** Quotes a value only where the parser would not read it back as the same string. */
    public String encodeValue(String value) {
        // The reserved-word check here uses the short set above, while the host reserves many more
        // words (such as select and where) and would quote them.
        boolean plain = PLAIN.matcher(value).matches() && !NUMBER.matcher(value).matches()
                && !RESERVED_WORDS.contains(value.toLowerCase(Locale.ROOT));
        return plain ? value : encodeStringValue(value);
    }

    public String encodeFieldName(String name) {
        return CF.matcher(name).matches() ? name : encodeValue(name);
    }

    public String encodeFunctionName(String name) {
        return encodeValue(name);
    }

    public String encodeFunctionArgument(String arg) {
        return PLAIN.matcher(arg).matches() && !RESERVED_WORDS.contains(arg.toLowerCase(Locale.ROOT)) ? arg
                : encodeStringValue(arg);
    }

    public String generateJqlString(Query query) {
        String where = query.getWhereClause() == null ? "" : generateJqlString(query.getWhereClause());
        String order = query.getOrderByClause() == null ? "" : query.getOrderByClause().toString();
        return where.isEmpty() || order.isEmpty() ? where + order : where + " " + order;
    }

    public String generateJqlString(Clause clause) {
        return clause.accept(new ClauseVisitor<String>() {
            private String sub(Clause parent, Clause child) {
                String s = child.accept(this);
                return ClausePrecedence.getPrecedence(child).getValue() < ClausePrecedence.getPrecedence(parent).getValue()
                        || child instanceof NotClause && parent instanceof NotClause ? "(" + s + ")" : s;
            }

            private String multi(Clause c) {
                return c.getClauses().stream().map(s -> sub(c, s)).collect(Collectors.joining(" " + c.getName() + " "));
            }

            @Override
            public String visit(AndClause c) {
                return multi(c);
            }

            @Override
            public String visit(OrClause c) {
                return multi(c);
            }

            @Override
            public String visit(NotClause c) {
                return "NOT " + sub(c, c.getSubClause());
            }

            @Override
            public String visit(TerminalClause c) {
                return encodeFieldName(c.getName()) + c.getProperty().fold(() -> "", Object::toString) + " "
                        + c.getOperator().getDisplayString() + " " + c.getOperand().getDisplayString();
            }

            @Override
            public String visit(WasClause c) {
                return visit((TerminalClause) c) + predicate(c.getPredicate());
            }

            @Override
            public String visit(ChangedClause c) {
                return encodeFieldName(c.getField()) + " " + c.getOperator().getDisplayString() + predicate(c.getPredicate());
            }
        });
    }

    private static String predicate(HistoryPredicate p) {
        return p == null ? "" : " " + p.getDisplayString();
    }
}
