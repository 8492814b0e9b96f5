/*
 * Keeps the clause bookkeeping shared by smart filter columns. The constructor wraps each clause's
 * JQL in an IssueClause. getJqlClauses hands out the non-null clauses so the caller can look up
 * their matching issues, and setMatchingIssueIds turns those results into per-clause predicates
 * that subclasses read while rendering. Spreadsheet and PDF rendering are funnelled into the
 * shorter abstract render and renderPdfString, which drop field layout, display parameters and
 * request context. richTextRun builds one run of spreadsheet rich text for subclasses.
 */
package com.ixderix.rf.collect.export.results.columns;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.layout.field.FieldLayout;
import com.ixderix.rf.collect.export.ExcelUtils;
import com.ixderix.rf.collect.export.results.ClausesColumnHandler;
import com.ixderix.rf.collect.export.results.ColumnStyle;
import com.ixderix.rf.collect.export.results.ResultsSheet;
import com.ixderix.rf.config.filters.quick.SmartFilterClause;
import com.ixderix.rf.config.filters.view.RichViewColumn;
import com.ixderix.rf.query.split.IssueClause;
import com.ixderix.rf.stats.vals.StatValFormat;
import com.ixderix.rf.util.rest.RequestCtx;
import com.ixderix.rf.web.rest.base.GadgetExportData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.LongPredicate;

import org.eclipse.jdt.annotation.DefaultLocation;
import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Base for smart filter columns: each cell shows the clauses the issue matches. The matching issue
 * ids come in through setMatchingIssueIds before rendering. A clause without JQL matches every
 * issue; a clause whose ids are missing (it failed validation) matches none.
 */
public abstract class SmartColumnHandler extends AbstractExportColumnHandler<RichViewColumn.RichViewSmartColumn>
implements ClausesColumnHandler {

    /**
     * Fixed at construction; its indices are the ones issuePredicates and issueClauses follow.
     */
    protected final SmartFilterClause[] smartClauses;
    /** Index-aligned with smartClauses; null until setMatchingIssueIds runs. */
    protected final @Nullable LongPredicate[] issuePredicates;
    /** Index-aligned with smartClauses; null for a clause without JQL. */
    private final @Nullable IssueClause[] issueClauses;

    public SmartColumnHandler(RichViewColumn.RichViewSmartColumn column, List<SmartFilterClause> validClauses) {
        super(column);
        // Copying into an array fixes the clause order that both parallel arrays rely on.
        this.smartClauses = validClauses.toArray(new SmartFilterClause[validClauses.size()]);
        this.issuePredicates = new LongPredicate[this.smartClauses.length];
        this.issueClauses = new IssueClause[this.smartClauses.length];
        for (int i = 0; i < this.smartClauses.length; ++i) {
            // A clause without JQL leaves a null slot, which setMatchingIssueIds later turns into
            // a match-all predicate.
            this.issueClauses[i] = this.smartClauses[i].optJqlClause().map(IssueClause::new).orElse(null);
        }
    }

    @Override
    public Collection<IssueClause> getJqlClauses() {
        // Null slots are skipped, so the list can be shorter than smartClauses and has no index
        // alignment with it.
        final List<IssueClause> clauses = new ArrayList<>(this.issueClauses.length);
        for (final IssueClause clause : this.issueClauses) {
            if (null != clause) clauses.add(clause);
        }
        return clauses;
    }

    @Override
    public void setMatchingIssueIds(Map<IssueClause, Set<Long>> matchingIssueIds) {
        // Each call replaces every predicate, so a later call with other ids overrides the earlier
        // one.
        for (int i = 0; i < this.issueClauses.length; ++i) {
            final IssueClause clause = this.issueClauses[i];
            if (null == clause) {
                this.issuePredicates[i] = id -> true;
            } else {
                final Set<Long> ids = matchingIssueIds.get(clause);
                // A clause missing from the map gets a predicate rejecting every id; ids::contains
                // boxes each tested long to look it up.
                this.issuePredicates[i] = null == ids ? id -> false : ids::contains;
            }
        }
    }

    @Override
    public ColumnStyle getColumnStyle() {
        return ColumnStyle.TEXT;
    }

    @Override
    @NonNullByDefault(DefaultLocation.PARAMETER)
    public final int render(final ResultsSheet sheet, final Appendable buffer, final Issue issue,
            final int rowNum, final int colNum, final @Nullable FieldLayout fieldLayout,
            final Map<String, Object> displayParams) {
        // Smart columns use neither field layout nor display parameters, so only the sheet,
        // buffer, issue and position reach subclasses.
        return render(sheet, buffer, issue, rowNum, colNum);
    }

    public abstract int render(ResultsSheet sheet, Appendable buffer, Issue issue, int rowNum, int colNum);

    @Override
    @NonNullByDefault({ DefaultLocation.PARAMETER, DefaultLocation.RETURN_TYPE })
    public final GadgetExportData.IssuesTableCell renderPdfCell(final Issue issue, final @Nullable FieldLayout fieldLayout,
            final Map<String, Object> displayParams, final RequestCtx ctx) {
        return renderPdfString(issue);
    }

    public abstract GadgetExportData.IssuesTableCell renderPdfString(Issue issue);

    @Override
    public final @Nullable StatValFormat getColumnFormat() {
        // Cells are text, so no numeric format applies.
        return null;
    }

    /**
     * A rich text run of the text, in the CSS color when it is "#rgb" or "#rrggbb" (other colors
     * are left out).
     */
    protected static String richTextRun(String text, @Nullable String cssColor) {
        final StringBuilder sb = new StringBuilder("<r>");
        // The pattern accepts exactly three or six hex digits after '#'. Values such as "red" or
        // "#abcd" add no color element.
        if (null != cssColor && cssColor.matches("#([0-9A-Fa-f]{3}){1,2}")) {
            String hex = cssColor.substring(1).toUpperCase();
            if (hex.length() == 3) {
                // Each digit is doubled, so "#f0a" becomes "FF00AA". With the "FF" alpha prefix
                // below, that gives "FFFF00AA".
                hex = hex.replaceAll("(.)", "$1$1");
            }
            sb.append("<rPr><color rgb=\"FF").append(hex).append("\"/></rPr>");
        }
        // The text is escaped for the sheet XML; xml:space="preserve" keeps leading and trailing
        // spaces of the run.
        sb.append("<t xml:space=\"preserve\">").append(ExcelUtils.escapeExcelXml11(text)).append("</t></r>");
        return sb.toString();
    }
}
