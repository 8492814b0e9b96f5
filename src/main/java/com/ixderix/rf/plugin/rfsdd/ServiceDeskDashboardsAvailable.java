/*
 * Implements the dashboards interface for an enabled plugin by reading capabilities out of a
 * loosely typed parameter map supplied at construction. Each accessor looks up one fixed key,
 * checks the runtime type with instanceof and casts it. A missing or wrongly typed entry therefore
 * gives an empty Optional rather than an error, but generic casts are unchecked and a wrong
 * argument or result type only fails when the returned function is applied. Licence state is read
 * from the map afresh on every valid() or validate() call. The SLA dates handler and debug timing
 * info are each built lazily, once, through memoizing suppliers.
 */
package com.ixderix.rf.plugin.rfsdd;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.PluginState;
import com.atlassian.query.operand.FunctionOperand;
import com.ixderix.rf.exceptions.plugin.RichPluginException;
import com.ixderix.rf.exceptions.plugin.RichPluginLicenceException;
import com.ixderix.rf.plugin.DebugTimingInfo;
import com.ixderix.rf.plugin.RichPluginKey;
import com.ixderix.rf.plugin.rfsdd.sla.SlaDurationFormat;
import com.ixderix.rf.plugin.rfsdd.sla.SlaLuceneFields;
import com.ixderix.rf.stats.vals.StatValKey;
import com.ixderix.rf.util.ReflectionToString;
import com.ixderix.rf.util.Utils;
import com.ixderix.rf.util.func.Func;
import com.ixderix.rf.util.func.MemoizingSupplier;
import com.ixderix.rf.util.i18n.Msg;

import java.lang.reflect.InvocationTargetException;
import java.time.ZonedDateTime;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.TimeZone;
import java.util.function.BiFunction;
import java.util.function.BiPredicate;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;
import org.slf4j.Logger;

/**
 * RF: Dashboard for Service Desk plugin API.
 *
 * Calls the implementation module to get the additional functions we need.
 *
 * @c.gd.plugin rfsdd
 */
final class ServiceDeskDashboardsAvailable extends ReflectionToString
        implements ServiceDeskDashboardsState, ServiceDeskDashboards {
    /**
     * Used only to record rejected debug timing configuration at debug level.
     */
    private static final Logger log = Utils.getLogger(ServiceDeskDashboardsAvailable.class);

    private final Msg pluginName;
    private final Optional<String> pluginVersion;

    // c.gd.plugin parameters.map
    private final Map<String, ?> parameters;

    /**
     * Built on first call to getSlaDatesHandler() and reused afterwards, including when the result
     * is empty.
     */
    private final MemoizingSupplier<@NonNull Optional<SlaDatesHandler>> slaDatesHandler;

    /**
     * Built on first call to getDebugTimingInfo(); a rejected configuration is cached as empty and
     * not reread.
     */
    private final MemoizingSupplier<@NonNull Optional<DebugTimingInfo>> debugTimingInfo;

    /**
     * Optional.of rejects a null version with a NullPointerException, so callers must pass one.
     * The memoizers only capture method references here and compute nothing yet.
     */
    public ServiceDeskDashboardsAvailable(final Msg pluginName, final String version,
            final Map<String, ?> parameters) {
        this.pluginName = pluginName;
        this.pluginVersion = Optional.of(version);
        this.parameters = parameters;
        this.slaDatesHandler = Func.memoize(this::initSlaDatesHandler);
        this.debugTimingInfo = Func.memoize(this::initDebugTimingInfo);
    }

    @Override
    public Msg getPluginName() {
        return this.pluginName;
    }

    @Override
    public Optional<String> getPluginVersion() {
        return this.pluginVersion;
    }

    @Override
    public Optional<PluginState> getPluginState() {
        // Reported as ENABLED unconditionally; licence problems surface through valid() and
        // validate() instead.
        return Optional.of(PluginState.ENABLED);
    }

    /**
     * Yields a key only when the entry is a Supplier whose result is a non-blank String. A missing
     * entry, a non-Supplier, a null, a non-String or a blank result all mean no error. The
     * supplier runs on each call, so a licence change takes effect without rebuilding this object.
     */
    private @Nullable String errorKey() {
        /* @c.gd.plugin license error check */
        final Object errorChecker = this.parameters.get("license-error-key-supplier");

        if (errorChecker instanceof Supplier) {
            final Object errorObj = ((Supplier<?>) errorChecker).get();
            if (errorObj instanceof String) {
                final String errorKey = (String) errorObj;
                if (StringUtils.isNotBlank(errorKey)) {
                    return errorKey;
                }
            }
        }
        return null;
    }

    @Override
    public Optional<ServiceDeskDashboards> valid() {
        // Any error key, licence-related or not, makes this state unusable.
        if (null == errorKey()) {
            return Optional.of(this);
        }
        return Optional.empty();
    }

    @Override
    public ServiceDeskDashboards validate() throws RichPluginException {
        // Example: a supplier returning "license.error.expired" gives RichPluginLicenceException,
        // "plugin.broken" gives RichPluginException, and "  " returns this.
        final String errorKey = errorKey();
        if (null == errorKey) {
            return this;
        } else if (errorKey.startsWith("license.error.")) {
            throw new RichPluginLicenceException(errorKey, getPluginName());
        }
        throw new RichPluginException(errorKey, getPluginName());
    }

    @Override
    public Optional<CustomField> getSlaIndexField() {
        // c.gd.plugin parameters:sla-index-field
        return Optional.ofNullable(this.parameters.get("sla-index-field")) //
                .filter(CustomField.class::isInstance) //
                .map(CustomField.class::cast);
    }

    @Override
    public Optional<Predicate<@NonNull Field>> getSlaFieldPredicate() {
        // c.gd.plugin parameters:sla-field-type-module-key
        return Optional.ofNullable(this.parameters.get("sla-field-type-module-key")) //
                .filter(String.class::isInstance).map(String.class::cast) //
                .map(cfTypeKey -> ((final Field field) -> {
                    if (field instanceof CustomField) {
                        final CustomField customField = (CustomField) field;
                        return cfTypeKey.equals(customField.getCustomFieldType().getKey());
                    }
                    return false;
                }));
    }

    @Override
    public Optional<SlaDurationFormat> getSlaDurationShortFormat() {
        // c.gd.plugin parameters:sla-duration-formatter-short
        return Optional.ofNullable(this.parameters.get("sla-duration-formatter-short")) //
                .filter(BiFunction.class::isInstance) //
                .map(formatter -> {
                    // The unchecked cast trusts the plugin's generic types. The method reference
                    // then adapts the BiFunction to the SlaDurationFormat functional interface.
                    final BiFunction<Long, @Nullable ApplicationUser, @NonNull String> func = //
                            (BiFunction<Long, @Nullable ApplicationUser, @NonNull String>) formatter;
                    return func::apply;
                });
    }

    @Override
    public Optional<SlaDurationFormat> getSlaDurationLongFormat() {
        // c.gd.plugin parameters:sla-duration-formatter-long
        return Optional.ofNullable(this.parameters.get("sla-duration-formatter-long")) //
                .filter(BiFunction.class::isInstance) //
                .map(formatter -> {
                    // Same adaptation as the short format, read from the long formatter entry.
                    final BiFunction<@NonNull Long, @Nullable ApplicationUser, @NonNull String> func = //
                            (BiFunction<@NonNull Long, @Nullable ApplicationUser, @NonNull String>) formatter;
                    return func::apply;
                });
    }

    @Override
    public Optional<SlaLuceneFields> getSlaLuceneFields() {
        // c.gd.plugin parameters:sla-lucene-field-parts
        return Optional.ofNullable(this.parameters.get("sla-lucene-field-parts")) //
                .filter(Map.class::isInstance) //
                .map(map -> new SlaLuceneFields((Map) map));
    }

    @Override
    public Optional<BiFunction<@NonNull CustomField, @NonNull ZonedDateTime, @NonNull FunctionOperand>> getSlaDateOperandFunction(
            String slaDateTypeKey) {
        // The newer "sla-date-operand-func-j10:<key>" entry taking a ZonedDateTime wins. orElseGet
        // only looks up the legacy entry when it is missing or not a BiFunction, and a null from
        // the fallback becomes an empty Optional.
        final BiFunction<@NonNull CustomField, @NonNull ZonedDateTime, @NonNull FunctionOperand> func = //
                Optional.ofNullable(this.parameters.get("sla-date-operand-func-j10:" + slaDateTypeKey)) //
                .filter(BiFunction.class::isInstance) //
                .map(BiFunction.class::cast) //
                .orElseGet(() -> getLegacySlaDateOperandFunction(slaDateTypeKey));

        // c.gd.plugin parameters:sla-date-operand-func-j10
        return Optional.ofNullable(func);
    }

    private @Nullable BiFunction<@NonNull CustomField, @NonNull ZonedDateTime, @NonNull FunctionOperand> //
            getLegacySlaDateOperandFunction(final String slaDateTypeKey) {
        // Looks up "sla-date-operand-func:<key>", whose function expects a Joda DateTime, and
        // wraps it in a ZonedDateTime adapter. Returns null when absent.
        return Optional.ofNullable(this.parameters.get("sla-date-operand-func:" + slaDateTypeKey)) //
                .filter(BiFunction.class::isInstance) //
                .map(BiFunction.class::cast) //
                // Adapt legacy functions taking a Joda DateTime to ZonedDateTime.
                .<BiFunction<@NonNull CustomField, @NonNull ZonedDateTime,
                        @NonNull FunctionOperand>>map(legacy -> (f, d) -> {
                            try {
                                // Joda is reached only by reflection through this class's loader,
                                // so nothing here links against it at compile time. The zone is
                                // converted via java.util.TimeZone from the ZonedDateTime's zone
                                // id.
                                final Object dateTimeZone = getClass().getClassLoader()
                                        .loadClass("org.joda.time.DateTimeZone") //
                                        .getMethod("forTimeZone", TimeZone.class) //
                                        .invoke(null, TimeZone.getTimeZone(d.getZone()));
                                // getDeclaredConstructor needs the declared parameter types. The
                                // zone object's runtime class is a subclass of the abstract Joda
                                // zone type, hence getSuperclass(). Passing epoch milliseconds
                                // keeps the same instant.
                                final Object jodaDateTime = getClass().getClassLoader()
                                        .loadClass("org.joda.time.DateTime") //
                                        .getDeclaredConstructor(long.class, dateTimeZone.getClass().getSuperclass()) //
                                        .newInstance(d.toInstant().toEpochMilli(), dateTimeZone);
                                // The legacy result is cast to FunctionOperand; a
                                // ClassCastException here is not caught by the block below.
                                return (FunctionOperand) legacy.apply(f, jodaDateTime);
                            } catch (InstantiationException | IllegalAccessException | InvocationTargetException
                                    | NoSuchMethodException | ClassNotFoundException e) {
                                // Reflection failures surface only when the adapted function is
                                // applied, not when it is looked up, as an unchecked exception
                                // carrying the cause.
                                throw new RuntimeException(
                                        "Error invoking legacy sla-date-operand-func. " + //
                                                "Try upgrading the Rich Filters::Service Management Dashboards plugin",
                                        e);
                            }
                        }).orElse(null);
    }

    @Override
    public Optional<String> getRequestParticipantsSearcherModuleKey() {
        // c.gd.plugin parameters:request-participants-searcher-module-key
        return Optional.ofNullable(this.parameters.get("request-participants-searcher-module-key")) //
                .filter(String.class::isInstance) //
                .map(String.class::cast);
    }

    @Override
    public Optional<String> getOrganizationSearcherModuleKey() {
        // c.gd.plugin parameters:organization-searcher-module-key
        return Optional.ofNullable(this.parameters.get("organization-searcher-module-key")) //
                .filter(String.class::isInstance) //
                .map(String.class::cast);
    }

    @Override
    public Optional<BiFunction<@NonNull Integer, @Nullable ApplicationUser, @Nullable String>> getOrganizationNameFunc() {
        // c.gd.plugin parameters:organization-name-func
        return Optional.ofNullable(this.parameters.get("organization-name-func")) //
                .filter(BiFunction.class::isInstance) //
                .map(BiFunction.class::cast);
    }

    @Override
    public Optional<String> getRequestTypeSearcherModuleKey() {
        // c.gd.plugin parameters:request-type-searcher-module-key
        return Optional.ofNullable(this.parameters.get("request-type-searcher-module-key")) //
                .filter(String.class::isInstance) //
                .map(String.class::cast);
    }

    @Override
    public Optional<Function<@NonNull String, @Nullable String>> getRequestTypeNameFunc() {
        // c.gd.plugin parameters:request-type-name-func
        return Optional.ofNullable(this.parameters.get("request-type-name-func")) //
                .filter(Function.class::isInstance) //
                .map(Function.class::cast);
    }

    @Override
    public Optional<Function<@NonNull String, @Nullable Map<@NonNull String, @NonNull String>>> getRequestTypeInfoFunc() {
        // c.gd.plugin parameters:request-type-info-func
        return Optional.ofNullable(this.parameters.get("request-type-info-func")) //
                .filter(Function.class::isInstance) //
                .map(Function.class::cast);
    }

    @Override
    public boolean isRequestTypePrettyJqlAllowed() {
        // Allows turning the feature off at runtime.
        // c.gd.plugin parameters:request-type-no-pretty-jql-support
        final boolean prettyJqlForbidden = //
                Optional.ofNullable(this.parameters.get("request-type-no-pretty-jql-support")) //
                        .filter(Boolean.class::isInstance).map(Boolean.class::cast) //
                        .orElse(Boolean.FALSE);
        // A missing or non-Boolean entry counts as not forbidden, so only a Boolean TRUE entry
        // turns pretty JQL off.
        return false == prettyJqlForbidden;
    }

    @Override
    public Optional<SlaDatesHandler> getSlaDatesHandler() {
        // First call delegates to initSlaDatesHandler(); later calls return the cached Optional.
        return this.slaDatesHandler.get();
    }

    @Override
    public Optional<DebugTimingInfo> getDebugTimingInfo() {
        return this.debugTimingInfo.get();
    }

    @Override
    public Optional<String> getRequestFeedbackModuleKey() {
        // c.gd.plugin parameters:req-feedback-rating-searcher-module-key
        return Optional.ofNullable(this.parameters.get("req-feedback-rating-searcher-module-key")) //
                .filter(String.class::isInstance) //
                .map(String.class::cast);
    }

    @Override
    public Optional<Function<CustomField, Function<@NonNull Issue, @Nullable Number>>> getRequestFeedbackFunc() {
        // c.gd.plugin parameters:req-feedback-rating-func
        return Optional.ofNullable(this.parameters.get("req-feedback-rating-func")) //
                .filter(Function.class::isInstance) //
                .map(Function.class::cast);
    }

    @Override
    public Optional<String> getRequestFeedbackLuceneField(final CustomField customField) {
        // c.gd.plugin parameters:req-feedback-lucene-key
        return Optional.ofNullable(this.parameters.get("req-feedback-lucene-key")) //
                .filter(Function.class::isInstance) //
                .map(Function.class::cast) //
                .map(fn -> (String) fn.apply(customField));
    }

    @Override
    public Optional<BiPredicate<@NonNull ApplicationUser, @Nullable Project>> getIsUserProjectAgentPred() {
        // c.gd.plugin parameters:is-user-project-agent-pred
        return Optional.ofNullable(this.parameters.get("is-user-project-agent-pred")) //
                .filter(BiPredicate.class::isInstance) //
                .map(BiPredicate.class::cast);
    }

    @Override
    public Optional<BiFunction<@NonNull Issue, @Nullable ApplicationUser, @Nullable String>> getRequestFeedbackCommentFunc() {
        // c.gd.plugin parameters:req-feedback-comment-func
        return Optional.ofNullable(this.parameters.get("req-feedback-comment-func")) //
                .filter(BiFunction.class::isInstance) //
                .map(BiFunction.class::cast);
    }

    @Override
    public Optional<Function<Issue, @Nullable Date>> getRequestFeedbackDateFunc() {
        // c.gd.plugin parameters:req-feedback-date-func
        return Optional.ofNullable(this.parameters.get("req-feedback-date-func")) //
                .filter(Function.class::isInstance) //
                .map(Function.class::cast);
    }

    private Optional<SlaDatesHandler> initSlaDatesHandler() {
        // SlaDatesHandler reads back through this object's accessors; the memoizer ensures it is
        // built once.
        return SlaDatesHandler.optSlaDatesHandler(this);
    }

    /**
     * Works in two passes: first it indexes each usable value by its raw key, then it builds
     * groups that refer to values by those raw keys. Each bad entry is skipped on its own, while a
     * structural type mismatch throws a ClassCastException or NullPointerException. That exception
     * is caught, and the whole configuration is then rejected as empty.
     */
    private Optional<DebugTimingInfo> initDebugTimingInfo() {
        /* @formatter:off */
        // Structured as:
        // values: {
        //    someDtValKey: {
        //       type: "timing",
        //       lucene: somefield,
        //       index: issues,
        //       group: groupkey,
        //    }
        // },
        // groups: {
        //    groupkey: {
        //       label: "xxx",
        //       keys: [ someDtValKey, ... ]
        //    }
        // }
        /* @formatter:on */
        try {
            // c.gd.plugin parameters:debug-index-timing-data
            final Map<String, ?> debug = (Map<String, ?>) this.parameters.get("debug-index-timing-data");
            // No debug entry in the parameters means the feature is off.
            if (null == debug) {
                return Optional.empty();
            }

            final Map<String, Map<String, ?>> values = (Map<String, Map<String, ?>>) debug.get("values");
            final Map<String, Map<String, ?>> groups = (Map<String, Map<String, ?>>) debug.get("groups");

            // Both sections must be present and non-empty; values without any group could never be
            // shown.
            if (null == values || null == groups || values.isEmpty() || groups.isEmpty()) {
                return Optional.empty();
            }

            final Map<@NonNull String, DebugTimingInfo.@NonNull DebugVal> valsIndex = new HashMap<>();
            values.forEach((final String key, final Map<String, ?> data) -> {
                if (null == key || null == data) {
                    return;
                }

                // Hyphens become underscores before parsing, for example "index-time" parses as
                // "index_time". It is then namespaced under the Service Desk plugin and
                // DEBUG_FEATURE. Unparseable keys are skipped.
                final StatValKey statValKey = StatValKey.parse(key.replace('-', '_')) //
                        .map(valKey -> StatValKey //
                                .plugin(RichPluginKey.RF_SERVICE_DESK, DEBUG_FEATURE, valKey)) //
                        .orElse(null);
                if (null == statValKey) {
                    return;
                }

                // A value without a Lucene field has nothing to read, so it is dropped.
                final String luceneField = (String) data.get("lucene");
                if (null == luceneField || StringUtils.isBlank(luceneField)) {
                    return;
                }

                // The index defaults to "issues", and only the exact type "timing" marks a timing
                // value. A missing or non-String label becomes "sd:" plus the raw key, for example
                // "sd:index-time".
                final String luceneIndex = Utils.defaultIfNull((String) data.get("index"), "issues");
                final boolean isTiming = "timing".equals(data.get("type"));
                final String label = Utils.ifEmptyGet(Optional.ofNullable(data.get("label")) //
                        .filter(String.class::isInstance).map(String.class::cast), () -> "sd:" + key);
                // The group reference is optional and normalised like the value key; it is null
                // when absent, not a String or unparseable.
                final @Nullable StatValKey groupKey = Optional.ofNullable(data.get("group")) //
                        .filter(String.class::isInstance).map(String.class::cast) //
                        .map(str -> str.replace('-', '_')) //
                        .flatMap(StatValKey::parse) //
                        .map(groupValKey -> StatValKey //
                                .plugin(RichPluginKey.RF_SERVICE_DESK, DEBUG_FEATURE, groupValKey))
                        .orElse(null);

                // Indexed by the original hyphenated key, because each group's "keys" list names
                // values by that raw form.
                valsIndex.put(key,
                        new DebugTimingInfo.DebugVal(statValKey, luceneField, luceneIndex, isTiming, label, groupKey));
            });

            final Map<@NonNull StatValKey, DebugTimingInfo.@NonNull DebugGroup> grpsIndex = new HashMap<>();
            groups.forEach((final String key, final Map<String, ?> data) -> {
                if (null == key || null == data || StringUtils.isBlank(key)) {
                    return;
                }

                // The result map is keyed by the parsed key, while the DebugGroup receives the
                // plugin-namespaced key built just below.
                final StatValKey groupKey = StatValKey.parse(key.replace('-', '_')).orElse(null);
                if (null == groupKey) {
                    return;
                }
                final StatValKey statValKey = StatValKey.plugin(RichPluginKey.RF_SERVICE_DESK, DEBUG_FEATURE,
                        groupKey);

                final String label = (String) data.get("label");
                // A group needs a non-blank label and a non-empty key list, otherwise it is
                // skipped.
                final List<String> valueKeys = (List<String>) data.get("keys");
                if (null == label || null == valueKeys || StringUtils.isBlank(label) || valueKeys.isEmpty()) {
                    return;
                }

                // Keys naming unknown or rejected values are silently dropped; a group left with
                // no values is skipped below.
                final List<DebugTimingInfo.@NonNull DebugVal> vals = valueKeys.stream().map(valsIndex::get) //
                        .filter(Objects::nonNull).map(Utils::nn) //
                        .collect(Collectors.toList());

                if (vals.isEmpty()) {
                    return;
                }

                grpsIndex.put(groupKey, new DebugTimingInfo.DebugGroup(statValKey, label, vals));
            });

            // A result is produced only if at least one group survives. Values listed in no group
            // are discarded.
            if (false == grpsIndex.isEmpty()) {
                return Optional.of(new DebugTimingInfo(grpsIndex));
            }
        } catch (final ClassCastException | NullPointerException e) {
            // Invalid configuration, reject it
            log.debug("Unexpected exception loading debug data", e);
        }

        // Reached when no group survived or the configuration was rejected in the catch block.
        return Optional.empty();
    }

}
