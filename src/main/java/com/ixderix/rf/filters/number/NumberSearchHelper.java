/*
 * Decides whether an issue field can have a number filter and, if it can, builds the handler for
 * it. A custom field qualifies through the complete module key of its searcher, matching Jira's
 * exact-number and number-range searchers or another plugin's searchers of the same two kinds. A
 * system field qualifies only through the ids votes and watches. optFilterHandler combines this
 * check with the field's unique clause name for the requesting user; the class is declared as a
 * Jira component active under the jira profile.
 */
package com.ixderix.rf.filters.number;

import com.atlassian.jira.issue.customfields.CustomFieldSearcher;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.NavigableField;
import com.atlassian.jira.plugin.customfield.CustomFieldSearcherModuleDescriptor;
import com.atlassian.plugin.spring.scanner.annotation.Profile;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.ixderix.rf.filters.DynamicFiltersHelper;
import com.ixderix.rf.helpers.FieldsHelper;
import com.ixderix.rf.util.Utils;
import com.ixderix.rf.util.rest.RequestCtx;

import java.util.Optional;

import org.eclipse.jdt.annotation.Nullable;
import org.springframework.beans.factory.annotation.Autowired;

@JiraComponent
@Profile("jira")
public final class NumberSearchHelper implements DynamicFiltersHelper.IssueFieldFilterSource {

    /**
     * A complete searcher key is the plugin key, a colon and the module key.
     */
    private static final String JIRA_SYSTEM_FIELDS_PLUGIN_KEY = "com.atlassian.jira.plugin.system.customfieldtypes";
    private static final String JIRA_EXACT_NUMBER_SEARCHER_KEY =
            JIRA_SYSTEM_FIELDS_PLUGIN_KEY + ":exactnumber";
    private static final String JIRA_NUBBER_RANGE_SEARCHER_KEY =
            JIRA_SYSTEM_FIELDS_PLUGIN_KEY + ":numberrange";
    private static final String SCRIPT_RUNNER_PLUGIN = "com.onresolve.jira.groovy.groovyrunner";
    private static final String SCRIPT_RUNNER_EXACT_SEARCHER =
            SCRIPT_RUNNER_PLUGIN + ":exactnumber";
    private static final String SCRIPT_RUNNER_RANGE_SEARCHER =
            SCRIPT_RUNNER_PLUGIN + ":numberrange";

    private final FieldsHelper fieldsHelper;

    @Autowired
    public NumberSearchHelper(FieldsHelper fieldsHelper) {
        this.fieldsHelper = fieldsHelper;
    }

    /**
     * Returns null for a custom field with no searcher, no descriptor or any other searcher key,
     * and for system fields other than votes and watches.
     */
    public @Nullable NumberSearchType getNumberSearchType(NavigableField field) {
        if (field instanceof CustomField) {
            CustomField customField = (CustomField)field;
            CustomFieldSearcher searcher = customField.getCustomFieldSearcher();
            if (null == searcher) {
                return null;
            }
            CustomFieldSearcherModuleDescriptor descriptor = searcher.getDescriptor();
            if (null == descriptor) {
                return null;
            }
            String searcherModuleKey = Utils.nn(descriptor.getCompleteKey());
            switch (searcherModuleKey) {
                // The exact-number searchers of both plugins map to EXACT_NUMBER and their range
                // searchers to NUMBER_RANGE, so fields from either plugin get the same filter.
                case JIRA_EXACT_NUMBER_SEARCHER_KEY:
                case SCRIPT_RUNNER_EXACT_SEARCHER:
                    return NumberSearchType.EXACT_NUMBER;

                case JIRA_NUBBER_RANGE_SEARCHER_KEY:
                case SCRIPT_RUNNER_RANGE_SEARCHER:
                    return NumberSearchType.NUMBER_RANGE;

                default:
                    return null;
            }
        } else {
            String fieldId = Utils.nn(field.getId());
            switch (fieldId) {
                case "votes":
                    return NumberSearchType.VOTES;

                case "watches":
                    return NumberSearchType.WATCHES;

                default:
                    return null;
            }
        }
    }

    @Override
    public Optional<IssueFieldNumberFilterHandler> optFilterHandler(NavigableField field, RequestCtx ctx) {
        NumberSearchType numberSearchType = getNumberSearchType(field);
        if (null != numberSearchType) {
            String clauseName = fieldsHelper.getUniqueClauseName(field, ctx.user);
            assert null != clauseName : field;
            return Optional.of(new IssueFieldNumberFilterHandler(field, numberSearchType, clauseName));
        }
        return Optional.empty();
    }
}
