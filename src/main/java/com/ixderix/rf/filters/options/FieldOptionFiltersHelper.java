/*
 * Picks the filter handler for a navigable Jira field by dispatching on its kind. Custom fields go
 * to the custom-option helper with only the request's user. All other fields go to the
 * system-option helper with the full request context. The Optional from either helper is returned
 * unchanged.
 */
package com.ixderix.rf.filters.options;

import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.NavigableField;
import com.atlassian.plugin.spring.scanner.annotation.Profile;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.ixderix.rf.filters.DynamicFiltersHelper;
import com.ixderix.rf.filters.handler.IssueFieldFilterHandler;
import com.ixderix.rf.util.rest.RequestCtx;

import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;

@JiraComponent
@Profile("jira")
public final class FieldOptionFiltersHelper implements DynamicFiltersHelper.IssueFieldFilterSource
{
    private final SystemOptionFiltersHelper systemOptionFieldsService;
    private final CustomOptionFiltersHelper customOptionFieldsService;

    @Autowired
    public FieldOptionFiltersHelper(SystemOptionFiltersHelper systemOptionFieldsService,
        CustomOptionFiltersHelper customOptionFieldsService)
    {
        this.systemOptionFieldsService = systemOptionFieldsService;
        this.customOptionFieldsService = customOptionFieldsService;
    }

    @Override
    public Optional<? extends IssueFieldFilterHandler> optFilterHandler(NavigableField field, RequestCtx ctx)
    {
        if (field instanceof CustomField)
        {
            CustomField customField = (CustomField) field;
            // The cast is guarded by the instanceof check above, so every CustomField takes this
            // branch and never reaches the system-option helper.
            return customOptionFieldsService.optFilterHandler(customField, ctx.user);
        }
        return systemOptionFieldsService.optFilterHandler(field, ctx);
    }
}
