/*
 * Returns the issue's satisfaction date from the inherited special-column data, formatted as text
 * in the requesting user's complete date-time style.
 */
package com.ixderix.rf.collect.export.results.columns;

import com.atlassian.jira.datetime.DateTimeStyle;
import com.atlassian.jira.issue.Issue;
import com.ixderix.rf.collect.table.TableResultsService;
import com.ixderix.rf.config.filters.view.RichViewColumn;
import com.ixderix.rf.util.Utils;
import com.ixderix.rf.util.rest.RequestCtx;

import org.eclipse.jdt.annotation.Nullable;

public class SatisfactionDateColumnHandler extends SpecialColumnHandler {

    /**
     * Request context that supplies the date formatter and the current user.
     */
    private final RequestCtx ctx;
    
    public SatisfactionDateColumnHandler(RichViewColumn.RichViewSpecialColumn column, RequestCtx ctx) {
        super(column);
        this.ctx = ctx;
    }

    @Override
    protected @Nullable String getContent(Issue issue) {
        if (null == this.data) return null;
        final TableResultsService.SpecialColumnsResult customFieldColumnsResult = Utils.nn(this.data).get(issue);
        // A missing map entry and a missing date both give null, so the formatter never receives
        // null.
        if (null == customFieldColumnsResult || null == customFieldColumnsResult.satisfactionDate)
            return null;
        return ctx.dateTimeFormat.forUser(ctx.getUser()).withStyle(DateTimeStyle.COMPLETE).format(customFieldColumnsResult.satisfactionDate);
    }
}
