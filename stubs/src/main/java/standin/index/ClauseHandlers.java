// Stand-in host internals (not host API): written for the plug-in's calls.
package standin.index;

import com.atlassian.jira.issue.customfields.searchers.transformer.CustomFieldInputHelper;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.search.constants.SimpleFieldSearchConstants;
import com.atlassian.jira.issue.search.constants.SystemSearchConstants;
import com.atlassian.jira.issue.search.managers.SearchHandlerManager;
import com.atlassian.jira.jql.ClauseHandler;
import com.atlassian.jira.jql.ClauseInformation;
import com.atlassian.jira.jql.resolver.UserResolver;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.web.component.jql.AutoCompleteJsonGenerator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

import standin.data.JiraData;

/** Clause handlers of the system and custom fields, user name look-up and the JQL auto-complete lists. */
public final class ClauseHandlers implements SearchHandlerManager, CustomFieldInputHelper, UserResolver,
        AutoCompleteJsonGenerator {
    private static final List<String> FUNCTIONS = List.of("currentUser()", "subTaskIssueTypes()", "cascadeOption()", "now()",
            "startOfDay()", "startOfWeek()", "startOfMonth()");

    private final JiraData data;
    private final JqlFields fields;

    public ClauseHandlers(JiraData data) {
        this.data = data;
        this.fields = new JqlFields(data);
    }

    @Override
    public Collection<ClauseHandler> getClauseHandler(String jqlClauseName) {
        List<ClauseHandler> handlers = new ArrayList<>();
        SimpleFieldSearchConstants system = SystemSearchConstants.forClauseName(jqlClauseName);
        if (system != null) handlers.add(() -> system);
        for (CustomField cf : customFields(jqlClauseName)) {
            ClauseInformation info = new SimpleFieldSearchConstants(cf.getId(), cf.getClauseNames(), cf.getId(),
                    () -> Set.of(IssueIndexes.kind(cf).startsWith("user") ? "com.atlassian.jira.user.ApplicationUser"
                            : Object.class.getName()));
            handlers.add(() -> info);
        }
        return handlers;
    }

    /**
     * The user is ignored, so every handler for the clause name comes back, whereas Jira gives
     * only the handlers of fields the user may see.
     */
    @Override
    public Collection<ClauseHandler> getClauseHandler(ApplicationUser user, String jqlClauseName) {
        return getClauseHandler(jqlClauseName);
    }

    @Override
    public Collection<String> getFieldIds(ApplicationUser searcher, String jqlClauseName) {
        return getFieldIds(jqlClauseName);
    }

    @Override
    public Collection<String> getFieldIds(String jqlClauseName) {
        return getClauseHandler(jqlClauseName).stream().map(h -> h.getInformation().getFieldId())
                .filter(id -> id != null).collect(Collectors.toList());
    }

    @Override
    public String getUniqueClauseName(ApplicationUser user, String primaryName, String fieldName) {
        boolean unique = customFields(fieldName).size() == 1 && SystemSearchConstants.forClauseName(fieldName) == null
                && !com.atlassian.jira.jql.util.JqlStringSupport.RESERVED_WORDS.contains(fieldName.toLowerCase(Locale.ROOT));
        return unique ? fieldName : primaryName;
    }

    @Override
    public List<String> getIdsFromName(String name) {
        return fields.userKeys(name);
    }

    /**
     * The user and locale are ignored: every clause name is listed, with the name itself as its
     * display name, whereas Jira lists the fields visible to the user with localized names.
     */
    @Override
    public String getVisibleFieldNamesJson(ApplicationUser user, Locale locale) {
        return fields.allNames().stream().map(n -> "{\"value\":" + json(n) + ",\"displayName\":" + json(n) + "}")
                .collect(Collectors.joining(",", "[", "]"));
    }

    /**
     * A fixed list of seven functions, whereas Jira lists every JQL function that is registered.
     */
    @Override
    public String getVisibleFunctionNamesJson(ApplicationUser user, Locale locale) {
        return FUNCTIONS.stream().map(f -> "{\"value\":" + json(f) + ",\"displayName\":" + json(f) + "}")
                .collect(Collectors.joining(",", "[", "]"));
    }

    @Override
    public String getJqlReservedWordsJson() {
        return com.atlassian.jira.jql.util.JqlStringSupport.RESERVED_WORDS.stream().sorted().map(ClauseHandlers::json)
                .collect(Collectors.joining(",", "[", "]"));
    }

    private List<CustomField> customFields(String clauseName) {
        return data.customFields.stream().filter(cf -> cf.getClauseNames().contains(clauseName)).collect(Collectors.toList());
    }

    private static String json(String s) {
        return '"' + s.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }
}
