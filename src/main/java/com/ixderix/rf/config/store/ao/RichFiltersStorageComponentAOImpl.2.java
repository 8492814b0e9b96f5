package com.ixderix.rf.config.store.ao;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.spring.scanner.annotation.Profile;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.ixderix.rf.config.filters.RichFilterDef;
import com.ixderix.rf.config.filters.impl.StoredRichFilter;
import com.ixderix.rf.config.manage.QrfSearchRequestManager;
import com.ixderix.rf.config.store.RichFiltersStorageComponent;
import com.ixderix.rf.config.store.ao.entities.CustomRatioEntity;
import com.ixderix.rf.config.store.ao.entities.CustomValueEntity;
import com.ixderix.rf.config.store.ao.entities.DynamicFilterEntity;
import com.ixderix.rf.config.store.ao.entities.RichFilterAdminEntity;
import com.ixderix.rf.config.store.ao.entities.RichFilterEntity;
import com.ixderix.rf.config.store.ao.entities.RichQueueEntity;
import com.ixderix.rf.config.store.ao.entities.RichQueueViewEntity;
import com.ixderix.rf.config.store.ao.entities.RichViewColumnEntity;
import com.ixderix.rf.config.store.ao.entities.RichViewEntity;
import com.ixderix.rf.config.store.ao.entities.SmartFilterClauseEntity;
import com.ixderix.rf.config.store.ao.entities.SmartFilterEntity;
import com.ixderix.rf.config.store.ao.entities.StaticFilterEntity;
import com.ixderix.rf.config.store.ao.entities.TimeSeriesEntity;
import com.ixderix.rf.exceptions.UnauthorizedException;
import com.ixderix.rf.exceptions.missing.NoSuchRichFilterException;
import com.ixderix.rf.helpers.PermissionsHelper;
import com.ixderix.rf.stats.vals.StatValKey;
import com.ixderix.rf.util.AcquiredClusterLock;
import com.ixderix.rf.util.Perf;
import com.ixderix.rf.util.Utils;
import com.ixderix.rf.util.data.ValidDescription;
import com.ixderix.rf.util.data.ValidName;

import java.time.Duration;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import net.java.ao.DBParam;
import net.java.ao.RawEntity;
import org.eclipse.jdt.annotation.DefaultLocation;
import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;
import org.slf4j.Logger;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

/**
 * Stores rich filters and their parts through Active Objects.
 */
@SuppressWarnings({ "null", "initialization", "unused" })
@JiraComponent
@Profile("jira")
@NonNullByDefault({ DefaultLocation.ARRAY_CONTENTS, DefaultLocation.FIELD, DefaultLocation.PARAMETER,
	DefaultLocation.RETURN_TYPE, DefaultLocation.TYPE_ARGUMENT, DefaultLocation.TYPE_BOUND })
public final class RichFiltersStorageComponentAOImpl implements RichFiltersStorageComponent, InitializingBean, DisposableBean {

	protected static final Logger log = Utils.getLogger(RichFiltersStorageComponentAOImpl.class);

	private final ActiveObjects ao;
	private final QrfSearchRequestManager searchRequestManager;
	private final PermissionsHelper permissionsHelper;
	// Serializes last-usage checks within this JVM only. Other nodes are kept out by the cluster
	// lock from acquireLock().
	private final Object syncLock = new Object();

	@Override
	public void updateRichFilterLastUsage(final Long richFilterId) throws NoSuchRichFilterException {
		Perf.run(() -> "updateRichFilterLastUsage", () -> {
			// Taken before waiting on syncLock, so time spent blocked makes the cutoff earlier and
			// a write less likely.
			long tenMinutesAgo = System.currentTimeMillis() - TEN_MINUTES_MILLIS;
			
			// The ten-minute check runs first under this JVM-local lock, so repeated calls do not
			// each take the cluster lock. Only a stale date leads to a write.
			synchronized (syncLock) {
				Perf.run(() -> "updateRichFilterLastUsage (synchronized)", () -> {
					RichFilterEntity richFilterEntity = checkExistence(richFilterId);
					Long lastUsedDate = richFilterEntity.getLastUsedDate();
					
					final boolean mustUpdate;

					if (null == lastUsedDate) {
						mustUpdate = true;
					} else {
						long requiredDate = lastUsedDate.longValue();
						mustUpdate = requiredDate < tenMinutesAgo;
					}
					
					if (mustUpdate) {
						log.debug("Updating last used date of rf {}, (lastUsedDate: {})", richFilterId, lastUsedDate);
						try (AcquiredClusterLock lock = acquireLock()) {
							// The entity is loaded again under the cluster lock because another
							// node may have set the date after the read above. The private
							// overload repeats the check on this fresh copy.
							updateRichFilterLastUsage(checkExistence(richFilterId));
						}
					}
				});
			}
		});
	}

	// Callers must hold the cluster lock. The cutoff is recomputed here, so a long wait for the
	// lock still compares against the current time.
	private void updateRichFilterLastUsage(final RichFilterEntity richFilter) {
		Perf.run(() -> "updateRichFilterLastUsage (locked)", () -> {
			long tenMinutesAgo = System.currentTimeMillis() - TEN_MINUTES_MILLIS;
			if(richFilter.getLastUsedDate() == null || richFilter.getLastUsedDate() < tenMinutesAgo) {
				richFilter.setLastUsedDate(System.currentTimeMillis());
				richFilter.save();
			}
		});
	}

	// 600000 ms. The last-used date is written at most once per this interval per filter.
	private static final long TEN_MINUTES_MILLIS = Duration.ofMinutes(10).toMillis();

	// A null update argument leaves that part unchanged. A non-null empty admin set removes every
	// admin.
	@Override
	public StoredRichFilter updateRichFilter(final Long richFilterId, final @Nullable ValidName nameUpdate,
			final @Nullable ValidDescription descUpdate, final @Nullable SearchRequest filterUpdate,
			final @Nullable Set<ApplicationUser> adminsUpdate, final @Nullable Map<String, @Nullable Object> advancedOptionsUpdate,
			final ApplicationUser user)
					throws NoSuchRichFilterException, UnauthorizedException {
		try (AcquiredClusterLock lock = acquireLock()) {
			final RichFilterEntity entity = checkEditPermission(richFilterId, user); // Should throw errors
			
			if (null != nameUpdate) {
				entity.setName(nameUpdate.string);
			}
			
			if (null != descUpdate) {
				entity.setDescription(descUpdate.string);
			}
			
			if (null != filterUpdate) {
				// Only checked when assertions are enabled. Otherwise no view check is made on the
				// new Jira filter here.
				assert permissionsHelper.mayView(user, filterUpdate) : filterUpdate + " @ " + user;
				entity.setJiraFilterId(Utils.nn(filterUpdate.getId()));
			}
			
			if (null != advancedOptionsUpdate) {
				String mergedJson = mergeOptionsUpdate(entity.getAdvancedOptionsJson(), advancedOptionsUpdate);
				entity.setAdvancedOptionsJson(mergedJson);
			}

			// Set and saved on every call, even when all updates are null.
			entity.setLastUsedDate(System.currentTimeMillis());
			entity.save();
			
			if (null != adminsUpdate) {
				boolean hasChanges = false;
				
				final Set<String> requiredUserKeys = new LinkedHashSet<>();
				for (final ApplicationUser user2 : adminsUpdate) {
					requiredUserKeys.add(Utils.nn(user2.getKey()));
				}
				
				for (final RichFilterAdminEntity current : entity.getAdmins()) {
					final String userKey = current.getUserKey();
					// remove() is true only for the first row with a wanted key. Later rows with
					// the same key are deleted, and keys still left afterwards are created below.
					// Duplicates in adminsUpdate collapse in the set.
					final boolean isRequired = requiredUserKeys.remove(userKey);
					if (!isRequired) {
						ao.delete(new RawEntity[] { current });
						hasChanges = true;
					}
				}
				
				for (final String missingKey : requiredUserKeys) {
					ao.create(RichFilterAdminEntity.class, 
							new DBParam("ADMIN_KEY", missingKey),
							new DBParam("RICH_FILTER_ID", richFilterId));
					hasChanges = true;
				}
				
				// Reloaded because the admin list already read from entity no longer matches the
				// rows after creates or deletes.
				if (hasChanges) {
					return convertLoadedRichFilterEntity(checkExistence(richFilterId));
				}
			}
			
			return convertLoadedRichFilterEntity(entity);
		}
	}

	// The caller needs query or edit permission on the source and the right to create rich
	// filters. The copy gets the creator as its only admin.
	@Override
	public StoredRichFilter copyRichFilter(final Long srcRichFilterId, final ValidName name, final ApplicationUser creator)
			throws NoSuchRichFilterException, UnauthorizedException {
		try (AcquiredClusterLock lock = acquireLock()) {
			final RichFilterEntity richFilterSourceEntity = checkExistence(srcRichFilterId);

			final boolean userMayCopyFilter = hasQueryPermission(richFilterSourceEntity, creator)
					|| hasEditPermission(richFilterSourceEntity, creator);
			
			if (!userMayCopyFilter) {
				throw new UnauthorizedException();
			}
			
			if (!permissionsHelper.mayCreateRichFilters(creator)) {
				throw new UnauthorizedException();
			}

			// Create filter
			final com.atlassian.jira.issue.search.SearchRequest jiraFilter = searchRequestManager
					.getSearchRequestById(creator, richFilterSourceEntity.getJiraFilterId());

			// The Jira filter is looked up as the creator. If it comes back null, the copy stores
			// -1 as its Jira filter id.
			final com.ixderix.rf.config.store.ao.entities.RichFilterEntity richFilterEntityCopy = ao.create(RichFilterEntity.class,
					new DBParam("NAME", name.string),
					new DBParam("JIRA_FILTER_ID", null == jiraFilter ? -1L : jiraFilter.getId().longValue()),
					new DBParam("DESCRIPTION", richFilterSourceEntity.getDescription()),
					new DBParam("LAST_USED_DATE", System.currentTimeMillis()),
					new DBParam("OPTIONS", richFilterSourceEntity.getAdvancedOptionsJson()));
			final Long richFilterCopyId = richFilterEntityCopy.getID();

			// Create admins
			ao.create(RichFilterAdminEntity.class, new DBParam("RICH_FILTER_ID", richFilterCopyId),
					new DBParam("ADMIN_KEY", creator.getKey()));

			// Create static filters
			for (StaticFilterEntity entity : sequenceSort(richFilterSourceEntity.getStaticFilters())) {
				ao.create(StaticFilterEntity.class,
						new DBParam("RICH_FILTER_ID", richFilterCopyId), 
						new DBParam("LABEL", entity.getLabel()),
						new DBParam("COLOR", entity.getColor()), 
						new DBParam("JQL", entity.getJql()));
			}

			// Create dynamic filters
			for (DynamicFilterEntity entity : sequenceSort(richFilterSourceEntity.getDynamicFilters())) {
				ao.create(DynamicFilterEntity.class, 
						new DBParam("RICH_FILTER_ID", richFilterCopyId),
						new DBParam("FIELD_ID", entity.getHandlerKey()), 
						new DBParam("NATSORT", entity.getNaturallySorted()),
						new DBParam("REVERTSORT", entity.getReversedOrder()), 
						new DBParam("OPTIONS", entity.getOptionsJson()));
			}

			// Create smart filters
			final Map<Integer, Integer> copiedSmartFilterIds = new HashMap<>();
			// Source-to-copy ids of smart filters and custom values are recorded so that view
			// columns and time series created later point at the copies. This is why those parts
			// are created before views and time series.
			for (SmartFilterEntity source : sequenceSort(richFilterSourceEntity.getSmartFilters())) {
				final SmartFilterEntity smartFilterCopy = ao.create(SmartFilterEntity.class, 
						new DBParam("RICH_FILTER_ID", richFilterCopyId),
						new DBParam("NAME", source.getName()),
						new DBParam("TAG_TYPES", source.getTagTypesBits()));
				final int smartFilterCopyId = smartFilterCopy.getID();

				copiedSmartFilterIds.put(source.getID(), smartFilterCopyId);

				// Clauses are attached to the copied smart filter, not the source one.
				for (SmartFilterClauseEntity clause : sequenceSort(source.getSmartFilterClauses())) {
					ao.create(SmartFilterClauseEntity.class, 
							new DBParam("RICH_FILTER_ID", richFilterCopyId), 
							new DBParam("SMART_FILTER_ID", smartFilterCopyId),
							new DBParam("LABEL", clause.getLabel()), 
							new DBParam("COLOR", clause.getColor()),
							new DBParam("JQL", clause.getJql()));
				}
			}
			
			final Map<Integer, Integer> copiedCustomValueIds = new HashMap<>();
			for (final CustomValueEntity entity : sequenceSort(richFilterSourceEntity.getCustomValues())) {
				final CustomValueEntity customValueCopy = ao.create(CustomValueEntity.class, 
						new DBParam("RICH_FILTER_ID", richFilterCopyId),
						new DBParam("LABEL", entity.getLabel()),
						new DBParam("COLOR", entity.getColor()),
						new DBParam("BASE", entity.getBaseValueKey()),
						new DBParam("TOTAL", entity.getTotalTypeKey()),
						new DBParam("DISPLAY", entity.getValueDisplayKey()),
						new DBParam("JQL", entity.getJql()),
						new DBParam("OPTIONS", entity.getOptionsJson()));
				
				final int customValueCopyId = customValueCopy.getID();
				
				copiedCustomValueIds.put(entity.getID(), customValueCopyId);
			}
			
			// Custom ratios hold no ids of other parts, so they need no mapping.
			for (final CustomRatioEntity entity : sequenceSort(richFilterSourceEntity.getCustomRatios())) {
				ao.create(CustomRatioEntity.class, 
						new DBParam("RICH_FILTER_ID", richFilterCopyId),
						new DBParam("LABEL", entity.getLabel()),
						new DBParam("COLOR", entity.getColor()),
						new DBParam("NUMERATOR_BASE", entity.getNumeratorBaseValue()),
						new DBParam("JQL", entity.getNumeratorJql()),
						new DBParam("DENOM_BASE", entity.getDenomBaseValue()),
						new DBParam("DENOM_JQL", entity.getDenomJql()),
						new DBParam("DISPLAY_FORMAT", entity.getValueDisplayKey()),
						new DBParam("DECIMAL_FORMAT", entity.getDecimalFormat()));
			}
			
			// Create views
			final Map<Integer, Integer> copiedRichViewIds = new HashMap<>();
			// Views are created before queues because queue views look up copiedRichViewIds.
			for (RichViewEntity entity : sequenceSort(richFilterSourceEntity.getRichViews())) {
				final RichViewEntity richViewCopy = ao.create(RichViewEntity.class, 
						new DBParam("RICH_FILTER_ID", richFilterCopyId),
						new DBParam("NAME", entity.getName()),
						new DBParam("OPTIONS", entity.getOptionsJson()));
				final int richViewCopyId = richViewCopy.getID();

				// Create view columns
				for (RichViewColumnEntity column : sequenceSort(entity.getRichViewColumns())) {
					final SmartFilterEntity smartFilter = column.getSmartFilter();
					final CustomValueEntity customValue = column.getCustomValue();
					final Integer smartFilterCopyId;
					final Integer customValueCopyId;
					
					if (null == smartFilter) {
						smartFilterCopyId = null;
					} else {
						// Null when the column's smart filter was not among the source's copied
						// smart filters.
						smartFilterCopyId = copiedSmartFilterIds.get(Integer.valueOf(smartFilter.getID()));
					}
					
					if (null == customValue) {
						customValueCopyId = null;
					} else {
						customValueCopyId = copiedCustomValueIds.get(Integer.valueOf(customValue.getID()));
					}

					ao.create(RichViewColumnEntity.class, 
							new DBParam("RICH_FILTER_ID", richFilterCopyId),
							new DBParam("RICH_VIEW_ID", richViewCopyId),
							new DBParam("SMART_FILTER_ID", smartFilterCopyId),
							new DBParam("CUSTOM_VAL_ID", customValueCopyId),
							new DBParam("FIELD_ID", column.getNavigableFieldId()),
							new DBParam("SPECIAL_TYPE_ID", column.getSpecialColumnTypeId()),
							new DBParam("OPTIONS", column.getOptionsJson()));
				}

				// Record id changes
				copiedRichViewIds.put(entity.getID(), richViewCopyId);
			}

			// Create queues
			for (RichQueueEntity entity : sequenceSort(richFilterSourceEntity.getRichQueues())) {
				final RichQueueEntity richQueueCopy = ao.create(RichQueueEntity.class,
						new DBParam("RICH_FILTER_ID", richFilterCopyId), 
						new DBParam("NAME", entity.getName()),
						new DBParam("COLOR", entity.getColor()), 
						new DBParam("JQL", entity.getJql()));

				// Create queue views
				for (RichQueueViewEntity view : sequenceSort(entity.getRichQueueViews())) {
					final RichViewEntity richView = view.getRichView();
					
					ao.create(RichQueueViewEntity.class, 
							new DBParam("RICH_FILTER_ID", richFilterCopyId),
							new DBParam("RICH_QUEUE_ID", richQueueCopy.getID()),
							new DBParam("RICH_VIEW_ID", copiedRichViewIds.get(Integer.valueOf(richView.getID()))));
				}
			}

			// Create time series
			for (final TimeSeriesEntity entity : sequenceSort(richFilterSourceEntity.getTimeSeries())) {
				final Integer customValueId;
				final String valueKey;
				final CustomValueEntity customValue = entity.getCustomValue();

				if (null == customValue) {
					customValueId = null;
					valueKey = entity.getValueKey();
				} else {
					// A time series tied to a custom value must find that value's copy. A missing
					// entry ends the copy with an AssertionError inside the lock.
					customValueId = copiedCustomValueIds.get(Integer.valueOf(customValue.getID()));

					if (null == customValueId) {
						throw new AssertionError(String.format(
								"When copying time series #%s (%s): missing copy ID for custom value #%s (%s): %s",
								Integer.valueOf(entity.getID()), entity.getLabel(), Integer.valueOf(customValue.getID()),
								customValue.getLabel(), copiedCustomValueIds));
					}

					// The value key is rebuilt from the copy's custom value id rather than copied,
					// so it names the new custom value.
					valueKey = StatValKey.custom(customValueId).keyString;
				}

				ao.create(TimeSeriesEntity.class, 
						new DBParam("RICH_FILTER_ID", richFilterCopyId),
						new DBParam("LABEL", entity.getLabel()),
						new DBParam("COLOR", entity.getColor()),
						new DBParam("SERIES", entity.getSeriesKey()), 
						new DBParam("VALUE", valueKey),
						new DBParam("CV_ID", customValueId),
						new DBParam("JQL", entity.getJql()),
						new DBParam("OPTIONS", entity.getOptionsJson()));
			}
			
			return convertStreamedRichFilterEntity(richFilterEntityCopy);
		}
	}

	@Override
	public void deleteRichFilter(final RichFilterDef filter, final ApplicationUser user)
			throws UnauthorizedException, NoSuchRichFilterException {
		try (AcquiredClusterLock lock = acquireLock()) {
			// Deletion needs both admin rights on the filter and edit permission.
			if (false == permissionsHelper.isAdmin(user, filter)) {
				throw new UnauthorizedException();
			}
			
			final RichFilterEntity entity = checkEditPermission(filter.getId(), user);
			final Long id = filter.getId();

			// Rows that reference other parts are deleted first. Columns and queue views go before
			// views and queues, time series before custom values, and clauses before smart
			// filters. The filter row itself is deleted last.
			ao.deleteWithSQL(RichFilterAdminEntity.class, allEq("RICH_FILTER_ID"), id);

			ao.deleteWithSQL(StaticFilterEntity.class, allEq("RICH_FILTER_ID"), id);
			ao.deleteWithSQL(DynamicFilterEntity.class, allEq("RICH_FILTER_ID"), id);

			ao.deleteWithSQL(RichViewColumnEntity.class, allEq("RICH_FILTER_ID"), id);
			ao.deleteWithSQL(RichQueueViewEntity.class, allEq("RICH_FILTER_ID"), id);

			ao.deleteWithSQL(RichViewEntity.class, allEq("RICH_FILTER_ID"), id);
			ao.deleteWithSQL(RichQueueEntity.class, allEq("RICH_FILTER_ID"), id);

			ao.deleteWithSQL(TimeSeriesEntity.class, allEq("RICH_FILTER_ID"), id);

			ao.deleteWithSQL(SmartFilterClauseEntity.class, allEq("RICH_FILTER_ID"), id);
			ao.deleteWithSQL(SmartFilterEntity.class, allEq("RICH_FILTER_ID"), id);
			
			ao.deleteWithSQL(CustomValueEntity.class, allEq("RICH_FILTER_ID"), id);
			ao.deleteWithSQL(CustomRatioEntity.class, allEq("RICH_FILTER_ID"), id);

			ao.delete(new RawEntity[] { entity });
			// Flushes Active Objects' entity cache so the deleted entities are not served from it
			// afterwards.
			ao.flushAll();
		}
	}
}
