/*
 * Builds support data: it exports rich filters together with the Jira search request each one
 * points at, and it describes the custom fields behind statistic keys. exportDashboardSupportJson
 * drives the flow. It calls exportRichFilter for each id. For each statistic key it resolves a
 * field key with getFieldName and then looks that field up three times for its display name, field
 * details and searcher details. Results go into two maps keyed by the input ids and keys.
 */
package com.ixderix.rf.web.rest.service;

import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.plugin.spring.scanner.annotation.Profile;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.ixderix.rf.config.filters.RichFilterDef;
import com.ixderix.rf.config.manage.QrfSearchRequestManager;
import com.ixderix.rf.config.manage.RichFiltersManager;
import com.ixderix.rf.exceptions.missing.NoSuchRichFilterException;
import com.ixderix.rf.stats.vals.FormulaKey;
import com.ixderix.rf.stats.vals.StatValKey;
import com.ixderix.rf.util.Immutable;
import com.ixderix.rf.util.Utils;
import com.ixderix.rf.util.rest.RequestCtx;
import com.ixderix.rf.web.rest.beans.rf.RichFilterOutputBean;
import com.ixderix.rf.web.rest.beans.rf.SupportDataOutputBean;
import com.ixderix.rf.web.rest.beans.rf.SupportFieldInfo;
import com.ixderix.rf.web.rest.beans.rf.SupportJsonInputBean;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jdt.annotation.Nullable;
import org.springframework.beans.factory.annotation.Autowired;

@JiraComponent
@Profile("jira")
public final class SupportDataService
{
	private final RichFiltersManager richFiltersManager;
	private final QrfSearchRequestManager searchRequestManager;
	private final RichFilterHelper richFilterHelper;
	private final CustomFieldManager customFieldManager;
	
	@Autowired
	public SupportDataService(RichFiltersManager richFiltersManager, QrfSearchRequestManager searchRequestManager,
			RichFilterHelper richFilterHelper, CustomFieldManager customFieldManager)
	{
		super();
		this.richFiltersManager = richFiltersManager;
		this.searchRequestManager = searchRequestManager;
		this.richFilterHelper = richFilterHelper;
		this.customFieldManager = customFieldManager;
	}
	
	/**
	 * Loads the rich filter for the request's user, then the Jira search request it references,
	 * and builds the bean with the context marked as a support request. A
	 * NoSuchRichFilterException from the lookup is passed on to the caller.
	 */
	public RichFilterOutputBean exportRichFilter(Long richFilterId, RequestCtx ctx) throws NoSuchRichFilterException
	{
		final RichFilterDef richFilter = richFiltersManager.getRichFilter(richFilterId, ctx.user);
		final SearchRequest searchRequest = searchRequestManager.getSearchRequestById(ctx.user, richFilter.getJiraFilterId());
		
		return richFilterHelper.makeRichFilterBean(richFilter, searchRequest,
				ctx.withFlag(RequestCtx.RequestFlag.SUPPORT_REQUEST));
	}
	
	public SupportDataOutputBean exportDashboardSupportJson(SupportJsonInputBean inputBean, RequestCtx ctx)
	{
		// Values are either a RichFilterOutputBean or, for an id that could not be exported, an
		// id-and-error map, hence Object.
		Map<Long, Object> richFilters = new HashMap<>();
		Map<String, SupportDataOutputBean.SupportJsonInfoPair> statValInfos = new HashMap<>();
		
		for(Long richFilterId: inputBean.richFilterIds)
		{
			try
			{
				richFilters.put(richFilterId, exportRichFilter(richFilterId, ctx));
			}
			catch(NoSuchRichFilterException e)
			{
				// One missing filter does not abort the export; its entry carries the exception's
				// message rendered for this request's context.
				richFilters.put(richFilterId, Immutable.immutableMap("id", richFilterId, "error", e.getMsg().get(ctx)));
			}
		}
		
		// Stat value keys and stat type keys are handled the same way and share one map, so a key
		// found in both lists keeps the entry from the later stat type loop.
		for(String statValKey: inputBean.statValKeys)
		{
			final String customFieldKey = getFieldName(statValKey);
			statValInfos.put(statValKey, new SupportDataOutputBean.SupportJsonInfoPair(
					customFieldKey,
					getFieldsDisplayName(customFieldKey),
					getFieldInfos(customFieldKey, ctx),
					getSearcherInfos(customFieldKey, ctx)));
		}
		
		for(String statValKey: inputBean.statTypeKeys)
		{
			final String customFieldKey = getFieldName(statValKey);
			statValInfos.put(statValKey, new SupportDataOutputBean.SupportJsonInfoPair(
					customFieldKey,
					getFieldsDisplayName(customFieldKey),
					getFieldInfos(customFieldKey, ctx),
					getSearcherInfos(customFieldKey, ctx)));
		}
		
		return new SupportDataOutputBean(richFilters, statValInfos);
	}
	
	/**
	 * Turns a statistic key into a custom field key. If StatValKey.parse accepts the string, it
	 * takes the keyString of the sigma value when there is one, or else of the parsed key itself,
	 * and then unwraps a formula around it to its field name. A string that does not parse is
	 * returned unchanged.
	 */
	private static String getFieldName(String fullFieldName)
	{
		return Utils.nn(StatValKey.parse(fullFieldName) // StatVal/StatType has prefix
				.map(key -> Utils.nn(key.getSigmaVal().orElse(key)).keyString) // get actual value for SigmaVal/StatType
				.map(key -> FormulaKey.getFieldName(key).orElse(key)) // unwrap formulas, if present
				.orElse(fullFieldName));
	}
	
	/**
	 * This helper and the two below each fetch the custom field by key again and hand it to
	 * SupportFieldInfo; all three results are nullable.
	 */
	private @Nullable String getFieldsDisplayName(String fieldName)
	{
		return SupportFieldInfo.getFieldsDisplayName(customFieldManager.getCustomFieldObject(fieldName));
	}
	
	public @Nullable SupportFieldInfo getFieldInfos(String fieldName, RequestCtx ctx)
	{
		return SupportFieldInfo.getFieldInfos(customFieldManager.getCustomFieldObject(fieldName), ctx);
	}
	
	public @Nullable SupportFieldInfo getSearcherInfos(String fieldName, RequestCtx ctx)
	{
		return SupportFieldInfo.getSearcherInfos(customFieldManager.getCustomFieldObject(fieldName), ctx);
	}
}
