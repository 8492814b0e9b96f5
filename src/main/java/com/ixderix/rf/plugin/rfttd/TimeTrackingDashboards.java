package com.ixderix.rf.plugin.rfttd;

import com.ixderix.rf.plugin.DebugTimingInfo;
import com.ixderix.rf.plugin.RichFeatureKey;
import com.ixderix.rf.plugin.rfttd.attr.WorklogAttrKey;
import com.ixderix.rf.util.i18n.Msg;

import java.util.Map;
import java.util.Optional;

import org.eclipse.jdt.annotation.DefaultLocation;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.NonNullByDefault;

/** Provides access to plug-in specific Rich Feature implementations. */
@NonNullByDefault(DefaultLocation.RETURN_TYPE)
public interface TimeTrackingDashboards {

	/** Rich feature key of the worklog timesheet extensions. */
	@NonNull RichFeatureKey WORKLOGS_FEATURE = new RichFeatureKey("worklog");

	/** Rich feature key of the worklog-specific plug-in debug information. */
	@NonNull RichFeatureKey DEBUG_FEATURE = new RichFeatureKey("debug");

	/** @return the plug-in name */
	Msg getPluginName();

	/** @return the plug-in version, if available */
	Optional<String> getPluginVersion();

	/** @return a handler for worklog-related queries */
	Optional<WorklogQueryHandler> getWorklogQueryHandler();

	/** @return worklog permission settings */
	WorklogPermissionType getWorklogPermissionType();

	/** @return the worklog attributes info by key */
	Map<@NonNull WorklogAttrKey, @NonNull WorklogAttrInfo> getWorklogAttrsInfo();

	/** @return statistics information */
	Optional<WorklogIssueStatsInfo> getWorklogStatsInfo();

	/** @return the worklog index validator, if available */
	Optional<WorklogIndexValidator> getWorklogIndexValidator();

	/** @return debug timing information, if available */
	Optional<DebugTimingInfo> getDebugTimingInfo();
}
