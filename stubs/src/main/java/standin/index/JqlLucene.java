// Stand-in host internals (not host API): written for the plug-in's calls.
package standin.index;

import com.atlassian.jira.jql.util.JqlDateSupport;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.MessageSet;
import com.atlassian.query.clause.AndClause;
import com.atlassian.query.clause.ChangedClause;
import com.atlassian.query.clause.Clause;
import com.atlassian.query.clause.ClauseVisitor;
import com.atlassian.query.clause.NotClause;
import com.atlassian.query.clause.OrClause;
import com.atlassian.query.clause.TerminalClause;
import com.atlassian.query.clause.WasClause;
import com.atlassian.query.operand.EmptyOperand;
import com.atlassian.query.operand.FunctionOperand;
import com.atlassian.query.operand.MultiValueOperand;
import com.atlassian.query.operand.Operand;
import com.atlassian.query.operand.SingleValueOperand;
import com.atlassian.query.operator.Operator;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.document.LongPoint;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause.Occur;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.MatchNoDocsQuery;
import org.apache.lucene.search.PrefixQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;

import java.io.IOException;
import java.io.StringReader;
import java.io.UncheckedIOException;
import java.time.DayOfWeek;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;

import standin.index.JqlFields.Def;
import standin.index.JqlFields.Kind;

/**
 * Turns a JQL clause tree into a Lucene query on the issue index, collecting Jira-like error messages for
 * unknown fields, values, functions and operators (such parts match nothing). Without field history, WAS
 * compares the current value and CHANGED matches nothing.
 */
final class JqlLucene implements ClauseVisitor<Query> {
    private static final String DATE_FORMATS = "Valid formats include: 'yyyy/MM/dd HH:mm', 'yyyy-MM-dd HH:mm', "
            + "'yyyy/MM/dd', 'yyyy-MM-dd', or a period format e.g. '-5d', '4w 2d'.";

    private final JqlFields fields;
    private final Analyzer analyzer;
    private final ApplicationUser user;
    private final MessageSet messages;
    /** Searching (not validating) takes values that do not exist as matching nothing, as the host does. */
    private final boolean validating;
    private final JqlDateSupport dates = new JqlDateSupport();

    JqlLucene(JqlFields fields, Analyzer analyzer, ApplicationUser user, MessageSet messages, boolean validating) {
        this.fields = fields;
        this.validating = validating;
        this.analyzer = analyzer;
        this.user = user;
        this.messages = messages;
    }

    /** A value of an operand: EMPTY, raw text to resolve, or ready index terms / query. */
    private static final class V {
        boolean empty;
        String raw;
        List<String> terms;
        Long number;
        Query query;
    }

    @Override
    public Query visit(AndClause c) {
        BooleanQuery.Builder b = new BooleanQuery.Builder();
        c.getClauses().forEach(s -> b.add(s.accept(this), Occur.MUST));
        return b.build();
    }

    @Override
    public Query visit(OrClause c) {
        BooleanQuery.Builder b = new BooleanQuery.Builder();
        c.getClauses().forEach(s -> b.add(s.accept(this), Occur.SHOULD));
        return b.build();
    }

    @Override
    public Query visit(NotClause c) {
        return minus(new MatchAllDocsQuery(), c.getSubClause().accept(this));
    }

    @Override
    public Query visit(TerminalClause c) {
        return terminal(c.getName(), c.getOperator(), c.getOperand());
    }

    @Override
    public Query visit(WasClause c) {
        boolean multi = c.getOperand() instanceof MultiValueOperand || c.getOperand() instanceof FunctionOperand;
        boolean empty = c.getOperand() instanceof EmptyOperand;
        boolean not = c.getOperator() == Operator.WAS_NOT || c.getOperator() == Operator.WAS_NOT_IN;
        Operator op = empty ? (not ? Operator.IS_NOT : Operator.IS) : multi ? (not ? Operator.NOT_IN : Operator.IN)
                : (not ? Operator.NOT_EQUALS : Operator.EQUALS);
        return terminal(c.getField(), op, c.getOperand());
    }

    @Override
    public Query visit(ChangedClause c) {
        if (fields.find(c.getField()).isEmpty()) return noField(c.getField());
        return new MatchNoDocsQuery();
    }

    private Query noField(String name) {
        messages.addErrorMessage("Field '" + name + "' does not exist or you do not have permission to view it.");
        return new MatchNoDocsQuery();
    }

    private Query terminal(String name, Operator op, Operand operand) {
        List<Def> defs = fields.find(name);
        if (defs.isEmpty()) return noField(name);
        if (defs.size() == 1) return terminal(defs.get(0), name, op, operand);
        BooleanQuery.Builder b = new BooleanQuery.Builder();
        defs.forEach(d -> b.add(terminal(d, name, op, operand), Occur.SHOULD));
        return b.build();
    }

    private Query unsupported(Operator op, String name) {
        messages.addErrorMessage("The operator '" + op.getDisplayString() + "' is not supported by the '" + name + "' field.");
        return new MatchNoDocsQuery();
    }

    private Query terminal(Def d, String name, Operator op, Operand operand) {
        if (d.kind == Kind.SEARCHER) {
            return ((ClauseSearcher) fields.customField(d.index).getCustomFieldSearcher()).query(name, op, operand, user, messages,
                    validating);
        }
        if (op == Operator.IS || op == Operator.IS_NOT) {
            if (!(operand instanceof EmptyOperand)) {
                messages.addErrorMessage("The operator '" + op.getDisplayString()
                        + "' only supports searching for EMPTY values for the field '" + name + "'.");
                return new MatchNoDocsQuery();
            }
            return op == Operator.IS ? empty(d) : notEmpty(d);
        }
        boolean ordered = d.kind == Kind.DATE_MILLIS || d.kind == Kind.DATE_DAYS || d.kind == Kind.NUMBER_DOUBLE
                || d.kind == Kind.NUMBER_LONG || d.kind == Kind.DURATION;
        boolean like = op == Operator.LIKE || op == Operator.NOT_LIKE;
        boolean range = op == Operator.LESS_THAN || op == Operator.LESS_THAN_EQUALS || op == Operator.GREATER_THAN
                || op == Operator.GREATER_THAN_EQUALS;
        if ((d.kind == Kind.TEXT) != like || range && !ordered) return unsupported(op, name);
        List<V> values = new ArrayList<>();
        collect(d, name, operand, values);
        if ((op == Operator.EQUALS || op == Operator.NOT_EQUALS || range || like) && operand instanceof MultiValueOperand
                || (op == Operator.IN || op == Operator.NOT_IN) && operand instanceof SingleValueOperand) {
            return unsupported(op, name);
        }
        if (range) {
            if (values.size() != 1 || values.get(0).empty) return unsupported(op, name);
            Long v = number(d, name, values.get(0));
            if (v == null) return new MatchNoDocsQuery();
            return IssueIndexes.compare(IssueIndexes.POINT + d.index, op, v);
        }
        BooleanQuery.Builder any = new BooleanQuery.Builder();
        for (V v : values) any.add(positive(d, name, v), Occur.SHOULD);
        Query positive = any.build();
        boolean negative = op == Operator.NOT_EQUALS || op == Operator.NOT_IN || op == Operator.NOT_LIKE;
        return negative ? minus(notEmpty(d), positive) : positive;
    }

    private Query positive(Def d, String name, V v) {
        if (v.empty) return empty(d);
        if (v.query != null) return v.query;
        switch (d.kind) {
            case TEXT: return text(d, name, v.raw);
            case DATE_MILLIS: case DATE_DAYS: case NUMBER_DOUBLE: case NUMBER_LONG: case DURATION: {
                Long n = number(d, name, v);
                return n == null ? new MatchNoDocsQuery() : LongPoint.newExactQuery(IssueIndexes.POINT + d.index, n);
            }
            default: {
                List<String> terms = v.terms != null ? v.terms : d.resolve != null ? d.resolve.apply(v.raw) : List.of(v.raw);
                if (terms.isEmpty() && d.strict() && validating) {
                    messages.addErrorMessage("The value '" + v.raw + "' does not exist for the field '" + name + "'.");
                }
                BooleanQuery.Builder b = new BooleanQuery.Builder();
                terms.forEach(t -> b.add(new TermQuery(new Term(d.index, t)), Occur.SHOULD));
                return b.build();
            }
        }
    }

    /** The value as the number the point field holds (millis, epoch days, sortable double, seconds), or null. */
    private Long number(Def d, String name, V v) {
        if (d.kind == Kind.NUMBER_DOUBLE || d.kind == Kind.NUMBER_LONG || d.kind == Kind.DURATION) {
            try {
                if (d.kind == Kind.NUMBER_LONG) return Long.parseLong(v.raw);
                if (d.kind == Kind.NUMBER_DOUBLE) {
                    return org.apache.lucene.util.NumericUtils.doubleToSortableLong(Double.parseDouble(v.raw));
                }
                return v.raw.matches("\\d+") ? Long.parseLong(v.raw) * 60 : duration(v.raw);
            } catch (NumberFormatException e) {
                messages.addErrorMessage("The value '" + v.raw + "' is not valid for the field '" + name + "'.");
                return null;
            }
        }
        Long millis = v.number;
        if (millis == null) {
            Date date = v.raw.matches("-?\\d{9,}") ? new Date(Long.parseLong(v.raw)) : dates.convertToDate(v.raw);
            if (date == null) {
                messages.addErrorMessage("Date value '" + v.raw + "' for field '" + name + "' is invalid. " + DATE_FORMATS);
                return null;
            }
            millis = date.getTime();
        }
        return d.kind == Kind.DATE_DAYS ? IssueIndexes.epochDays(new Date(millis)) : millis;
    }

    /** Seconds of a time-tracking duration such as "1w 2d 3h 30m" (8 hour days, 5 day weeks). */
    private static long duration(String s) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("(\\d+)\\s*([wdhm])").matcher(s.toLowerCase(Locale.ROOT));
        long seconds = 0;
        boolean found = false;
        while (m.find()) {
            found = true;
            long n = Long.parseLong(m.group(1));
            // Durations are converted at fixed rates of 8-hour days and 5-day weeks, so 1w is
            // 144000 seconds and 1d is 28800. The host reads these rates from its time-tracking
            // settings instead.
            seconds += n * ("w".equals(m.group(2)) ? 144000 : "d".equals(m.group(2)) ? 28800 : "h".equals(m.group(2)) ? 3600 : 60);
        }
        if (!found) throw new NumberFormatException(s);
        return seconds;
    }

    private Query text(Def d, String name, String raw) {
        List<String> tokens = tokens(raw);
        if (tokens.isEmpty()) {
            messages.addErrorMessage("The field '" + name + "' does not support searching for an empty string.");
            return new MatchNoDocsQuery();
        }
        boolean prefix = raw.trim().endsWith("*");
        BooleanQuery.Builder all = new BooleanQuery.Builder();
        for (int i = 0; i < tokens.size(); i++) {
            String t = tokens.get(i);
            boolean last = i == tokens.size() - 1;
            BooleanQuery.Builder inAny = new BooleanQuery.Builder();
            for (String f : d.textFields) {
                inAny.add(prefix && last ? new PrefixQuery(new Term(f, t)) : new TermQuery(new Term(f, t)), Occur.SHOULD);
            }
            all.add(inAny.build(), Occur.MUST);
        }
        return all.build();
    }

    private List<String> tokens(String text) {
        List<String> out = new ArrayList<>();
        try (TokenStream ts = analyzer.tokenStream("summary", new StringReader(text))) {
            CharTermAttribute term = ts.addAttribute(CharTermAttribute.class);
            ts.reset();
            while (ts.incrementToken()) out.add(term.toString());
            ts.end();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out;
    }

    private Query empty(Def d) {
        if (d.empty != null) return new TermQuery(new Term(d.index, d.empty));
        return minus(new MatchAllDocsQuery(), notEmpty(d));
    }

    private Query notEmpty(Def d) {
        if (d.empty != null) return minus(new MatchAllDocsQuery(), new TermQuery(new Term(d.index, d.empty)));
        BooleanQuery.Builder b = new BooleanQuery.Builder();
        for (String f : d.textFields != null ? d.textFields : List.of(d.index)) {
            b.add(new TermQuery(new Term(IssueIndexes.PRESENT, f)), Occur.SHOULD);
        }
        return b.build();
    }

    private static Query minus(Query all, Query excluded) {
        return new BooleanQuery.Builder().add(all, Occur.MUST).add(excluded, Occur.MUST_NOT).build();
    }

    private void collect(Def d, String name, Operand operand, List<V> out) {
        if (operand instanceof EmptyOperand) {
            V v = new V();
            v.empty = true;
            out.add(v);
        } else if (operand instanceof SingleValueOperand) {
            SingleValueOperand s = (SingleValueOperand) operand;
            V v = new V();
            v.raw = s.getLongValue() != null ? s.getLongValue().toString() : s.getStringValue();
            out.add(v);
        } else if (operand instanceof MultiValueOperand) {
            for (Operand o : ((MultiValueOperand) operand).getValues()) collect(d, name, o, out);
        } else if (operand instanceof FunctionOperand) {
            V v = function(d, name, (FunctionOperand) operand);
            if (v != null) out.add(v);
        }
    }

    private V function(Def d, String name, FunctionOperand f) {
        V v = new V();
        List<String> args = f.getArgs();
        String fn = JqlFields.lower(f.getName());
        switch (fn) {
            case "currentuser":
                v.terms = user == null ? List.of() : List.of(user.getKey());
                return v;
            case "subtaskissuetypes":
                v.terms = fields.subTaskIssueTypes();
                return v;
            case "cascadeoption":
                if (d.kind != Kind.CASCADE || args.isEmpty() || args.size() > 2) break;
                v.query = cascade(d, name, args);
                return v;
            default:
                Function<ZonedDateTime, ZonedDateTime> at = dateFunction(fn);
                if (at == null) break;
                // Date functions are evaluated in the JVM's default time zone. The host evaluates
                // them in the searching user's time zone, so results near midnight or a week or
                // month boundary can differ.
                ZonedDateTime now = ZonedDateTime.now(ZoneId.systemDefault());
                if (!args.isEmpty()) {
                    String a = args.get(0).trim();
                    if (a.matches("[-+]?\\d+")) {
                        now = now.plus(Long.parseLong(a.replace("+", "")), unit(fn));
                    } else {
                        Date shifted = dates.convertToDate(a);
                        if (shifted == null) break;
                        now = now.plus(shifted.getTime() - System.currentTimeMillis(), ChronoUnit.MILLIS);
                    }
                }
                v.number = at.apply(now).toInstant().toEpochMilli();
                return v;
        }
        messages.addErrorMessage("Unable to find JQL function '" + f.getDisplayString() + "'.");
        return null;
    }

    private static ChronoUnit unit(String fn) {
        return fn.endsWith("week") ? ChronoUnit.WEEKS : fn.endsWith("month") ? ChronoUnit.MONTHS
                : fn.endsWith("day") ? ChronoUnit.DAYS : ChronoUnit.MINUTES;
    }

    private static Function<ZonedDateTime, ZonedDateTime> dateFunction(String fn) {
        switch (fn) {
            case "now": return t -> t;
            case "startofday": return t -> t.truncatedTo(ChronoUnit.DAYS);
            case "startofweek": return t -> t.truncatedTo(ChronoUnit.DAYS).with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY));
            case "startofmonth": return t -> t.truncatedTo(ChronoUnit.DAYS).withDayOfMonth(1);
            default: return null;
        }
    }

    private Query cascade(Def d, String name, List<String> args) {
        List<String> parents = fields.options(fields.customField(d.index), args.get(0));
        if (parents.isEmpty()) {
            messages.addErrorMessage("The option '" + args.get(0) + "' specified in function 'cascadeOption' is not a valid parent option.");
            return new MatchNoDocsQuery();
        }
        BooleanQuery.Builder b = new BooleanQuery.Builder();
        BooleanQuery.Builder anyParent = new BooleanQuery.Builder();
        parents.forEach(p -> anyParent.add(new TermQuery(new Term(d.index, p)), Occur.SHOULD));
        b.add(anyParent.build(), Occur.MUST);
        if (args.size() == 2) {
            String child = d.index + ":1";
            if ("none".equalsIgnoreCase(args.get(1))) {
                b.add(new TermQuery(new Term(IssueIndexes.PRESENT, child)), Occur.MUST_NOT);
            } else {
                List<String> children = fields.childOptions(fields.customField(d.index), parents, args.get(1));
                if (children.isEmpty()) {
                    messages.addErrorMessage("The option '" + args.get(1)
                            + "' specified in function 'cascadeOption' is not a child of option '" + args.get(0) + "'.");
                }
                BooleanQuery.Builder anyChild = new BooleanQuery.Builder();
                children.forEach(c -> anyChild.add(new TermQuery(new Term(child, c)), Occur.SHOULD));
                b.add(anyChild.build(), Occur.MUST);
            }
        }
        return b.build();
    }
}
