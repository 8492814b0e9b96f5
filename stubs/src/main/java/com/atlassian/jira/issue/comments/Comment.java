// Stand-in for the host's API (not the real library): written from the plug-in's calls, called members only.
package com.atlassian.jira.issue.comments;

import com.atlassian.jira.user.ApplicationUser;
import java.util.Date;

public class Comment {
    private final Long id;
    private final ApplicationUser author;
    private final String body;
    private final Date created;

    public Comment(Long id, ApplicationUser author, String body, Date created) {
        this.id = id;
        this.author = author;
        this.body = body;
        this.created = created;
    }

    public Long getId() { return id; }

    public String getBody() { return body; }

    public Date getCreated() { return created; }

    /** Comments of the data file are never edited. */
    public Date getUpdated() { return created; }

    public ApplicationUser getAuthorApplicationUser() { return author; }

    public ApplicationUser getUpdateAuthorApplicationUser() { return getAuthorApplicationUser(); }

    public String getAuthorFullName() {
        return author == null ? null : author.getDisplayName();
    }

    public String getUpdateAuthorFullName() { return getAuthorFullName(); }
}
