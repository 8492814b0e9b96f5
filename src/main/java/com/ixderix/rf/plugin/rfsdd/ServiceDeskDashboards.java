/*
 * Declares what the rest of the code may ask of the Service Desk dashboards integration: plugin
 * identity, SLA field and index details, duration formatters, organization and request type
 * lookups, and request feedback accessors. Almost every accessor returns an Optional, so callers
 * must handle a capability the installed plugin does not supply. Many results are functions or
 * predicates to be applied later rather than plain values. The feature key constants name
 * configurable features. ServiceDeskDashboardsAvailable combines them with
 * RichPluginKey.RF_SERVICE_DESK when building statistic keys.
 */
package com.ixderix.rf.plugin.rfsdd;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.query.operand.FunctionOperand;
import com.ixderix.rf.plugin.DebugTimingInfo;
import com.ixderix.rf.plugin.RichFeatureKey;
import com.ixderix.rf.plugin.rfsdd.sla.SlaDurationFormat;
import com.ixderix.rf.plugin.rfsdd.sla.SlaLuceneFields;
import com.ixderix.rf.util.i18n.Msg;

import java.time.ZonedDateTime;
import java.util.Date;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiFunction;
import java.util.function.BiPredicate;
import java.util.function.Function;
import java.util.function.Predicate;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * RF: Dashboard for Service Desk plugin API.
 */
public interface ServiceDeskDashboards {
    /** Organization name resolution feature. **/
    public static final RichFeatureKey ORGANIZATIONS_FEATURE = new RichFeatureKey("org");

    /** Request type feature for the global context. **/
    public static final RichFeatureKey REQTYPE_GLOBAL_FEATURE = new RichFeatureKey("gcreq");
    /** Request type feature for the project context. **/
    public static final RichFeatureKey REQTYPE_PROJECT_FEATURE = new RichFeatureKey("pcreq");

    /**
     * ServiceDeskDashboardsAvailable uses this key to place every debug timing value and group key
     * under the Service Desk plugin, for example a value key "index_time" becomes a plugin key for
     * RF_SERVICE_DESK, this feature and "index_time".
     */
    public static final RichFeatureKey DEBUG_FEATURE = new RichFeatureKey("debug");

    /** Configuration feature for the optional Request Feedback field. **/
    public static final RichFeatureKey REQUEST_FEEDBACK_FEATURE = new RichFeatureKey("request_feedback");


    /** @c.gd.plugin rfsdd.getPluginName */
    public Msg getPluginName();
    /** @c.gd.plugin rfsdd.getPluginVersion */
    public Optional<String> getPluginVersion();

    /** @c.gd.plugin rfsdd.getSlaIndexField */
    public Optional<CustomField> getSlaIndexField();
    /** @c.gd.plugin rfsdd.getSlaFieldPredicate */
    public Optional<Predicate<@NonNull Field>> getSlaFieldPredicate();
    /** @c.gd.plugin rfsdd.getSlaLuceneFields */
    public Optional<SlaLuceneFields> getSlaLuceneFields();
    /** @c.gd.plugin rfsdd.getSlaDurationShortFormat */
    public Optional<SlaDurationFormat> getSlaDurationShortFormat();
    /** @c.gd.plugin rfsdd.getSlaDurationLongFormat */
    public Optional<SlaDurationFormat> getSlaDurationLongFormat();
    /** @c.gd.plugin rfsdd.getSlaDateOperandFunction */
    public Optional<BiFunction<@NonNull CustomField, @NonNull ZonedDateTime, @NonNull FunctionOperand>> getSlaDateOperandFunction(
            String typeKey);

    /** @c.gd.plugin rfsdd.getRequestParticipantsSearcherModuleKey */
    public Optional<String> getRequestParticipantsSearcherModuleKey();

    /** @c.gd.plugin rfsdd.getOrganizationSearcherModuleKey */
    public Optional<String> getOrganizationSearcherModuleKey();
    /** @c.gd.plugin rfsdd.getOrganizationNameFunc */
    public Optional<BiFunction<@NonNull Integer, @Nullable ApplicationUser, @Nullable String>> getOrganizationNameFunc();

    /** @c.gd.plugin rfsdd.getRequestTypeSearcherModuleKey */
    public Optional<String> getRequestTypeSearcherModuleKey();
    /** @c.gd.plugin rfsdd.getRequestTypeNameFunc */
    public Optional<Function<@NonNull String, @Nullable String>> getRequestTypeNameFunc();
    /** @c.gd.plugin rfsdd.getRequestTypeInfoFunc */
    public Optional<Function<@NonNull String, @Nullable Map<@NonNull String, @NonNull String>>> getRequestTypeInfoFunc();
    /** @c.gd.plugin rfsdd.isRequestTypePrettyJqlAllowed */
    public boolean isRequestTypePrettyJqlAllowed();

    /** @Computed */
    public Optional<SlaDatesHandler> getSlaDatesHandler();

    /** @c.gd.plugin rfsdd.getDebugTimingInfo @computed */
    public Optional<DebugTimingInfo> getDebugTimingInfo();

    /** @c.gd.plugin rfsdd.getRequestFeedbackModuleKey */
    public Optional<String> getRequestFeedbackModuleKey();
    /** @c.gd.plugin rfsdd.getRequestFeedbackFunc */
    public Optional<Function<CustomField, Function<@NonNull Issue, @Nullable Number>>> getRequestFeedbackFunc();
    /** @c.gd.plugin rfsdd.getRequestFeedbackLuceneField */
    public Optional<String> getRequestFeedbackLuceneField(@NonNull CustomField customField);
    /** @c.gd.plugin rfsdd.getIsUserProjectAgentPred */
    public Optional<BiPredicate<@NonNull ApplicationUser, @Nullable Project>> getIsUserProjectAgentPred();
    /** @c.gd.plugin rfsdd.getRequestFeedbackCommentFunc */
    public Optional<BiFunction<@NonNull Issue, @Nullable ApplicationUser, @Nullable String>> getRequestFeedbackCommentFunc();
    /** @c.gd.plugin rfsdd.getRequestFeedbackDateFunc */
    public Optional<Function<Issue, @Nullable Date>> getRequestFeedbackDateFunc();
}
