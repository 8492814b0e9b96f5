/*
 * Validates one custom ratio of a rich filter for a given user and returns it as a
 * ValidCustomRatio. The definition is found by ID, and its numerator and denominator base values
 * are parsed through BaseValsHelper. Each side's JQL is then checked for syntax and turned into a
 * value filter clause. Runtime failures along the way are logged at debug level and rethrown as
 * InternalException with the original cause.
 */
package com.ixderix.rf.stats.vals;

import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.spring.scanner.annotation.Profile;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.ixderix.rf.config.filters.RichFilterDef;
import com.ixderix.rf.config.filters.impl.ValidCustomRatio;
import com.ixderix.rf.config.filters.ratio.CustomRatio;
import com.ixderix.rf.config.filters.ratio.CustomRatioDef;
import com.ixderix.rf.exceptions.InternalException;
import com.ixderix.rf.exceptions.MsgException;
import com.ixderix.rf.query.QueryHelper;
import com.ixderix.rf.query.ValidJqlHelper;
import com.ixderix.rf.query.ValueFilterClause;
import com.ixderix.rf.stats.base.BaseValKey;
import com.ixderix.rf.stats.base.BaseValsHelper;
import com.ixderix.rf.stats.base.RatioBaseValue;
import com.ixderix.rf.util.Utils;
import com.ixderix.rf.util.data.ValidClause;

import org.eclipse.jdt.annotation.Nullable;
import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

@JiraComponent
@Profile("jira")
public class CustomRatiosHelper
{
    private static final Logger log = Utils.getLogger(CustomRatiosHelper.class);

    private final BaseValsHelper baseValsHelper;
    private final ValidJqlHelper jqlHelper;
    private final QueryHelper queryHelper;

    @Autowired
    public CustomRatiosHelper(BaseValsHelper baseValsHelper, ValidJqlHelper jqlHelper, QueryHelper queryHelper)
    {
        this.baseValsHelper = baseValsHelper;
        this.jqlHelper = jqlHelper;
        this.queryHelper = queryHelper;
    }

    /**
     * IDs are compared with equals, so a null ID matches nothing and throws InternalException. If
     * several ratios share an ID, findAny may return any one of them.
     */
    public CustomRatio validateCustomRatio(Integer customRatioId, RichFilterDef richFilter, @Nullable ApplicationUser user)
            throws InternalException, MsgException
    {
        CustomRatioDef customRatio = richFilter.getCustomRatios().stream()
                .filter(cv -> cv.getId().equals(customRatioId)).findAny()
                .orElseThrow(() -> new InternalException("No custom ratio with ID " + customRatioId + " in rich filter " + richFilter.getId()));

        try
        {
            String numBaseKey = customRatio.getNumeratorBaseValueKey();
            String denomBaseKey = customRatio.getDenominatorBaseValueKey();

            if (null == numBaseKey)
                throw new InternalException("Invalid custom ratio (no numerator base value key)");
            if (null == denomBaseKey)
                throw new InternalException("Invalid custom ratio (no denominator base value key)");

            // The numerator is always parsed with a null argument; only the denominator accepts
            // the constant form below.
            RatioBaseValue numBaseValue = baseValsHelper.parseRatioBaseValue(numBaseKey, null, user);

            RatioBaseValue denomBaseValue;
            // A denominator key made of the constant key, a colon and a value is split at its
            // first colon. Example: the constant key followed by ":100" is parsed with the bare
            // constant key and the argument "100".
            if (denomBaseKey.startsWith(BaseValKey.CONSTANT.keyString + ":"))
            {
                denomBaseValue = baseValsHelper.parseRatioBaseValue(BaseValKey.CONSTANT.keyString,
                        denomBaseKey.substring(denomBaseKey.indexOf(":") + 1), user);
            }
            else
            {
                denomBaseValue = baseValsHelper.parseRatioBaseValue(denomBaseKey, null, user);
            }

            // The JQL may be null and is passed on as is; the numerator and denominator filters
            // are validated separately, so either side can have its own filter.
            @Nullable String numJql = customRatio.getNumeratorJql();
            ValidClause nJqlClause = jqlHelper.validateClauseSyntax(numJql);
            ValueFilterClause numClause = queryHelper.getValueFilterClause(nJqlClause);

            @Nullable String denomJql = customRatio.getDenominatorJql();
            ValidClause dJqlClause = jqlHelper.validateClauseSyntax(denomJql);
            ValueFilterClause denomClause = queryHelper.getValueFilterClause(dJqlClause);

            return new ValidCustomRatio(customRatio, numBaseValue, denomBaseValue, numClause, denomClause);
        }
        catch (RuntimeException e)
        {
            // The stack trace is logged only at debug level; the rethrown exception keeps it as
            // the cause.
            log.debug("Custom ratio validation exception", e);
            throw new InternalException("Invalid custom ratio", e);
        }
    }
}
