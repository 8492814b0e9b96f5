/*
 * Walks the inherited clauses in order and tests each predicate with the issue id. For each match
 * it emits one glyph in the sheet and one color in the PDF, and an issue with no match gets an
 * empty cell.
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
 * Smart column showing only the colors of the matching clauses: one colored square per clause in
 * the sheet, color swatches in the PDF.
 */
public final class ColorsSmartColumnHandler extends SmartColumnHandler {
    /**
     * One character per matching clause, so the width hint equals the number of matches.
     */
    private static final String GLYPH = "\u25A0";

    public ColorsSmartColumnHandler(RichViewColumn.RichViewSmartColumn column,
                                    List<SmartFilterClause> validClauses)
    {
        super(column, validClauses);
    }

    @Override
    public int render(ResultsSheet sheet, Appendable buffer, Issue issue, int rowNum, int colNum) {
        final StringBuilder xml = new StringBuilder();
        // Number of glyphs written, returned as the width hint; an issue matching two clauses
        // gives 2.
        int count = 0;
        for (int i = 0; i < smartClauses.length; ++i) {
            if (Utils.nn(this.issuePredicates[i]).test(Utils.nn(issue.getId()))) {
                xml.append(richTextRun(GLYPH, smartClauses[i].getCssColor()));
                ++count;
            }
        }
        // Writes no cell when nothing matched and returns 0, as the interface expects for nothing
        // rendered.
        if (count > 0) {
            sheet.renderRichTextCell(buffer, rowNum, colNum, xml.toString());
        }
        return count;
    }

    @Override
    public GadgetExportData.IssuesTableCell renderPdfString(Issue issue) {
        final List<@NonNull String> colors = new ArrayList<>();
        for (int i = 0; i < smartClauses.length; ++i) {
            if (Utils.nn(this.issuePredicates[i]).test(Utils.nn(issue.getId()))) {
                // Each color goes through Utils.nn because the swatch array is declared non-null,
                // unlike the labels column's colors.
                colors.add(Utils.nn(smartClauses[i].getCssColor()));
            }
        }
        if (colors.isEmpty()) {
            return GadgetExportData.EmptyTableCell.SINGLETON;
        }
        return new GadgetExportData.ColorsTableCell(colors.toArray(new @NonNull String[colors.size()]));
    }
}
