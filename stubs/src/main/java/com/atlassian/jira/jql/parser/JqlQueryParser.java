// Stand-in for the host's API (not the real library): written from the plug-in's calls, called members only.
package com.atlassian.jira.jql.parser;

import com.atlassian.query.Query;
import com.atlassian.query.QueryImpl;
import com.atlassian.query.clause.AndClause;
import com.atlassian.query.clause.ChangedClauseImpl;
import com.atlassian.query.clause.Clause;
import com.atlassian.query.clause.NotClause;
import com.atlassian.query.clause.OrClause;
import com.atlassian.query.clause.Property;
import com.atlassian.query.clause.TerminalClauseImpl;
import com.atlassian.query.clause.WasClauseImpl;
import com.atlassian.query.history.AndHistoryPredicate;
import com.atlassian.query.history.HistoryPredicate;
import com.atlassian.query.history.TerminalHistoryPredicate;
import com.atlassian.query.operand.EmptyOperand;
import com.atlassian.query.operand.FunctionOperand;
import com.atlassian.query.operand.MultiValueOperand;
import com.atlassian.query.operand.Operand;
import com.atlassian.query.operand.SingleValueOperand;
import com.atlassian.query.operator.Operator;
import com.atlassian.query.order.OrderByImpl;
import com.atlassian.query.order.SearchSort;
import com.atlassian.query.order.SortOrder;

import io.atlassian.fugue.Option;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Recursive-descent JQL parser: field op value, IN lists, EMPTY, AND/OR/NOT, parentheses, functions,
 * WAS/CHANGED with history predicates, property references and ORDER BY.
 */
public class JqlQueryParser {
    private static final String SYMBOLS = "=!<>~(),[]";
    private static final String STOP = " \t\r\n\"'=!<>~(),[]{}|&";

    public Query parseQuery(String jql) throws JqlParseException {
        return new Parser(jql == null ? "" : jql).query();
    }


    /** One token: kind 'w' (word), 's' (quoted string), 'p' (symbol), 'e' (end). */
    private static final class Tok {
        final char kind;
        final String text;
        final int pos;

        Tok(char kind, String text, int pos) {
            this.kind = kind;
            this.text = text;
            this.pos = pos;
        }

        boolean word(String w) {
            return kind == 'w' && text.equalsIgnoreCase(w);
        }

        boolean sym(String s) {
            return kind == 'p' && text.equals(s);
        }
    }

    private static final class Parser {
        private final String src;
        private final List<Tok> toks = new ArrayList<>();
        private int i;

        Parser(String src) throws JqlParseException {
            this.src = src;
            lex();
        }

        private JqlParseException error(Tok t, String what) {
            int line = 1, col = 1;
            for (int k = 0; k < t.pos && k < src.length(); k++) {
                if (src.charAt(k) == '\n') {
                    line++;
                    col = 1;
                } else {
                    col++;
                }
            }
            String found = t.kind == 'e' ? "the end of the query" : "'" + t.text + "'";
            return new JqlParseException(new JqlParseErrorMessage(what + " but got " + found + ".", line, col));
        }

        private void lex() throws JqlParseException {
            int p = 0, n = src.length();
            while (p < n) {
                char c = src.charAt(p);
                if (Character.isWhitespace(c)) {
                    p++;
                } else if (c == '"' || c == '\'') {
                    StringBuilder sb = new StringBuilder();
                    int start = p++;
                    while (p < n && src.charAt(p) != c) {
                        char d = src.charAt(p++);
                        if (d == '\\' && p < n) {
                            char e = src.charAt(p++);
                            sb.append(e == 'n' ? '\n' : e == 't' ? '\t' : e == 'r' ? '\r' : e);
                        } else {
                            sb.append(d);
                        }
                    }
                    if (p >= n) {
                        throw error(new Tok('s', src.substring(start), start), "Expected a closing quote");
                    }
                    p++;
                    toks.add(new Tok('s', sb.toString(), start));
                } else if (src.startsWith("!=", p) || src.startsWith("!~", p) || src.startsWith(">=", p)
                        || src.startsWith("<=", p)) {
                    toks.add(new Tok('p', src.substring(p, p + 2), p));
                    p += 2;
                } else if (src.startsWith("&&", p) || src.startsWith("||", p)) {
                    toks.add(new Tok('w', c == '&' ? "AND" : "OR", p));
                    p += 2;
                } else if (c == '&' || c == '|') {
                    toks.add(new Tok('w', c == '&' ? "AND" : "OR", p++));
                } else if (c == '!') {
                    toks.add(new Tok('w', "NOT", p++));
                } else if (SYMBOLS.indexOf(c) >= 0) {
                    toks.add(new Tok('p', String.valueOf(c), p++));
                } else if (c == '{' || c == '}') {
                    throw error(new Tok('p', String.valueOf(c), p), "Expected a field, a value or an operator");
                } else {
                    int start = p;
                    while (p < n && STOP.indexOf(src.charAt(p)) < 0) {
                        p++;
                    }
                    toks.add(new Tok('w', src.substring(start, p), start));
                }
            }
            toks.add(new Tok('e', "", n));
        }

        private Tok peek() {
            return toks.get(i);
        }

        private Tok peek(int ahead) {
            return toks.get(Math.min(i + ahead, toks.size() - 1));
        }

        private Tok next() {
            Tok t = toks.get(i);
            if (t.kind != 'e') i++;
            return t;
        }

        private void expectSym(String s) throws JqlParseException {
            if (!peek().sym(s)) throw error(peek(), "Expected '" + s + "'");
            next();
        }

        Query query() throws JqlParseException {
            Clause where = null;
            if (peek().kind != 'e' && !peek().word("order")) {
                where = or();
            }
            List<SearchSort> sorts = null;
            if (peek().word("order")) {
                next();
                if (!peek().word("by")) throw error(peek(), "Expected 'by'");
                next();
                sorts = new ArrayList<>();
                do {
                    String field = fieldName();
                    SortOrder order = null;
                    if (peek().word("asc") || peek().word("desc")) {
                        order = SortOrder.valueOf(next().text.toUpperCase(Locale.ROOT));
                    }
                    sorts.add(new SearchSort(field, order));
                } while (peek().sym(",") && next() != null);
            }
            if (peek().kind != 'e') throw error(peek(), "Expected AND, OR or ORDER BY");
            return new QueryImpl(where, sorts == null ? OrderByImpl.NO_ORDER : new OrderByImpl(sorts), src);
        }

        private Clause or() throws JqlParseException {
            List<Clause> cs = new ArrayList<>(List.of(and()));
            while (peek().word("or")) {
                next();
                cs.add(and());
            }
            return cs.size() == 1 ? cs.get(0) : new OrClause(cs);
        }

        private Clause and() throws JqlParseException {
            List<Clause> cs = new ArrayList<>(List.of(not()));
            while (peek().word("and")) {
                next();
                cs.add(not());
            }
            return cs.size() == 1 ? cs.get(0) : new AndClause(cs);
        }

        private Clause not() throws JqlParseException {
            if (peek().word("not")) {
                next();
                return new NotClause(not());
            }
            if (peek().sym("(")) {
                next();
                Clause c = or();
                expectSym(")");
                return c;
            }
            return terminal();
        }

        private String fieldName() throws JqlParseException {
            Tok t = peek();
            if (t.kind == 's' || t.kind == 'w' && !isReserved(t.text)) {
                next();
                if (t.kind == 'w' && t.text.equalsIgnoreCase("cf") && peek().sym("[") && peek(1).kind == 'w'
                        && peek(2).sym("]")) {
                    next();
                    String id = next().text;
                    next();
                    return "cf[" + id + "]";
                }
                return t.text;
            }
            throw error(t, "Expected a field name");
        }

        private Option<Property> property() throws JqlParseException {
            if (!peek().sym("[")) return Option.none();
            List<String> keys = new ArrayList<>();
            List<String> refs = new ArrayList<>();
            while (peek().sym("[")) {
                next();
                keys.add(value().toString());
                expectSym("]");
            }
            Tok t = peek();
            if (t.kind == 'w' && t.text.startsWith(".")) {
                next();
                for (String r : t.text.substring(1).split("\\.")) refs.add(r);
            }
            return Option.some(new Property(keys, refs));
        }

        private Clause terminal() throws JqlParseException {
            String field = fieldName();
            Option<Property> property = property();
            Tok t = next();
            if (t.kind == 'p') {
                Operator op;
                switch (t.text) {
                    case "=": op = Operator.EQUALS; break;
                    case "!=": op = Operator.NOT_EQUALS; break;
                    case "~": op = Operator.LIKE; break;
                    case "!~": op = Operator.NOT_LIKE; break;
                    case ">": op = Operator.GREATER_THAN; break;
                    case ">=": op = Operator.GREATER_THAN_EQUALS; break;
                    case "<": op = Operator.LESS_THAN; break;
                    case "<=": op = Operator.LESS_THAN_EQUALS; break;
                    default: throw error(t, "Expected an operator");
                }
                return new TerminalClauseImpl(field, op, operand(), property);
            }
            if (t.word("in")) return new TerminalClauseImpl(field, Operator.IN, operand(), property);
            if (t.word("is")) {
                Operator op = Operator.IS;
                if (peek().word("not")) {
                    next();
                    op = Operator.IS_NOT;
                }
                return new TerminalClauseImpl(field, op, operand(), property);
            }
            if (t.word("not")) {
                Tok u = next();
                if (u.word("in")) return new TerminalClauseImpl(field, Operator.NOT_IN, operand(), property);
                if (u.word("changed")) return new ChangedClauseImpl(field, Operator.NOT_CHANGED, predicates());
                throw error(u, "Expected IN or CHANGED after NOT");
            }
            if (t.word("was")) {
                Operator op = Operator.WAS;
                if (peek().word("not")) {
                    next();
                    op = Operator.WAS_NOT;
                }
                if (peek().word("in")) {
                    next();
                    op = op == Operator.WAS ? Operator.WAS_IN : Operator.WAS_NOT_IN;
                }
                Operand operand = operand();
                return new WasClauseImpl(field, op, operand, predicates());
            }
            if (t.word("changed")) return new ChangedClauseImpl(field, Operator.CHANGED, predicates());
            throw error(t, "Expected an operator");
        }

        private HistoryPredicate predicates() throws JqlParseException {
            List<HistoryPredicate> ps = new ArrayList<>();
            while (peek().kind == 'w') {
                Operator op;
                switch (peek().text.toLowerCase(Locale.ROOT)) {
                    case "from": op = Operator.FROM; break;
                    case "to": op = Operator.TO; break;
                    case "by": op = Operator.BY; break;
                    case "before": op = Operator.BEFORE; break;
                    case "after": op = Operator.AFTER; break;
                    case "on": op = Operator.ON; break;
                    case "during": op = Operator.DURING; break;
                    default: op = null;
                }
                if (op == null) break;
                next();
                ps.add(new TerminalHistoryPredicate(op, operand()));
            }
            return ps.isEmpty() ? null : ps.size() == 1 ? ps.get(0) : new AndHistoryPredicate(ps);
        }

        private Operand operand() throws JqlParseException {
            Tok t = peek();
            if (t.sym("(")) {
                next();
                List<Operand> values = new ArrayList<>(List.of(operand()));
                while (peek().sym(",")) {
                    next();
                    values.add(operand());
                }
                expectSym(")");
                return new MultiValueOperand(values);
            }
            if ((t.kind == 'w' || t.kind == 's') && peek(1).sym("(")) {
                next();
                next();
                List<String> args = new ArrayList<>();
                if (!peek().sym(")")) {
                    args.add(arg());
                    while (peek().sym(",")) {
                        next();
                        args.add(arg());
                    }
                }
                expectSym(")");
                return new FunctionOperand(t.text, args);
            }
            if (t.word("empty") || t.word("null")) {
                next();
                return EmptyOperand.EMPTY;
            }
            return value();
        }

        private String arg() throws JqlParseException {
            Tok t = next();
            if (t.kind == 'w' || t.kind == 's') return t.text;
            throw error(t, "Expected a function argument");
        }

        private SingleValueOperand value() throws JqlParseException {
            Tok t = next();
            if (t.kind == 's') return new SingleValueOperand(t.text);
            if (t.kind == 'w' && !isReserved(t.text)) {
                if (t.text.matches("-?\\d{1,18}")) return new SingleValueOperand(Long.valueOf(t.text));
                return new SingleValueOperand(t.text);
            }
            throw error(t, "Expected a value");
        }

        /**
         * The host's JQL reserves a much longer list of words, none of which may be used unquoted
         * as a field name or value. This stub reserves only these ten, so it accepts queries the
         * host rejects.
         */
        private static boolean isReserved(String w) {
            switch (w.toLowerCase(Locale.ROOT)) {
                case "and": case "or": case "not": case "empty": case "null": case "order": case "in": case "is":
                case "was": case "changed":
                    return true;
                default:
                    return false;
            }
        }
    }
}
