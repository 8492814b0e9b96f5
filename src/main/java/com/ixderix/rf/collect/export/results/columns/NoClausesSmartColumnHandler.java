/*
 * Column handler for a smart column built with an empty clause list; it writes nothing to the
 * spreadsheet export and gives the shared empty cell for PDF export.
 */
package com.ixderix.rf.collect.export.results.columns;

import com.atlassian.jira.issue.Issue;
import com.ixderix.rf.collect.export.results.ResultsSheet;
import com.ixderix.rf.config.filters.view.RichViewColumn;
import com.ixderix.rf.web.rest.base.GadgetExportData;

import java.util.Collections;

public final class NoClausesSmartColumnHandler extends SmartColumnHandler {

    public NoClausesSmartColumnHandler(RichViewColumn.RichViewSmartColumn sc) {
        super(sc, Collections.emptyList());
    }
    
    @Override
    public int render(ResultsSheet resultsSheet, Appendable result, Issue issue, int row, int startCol) {
        // Nothing is appended to result, so this issue's cell stays empty.
        return 0;
    }
    
    @Override
    public GadgetExportData.EmptyTableCell renderPdfString(Issue issue) {
        return GadgetExportData.EmptyTableCell.SINGLETON;
    }
}
