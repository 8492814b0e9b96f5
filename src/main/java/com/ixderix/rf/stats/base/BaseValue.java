/*
 * Describes one measurable quantity that statistics are built from: a key, value type, source,
 * label, the totals it permits with an optional default, a per-issue function yielding a Number, a
 * display format, and optionally a field and custom-duration date boundaries. Static factories
 * build each variant and pass through chained convenience constructors into the eleven-argument
 * constructor, which asserts that the default is among the allowed totals and that they hold no
 * duplicates. Callers read per-issue numbers through getIssueValue. Equality and hashing use only
 * the key, so two instances with the same key but different functions or labels count as equal.
 */
package com.ixderix.rf.stats.base;

import static com.ixderix.rf.plugin.RichPluginKey.RF_SERVICE_DESK;
import static com.ixderix.rf.plugin.rfsdd.ServiceDeskDashboards.REQUEST_FEEDBACK_FEATURE;
import static com.ixderix.rf.util.Immutable.immutableList;
import static com.ixderix.rf.util.Immutable.immutableListCopy;
import static com.ixderix.rf.util.Utils.nn;
import static com.ixderix.rf.util.i18n.Msg.fieldName;
import static com.ixderix.rf.util.i18n.Msg.text;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.issue.fields.NavigableField;
import com.atlassian.jira.util.JiraDurationUtils.DurationFormatter;
import com.google.common.collect.ImmutableList;
import com.ixderix.rf.plugin.rfttd.attr.WorklogAttribute;
import com.ixderix.rf.stats.series.AxisType;
import com.ixderix.rf.stats.vals.CustomDurationHelper.DurationDateBoundary;
import com.ixderix.rf.stats.vals.StatValFormat;
import com.ixderix.rf.stats.vals.worklog.WorklogAttrValueMapper;
import com.ixderix.rf.util.Immutable;
import com.ixderix.rf.util.ReflectionToString;
import com.ixderix.rf.util.i18n.Msg;

import java.sql.Timestamp;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Predicate;

import org.apache.commons.lang3.NotImplementedException;
import org.eclipse.jdt.annotation.Nullable;

public final class BaseValue extends ReflectionToString {
    private static final Msg ISSUE_COUNT_LABEL = Msg.of("com.ixderix.qrf.base-vals.issue-count.label");
    private static final Msg ISSUE_AGE_LABEL = Msg.of("com.ixderix.qrf.base-vals.issue-age.label");
    private static final Msg ISSUE_CUSTOM_AGE_LABEL = Msg.of("com.ixderix.qrf.base-vals.custom-issue-age.label");
    
    /**
     * Every issue contributes 1, so TOTAL_COUNT, which is both the default and the only allowed
     * total, comes out as the number of issues.
     */
    public static final BaseValue ISSUE_COUNT = new BaseValue(
        BaseValKey.ISSUE_COUNT,
        ValueType.ENTITY_COUNT,
        ValueSource.ISSUE_ENTITY,
        ISSUE_COUNT_LABEL,
        TotalType.TOTAL_COUNT,
        issue -> 1L,
        StatValFormat.forIntegers());
    
    /**
     * Shared by the numeric and time-tracking field factories, which default to TOTAL_SUM from
     * this list.
     */
    private static final ImmutableList<TotalType> ISSUE_FIELD_TOTALS = immutableList(
        TotalType.TOTAL_SUM,
        TotalType.ISSUE_AVG,
        TotalType.MIN_VALUE,
        TotalType.MAX_VALUE);
    
    /**
     * Leaves out TOTAL_SUM, so request-feedback values can only be averaged or reduced to a
     * minimum or maximum.
     */
    private static final ImmutableList<TotalType> ISSUE_FIELD_AVG = immutableList(
        TotalType.ISSUE_AVG,
        TotalType.MIN_VALUE,
        TotalType.MAX_VALUE);
    
    /**
     * Uses the NavigableField constructor, so the label comes from the field's name and the field
     * is also exposed through optField.
     */
    public static BaseValue issueNumberField(
        NavigableField field,
        Function<Issue, ? extends @Nullable Number> issueValueFunc)
    {
        return new BaseValue(
            BaseValKey.issueField(field),
            ValueType.NUMERIC_VAL,
            ValueSource.ISSUE_FIELD,
            field,
            TotalType.TOTAL_SUM,
            ISSUE_FIELD_TOTALS,
            issueValueFunc,
            StatValFormat.forNumbers());
    }
    
    /**
     * Same shape as issueNumberField, but typed TIME_TRACKING and formatted with the given
     * duration formatter.
     */
    public static BaseValue issueTimeTrackingField(
        NavigableField field,
        Function<Issue, ? extends @Nullable Long> issueValueFunc,
        DurationFormatter durationFormatter)
    {
        return new BaseValue(
            BaseValKey.issueField(field),
            ValueType.TIME_TRACKING,
            ValueSource.ISSUE_FIELD,
            field,
            TotalType.TOTAL_SUM,
            ISSUE_FIELD_TOTALS,
            issueValueFunc,
            StatValFormat.forTimeTracking(durationFormatter));
    }
    
    /**
     * Passes the field's name as a Msg, which selects the single-total constructor: optField stays
     * empty and SIGMA_SUM is both the default and the only allowed total.
     */
    public static BaseValue aggregateTimeTrackingField(
        NavigableField field,
        Function<Issue, ? extends @Nullable Long> issueValueFunc,
        DurationFormatter durationFormatter)
    {
        return new BaseValue(
            BaseValKey.issueField(field),
            ValueType.TIME_TRACKING,
            ValueSource.ISSUE_FIELD,
            fieldName(field),
            TotalType.SIGMA_SUM,
            issueValueFunc,
            StatValFormat.forTimeTracking(durationFormatter));
    }
    
    /**
     * Value type and formatter both come from the mapper; the label is a message built around the
     * attribute's name.
     */
    public static BaseValue worklogAttr(
        WorklogAttribute attr,
        WorklogAttrValueMapper mapper)
    {
        StatValFormat format = StatValFormat.forFormatter(mapper.getValueFormatter());
        return new BaseValue(
            BaseValKey.worklogAttr(attr),
            mapper.getValueType(),
            ValueSource.WORKLOG_ATTR,
            text(
                "com.ixderix.qrf.plugin.rfttd.worklog-attr.base-value.name",
                attr.getWorklogAttrName()),
            TotalType.TOTAL_SUM,
            // Worklog attribute values are not computed per issue
            issue -> {
                // Calling getIssueValue on a worklog-attribute value throws, with the attribute
                // and the issue in the message.
                throw new NotImplementedException(attr + " @ " + issue);
            },
            format);
    }
    
    /**
     * The key is the field key nested under the service-desk plugin feature key, so it differs
     * from a plain issueField key for the same field.
     */
    public static BaseValue requestFeedback(
        NavigableField field,
        Function<Issue, Number> requestFeedbackFunction)
    {
        return new BaseValue(
            BaseValKey.plugin(
                RF_SERVICE_DESK,
                REQUEST_FEEDBACK_FEATURE,
                BaseValKey.issueField(field)),
            ValueType.REQUEST_FEEDBACK,
            ValueSource.ISSUE_FIELD,
            field,
            TotalType.ISSUE_AVG,
            ISSUE_FIELD_AVG,
            requestFeedbackFunction,
            StatValFormat.forRating());
    }
    
    /**
     * Yields milliseconds from creation to resolution. For example, created at 1,000 and resolved
     * at 86,401,000 gives 86,400,000, shown as one day by the days format.
     */
    public static BaseValue issueAgeValue(Predicate<Issue> hasResolutionField) {
        return new BaseValue(
            BaseValKey.ISSUE_AGE,
            ValueType.TIME_DURATION,
            ValueSource.ISSUE_ENTITY,
            ISSUE_AGE_LABEL,
            TotalType.ISSUE_AVG,
            immutableList(
                TotalType.TOTAL_SUM,
                TotalType.ISSUE_AVG,
                TotalType.MIN_VALUE,
                TotalType.MAX_VALUE),
            issue -> {
                Timestamp createdDate = issue.getCreated();
                // An issue without a creation date has no age and contributes null.
                if (null == createdDate)
                {
                    return null;
                }
                // The predicate is checked first, so the resolution date is read only when the
                // issue has a resolution field; otherwise the issue is treated as unresolved.
                Timestamp resolvedDate =
                    hasResolutionField.test(issue) ? issue.getResolutionDate() : null;
                if (null == resolvedDate)
                {
                    // Unresolved issues are measured against the current clock, so repeated calls
                    // on the same issue return growing values.
                    return System.currentTimeMillis() - createdDate.getTime();
                }
                else
                {
                    return resolvedDate.getTime() - createdDate.getTime();
                }
            },
            StatValFormat.forDurationDays());
    }
    
    /**
     * Template holding the type, source, label and totals shared by custom durations; its
     * per-issue function always returns null. customIssueAgeValue copies its settings.
     */
    public static BaseValue customIssueAgeInfo() {
        return new BaseValue(
            BaseValKey.CUSTOM_ISSUE_DURATION,
            ValueType.TIME_DURATION,
            ValueSource.ISSUE_ENTITY,
            ISSUE_CUSTOM_AGE_LABEL,
            TotalType.ISSUE_AVG,
            immutableList(
                TotalType.TOTAL_SUM,
                TotalType.ISSUE_AVG,
                TotalType.MIN_VALUE,
                TotalType.MAX_VALUE),
            issue -> null,
            StatValFormat.forDurationDays());
    }
    
    /**
     * Takes the type, source, label and totals from customIssueAgeInfo and adds the caller's key
     * and both date boundaries; the field stays empty.
     */
    public static BaseValue customIssueAgeValue(
        BaseValKey key,
        DurationDateBoundary startDateMapper,
        DurationDateBoundary endDateMapper)
    {
        BaseValue baseValueBase = customIssueAgeInfo();
        return new BaseValue(
            key,
            baseValueBase.type,
            baseValueBase.source,
            baseValueBase.name,
            baseValueBase.defaultTotalType,
            baseValueBase.allowedTotalTypes,
            issue -> {
                // getIssueValue must not be called on a custom-duration value, because this
                // function always throws.
                throw new NotImplementedException(
                    "Implementation of custom duration is done using collectors, this code block should not be reached");
            },
            StatValFormat.forDurationDays(),
            Optional.<NavigableField> empty(),
            Optional.of(startDateMapper),
            Optional.of(endDateMapper));
    }
    
    /**
     * Label names both fields. Issues failing the predicate give null; otherwise a missing part is
     * skipped, e.g. spent 3600 and estimate null gives 3600, both null gives null, 3600 and 1800
     * give 5400.
     */
    public static BaseValue estimatedTotalTimeValue(
        Predicate<Issue> hasTimeTrackingFields,
        Field timeSpent,
        Field remainingEstimate,
        DurationFormatter durationFormatter)
    {
        Msg label =
            text("com.ixderix.qrf.base-vals.estimated-total-time.label",
                fieldName(timeSpent),
                fieldName(remainingEstimate));
        return new BaseValue(
            BaseValKey.ESTIMATED_TOTAL_TIME,
            ValueType.TIME_TRACKING,
            ValueSource.ISSUE_ENTITY,
            label,
            TotalType.TOTAL_SUM,
            immutableList(
                TotalType.TOTAL_SUM,
                TotalType.ISSUE_AVG,
                TotalType.MIN_VALUE,
                TotalType.MAX_VALUE),
            issue -> {
                if (false == hasTimeTrackingFields.test(issue))
                {
                    return null;
                }
                Long issueTimeSpent = issue.getTimeSpent();
                Long issueRemainingEstimate = issue.getEstimate();
                if (null == issueTimeSpent)
                {
                    return issueRemainingEstimate;
                }
                else if (null == issueRemainingEstimate)
                {
                    return issueTimeSpent;
                }
                else
                {
                    return issueTimeSpent + issueRemainingEstimate;
                }
            },
            StatValFormat.forTimeTracking(durationFormatter));
    }
    
    /**
     * Sole input to equals and hashCode.
     */
    private final BaseValKey key;
    private final ValueType type;
    private final ValueSource source;
    private final Msg name;
    /**
     * Empty only when the eleven-argument constructor is called with an empty value; every factory
     * here supplies a default.
     */
    private final Optional<TotalType> defaultTotalType;
    private final List<TotalType> allowedTotalTypes;
    private final Function<Issue, ? extends @Nullable Number> issueValueFunc;
    private final StatValFormat format;
    private final Optional<NavigableField> field;
    /**
     * Both boundaries are present only for values built by customIssueAgeValue and empty
     * everywhere else.
     */
    private final Optional<DurationDateBoundary> startDateBoundary;
    private final Optional<DurationDateBoundary> endDateBoundary;
    
    protected BaseValue(
        BaseValKey key,
        ValueType type,
        ValueSource source,
        Msg name,
        Optional<TotalType> defaultTotalType,
        List<TotalType> allowedTotalTypes,
        Function<Issue, ? extends @Nullable Number> issueValueFunc,
        StatValFormat format,
        Optional<NavigableField> field,
        Optional<DurationDateBoundary> startDateBoundary,
        Optional<DurationDateBoundary> endDateBoundary)
    {
        this.key = key;
        this.type = type;
        this.source = source;
        this.name = name;
        this.defaultTotalType = defaultTotalType;
        this.field = field;
        this.allowedTotalTypes = immutableListCopy(allowedTotalTypes);
        this.issueValueFunc = issueValueFunc;
        this.format = format;
        this.startDateBoundary = startDateBoundary;
        this.endDateBoundary = endDateBoundary;
        // Only enforced when assertions are enabled; an empty default passes because orElse(true)
        // skips the check.
        assert nn(defaultTotalType.map(allowedTotalTypes::contains).orElse(true)) : this;
        // Duplicates are detected by comparing the size with the distinct count, e.g. [TOTAL_SUM,
        // TOTAL_SUM] gives 2 against 1 and fails.
        assert allowedTotalTypes.size() == allowedTotalTypes.stream().distinct().count() : this;
    }
    
    /**
     * Derives the label from the field's name and records the field.
     */
    protected BaseValue(
        BaseValKey key,
        ValueType type,
        ValueSource source,
        NavigableField field,
        TotalType defaultTotalType,
        List<TotalType> allowedTotalTypes,
        Function<Issue, ? extends @Nullable Number> issueValueFunc,
        StatValFormat format)
    {
        this(key,
            type,
            source,
            fieldName(field),
            Optional.of(defaultTotalType),
            allowedTotalTypes,
            issueValueFunc,
            format,
            Optional.of(field));
    }
    
    /**
     * For values with a Msg label and no field.
     */
    protected BaseValue(
        BaseValKey key,
        ValueType type,
        ValueSource source,
        Msg name,
        TotalType defaultTotalType,
        List<TotalType> allowedTotalTypes,
        Function<Issue, ? extends @Nullable Number> issueValueFunc,
        StatValFormat format)
    {
        this(key,
            type,
            source,
            name,
            Optional.of(defaultTotalType),
            allowedTotalTypes,
            issueValueFunc,
            format,
            Optional.empty());
    }
    
    /**
     * The single total becomes both the default and the only allowed total.
     */
    protected BaseValue(
        BaseValKey key,
        ValueType type,
        ValueSource source,
        Msg name,
        TotalType uniqueTotalType,
        Function<Issue, ? extends @Nullable Number> issueValueFunc,
        StatValFormat format)
    {
        this(key,
            type,
            source,
            name,
            Optional.of(uniqueTotalType),
            Immutable.immutableList(uniqueTotalType),
            issueValueFunc,
            format,
            Optional.empty());
    }
    
    /**
     * For values without date boundaries.
     */
    protected BaseValue(
        BaseValKey key,
        ValueType type,
        ValueSource source,
        Msg name,
        Optional<TotalType> defaultTotalType,
        List<TotalType> allowedTotalTypes,
        Function<Issue, ? extends @Nullable Number> issueValueFunc,
        StatValFormat format,
        Optional<NavigableField> field)
    {
        this(key,
            type,
            source,
            name,
            defaultTotalType,
            allowedTotalTypes,
            issueValueFunc,
            format,
            field,
            Optional.empty(),
            Optional.empty());
    }
    
    public final BaseValKey getKey() {
        return key;
    }
    
    public final ValueType getValueType() {
        return type;
    }
    
    public final ValueSource getValueSource() {
        return source;
    }
    
    /**
     * Computed from this value on each call rather than stored.
     */
    public final AxisType getAxisType() {
        return AxisType.forBaseValue(this);
    }
    
    public final Msg getName() {
        return name;
    }
    
    public final Optional<TotalType> optDefaultTotalType() {
        return defaultTotalType;
    }
    
    public final List<TotalType> getAllowedTotalTypes() {
        return allowedTotalTypes;
    }
    
    /**
     * May return null when an issue has no value, and throws for worklog-attribute and
     * custom-duration values.
     */
    public @Nullable Number getIssueValue(Issue issue) {
        return issueValueFunc.apply(issue);
    }
    
    public StatValFormat getFormat() {
        return format;
    }
    
    public Optional<NavigableField> optField() {
        return field;
    }
    
    public Optional<DurationDateBoundary> optStartDateBoundary() {
        return startDateBoundary;
    }
    
    public Optional<DurationDateBoundary> optEndDateBoundary() {
        return endDateBoundary;
    }
    
    /**
     * Compares keys only; type, label, function and format are ignored.
     */
    @Override
    public final boolean equals(@Nullable Object obj) {
        if (this == obj) {
            return true;
        }
        else if (obj instanceof BaseValue) {
            BaseValue other = (BaseValue) obj;
            return getKey().equals(other.getKey());
        }
        return false;
    }
    
    @Override
    public final int hashCode() {
        // Matches equals by hashing the key alone.
        return getKey().hashCode();
    }
    
}
