/*
 * Validates one custom value of a rich filter for a given user and returns it as a
 * ValidCustomValue. The definition is found by ID and its base value is parsed. The total type is
 * then parsed against that base value, the filter JQL is turned into a value filter clause, and an
 * optional display format is looked up for the base value type. optValidCustomValue runs the same
 * validation but turns every failure into an empty Optional.
 */
package com.ixderix.rf.stats.vals;

import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.spring.scanner.annotation.Profile;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.ixderix.rf.config.filters.RichFilterDef;
import com.ixderix.rf.config.filters.impl.ValidCustomValue;
import com.ixderix.rf.config.filters.value.CustomValue;
import com.ixderix.rf.config.filters.value.CustomValueDef;
import com.ixderix.rf.exceptions.InternalException;
import com.ixderix.rf.exceptions.MsgException;
import com.ixderix.rf.query.QueryHelper;
import com.ixderix.rf.query.ValidJqlHelper;
import com.ixderix.rf.query.ValueFilterClause;
import com.ixderix.rf.stats.base.BaseValsHelper;
import com.ixderix.rf.stats.base.BaseValue;
import com.ixderix.rf.stats.base.TotalType;
import com.ixderix.rf.stats.vals.sla.SlaFieldStatVal;
import com.ixderix.rf.util.Utils;
import com.ixderix.rf.util.data.ValidClause;

import java.util.Optional;

import org.eclipse.jdt.annotation.Nullable;
import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

@JiraComponent
@Profile("jira")
public final class CustomValsHelper
{
    private static final Logger log = Utils.getLogger(CustomValsHelper.class);

    private final BaseValsHelper baseValsHelper;
    private final ValidJqlHelper jqlHelper;
    private final QueryHelper queryHelper;

    @Autowired
    public CustomValsHelper(BaseValsHelper baseValsHelper, ValidJqlHelper jqlHelper, QueryHelper queryHelper)
    {
        this.baseValsHelper = baseValsHelper;
        this.jqlHelper = jqlHelper;
        this.queryHelper = queryHelper;
    }

    /**
     * Maps a Jira custom field to its SLA statistic value; as a functional interface it can be
     * given as a lambda or a method reference.
     */
    @FunctionalInterface
    public interface SlaStatValFunc
    {
        SlaFieldStatVal apply(CustomField customField);
    }

    /**
     * IDs are compared with equals, so a null ID throws InternalException. Runtime failures in the
     * steps below are logged at debug level and rethrown as InternalException with their cause.
     */
    public CustomValue validateCustomValue(Integer customValueId, RichFilterDef richFilter, @Nullable ApplicationUser user)
            throws InternalException, MsgException
    {
        CustomValueDef customValue = richFilter.getCustomValues().stream()
                .filter(cv -> cv.getId().equals(customValueId)).findAny()
                .orElseThrow(() -> new InternalException("No custom value with ID " + customValueId + " in rich filter " + richFilter.getId()));

        try
        {
            String baseValueKey = customValue.getBaseValueKey();
            String totalTypeKey = customValue.getTotalTypeKey();

            if (null == baseValueKey)
                throw new InternalException("Invalid custom value (no base value key)");
            if (null == totalTypeKey)
                throw new InternalException("Invalid custom value (no total type key)");

            final BaseValue base = baseValsHelper.parseBaseValue(baseValueKey, user);
            // The total type is parsed against the base value, so the base value must be parsed
            // first.
            TotalType totalType = TotalType.parseKey(totalTypeKey, base);

            // A null filter JQL is passed on unchanged to the syntax check.
            @Nullable String filterJql = customValue.getFilterJql();
            ValidClause jqlClause = jqlHelper.validateClauseSyntax(filterJql);
            ValueFilterClause filterClause = queryHelper.getValueFilterClause(jqlClause);

            // Empty when no format fits this value type and display key; the Optional is stored as
            // is.
            Optional<StatValFormat> valDisplay = baseValsHelper.getValueFormat(base.getValueType(), customValue.getValueDisplayKey());

            return new ValidCustomValue(customValue, base, totalType, valDisplay, filterClause);
        }
        catch (RuntimeException e)
        {
            log.debug("Custom value validation exception", e);
            throw new InternalException("Invalid custom value", e);
        }
    }

    /**
     * Every exception, checked or runtime, becomes an empty Optional, and nothing is logged here.
     * Only runtime failures reach the debug log in validateCustomValue.
     */
    public Optional<CustomValue> optValidCustomValue(Integer customValueId, RichFilterDef richFilter, @Nullable ApplicationUser user)
    {
        try
        {
            return Optional.of(validateCustomValue(customValueId, richFilter, user));
        }
        catch (Exception e)
        {
            return Optional.empty();
        }
    }
}
