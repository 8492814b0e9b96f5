/*
 * Both the sheet and the PDF renderings walk the clauses inherited from SmartColumnHandler in
 * order and test each clause's predicate with the issue id. Labels therefore appear in clause
 * order, and an issue matching no clause gets an empty cell.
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
import org.eclipse.jdt.annotation.Nullable;

/**
 * Smart column showing the labels of the matching clauses, each in its clause's color: rich text
 * in the sheet, colored lozenges in the PDF.
 */
public final class ColoredLabelsSmartColumnHandler extends SmartColumnHandler {
    private static final String SEPARATOR = ", ";

    public ColoredLabelsSmartColumnHandler(RichViewColumn.RichViewSmartColumn column,
                                           List<SmartFilterClause> validClauses)
    {
        super(column, validClauses);
    }

    @Override
    public int render(ResultsSheet sheet, Appendable buffer, Issue issue, int rowNum, int colNum) {
        final StringBuilder xml = new StringBuilder();
        // Counts the plain characters of the labels and separators, not of the XML, so it serves
        // as the width hint; for labels "Bug" and "Urgent" it is 3 + 2 + 6 = 11.
        int length = 0;
        for (int i = 0; i < smartClauses.length; ++i) {
            if (Utils.nn(this.issuePredicates[i]).test(Utils.nn(issue.getId()))) {
                // A separator goes only between labels, so the first match gets none, and the
                // separator's run has no color.
                if (length > 0) {
                    xml.append(richTextRun(SEPARATOR, null));
                    length += SEPARATOR.length();
                }
                final String label = Utils.nn(smartClauses[i].getLabel());
                xml.append(richTextRun(label, smartClauses[i].getCssColor()));
                length += label.length();
            }
        }
        // With no matching clause no cell is written and 0 is returned, which the interface takes
        // as nothing rendered.
        if (length > 0) {
            sheet.renderRichTextCell(buffer, rowNum, colNum, xml.toString());
        }
        return length;
    }

    @Override
    public GadgetExportData.IssuesTableCell renderPdfString(Issue issue) {
        final List<@NonNull String> labels = new ArrayList<>();
        // Kept in step with labels, so index i of both arrays belongs to the same clause; a color
        // here may be null.
        final List<@Nullable String> colors = new ArrayList<>();
        for (int i = 0; i < smartClauses.length; ++i) {
            if (Utils.nn(this.issuePredicates[i]).test(Utils.nn(issue.getId()))) {
                labels.add(Utils.nn(smartClauses[i].getLabel()));
                colors.add(smartClauses[i].getCssColor());
            }
        }
        if (labels.isEmpty()) {
            return GadgetExportData.EmptyTableCell.SINGLETON;
        }
        return new GadgetExportData.LozengesTableCell(labels.toArray(new @NonNull String[labels.size()]),
                colors.toArray(new @Nullable String[colors.size()]));
    }
}
