/*
 * Checks configuration values sent to the REST layer one field at a time, and turns raw strings,
 * ids and flags into typed values: colors, labels, names, descriptions, Jira filters, users, JQL
 * clauses and queries, custom values, time series settings, special columns and ratio parts. Every
 * public check takes a preference name that serves as the error key; on bad input it passes a
 * message to the inherited error helper and returns that helper's result in place of a value. Full
 * JQL checks run through timed wrappers. These measure elapsed time, may add a timeout error, and
 * package the outcome, error or value, with the input and milliseconds into a TimedValidation.
 * Some checks need an earlier result passed in: the total type takes the parsed base value, the
 * series value takes the date mapper, and the ratio denominator takes the numerator base.
 */
package com.ixderix.rf.web.rest.config;

import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.ixderix.rf.config.filters.RichFilterDef;
import com.ixderix.rf.config.filters.quick.SmartFilterDef.TagTypes;
import com.ixderix.rf.config.filters.value.CustomValue;
import com.ixderix.rf.config.filters.view.SpecialColumnType;
import com.ixderix.rf.config.manage.QrfSearchRequestManager;
import com.ixderix.rf.config.manage.RichFiltersManager;
import com.ixderix.rf.exceptions.MsgException;
import com.ixderix.rf.exceptions.plugin.RichPluginException;
import com.ixderix.rf.exceptions.validation.BaseQueryValidationException;
import com.ixderix.rf.exceptions.validation.BaseValueValidationException;
import com.ixderix.rf.exceptions.validation.ColorValidationException;
import com.ixderix.rf.exceptions.validation.DateMapperValidationException;
import com.ixderix.rf.exceptions.validation.LabelValidationException;
import com.ixderix.rf.exceptions.validation.NameValidationException;
import com.ixderix.rf.exceptions.validation.SeriesValueValidationException;
import com.ixderix.rf.filters.DynamicFiltersHelper;
import com.ixderix.rf.filters.number.NumberSearchHelper;
import com.ixderix.rf.filters.text.TextSearchHelper;
import com.ixderix.rf.helpers.FieldsHelper;
import com.ixderix.rf.helpers.LicensingHelper;
import com.ixderix.rf.helpers.PermissionsHelper;
import com.ixderix.rf.plugin.RichPluginsService;
import com.ixderix.rf.plugin.rfsdd.ServiceDeskDashboards;
import com.ixderix.rf.query.BaseQuery;
import com.ixderix.rf.query.JqlQuery;
import com.ixderix.rf.query.JqlValidationMode;
import com.ixderix.rf.query.QueryHelper;
import com.ixderix.rf.query.QuickFilterClause;
import com.ixderix.rf.query.SeriesFilterClause;
import com.ixderix.rf.query.ValidJqlHelper;
import com.ixderix.rf.query.ValueFilterClause;
import com.ixderix.rf.query.WorkingQuery;
import com.ixderix.rf.query.split.SplitClauseUnion;
import com.ixderix.rf.stats.base.BaseValKey;
import com.ixderix.rf.stats.base.BaseValsHelper;
import com.ixderix.rf.stats.base.BaseValue;
import com.ixderix.rf.stats.base.DisplayFormat;
import com.ixderix.rf.stats.base.RatioBaseValue;
import com.ixderix.rf.stats.base.TotalType;
import com.ixderix.rf.stats.base.ValueSource;
import com.ixderix.rf.stats.base.ValueType;
import com.ixderix.rf.stats.date.ComputedDateMapper;
import com.ixderix.rf.stats.date.DateMapper;
import com.ixderix.rf.stats.date.DateMappersHelper;
import com.ixderix.rf.stats.date.SlaTermsDateMapper;
import com.ixderix.rf.stats.date.WorklogTermsDateMapper;
import com.ixderix.rf.stats.series.AxisType;
import com.ixderix.rf.stats.series.SeriesValsHelper;
import com.ixderix.rf.stats.series.SeriesValue;
import com.ixderix.rf.stats.series.SlaFieldSeriesValue;
import com.ixderix.rf.stats.series.StatValSeriesValue;
import com.ixderix.rf.stats.vals.CustomStatVal;
import com.ixderix.rf.stats.vals.display.DisplayKey;
import com.ixderix.rf.util.Perf;
import com.ixderix.rf.util.Utils;
import com.ixderix.rf.util.data.TimedValidation;
import com.ixderix.rf.util.data.ValidClause;
import com.ixderix.rf.util.data.ValidColor;
import com.ixderix.rf.util.data.ValidDescription;
import com.ixderix.rf.util.data.ValidLabel;
import com.ixderix.rf.util.data.ValidName;
import com.ixderix.rf.util.func.ThrowingFunction;
import com.ixderix.rf.util.i18n.Msg;
import com.ixderix.rf.util.rest.RequestCtx;
import com.ixderix.rf.web.rest.base.BaseValidator;

import java.time.Duration;
import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;
import org.slf4j.Logger;

/**
 * The base class supplies the shared state used here but not declared here: ctx with the acting
 * user, the errors collection keyed by preference name, the error helper, and the JQL, query and
 * search request helpers.
 */
public final class ConfigValidator extends BaseValidator<ConfigValidator> {

    private static final Logger log = Utils.getLogger(ConfigValidator.class);
    /**
     * Passed as the limit to every full filter, queue, custom value and series check. The check
     * happens only after validation has finished, so it never stops slow work; it only turns a
     * result that took longer than this into a timeout error.
     */
    private static final Duration JQL_VALIDATION_TIMEOUT = Duration.ofSeconds(50);
    private final UserManager userManager;
    private final DateMappersHelper dateSearchHelper;
    private final BaseValsHelper baseValsHelper;
    private final SeriesValsHelper seriesValueHelper;
    private final RichPluginsService pluginsService;

    /**
     * Hands the shared helpers to the base class and keeps only the five that this class alone
     * uses.
     */
    public ConfigValidator(
        RequestCtx ctx,
        LicensingHelper licensingHelper,
        RichFiltersManager richFiltersManager,
        QrfSearchRequestManager searchRequestManager,
        PermissionsHelper permissionsHelper,
        UserManager userManager,
        DateMappersHelper dateSearchHelper,
        TextSearchHelper textSearchHelper,
        NumberSearchHelper numberSearchHelper,
        BaseValsHelper baseValsHelper,
        SeriesValsHelper seriesValueHelper,
        FieldsHelper fieldsHelper,
        ValidJqlHelper jqlHelper,
        DynamicFiltersHelper filtersHelper,
        QueryHelper queryHelper,
        RichPluginsService pluginsService
    ) {
        // @formatter:off
        super(log, ctx, licensingHelper, richFiltersManager, searchRequestManager,
            permissionsHelper, jqlHelper, fieldsHelper, textSearchHelper, numberSearchHelper,
            filtersHelper, queryHelper
        );
        // @formatter:on
        this.userManager = userManager;
        this.dateSearchHelper = dateSearchHelper;
        this.baseValsHelper = baseValsHelper;
        this.seriesValueHelper = seriesValueHelper;
        this.pluginsService = pluginsService;
    }

    /* ------------------------------------------------------------------------------------------ */
    // SMART FILTER
    /* ------------------------------------------------------------------------------------------ */

    @Nullable
    public ValidColor validateColor(String prefName, @Nullable String in) {
        // The input is trimmed before both checks, so a null or blank value is reported as missing
        // rather than invalid. The pattern must match the whole trimmed string, because matches()
        // is used and not find(). Any MsgException is caught here, which is broader than the label
        // and name checks.
        try {
            var color = StringUtils.trimToNull(in);
            if (null == color) {
                throw ColorValidationException.missingColor();
            } else if ( ! ValidColor.COLOR_PATTERN.matcher(color).matches()) {
                throw ColorValidationException.invalidColor(color);
            } else {
                return ValidColor.of(color);
            }
        } catch (MsgException e) {
            return error(prefName, e);
        }
    }

    @Nullable
    public ValidLabel validateLabel(String prefName, @Nullable String in) {
        // The length limit applies to the trimmed text, so "  ab  " counts as 2 characters. Only
        // LabelValidationException is caught; any other exception propagates to the caller.
        try {
            var label = StringUtils.trimToNull(in);
            if (null == label) {
                throw LabelValidationException.missingLabel();
            } else if (label.length() > ValidLabel.MAX_LENGTH) {
                throw LabelValidationException.labelTooLong(ValidLabel.MAX_LENGTH, label.length());
            } else {
                return ValidLabel.of(label);
            }
        } catch (LabelValidationException e) {
            return error(prefName, e);
        }
    }

    @Nullable
    public ValidName validateName(String prefName, @Nullable String in) {
        // Same steps as the label check, with its own limit and exception type; blank input
        // becomes the missing-name error.
        try {
            var name = StringUtils.trimToNull(in);
            if (null == name) {
                throw NameValidationException.missingName();
            } else if (name.length() > ValidName.MAX_LENGTH) {
                throw NameValidationException.nameTooLong(ValidName.MAX_LENGTH, name.length());
            } else {
                return ValidName.of(name);
            }
        } catch (NameValidationException e) {
            return error(prefName, e);
        }
    }

    @Nullable
    public ValidDescription validateDescription(String prefName, @Nullable String in) {
        // Null means no description and yields NONE without error. Blank but non-null input is
        // different: "   " is trimmed to "" and becomes ValidDescription.of(""), and the length
        // limit is measured after trimming.
        if (in == null) {
            return ValidDescription.NONE;
        }
        var desc = StringUtils.trimToEmpty(in);
        if (desc.length() <= ValidDescription.MAX_LENGTH) {
            return ValidDescription.of(desc);
        } else {
            return error(prefName, Msg.text("com.ixderix.qrf.error.invalid.desc.max-len",
                ValidDescription.MAX_LENGTH, desc.length()));
        }
    }

    /* ------------------------------------------------------------------------------------------ */
    // SERVICE DESK QUEUE
    /* ------------------------------------------------------------------------------------------ */

    @Nullable
    public SearchRequest validateJiraFilter(String prefName, @Nullable Long in) {
        // The filter id is required. The lookup runs as the request user, and a null result is
        // reported as the filter not being found.
        if (null == in) {
            return error(prefName, Msg.of("com.ixderix.qrf.error.required.jira-filter"));
        }
        var searchRequest = searchRequestManager.getSearchRequestById(ctx.user, in);
        if (null != searchRequest) {
            return searchRequest;
        } else {
            return error(prefName, Msg.of("com.ixderix.qrf.exception.nse.jira-filter"));
        }
    }

    @Nullable
    public BaseQuery validateJiraFilterQuery(String prefName, SearchRequest in) {
        try {
            // Builds the base query of an already resolved filter for the request user. Only
            // BaseQueryValidationException is turned into a field error here; anything else
            // propagates.
            return queryHelper.getBaseQuery(in, ctx.user);
        } catch (BaseQueryValidationException e) {
            return error(prefName, e);
        }
    }

    @Nullable
    @SuppressWarnings({"ConstantConditions", "java:S4449"})
    public Set<ApplicationUser> validateUsers(String prefName, @Nullable Set<String> in) {
        // A null set means the field was not sent and returns null with no error. An empty set is
        // different: the loop is skipped, admins stays empty and the no-admins error is reported.
        // The loop stops at the first unknown user name, so later names are never looked up. The
        // LinkedHashSet keeps the input order and holds each resolved user only once.
        if (null == in) {
            return null;
        }
        var admins = new LinkedHashSet<ApplicationUser>();
        for (var userName : in) {
            var appUser = userManager.getUserByName(userName);
            if (null != appUser) {
                admins.add(appUser);
            } else {
                return error(prefName, Msg.text("com.ixderix.qrf.error.invalid.username", userName));
            }
        }
        if (admins.isEmpty()) {
            return error(prefName, Msg.of("com.ixderix.qrf.error.invalid.no-admins"));
        }
        return admins;
    }

    @Nullable
    public QuickFilterClause validateFilterClauseSyntax(String prefName, @Nullable String in) {
        // Syntax only, with no timing and no timeout, so this is the cheap check for a quick
        // filter clause.
        return validateClauseSyntax(prefName, in, queryHelper::getQuickFilterClause);
    }

    /** Validate Filter JQL, with automatic timeout handling. */
    @SuppressWarnings("java:S4449")
    public TimedValidation<QuickFilterClause> validateFilterClauseFully(String prefName, @Nullable String in) {
        // Full check of the quick filter clause for the request user. A run longer than
        // JQL_VALIDATION_TIMEOUT becomes an error even when the clause itself is valid.
        return validateClauseTimed(prefName, in, queryHelper::getQuickFilterClause, JQL_VALIDATION_TIMEOUT);
    }

    /* ------------------------------------------------------------------------------------------ */
    // CUSTOM VALUE
    /* ------------------------------------------------------------------------------------------ */

    @Nullable
    public TagTypes validateTagTypes(String prefName, boolean hasColors, boolean hasLabels) {
        // At least one of the two flags must be set. Both set gives COLORS_AND_LABELS, one set
        // gives the matching single type, and neither gives a required-field error.
        if (hasColors) {
            if (hasLabels) {
                return TagTypes.COLORS_AND_LABELS;
            } else {
                return TagTypes.COLORS;
            }
        } else if (hasLabels) {
            return TagTypes.LABELS;
        }
        return error(prefName, Msg.of("com.ixderix.qrf.error.required.tag-type"));
    }

    @Nullable
    public BaseValue validateCustomValueBase(String prefName, @Nullable String in) {
        // Only null counts as missing here; any other string, blank included, goes to the parser,
        // and parse errors are reported under prefName.
        if (null == in) {
            return error(prefName, Msg.of("com.ixderix.qrf.error.required.custom-value.base"));
        }
        try {
            return baseValsHelper.parseBaseValue(in, ctx.user);
        } catch (MsgException e) {
            return error(prefName, e);
        }
    }

    @Nullable
    public BaseValue validateCustomValueBase(String basePrefName, String startPrefName, String endPrefName,
        @Nullable String baseField, @Nullable String startField, @Nullable Boolean nowIfStartMissing,
        @Nullable String endField, @Nullable Boolean nowIfEndMissing) {
        // The checks run in a fixed order: base, start and end must be present, then start and end
        // must differ, all before any parsing. A start equal to the end is reported on the end
        // field.
        if (null == baseField) {
            return error(basePrefName, Msg.of("com.ixderix.qrf.error.required.custom-value.base"));
        }
        if (null == startField) {
            return error(startPrefName, Msg.of("com.ixderix.qrf.error.required.custom-value.start"));
        }
        if (null == endField) {
            return error(endPrefName, Msg.of("com.ixderix.qrf.error.required.custom-value.end"));
        }
        if (startField.equals(endField)) {
            return error(endPrefName, Msg.of("com.ixderix.qrf.error.invalid.start-equals-end"));
        }

        try {
            // Each boundary may carry a suffix that tells the parser to use the current time when
            // the field is empty. The three parts are joined with colons into one key, so base
            // "b", start "created" with nowIfStartMissing true, and end "NOW" give
            // "b:created.NOW:NOW".
            var start = getBoundaryDateKey(startField, nowIfStartMissing);
            var end = getBoundaryDateKey(endField, nowIfEndMissing);
            var in = baseField + ":" + start + ":" + end;
            return baseValsHelper.parseBaseValue(in, ctx.user);
        } catch (MsgException e) {
            // Parse failures are all reported on the base field, even when the start or end part
            // was at fault.
            return error(basePrefName, e);
        }
    }

    /**
     * The literal NOW is returned unchanged and never gets the suffix. A null flag counts as
     * false, so "due" with null gives "due".
     */
    private String getBoundaryDateKey(String field, @Nullable Boolean nowIfEmpty) {
        if (field.equals("NOW")) {
            return "NOW";
        }
        return field + (Boolean.TRUE.equals(nowIfEmpty) ? ".NOW" : "");
    }

    @Nullable
    public TotalType validateCustomValueTotal(String prefName, @Nullable String in, @Nullable BaseValue base) {
        // Null and blank both lead to the required-total error. The base may be null when its own
        // check failed, and parseKey receives it as is.
        if (null != in && ! StringUtils.isBlank(in)) {
            try {
                return TotalType.parseKey(in, base);
            } catch (MsgException e) {
                return error(prefName, e);
            }
        }
        return error(prefName, Msg.of("com.ixderix.qrf.error.required.custom-value.total"));
    }

    @Nullable
    public DisplayKey validateCustomValueDisplay(String prefName, @Nullable String in) {
        // Unlike the total, the display key is optional: null or blank input returns null with no
        // error recorded. Only non-blank text that DisplayKey.parse rejects gives an error.
        if (null != in && ! StringUtils.isBlank(in)) {
            var key = DisplayKey.parse(in).orElse(null);
            if (null == key) {
                return error(prefName, Msg.text("com.ixderix.qrf.error.invalid.base-value.display-key", in));
            }
            return key;
        }
        return null;
    }

    @Nullable
    public DisplayKey validateCustomRatioDecimalDisplay(String prefName, @Nullable String in) {
        if (null != in && ! StringUtils.isBlank(in)) {
            // Any input containing "max" is rejected before a format is built. Other input is
            // first turned into a decimal format string with createDecimalFormat(in, false) and
            // only then parsed as a display key, so both steps must succeed.
            if (in.contains("max")) {
                return error(prefName, Msg.text("com.ixderix.qrf.error.invalid.custom-ratio.decimals", in));
            }
            var key = DisplayKey.parse(DisplayKey.createDecimalFormat(in, false)).orElse(null);
            if (null == key) {
                return error(prefName, Msg.text("com.ixderix.qrf.error.invalid.custom-ratio.decimals", in));
            }
            return key;
        }
        return null;
    }

    /* ------------------------------------------------------------------------------------------ */
    // JQL Validation
    /* ------------------------------------------------------------------------------------------ */

    @SuppressWarnings("java:S4449")
    @Nullable
    public WorkingQuery validateQueueQuerySyntax(String prefName, @Nullable String in) {
        // Syntax-only queue query check. A null query is not an error: validateQuery converts
        // JqlQuery.EMPTY instead.
        return validateQuery(prefName, in, JqlValidationMode.SYNTAX, queryHelper::getQueueQuery);
    }

    public TimedValidation<WorkingQuery> validateQueueQueryFully(String prefName, @Nullable String in) {
        // Passing true selects FULL mode, which asks the JQL helper to also check the query
        // length.
        return validateQueryTimed(prefName, in, true, queryHelper::getQueueQuery, JQL_VALIDATION_TIMEOUT);
    }

    public TimedValidation<WorkingQuery> validateQueueQueryNoTimeout(String prefName, @Nullable String queryJql,
        @Nullable String validateLength) {
        // Only the exact string "true" turns on the length check; null, "TRUE" or anything else
        // selects FULL_NO_LENGTH. With a null limit the run is still timed, but it never becomes a
        // timeout error.
        var doValidateLength = "true".equals(validateLength);
        return validateQueryTimed(prefName, queryJql, doValidateLength, queryHelper::getQueueQuery, null);
    }

    @SuppressWarnings("java:S4449")
    @Nullable
    public final ValueFilterClause validateCustomValueClauseSyntax(String prefName, @Nullable String in) {
        // Syntax-only check of a custom value clause, with no timing.
        return validateClauseSyntax(prefName, in, queryHelper::getValueFilterClause);
    }

    /** Validate Custom Value clause JQL, with automatic timeout handling. */
    @SuppressWarnings("java:S4449")
    public final TimedValidation<ValueFilterClause> validateCustomValueClauseFully(String prefName, @Nullable String in) {
        // Full check of a custom value clause, limited by JQL_VALIDATION_TIMEOUT.
        return validateClauseTimed(prefName, in, queryHelper::getValueFilterClause, JQL_VALIDATION_TIMEOUT);
    }

    /* ------------------------------------------------------------------------------------------ */
    // TIME SERIES
    /* ------------------------------------------------------------------------------------------ */

    @Nullable
    public DateMapper validateSeriesType(String prefName, @Nullable String in) {
        // Null or blank input is reported as the required series type. Otherwise the trimmed key
        // is parsed for the request user; plugin and date mapper failures both become field
        // errors.
        var key = StringUtils.trimToNull(in);
        if (null == key) {
            return error(prefName, Msg.of("com.ixderix.qrf.error.required.time-series.series"));
        }
        try {
            return dateSearchHelper.parseDateMapper(key, ctx.user);
        } catch (RichPluginException | DateMapperValidationException e) {
            return error(prefName, e);
        }
    }

    @Nullable
    public SeriesValue validateSeriesValue(String prefName, @Nullable String in, RichFilterDef richFilter, @Nullable DateMapper dateMapper) {
        // Parses the series value, then checks that it fits the date mapper. A null mapper, for
        // example when the series type failed its own check, skips every compatibility rule and
        // returns the parsed value.
        var key = StringUtils.trimToNull(in);
        if (null == key) {
            return error(prefName, Msg.of("com.ixderix.qrf.error.required.time-series.value"));
        }
        try {
            var seriesValue = seriesValueHelper.parseSeriesVal(key, richFilter, ctx.user);
            // Check Date Mapper SLA-only status vs SLA series-value...
            if (null == dateMapper) {
                return seriesValue;
            }
            // SLA field values need an SLA terms mapper, and stat values must not use one. Each
            // mismatch has its own message.
            if (seriesValue instanceof SlaFieldSeriesValue && ! (dateMapper instanceof SlaTermsDateMapper)) {
                return error(prefName, Msg.of("com.ixderix.qrf.error.invalid.series-val.sla-only"));
            }
            if (seriesValue instanceof StatValSeriesValue && dateMapper instanceof SlaTermsDateMapper) {
                return error(prefName, Msg.of("com.ixderix.qrf.error.invalid.series-val.not-sla"));
            }
            // Computed mappers take only issue-count or numeric axes, and never a request feedback
            // stat value.
            if (dateMapper instanceof ComputedDateMapper) {
                if ( ! seriesValue.getAxisType().equals(AxisType.ISSUE_COUNT) &&
                     ! seriesValue.getAxisType().equals(AxisType.NUMERIC)) {
                    return error(prefName, Msg.of("com.ixderix.qrf.error.invalid.series-val.not-computed"));
                }
                if (seriesValue instanceof StatValSeriesValue && ((StatValSeriesValue) seriesValue).getStatVal().getValueType() == ValueType.REQUEST_FEEDBACK) {
                    return error(prefName, Msg.of("com.ixderix.qrf.error.invalid.series-val.not-computed"));
                }
            }
            // From here on only stat values backed by a custom value need more checks. Every other
            // series value that reached this point is accepted.
            if ( ! (seriesValue instanceof StatValSeriesValue) || ! (((StatValSeriesValue) seriesValue).getStatVal() instanceof CustomStatVal)) {
                return seriesValue;
            }
            // With a computed mapper, a custom value whose base is not the issue count must total
            // by sum. Its base must also come from an issue field or issue entity, and this source
            // rule applies to the issue-count base too.
            if (dateMapper instanceof ComputedDateMapper) {
                var cv = ((CustomStatVal) ((StatValSeriesValue) seriesValue).getStatVal()).getCustomValue();
                var baseValue = cv.getBaseValue();
                if ( ! baseValue.equals(BaseValue.ISSUE_COUNT) && ! cv.getTotalType().equals(TotalType.TOTAL_SUM)) {
                    return error(prefName, Msg.text("com.ixderix.qrf.error.invalid.series-val.computed.cv.not-sum", cv.getLabel()));
                }
                if (! baseValue.getValueSource().equals(ValueSource.ISSUE_FIELD) && ! baseValue.getValueSource().equals(ValueSource.ISSUE_ENTITY)) {
                    return error(prefName, Msg.of("com.ixderix.qrf.error.invalid.series-val.not-computed"));
                }
            }
            // Any mapper other than the worklog terms one accepts the value here. A worklog mapper
            // further needs the custom value's base to come from a worklog attribute, or the
            // not-worklog error is reported.
            if ( ! (dateMapper instanceof WorklogTermsDateMapper)) {
                return seriesValue;
            }
            var cv = ((CustomStatVal) ((StatValSeriesValue) seriesValue).getStatVal()).getCustomValue();
            if (cv.getBaseValue().getValueSource().equals(ValueSource.WORKLOG_ATTR)) {
                return seriesValue;
            }
            return error(prefName, Msg.of("com.ixderix.qrf.error.invalid.series-val.not-worklog"));
        } catch (RichPluginException | SeriesValueValidationException e) {
            return error(prefName, e);
        }
    }

    @SuppressWarnings("java:S4449")
    @Nullable
    public SeriesFilterClause validateSeriesClauseSyntax(String prefName, @Nullable String in) {
        // Syntax-only check of a series clause, with no timing.
        return validateClauseSyntax(prefName, in, queryHelper::getSeriesFilterClause);
    }

    /** Validate Series clause JQL, with automatic timeout handling. */
    @SuppressWarnings("java:S4449")
    public TimedValidation<SeriesFilterClause> validateSeriesClauseFully(String prefName, @Nullable String in) {
        // Full check of a series clause, limited by JQL_VALIDATION_TIMEOUT.
        return validateClauseTimed(prefName, in, queryHelper::getSeriesFilterClause, JQL_VALIDATION_TIMEOUT);
    }

    /** Validate JQL clause, with no timeout handling. */
    public TimedValidation<SplitClauseUnion> validateJqlClauseNoTimeout(String prefName, @Nullable String jqlString) {
        // Uses the quick filter converter with full validation and a null limit, so the elapsed
        // time is reported but can never cause a timeout error.
        return validateClauseTimed(prefName, jqlString, queryHelper::getQuickFilterClause, null);
    }

    /* ------------------------------------------------------------------------------------------ */
    // INTERNAL
    /* ------------------------------------------------------------------------------------------ */

    @Nullable
    private <T extends SplitClauseUnion> T validateClause(String prefName, @Nullable String inputJql,
        JqlValidationMode validationMode,
        ThrowingFunction<ValidClause, T, MsgException> clauseConverter) {
        // Runs the chosen JQL helper check inside Perf.get, whose label is built by a supplier
        // from the mode and the input. The converter then builds the typed clause. A MsgException
        // from either step becomes a field error under prefName. Only SYNTAX and FULL are handled;
        // any other mode throws AssertionError, which is not caught here.
        try {
            ValidClause jqlClause = Perf.get(() -> validationMode + ": " + inputJql, () -> {
                switch (validationMode) {
                    case SYNTAX:
                        return jqlHelper.validateClauseSyntax(inputJql);
                    case FULL:
                        return jqlHelper.validateClauseFully(inputJql, ctx.user);
                    default:
                        throw new AssertionError(validationMode);
                }
            });
            return clauseConverter.apply(jqlClause);
        } catch (MsgException e) {
            return error(prefName, e);
        }
    }

    @SuppressWarnings("ConstantConditions")
    @Nullable
    private <T extends SplitClauseUnion> T validateQuery(String prefName, @Nullable String inputJql,
        JqlValidationMode mode,
        ThrowingFunction<JqlQuery, T, MsgException> queryConverter) {
        try {
            // Null input is not validated at all: the converter receives JqlQuery.EMPTY, so a
            // missing query counts as an empty one and not as an error.
            if (inputJql == null) {
                return queryConverter.apply(JqlQuery.EMPTY);
            }
            JqlQuery jqlQuery = Perf.get(() -> mode + ": " + inputJql, () -> {
                switch (mode) {
                    case SYNTAX:
                        return jqlHelper.validateQuerySyntax(inputJql);
                    case FULL:
                    case FULL_NO_LENGTH:
                        // FULL and FULL_NO_LENGTH share one call; the last argument is true only
                        // for FULL, so the length check is the only thing that differs between the
                        // two.
                        return jqlHelper.validateQueryFully(inputJql, ctx.user, mode == JqlValidationMode.FULL);
                    default:
                        throw new AssertionError(mode);
                }
            });
            return queryConverter.apply(jqlQuery);
        } catch (MsgException e) {
            return error(prefName, e);
        }
    }

    private <T extends SplitClauseUnion> TimedValidation<T> validateQueryTimed(String prefName, @Nullable String in,
        boolean isNewQuery,
        ThrowingFunction<@NonNull JqlQuery, @NonNull T, MsgException> converter,
        @Nullable Duration timeoutLimit) {
        // The clock starts before validation, so the measured time covers both the JQL check and
        // the conversion.
        var startNanos = System.nanoTime();
        // isNewQuery chooses between FULL with a length check and FULL_NO_LENGTH; syntax mode
        // cannot be reached through this wrapper.
        var result = validateQuery(prefName, in, isNewQuery ? JqlValidationMode.FULL : JqlValidationMode.FULL_NO_LENGTH, converter);
        return getTimedValidation(prefName, in, timeoutLimit, startNanos, result);
    }

    @Nullable
    private <T extends SplitClauseUnion> T validateClauseSyntax(String prefName, @Nullable String in,
        ThrowingFunction<ValidClause, T, MsgException> converter) {
        return validateClause(prefName, in, JqlValidationMode.SYNTAX, converter);
    }

    private <T extends SplitClauseUnion> TimedValidation<T> validateClauseTimed(String prefName, @Nullable String in,
        ThrowingFunction<@NonNull ValidClause, @NonNull T, MsgException> converter,
        @Nullable Duration timeoutLimit) {
        // Clause version of the timed wrapper: it always validates in FULL mode and measures the
        // whole validateClause call.
        var startNanos = System.nanoTime();
        var result = validateClause(prefName, in, JqlValidationMode.FULL, converter);
        return getTimedValidation(prefName, in, timeoutLimit, startNanos, result);
    }

    private <T extends SplitClauseUnion> TimedValidation<T> getTimedValidation(String prefName, @Nullable String in,
        @Nullable Duration timeoutLimit, long startNanos, @Nullable T result) {
        // The timeout error is added only when a limit was given, no error is already recorded
        // under prefName, and the elapsed time is strictly greater than the limit. A validation
        // that has already failed keeps its own message.
        var span = Duration.ofNanos(System.nanoTime() - startNanos);
        var spanMillis = span.toMillis();
        if (null != timeoutLimit && errors.hasNoFieldError(prefName) && span.compareTo(timeoutLimit) > 0) {
            // getSeconds truncates, so a run of 50.7 s against the 50 s limit reports 50 seconds.
            // A span of one second or less is reported in milliseconds.
            var seconds = span.getSeconds();
            Msg message;
            if (seconds > 1) {
                message = Msg.text("com.ixderix.qrf.admin.common.msg.validate-jql.timeout.seconds", seconds);
            } else {
                message = Msg.text("com.ixderix.qrf.admin.common.msg.validate-jql.timeout.millis", spanMillis);
            }
            errors.addError(prefName, message);
        }
        // Any field error under prefName wins over the result, whether it came from this run, from
        // the timeout, or from an earlier check that used the same name. Both outcomes carry the
        // input and the elapsed milliseconds, for example 50700 for the run above.
        var error = errors.getFieldError(prefName);
        if (null != error) {
            return TimedValidation.error(in, error, spanMillis);
        } else {
            return TimedValidation.result(in, result, spanMillis);
        }
    }

    /* ------------------------------------------------------------------------------------------ */
    // QUICK VIEW
    /* ------------------------------------------------------------------------------------------ */

    @Nullable
    public SpecialColumnType validateSpecialColumn(String specialColId) {
        // Errors here always use the fixed key "specialColumnTypeId", not a caller-supplied
        // preference name. A null id would throw NullPointerException from the String switch, and
        // that is not handled here.
        try {
            switch (specialColId) {
                case "satisfaction-date": {
                    // Both satisfaction columns need the Service Desk dashboards state to pass
                    // validate(), and the matching feedback function must be present. If the
                    // function is absent, the error names the plugin and the column.
                    var sdd = pluginsService.getServiceDeskDashboardsState().validate();
                    if (sdd.getRequestFeedbackDateFunc().isPresent()) {
                        return SpecialColumnType.SATISFACTION_DATE;
                    } else {
                        return error("specialColumnTypeId", Msg.text("com.ixderix.qrf.exception.special-column.not-supported",
                            sdd.getPluginName(), specialColId));
                    }
                }
                case "satisfaction-comment": {
                    var sdd = pluginsService.getServiceDeskDashboardsState().validate();
                    if (sdd.getRequestFeedbackCommentFunc().isPresent()) {
                        return SpecialColumnType.SATISFACTION_COMMENT;
                    } else {
                        return error("specialColumnTypeId", Msg.text("com.ixderix.qrf.exception.special-column.not-supported",
                            sdd.getPluginName(), specialColId));
                    }
                }
                // The last-comment column needs no plugin and is always accepted.
                case "lastcomment": {
                    return SpecialColumnType.LAST_COMMENT;
                }
                default:
                    return error("specialColumnTypeId", Msg.text("com.ixderix.qrf.exception.special-column.unrecognized",
                        specialColId));
            }
        } catch (RichPluginException e) {
            // A plugin failure in either satisfaction case, for example from validate(), is
            // recorded with the exception's own message.
            return error("specialColumnTypeId", e.getMsg());
        }
    }

    /* ------------------------------------------------------------------------------------------ */
    // CUSTOM RATIOS
    /* ------------------------------------------------------------------------------------------ */

    @Nullable
    public RatioBaseValue validateCustomRatioNumBase(String prefName, @Nullable String in) {
        // The numerator is parsed with a null constant, so it cannot take a constant value part
        // the way the denominator can.
        if (null == in) {
            return error(prefName, Msg.of("com.ixderix.qrf.error.required.custom-ratio.num.base"));
        }
        try {
            return baseValsHelper.parseRatioBaseValue(in, null, ctx.user);
        } catch (MsgException e) {
            return error(prefName, e);
        }

    }

    @Nullable
    public RatioBaseValue validateCustomRatioDenomBase(String prefName, String constantPrefName, @Nullable String denomBase,
        @Nullable String denomConstant, RatioBaseValue numBase) {
        // After parsing, the denominator is accepted when it is a constant, when it is marked the
        // same as the numerator, or when its value type equals the numerator's. Anything else gets
        // the different-base error.
        if (null == denomBase) {
            return error(prefName, Msg.of("com.ixderix.qrf.error.required.custom-ratio.denom.base"));
        }
        try {
            var denom = baseValsHelper.parseRatioBaseValue(denomBase, denomConstant, ctx.user);
            if (denom.getValueType() == ValueType.CONSTANT
                || denom.isSameAsNumerator()
                || denom.getValueType() == numBase.getValueType()) {
                return denom;
            }
            return error(prefName, Msg.of("com.ixderix.qrf.error.required.custom-ratio.denom.different.base"));
        } catch (MsgException e) {
            // A failed constant is reported under constantPrefName so that the message points at
            // the constant input. Every other parse failure is reported under prefName.
            if (e instanceof BaseValueValidationException.ConstantValidationException) {
                return error(constantPrefName, e);
            }
            return error(prefName, e);
        }
    }

    @Nullable
    public RatioBaseValue validateCustomRatioDenomBase(String prefName, String constantPrefName,
        @Nullable String denomBase, @Nullable RatioBaseValue numBase) {
        // This overload needs the parsed numerator; a null numerator, for example after the
        // numerator check failed, gives the unknown-numerator error before the denominator is
        // read.
        if (numBase == null) {
            return error(prefName, Msg.of("com.ixderix.qrf.error.required.custom-ratio.denom.unknown-num-base"));
        }
        // A denominator that starts with the constant key is split on colons. Exactly two parts,
        // such as "<constant key>:2.5", give the key and the constant "2.5". One part, or three
        // parts as in "<constant key>:1:2", falls through, and the whole string goes on as the
        // base with a null constant.
        if (denomBase != null && denomBase.startsWith(BaseValKey.CONSTANT.keyString)) {
            var parts = denomBase.split(":");
            if (parts.length == 2) {
                return validateCustomRatioDenomBase(prefName, constantPrefName, parts[0], parts[1], numBase);
            }
        }
        return validateCustomRatioDenomBase(prefName, constantPrefName, denomBase, null, numBase);
    }

    public @Nullable DisplayFormat validateCustomRatioFormat(String prefName, @Nullable String displayFormatKey) {
        // An unknown or null key records an error and returns the helper's result. String.valueOf
        // makes a null key appear as "null" in the message.
        return DisplayFormat
            .optParseKey(displayFormatKey)
            .orElseGet(() -> error(prefName, Msg.text("com.ixderix.qrf.admin.rf.custom-ratios.dialog.field.invalid.display-format",
                String.valueOf(displayFormatKey))));
    }

}
