/*
 * Builds the JSON form of a Jira saved filter for REST responses. The static factory of collects
 * values into an insertion-ordered map, and Jackson flattens that map into the output object
 * through the any-getter. The wrapped SearchRequest stays reachable from Java but is kept out of
 * serialization. Both the codehaus and the fasterxml annotation sets are present, so either
 * Jackson version reads the bean the same way.
 */
package com.ixderix.rf.web.rest.beans.rf;

import com.atlassian.jira.avatar.AvatarService;
import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.user.ApplicationUser;
import com.ixderix.rf.util.ReflectionToString;
import com.ixderix.rf.util.Utils;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.codehaus.jackson.annotate.JsonAnyGetter;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.eclipse.jdt.annotation.Nullable;

public final class JiraFilterOutputBean extends ReflectionToString {

    /**
     * Public for Java callers, but hidden from JSON by both Jackson annotation sets.
     */
    @JsonIgnore
    @com.fasterxml.jackson.annotation.JsonIgnore
    public final SearchRequest filter;

    @JsonIgnore
    @com.fasterxml.jackson.annotation.JsonIgnore
    private final Map<String, ?> json;

    private JiraFilterOutputBean(SearchRequest filter, Map<String, ?> json) {
        this.filter = filter;
        this.json = json;
    }

    @JsonAnyGetter
    @com.fasterxml.jackson.annotation.JsonAnyGetter
    public Map<String, ?> toJson() {
        return json;
    }

    public static JiraFilterOutputBean of(
        final SearchRequest filter,
        final @Nullable ApplicationUser user,
        final AvatarService avatarService,
        final ValidatedPropertyBean<String> jql,
        final boolean mayEditJiraFilter,
        final List<SharePermissionOutputBean> shares
    ) {
        final Map<String, Object> json = new LinkedHashMap<>();
        json.put("id", Utils.nn(filter.getId()));
        json.put("name", Utils.nn(filter.getName()));
        // A description that is null, empty or only whitespace is left out entirely; otherwise the
        // trimmed text is written, e.g. '  Open bugs ' becomes 'Open bugs'.
        Optional.ofNullable(filter.getDescription())
            .map(StringUtils::trimToNull)
            .ifPresent(desc -> { json.put("description", desc); });
        // The owner key is omitted when the filter has none, and the viewing user, which may be
        // null, is passed on to the owner's user bean.
        Optional.ofNullable(filter.getOwner())
            .map(owner -> UserOutputBean.withAvatar(owner, avatarService, user))
            .ifPresent(owner -> { json.put("owner", owner); });
        json.put("jql", jql);
        json.put("configurable", mayEditJiraFilter);
        // Shares are written only when at least one exists, so an empty list produces no key
        // rather than [].
        if (false == shares.isEmpty()) {
            json.put("shares", shares);
        }
        return new JiraFilterOutputBean(filter, json);
    }

}
