package com.ixderix.rf.helpers;

import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.customfields.searchers.transformer.CustomFieldInputHelper;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.issue.fields.FieldException;
import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.jira.issue.fields.NavigableField;
import com.atlassian.jira.issue.search.constants.SystemSearchConstants;
import com.atlassian.jira.jql.ClauseInformation;
import com.atlassian.jira.plugin.customfield.CustomFieldTypeModuleDescriptor;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.web.FieldVisibilityManager;
import com.atlassian.plugin.spring.scanner.annotation.Profile;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;
import com.ixderix.rf.util.Utils;

import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jdt.annotation.Nullable;
import org.springframework.beans.factory.annotation.Autowired;

@JiraComponent
@Profile("jira")
public final class FieldsHelper {

    /**
     * Custom field IDs are recognised by prefix alone, for example "customfield_10010"; null is
     * never one.
     */
    public static boolean isCustomFieldId(final @Nullable String fieldId) {
        return (null != fieldId) && fieldId.startsWith("customfield_");
    }

    @Autowired
    public FieldsHelper(
            final @JiraImport FieldManager fieldManager,
            final @JiraImport CustomFieldManager customFieldManager,
            final @JiraImport CustomFieldInputHelper customFieldInputHelper,
            final @JiraImport FieldVisibilityManager visibilityManager
    ) {
        this.fieldManager = fieldManager;
        this.customFieldManager = customFieldManager;
        this.customFieldInputHelper = customFieldInputHelper;
        this.visibilityManager = visibilityManager;
    }

    private final FieldManager fieldManager;

    private final CustomFieldManager customFieldManager;

    private final CustomFieldInputHelper customFieldInputHelper;

    private final FieldVisibilityManager visibilityManager;

    private final @Nullable CustomField tryCustomField(final String customFieldId) {
        // IDs without the custom field prefix return null without asking the field manager.
        if (FieldsHelper.isCustomFieldId(customFieldId)) return this.fieldManager.getCustomField(customFieldId);
        else return null;
    }

    public final Optional<CustomField> optCustomField(final String customFieldId) {
        return Optional.ofNullable(this.tryCustomField(customFieldId));
    }

    public Stream<CustomField> streamAllCustomFieldsIgnorePermissions() {
        return Utils.nnc(this.customFieldManager.getCustomFieldObjects()).stream();
    }

    private final boolean isNavigableFieldId(final String fieldId) {
        return this.fieldManager.isNavigableField(fieldId);
    }

    private final boolean isFieldHidden(final Field field, final @Nullable ApplicationUser user) {
        return this.fieldManager.isFieldHidden(user, field);
    }

    /**
     * @see #tryNavigableField(String, ApplicationUser)
     * @return {@code null} if this field ID does not refer to a navigable field.
     */
    public final @Nullable NavigableField tryNavigableFieldIgnorePermissions(final String fieldId) {
        // An IllegalArgumentException from the lookup maps to null, so unknown and non-navigable
        // IDs look the same to callers.
        if (this.isNavigableFieldId(fieldId)) try {
            return this.fieldManager.getNavigableField(fieldId);
        } catch (final IllegalArgumentException e) {
            return null;
        } else {
            return null;
        }
    }

    /**
     * @see #tryNavigableFieldIgnorePermissions(String)
     * @return {@code null} if this field ID does not refer to a navigable field or is not visible to the user.
     */
    public final @Nullable NavigableField tryNavigableField(
            final String fieldId,
            final @Nullable ApplicationUser user
    ) {
        final NavigableField field;
        // Any IllegalArgumentException escaping the lookup also yields null.
        try {
            field = this.tryNavigableFieldIgnorePermissions(fieldId);
        } catch (final IllegalArgumentException e) {
            return null;
        }
        // A field hidden from this user, who may be null, yields null, the same as an unknown ID.
        if ((null != field) && !this.isFieldHidden(field, user)) return field;
        else return null;
    }

    /**
     * @see #tryNavigableField(String, ApplicationUser)
     */
    public final Optional<NavigableField> optNavigableField(final String fieldId, final @Nullable ApplicationUser user) {
        return Optional.ofNullable(this.tryNavigableField(fieldId, user));
    }

    public final Stream<NavigableField> streamAllNavigableFields(final @Nullable ApplicationUser user)
            throws FieldException {
        return this.fieldManager.getAvailableNavigableFields(user).stream();
    }

    /**
     * @see #optNavigableField(String, ApplicationUser)
     */
    public final Stream<NavigableField> streamVisibleNavigableFields(final @Nullable ApplicationUser user)
            throws FieldException {
        // Custom fields are kept only when their type has a view or column view template; system
        // fields always pass.
        return this.streamAllNavigableFields(user).filter(field -> {
            if (field instanceof CustomField) {
                final CustomFieldTypeModuleDescriptor descriptor =
                        ((CustomField) field).getCustomFieldType().getDescriptor();
                return descriptor.isViewTemplateExists() || descriptor.isColumnViewTemplateExists();
            } else return true;
        });
    }

    /**
     * Checks if specified field is relevant for specified issue.
     *
     * @param field the system or custom field
     * @param issue the issue on which the field value is supposed to be displayed.
     * @return {@code true} if this field is relevant to this issue
     */
    public boolean isFieldRelevant(
            final NavigableField field,
            final Issue issue
    ) {
        // Relevance is always the exact negation of isFieldIrrelevant.
        return !this.isFieldIrrelevant(field, issue);
    }

    /**
     * Checks if specified field is relevant for specified issue.
     *
     * <ul>
     *   <li>Project, summary, status etc. are always treated as relevant.</li>
     * </ul>
     * @param jiraFieldId the ID of system or custom field
     * @param issue the issue on which the field value is supposed to be displayed.
     * @return {@code true} if this field is relevant to this issue
     */
    public boolean isFieldRelevant(
            final String jiraFieldId,
            final Issue issue
    ) {
        return !this.isFieldIrrelevant(jiraFieldId, issue);
    }

    /**
     * Whether the field is hidden for the issue's project and issue type, or is a custom field not relevant
     * to the issue's context.
     */
    public boolean isFieldIrrelevant(
            final NavigableField field,
            final Issue issue
    ) {
        // Fields hidden by the field configuration count as irrelevant.
        final var hiddenFieldId = Optional.ofNullable(field.getHiddenFieldId()).orElse(field.getId());
        // The field configuration is checked by the hidden-field ID, falling back to the field's
        // own ID when it defines none.
        if (this.visibilityManager.isFieldHidden(issue.getProjectId(), hiddenFieldId, issue.getIssueTypeId()))
            return true;
        // A visible custom field is still irrelevant when its context does not cover the issue.
        // Visible system fields are always relevant.
        if (field instanceof CustomField) {
            final CustomField customField = (CustomField) field;
            final boolean isRelevant = customField.isRelevantForIssueContext(issue);
            return !isRelevant;
        } else return false;
    }

    /**
     * Whether the field is hidden for the issue's project and issue type, or is a custom field not relevant
     * to the issue's context.
     */
    public boolean isFieldIrrelevant(
            final String jiraFieldId,
            final Issue issue
    ) {
        // The listed IDs skip the field configuration check entirely. A null ID makes the switch
        // throw NullPointerException.
        switch (jiraFieldId) {
            case "project":
            case "created":
            case "updated":
            case "status":
            case "subtasks":
            case "summary":
            case "issuetype":
                // These fields are always relevant.
                return false;
            // Time tracking fields follow the relevance of the time tracking field
            case "timeestimate":
            case "timeoriginalestimate":
            case "timespent":
            case "workratio":
                // "timetracking" reaches the default branch and is not a custom field ID, so these
                // four depend only on its field configuration visibility.
                return this.isFieldIrrelevant("timetracking", issue);
            default:
                // Fields hidden by the field configuration count as irrelevant.
                if (this.visibilityManager.isFieldHidden(issue.getProjectId(), jiraFieldId, issue.getIssueTypeId()))
                    return true;
                if (FieldsHelper.isCustomFieldId(jiraFieldId)) {
                    final var customField = this.customFieldManager.getCustomFieldObject(jiraFieldId);
                    // A custom field ID that resolves to no field counts as irrelevant.
                    final boolean isRelevant = (null != customField) && customField.isRelevantForIssueContext(issue);
                    return !isRelevant;
                } else return false;
        }
    }

    public boolean isOrderableColumnField(final NavigableField field) {
        // A field is orderable only when it reports at least one sort field; null counts as none.
        final List<?> sortFields = field.getSortFields(false);
        return (null != sortFields) && !sortFields.isEmpty();
    }

    public final String getUniqueClauseName(final NavigableField field, final @Nullable ApplicationUser user) {
        // Custom fields go through name-based disambiguation; system fields use their primary JQL
        // clause name.
        if (field instanceof CustomField) return this.getUniqueClauseName((CustomField) field, user);
        else return FieldsHelper.getSystemFieldClauseName(Utils.nn(field.getId()));
    }

    public final String getUniqueClauseName(final CustomField customField, final @Nullable ApplicationUser user) {
        final String primaryName = customField.getClauseNames().getPrimaryName();
        final String fieldName = customField.getName();
        // A blank display name falls back to the primary clause name without consulting the input
        // helper.
        if (StringUtils.isBlank(fieldName)) return Utils.nn(primaryName);
        else return Utils.nn(this.customFieldInputHelper.getUniqueClauseName(user, primaryName, fieldName));
    }

    public static String getSystemFieldClauseName(final String fieldId) {
        final ClauseInformation clauseInfo = SystemSearchConstants.getClauseInformationById(fieldId);
        // Field IDs without system clause information throw, custom field IDs included; custom
        // fields must go through the CustomField overload.
        if (null == clauseInfo) throw new IllegalArgumentException("Field " + fieldId + " has no clause information.");
        else return Utils.nn(clauseInfo.getJqlClauseNames().getPrimaryName());
    }
}
