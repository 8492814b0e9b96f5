/*
 * Describes one rich filter for JSON output, with every field annotated for both the codehaus and
 * fasterxml Jackson libraries. The jiraFilter field takes one of several shapes. The NOT_SET and
 * HIDDEN constants serialize as bare strings through @JsonValue on toString. The two visible
 * subclasses instead carry either a raw SearchRequest or a prepared output bean. isVisible is
 * excluded from JSON and lets code tell the shapes apart.
 */
package com.ixderix.rf.config.manage;

import com.atlassian.jira.avatar.AvatarService;
import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.user.ApplicationUser;
import com.fasterxml.jackson.annotation.JsonValue;
import com.ixderix.rf.web.rest.beans.rf.JiraFilterOutputBean;
import com.ixderix.rf.web.rest.beans.rf.UserOutputBean;

import java.util.Set;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;
import org.eclipse.jdt.annotation.Nullable;

public class RichFilterSearchResult {
    @JsonProperty("id")
    @com.fasterxml.jackson.annotation.JsonProperty("id")
    public final Long id;

    @JsonProperty("name")
    @com.fasterxml.jackson.annotation.JsonProperty("name")
    public final String name;

    @JsonProperty("jiraFilter")
    @com.fasterxml.jackson.annotation.JsonProperty("jiraFilter")
    public final JiraFilterSearchResult jiraFilter;

    @JsonProperty("admins")
    @com.fasterxml.jackson.annotation.JsonProperty("admins")
    public final UserOutputBean[] administrators;

    @JsonProperty("configurable")
    @com.fasterxml.jackson.annotation.JsonProperty("configurable")
    public final boolean configurable;

    /**
     * Converts administrators eagerly into avatar-bearing output beans for the viewing user, so
     * the array follows the set's iteration order. An empty set yields an empty array.
     */
    public RichFilterSearchResult(AvatarService avatarService, @Nullable ApplicationUser user, Long id, String name, JiraFilterSearchResult jiraFilter, Set<ApplicationUser> administrators, boolean configurable) {
        this.id = id;
        this.name = name;
        this.jiraFilter = jiraFilter;

        this.administrators = administrators.stream()
            .map(admin -> UserOutputBean.withAvatar(admin, avatarService, user))
            .toArray(UserOutputBean[]::new);

        this.configurable = configurable;
    }

    /**
     * Carries an already-built output bean, so it serializes as an object with a "value" field
     * rather than as a string.
     */
    public static final class JiraFilterSearchResultOutputBean extends JiraFilterSearchResult {
        @JsonProperty("value")
        @com.fasterxml.jackson.annotation.JsonProperty("value")
        public JiraFilterOutputBean value;

        public JiraFilterSearchResultOutputBean(JiraFilterOutputBean value) {
            super();
            this.value = value;
        }

        @Override
        public boolean isVisible() {
            return true;
        }
    }

    public static abstract class JiraFilterSearchResult {
        /**
         * Serializes as the string "not set" instead of an object, and reports itself as not
         * visible.
         */
        public static final JiraFilterSearchResult NOT_SET = new JiraFilterSearchResult() {
            @Override
            @JsonValue
            @org.codehaus.jackson.annotate.JsonValue
            public String toString() {
                return "not set";
            }

            @Override
            public boolean isVisible() {
                return false;
            }
        };

        /**
         * Serializes as the string "hidden" and, like NOT_SET, reports itself as not visible.
         */
        public static final JiraFilterSearchResult HIDDEN = new JiraFilterSearchResult() {
            @Override
            @JsonValue
            @org.codehaus.jackson.annotate.JsonValue
            public String toString() {
                return "hidden";
            }

            @Override
            public boolean isVisible() {
                return false;
            }
        };

        /**
         * The package-private constructor restricts subclasses to this package, so the set of
         * shapes stays limited to those declared here.
         */
        JiraFilterSearchResult() {}

        @JsonIgnore
        @com.fasterxml.jackson.annotation.JsonIgnore
        public abstract boolean isVisible();
    }

    public static final class VisibleJiraFilterSearchResult extends JiraFilterSearchResult {
        /**
         * Holds the raw Jira SearchRequest, unlike JiraFilterSearchResultOutputBean, which holds a
         * converted output bean.
         */
        public SearchRequest searchRequest;

        public VisibleJiraFilterSearchResult(SearchRequest searchRequest) {
            super();
            this.searchRequest = searchRequest;
        }

        @Override
        public boolean isVisible() {
            return true;
        }
    }
}
