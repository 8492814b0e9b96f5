/*
 * Renders a smart column in which each clause stands for one label: every clause whose predicate
 * accepts the issue ID contributes its label, in clause order. render joins the matching labels
 * with ", " in a reused buffer for the spreadsheet. renderPdfString builds a lozenge cell instead,
 * reusing one cached cell per clause when exactly one label matches.
 */
package com.ixderix.rf.collect.export.results.columns;

import com.atlassian.jira.issue.Issue;
import com.ixderix.rf.collect.export.results.ResultsSheet;
import com.ixderix.rf.config.filters.quick.SmartFilterClause;
import com.ixderix.rf.config.filters.view.RichViewColumn;
import com.ixderix.rf.util.Utils;
import com.ixderix.rf.web.rest.base.GadgetExportData;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jdt.annotation.NonNull;

/**
 * Special optimized version of {@link SmartColumnHandler}.
 */
public final class LabelsSmartColumnHandler extends SmartColumnHandler {
    private static final String SEPARATOR = ", ";

    /** Shared buffer, reused for every rendered row; empty between calls. */
    private final StringBuffer sb;
    /** Per-clause cache of cells holding exactly that single label. */
    private final GadgetExportData.LozengesTableCell[] cachedTableCells;

    public LabelsSmartColumnHandler(RichViewColumn.RichViewSmartColumn column,
                                    List<SmartFilterClause> validClauses)
    {
        super(column, validClauses);
        // Pre-allocate exactly the size needed when every label matches
        int totalLength = (validClauses.size() - 1) * SEPARATOR.length();
        for (final SmartFilterClause smartClause : validClauses) {
            totalLength += Utils.nn(smartClause.getLabel()).length();
        }
        this.sb = new StringBuffer(totalLength);
        this.cachedTableCells = new GadgetExportData.LozengesTableCell[this.smartClauses.length];
    }

    @Override
    public int render(ResultsSheet sheet, Appendable buffer, Issue issue, int rowNum, int colNum) {
        // The buffer is an instance field that is emptied after each use, so calls on one handler
        // must not overlap.
        assert sb.length() == 0 : sb;
        for(int i = 0; i < smartClauses.length; ++i) {
            if (Utils.nn(this.issuePredicates[i]).test(Utils.nn(issue.getId()))) {
                if (sb.length() > 0) {
                    sb.append(SEPARATOR);
                }
                sb.append(smartClauses[i].getLabel());
            }
        }
        final int length = sb.length();
        // With no match nothing is written and 0 is returned; the buffer is then already empty, so
        // only a filled buffer needs resetting.
        if (length > 0) {
            sheet.renderPlainTextCell(buffer, rowNum, colNum, sb.toString());
            sb.setLength(0); // Reset for future use
        }

        return length;
    }

    @Override
    public GadgetExportData.IssuesTableCell renderPdfString(Issue issue) {
        // Optimize for the common case of 0 or 1 matching labels
        int first = 0;
        for ( ; first < smartClauses.length; ++first) {
            if (Utils.nn(this.issuePredicates[first]).test(Utils.nn(issue.getId()))) {
                break;
            }
        }
        if (first == smartClauses.length) {
            return GadgetExportData.EmptyTableCell.SINGLETON;
        }

        int second = first + 1;
        for ( ; second < smartClauses.length; ++second) {
            if (Utils.nn(this.issuePredicates[second]).test(Utils.nn(issue.getId()))) {
                break;
            }
        }
        // Exactly one match: the cell for that clause is built once, and the same instance is
        // returned for every later issue matching only it. E.g. with three clauses and only clause
        // 1 matching, first is 1, second reaches 3, and cachedTableCells[1] is used.
        if (second == smartClauses.length) {
            final GadgetExportData.LozengesTableCell cached = cachedTableCells[first];
            if (null != cached) {
                return cached;
            }

            return cachedTableCells[first] = new GadgetExportData.LozengesTableCell(new @NonNull String[] {Utils.nn(smartClauses[first].getLabel())} ,
                    null
            );
        }

        // Uncommon case: two or more labels
        List<String> list = new ArrayList<>(smartClauses.length - second + 2);
        list.add(Utils.nn(smartClauses[first].getLabel()));
        list.add(Utils.nn(smartClauses[second].getLabel()));
        for(int i = second + 1; i < smartClauses.length; ++i) {
            if (Utils.nn(this.issuePredicates[i]).test(Utils.nn(issue.getId()))) {
                list.add(Utils.nn(smartClauses[i].getLabel()));
            }
        }
        return new GadgetExportData.LozengesTableCell(list.toArray(new @NonNull String[list.size()]), null);
    }
}
