/*
 * Produces the text of an issue's last comment for a special column, with author and date,
 * localized through the request context. getContent looks the issue up in the special-column
 * results held in data and returns null when there are no results, no entry or no last comment.
 * Otherwise it formats the creation and update times in the complete date-time style and picks one
 * of two message templates.
 */
package com.ixderix.rf.collect.export.results.columns;

import com.atlassian.jira.datetime.DateTimeStyle;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.comments.Comment;
import com.ixderix.rf.collect.table.TableResultsService;
import com.ixderix.rf.config.filters.view.RichViewColumn;
import com.ixderix.rf.util.Utils;
import com.ixderix.rf.util.i18n.Msg;
import com.ixderix.rf.util.rest.RequestCtx;

import org.eclipse.jdt.annotation.Nullable;

public class LastCommentColumnHandler extends SpecialColumnHandler {
    private final RequestCtx ctx;

    public LastCommentColumnHandler(RichViewColumn.RichViewSpecialColumn column, RequestCtx ctx) {
        super(column);
        this.ctx = ctx;
    }

    @Override
    protected @Nullable String getContent(Issue issue) {
        if (data == null) {
            return null;
        } else {
            TableResultsService.SpecialColumnsResult result = Utils.nn(data).get(issue);
            if (result == null) {
                return null;
            } else {
                Comment comment = result.lastComment;
                if (comment == null) {
                    return null;
                }

                final String createdDateStr = ctx.dateTimeFormat
                        .withStyle(DateTimeStyle.COMPLETE)
                        .format(comment.getCreated());
                final String editDateStr = ctx.dateTimeFormat
                        .withStyle(DateTimeStyle.COMPLETE)
                        .format(comment.getUpdated());
                // A null author full name falls back to the localized anonymous display name.
                final String creatorName = Utils.defaultIfNull(
                        comment.getAuthorFullName(),
                        Msg.of("com.ixderix.qrf.table.special.comment.anonymous.displayName").get(ctx)
                );
                // A comment counts as edited only when its update time differs from its creation
                // time.
                final boolean edited = !comment.getCreated().equals(comment.getUpdated());
                if (!edited) {
                    // Unedited: the template gets the body, the author and the creation date.
                    return Msg.text("com.ixderix.qrf.table.special.comment.pdf.body-and-author",
                            comment.getBody(),
                            creatorName,
                            createdDateStr
                    ).get(ctx);
                } else {
                    final String updaterName = Utils.defaultIfNull(
                            comment.getUpdateAuthorFullName(),
                            Msg.of("com.ixderix.qrf.table.special.comment.anonymous.displayName").get(ctx)
                    );
                    // Edited: a nested message built from the updater and the update date fills
                    // the fourth argument, after body, author and creation date.
                    return Msg.text("com.ixderix.qrf.table.special.comment.pdf.body-and-author.edited",
                            comment.getBody(),
                            creatorName,
                            createdDateStr,
                            Msg.text("com.ixderix.qrf.table.special.comment.pdf.edited", updaterName, editDateStr
                            ).get(ctx)
                    ).get(ctx);
                }
            }
        }
    }
}
