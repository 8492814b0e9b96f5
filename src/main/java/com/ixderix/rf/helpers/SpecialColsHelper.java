/*
 * Reports whether a special view column can be offered. The last-comment column always can, while
 * the two satisfaction columns need a valid Service Desk dashboards state that supplies the
 * matching feedback function.
 */
package com.ixderix.rf.helpers;

import com.atlassian.plugin.spring.scanner.annotation.Profile;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.ixderix.rf.config.filters.view.SpecialColumnType;
import com.ixderix.rf.plugin.RichPluginsService;

import org.springframework.beans.factory.annotation.Autowired;

@JiraComponent
@Profile(value = {"jira"})
public class SpecialColsHelper {
	private final RichPluginsService pluginsService;

	@Autowired
	public SpecialColsHelper(final RichPluginsService _pluginsService) {
		this.pluginsService = _pluginsService;
	}

	public boolean isSpecialColumnAvailable(final SpecialColumnType _columnType) {
		switch (_columnType) {
		case LAST_COMMENT: {
			return true;
		}
		case SATISFACTION_DATE: {
			// An invalid state and a missing feedback-date function both give false.
			return this.pluginsService.getServiceDeskDashboardsState().valid()
					.map(sdd -> sdd.getRequestFeedbackDateFunc().isPresent())
					.orElse(false);
		}
		case SATISFACTION_COMMENT: {
			return this.pluginsService.getServiceDeskDashboardsState().valid()
					.map(sdd -> sdd.getRequestFeedbackCommentFunc().isPresent())
					.orElse(false);
		}
		// An enum constant added without a matching case here fails with an AssertionError.
		default:
			throw new AssertionError(_columnType);
		}
	}
}
