/*
 * Looks up the issue's precomputed special-column result in the inherited data map and returns its
 * satisfaction comment.
 */
package com.ixderix.rf.collect.export.results.columns;

import com.atlassian.jira.issue.Issue;
import com.ixderix.rf.collect.table.TableResultsService;
import com.ixderix.rf.config.filters.view.RichViewColumn;
import com.ixderix.rf.util.Utils;

import org.eclipse.jdt.annotation.Nullable;

public class SatisfactionCommentColumnHandler extends SpecialColumnHandler {

    public SatisfactionCommentColumnHandler(RichViewColumn.RichViewSpecialColumn column) {
        super(column);
    }

    @Override
    protected @Nullable String getContent(Issue issue) {
        // When there is no data map, every issue gets null content.
        if (null == this.data) return null;
        final TableResultsService.SpecialColumnsResult customFieldColumnsResult = Utils.nn(this.data).get(issue);
        // An issue that is missing from the map also gets null.
        if (null == customFieldColumnsResult) return null;
        return customFieldColumnsResult.satisfactionComment;
    }
}
