package com.ixderix.rf.config.store.ao;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.spring.scanner.annotation.Profile;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.ixderix.rf.config.app.PluginConfigHelper;
import com.ixderix.rf.config.filters.RichFilterAdvancedOptions;
import com.ixderix.rf.config.filters.impl.StoredDynamicFilter;
import com.ixderix.rf.config.filters.impl.StoredRichFilter;
import com.ixderix.rf.config.filters.impl.StoredStaticFilter;
import com.ixderix.rf.config.store.RichFiltersStorageComponent;
import com.ixderix.rf.config.store.ao.entities.CustomRatioEntity;
import com.ixderix.rf.config.store.ao.entities.CustomValueEntity;
import com.ixderix.rf.config.store.ao.entities.DynamicFilterEntity;
import com.ixderix.rf.config.store.ao.entities.RichFilterAdminEntity;
import com.ixderix.rf.config.store.ao.entities.RichFilterEntity;
import com.ixderix.rf.config.store.ao.entities.RichQueueEntity;
import com.ixderix.rf.config.store.ao.entities.RichViewEntity;
import com.ixderix.rf.config.store.ao.entities.SmartFilterEntity;
import com.ixderix.rf.config.store.ao.entities.StaticFilterEntity;
import com.ixderix.rf.config.store.ao.entities.TimeSeriesEntity;
import com.ixderix.rf.exceptions.UnauthorizedException;
import com.ixderix.rf.exceptions.missing.NoSuchDynamicFilterException;
import com.ixderix.rf.exceptions.missing.NoSuchRichFilterException;
import com.ixderix.rf.exceptions.missing.NoSuchStaticFilterException;
import com.ixderix.rf.exceptions.validation.DynamicFilterValidationException;
import com.ixderix.rf.exceptions.validation.NameValidationException;
import com.ixderix.rf.filters.handler.DynamicFilterHandler;
import com.ixderix.rf.helpers.JqlHelper;
import com.ixderix.rf.query.QuickFilterClause;
import com.ixderix.rf.util.AcquiredClusterLock;
import com.ixderix.rf.util.Utils;
import com.ixderix.rf.util.data.ValidColor;
import com.ixderix.rf.util.data.ValidName;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.java.ao.DBParam;
import net.java.ao.Query;
import org.eclipse.jdt.annotation.DefaultLocation;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

/**
 * ActiveObjects-backed storage for rich filters and their static and dynamic filters. Reads
 * require view permission on the rich filter. Every write runs inside acquireLock() after an
 * edit-permission check, and then refreshes the rich filter's last-usage date.
 */
@JiraComponent
@Profile("jira")
@NonNullByDefault({ DefaultLocation.ARRAY_CONTENTS, DefaultLocation.FIELD, DefaultLocation.PARAMETER,
		DefaultLocation.RETURN_TYPE, DefaultLocation.TYPE_ARGUMENT, DefaultLocation.TYPE_BOUND })
public final class RichFiltersStorageComponentAOImpl implements RichFiltersStorageComponent,
		InitializingBean, DisposableBean {

	private final ActiveObjects ao;
	private final JqlHelper jqlHelper;
	private final PluginConfigHelper configHelper;



	// Takes the children from the entity's own relation getters, with no explicit ordering, and
	// passes false to every converter.
	private StoredRichFilter convertLoadedRichFilterEntity(RichFilterEntity entity) {
		return new StoredRichFilter(entity.getID(), entity.getName(), entity.getDescription(),
				entity.getJiraFilterId(), convertAdminEntities(entity.getAdmins()),
				entity.getLastUsedDate(),
				convertStaticFilterEntities(entity.getStaticFilters(), false),
				convertDynamicFilterEntities(entity.getDynamicFilters(), false),
				convertSmartFilterEntities(entity.getSmartFilters(), false),
				convertRichViewEntities(entity.getRichViews(), false),
				convertRichQueueEntities(entity.getRichQueues(), false),
				convertCustomValueEntities(entity.getCustomValues(), false),
				convertCustomRatioEntities(entity.getCustomRatios(), false),
				convertTimeSeriesEntities(entity.getTimeSeries(), false),
				convertAdvancedOptions(entity)
				);
	}

	// Loads each child table with its own query instead of the entity's relation getters. Children
	// come back ordered by SEQ, with ID breaking ties between equal SEQ values. The converters get
	// true here, while the loaded variant passes false.
	protected StoredRichFilter convertStreamedRichFilterEntity(RichFilterEntity entity) {
		@NonNull
		final RichFilterAdminEntity[] adminEntities =
				ao.find(RichFilterAdminEntity.class, Query.select()
						.where(allEq("RICH_FILTER_ID"), entity.getID()) );
		@NonNull
		final StaticFilterEntity[] staticFilterEntities = ao.find(StaticFilterEntity.class, Query.select()
				.where(allEq("RICH_FILTER_ID"), entity.getID())
				.order("SEQ, ID") );
		@NonNull
		final DynamicFilterEntity[] dynamicFilterEntities = ao.find(DynamicFilterEntity.class, Query.select()
				.where(allEq("RICH_FILTER_ID"), entity.getID())
				.order("SEQ, ID") );
		@NonNull
		final SmartFilterEntity[] smartFilterEntities = ao.find(SmartFilterEntity.class, Query.select()
				.where(allEq("RICH_FILTER_ID"), entity.getID())
				.order("SEQ, ID") );
		@NonNull
		final RichViewEntity[] richViewEntities = ao.find(RichViewEntity.class, Query.select()
				.where(allEq("RICH_FILTER_ID"), entity.getID())
				.order("SEQ, ID") );
		@NonNull
		final RichQueueEntity[] richQueueEntities = ao.find(RichQueueEntity.class, Query.select()
				.where(allEq("RICH_FILTER_ID"), entity.getID())
				.order("SEQ, ID") );
		@NonNull
		final CustomValueEntity[] customValueEntities = ao.find(CustomValueEntity.class, Query.select()
				.where(allEq("RICH_FILTER_ID"), entity.getID())
				.order("SEQ, ID") );
		@NonNull
		final CustomRatioEntity[] customRatioEntities = ao.find(CustomRatioEntity.class, Query.select()
				.where(allEq("RICH_FILTER_ID"), entity.getID())
				.order("SEQ, ID") );
		@NonNull
		final TimeSeriesEntity[] timeSeriesEntities = ao.find(TimeSeriesEntity.class, Query.select()
				.where(allEq("RICH_FILTER_ID"), entity.getID())
				.order("SEQ, ID") );
		return new StoredRichFilter(entity.getID(), entity.getName(), entity.getDescription(),
				entity.getJiraFilterId(), convertAdminEntities(Utils.nn(adminEntities)),
				entity.getLastUsedDate(),
				convertStaticFilterEntities(Utils.nn(staticFilterEntities), true),
				convertDynamicFilterEntities(Utils.nn(dynamicFilterEntities), true),
				convertSmartFilterEntities(Utils.nn(smartFilterEntities), true),
				convertRichViewEntities(Utils.nn(richViewEntities), true),
				convertRichQueueEntities(Utils.nn(richQueueEntities), true),
				convertCustomValueEntities(Utils.nn(customValueEntities), true),
				convertCustomRatioEntities(Utils.nn(customRatioEntities), true),
				convertTimeSeriesEntities(Utils.nn(timeSeriesEntities), true),
				convertAdvancedOptions(entity)
				);
	}

	// Falls back to DEFAULTS both when no options JSON is stored and when convertFromOptionsJson
	// yields null for the stored text.
	private RichFilterAdvancedOptions convertAdvancedOptions(RichFilterEntity entity) {
		final String json = entity.getAdvancedOptionsJson();
		if (null == json) {
			return RichFilterAdvancedOptions.DEFAULTS;
		} else {
			@Nullable
			final Map<String, Object> map = convertFromOptionsJson(json);
			if (null == map) {
				return RichFilterAdvancedOptions.DEFAULTS;
			} else {
				return RichFilterAdvancedOptions.forMap(map, configHelper);
			}
		}
	}


	@Override
	public StoredStaticFilter getStaticFilter(Long richFilterId, Integer staticFilterId,
			@Nullable ApplicationUser user)
			throws NoSuchRichFilterException, NoSuchStaticFilterException {
		var rfEntity = checkViewPermission(richFilterId, user);
		assert null != rfEntity;
		// Matching on both ID and RICH_FILTER_ID means an id that belongs to another rich filter
		// is reported as missing.
		var sfEntities = ao.find(StaticFilterEntity.class, allEq("ID", "RICH_FILTER_ID"),
				staticFilterId, richFilterId);
		if (sfEntities.length == 0) {
			throw new NoSuchStaticFilterException();
		}
		assert sfEntities.length == 1;
		return convertStaticFilterEntity(sfEntities[0]);
	}

	@Override
	public List<StoredStaticFilter> listStaticFilters(Long richFilterId,
			@Nullable ApplicationUser user) throws NoSuchRichFilterException {
		var rfEntity = checkViewPermission(richFilterId, user);
		assert null != rfEntity;
		@NonNull
		final StaticFilterEntity[] sfEntities = ao.find(StaticFilterEntity.class, Query.select()
				.where(allEq("RICH_FILTER_ID"), richFilterId)
				.order("SEQ, ID") );
		return convertStaticFilterEntities(Utils.nn(sfEntities), true);
	}

	@Override
	public StoredStaticFilter createStaticFilter(Long richFilterId, ValidName inputLabel,
			ValidColor inputColor, QuickFilterClause clause, ApplicationUser creator)
			throws NoSuchRichFilterException, NameValidationException, UnauthorizedException {

		// The duplicate-label count and the insert both run while the lock is held. Checking
		// outside it would let two concurrent creates pass the count and store the same label
		// twice.
		try (var lock = acquireLock()) {
			var rfEntity = checkEditPermission(richFilterId, creator);
			final String label = inputLabel.string;

			{
				// Labels must be unique within one rich filter only. Equality is whatever the
				// database applies to the LABEL column.
				int count = ao.count(StaticFilterEntity.class,
						allEq("RICH_FILTER_ID", "LABEL"), rfEntity.getID(), label);
				assert count == 0 || count == 1;
				if (count > 0) {
					throw NameValidationException.duplicateName();
				}
			}
			final String color = inputColor.colorString;
			// A clause with null input is stored as an empty JQL string, never as null.
			final String jql = Optional.ofNullable(clause.getInput())
					.map(jqlHelper::getExactClauseJql)
					.orElse("");
			StaticFilterEntity sfEntity = ao.create(StaticFilterEntity.class,
					new DBParam("LABEL", label),
					new DBParam("COLOR", color),
					new DBParam("JQL", jql),
					new DBParam("RICH_FILTER_ID", richFilterId));
			updateRichFilterLastUsage(rfEntity);
			return convertStaticFilterEntity(sfEntity);
		}
	}

	@Override
	public StoredStaticFilter updateStaticFilter(Long richFilterId, Integer staticFilterId,
			@Nullable ValidName nameUpdate, @Nullable ValidColor colorUpdate,
			@Nullable QuickFilterClause jqlUpdate, ApplicationUser updater)
			throws NoSuchRichFilterException, NoSuchStaticFilterException, NameValidationException,
			UnauthorizedException {

		try (var lock = acquireLock()) {
			var rfEntity = checkEditPermission(richFilterId, updater);

			var sfEntities = ao.find(StaticFilterEntity.class, allEq("ID", "RICH_FILTER_ID"),
					staticFilterId, richFilterId);
			if (sfEntities.length == 0) {
				throw new NoSuchStaticFilterException();
			}
			assert sfEntities.length == 1;

			var sfEntity = sfEntities[0];

			// Each null argument leaves that field unchanged. With all three null, only the save
			// and the last-usage update happen.
			if (null != nameUpdate) {
				final String newLabel = nameUpdate.string;

				{
					// The filter being renamed is excluded from the count, so renaming it to its
					// current label is not treated as a duplicate.
					int count = ao.count(StaticFilterEntity.class,
							allEq("RICH_FILTER_ID", "LABEL") + " AND ID != ?",
							rfEntity.getID(), newLabel, staticFilterId);
					assert count == 0 || count == 1;
					if (count > 0) {
						throw NameValidationException.duplicateName();
					}
				}

				sfEntity.setLabel(newLabel);
			}

			if (null != colorUpdate) {
				sfEntity.setColor(colorUpdate.colorString);
			}

			if (null != jqlUpdate) {
				final String jql = Optional.ofNullable(jqlUpdate.getInput())
						.map(jqlHelper::getExactClauseJql)
						.orElse("");
				sfEntity.setJql(Utils.nn(jql));
			}

			// A single save persists all field changes made above together.
			sfEntity.save();

			updateRichFilterLastUsage(rfEntity);

			return convertStaticFilterEntity(sfEntity);
		}
	}

	@Override
	public void deleteStaticFilter(Long richFilterId, Integer staticFilterId, ApplicationUser user)
			throws NoSuchRichFilterException, UnauthorizedException {
		try (var lock = acquireLock()) {
			var rfEntity = checkEditPermission(richFilterId, user);
			assert null != rfEntity;
			// The delete is scoped to the rich filter, so a foreign or unknown id deletes nothing
			// and raises no error. Update, by contrast, throws in that case.
			ao.deleteWithSQL(StaticFilterEntity.class,
					allEq("ID", "RICH_FILTER_ID"), staticFilterId, richFilterId);
			// deleteWithSQL goes straight to the table. flushAll drops cached entity state so
			// later reads don't work from stale objects.
			ao.flushAll();
			updateRichFilterLastUsage(rfEntity);
		}
	}

	@Override
	public void moveStaticFilter(Long richFilterId, Integer staticFilterId,
			@Nullable Integer afterId, ApplicationUser user)
			throws NoSuchRichFilterException, NoSuchStaticFilterException, UnauthorizedException {
		// The outer try sits outside the lock's try, so the lock is released before the generic
		// not-found exception is translated into the static-filter one.
		try {
			try (var lock = acquireLock()) {
				moveSequencedEntity(StaticFilterEntity.class, richFilterId, staticFilterId, afterId,
						user);
			}
		} catch (NoSuchSequencedEntityException e) {
			throw new NoSuchStaticFilterException();
		}
	}


	@Override
	public List<StoredDynamicFilter> listDynamicFilters(Long richFilterId,
			@Nullable ApplicationUser user) throws NoSuchRichFilterException {
		var rfEntity = checkViewPermission(richFilterId, user);
		assert null != rfEntity;

		@NonNull
		final DynamicFilterEntity[] dfEntities = ao.find(DynamicFilterEntity.class, Query.select()
				.where(allEq("RICH_FILTER_ID"), richFilterId)
				.order("SEQ, ID") );
		return convertDynamicFilterEntities(Utils.nn(dfEntities), true);
	}

	@Override
	public StoredDynamicFilter getDynamicFilter(Long richFilterId, Integer dynamicFilterId,
			@Nullable ApplicationUser user) throws NoSuchRichFilterException,
			NoSuchDynamicFilterException {

		var rfEntity = checkViewPermission(richFilterId, user);
		assert null != rfEntity;

		var dfEntities = ao.find(DynamicFilterEntity.class, Query.select()
				.where(allEq("ID", "RICH_FILTER_ID"), dynamicFilterId, richFilterId) );

		if (dfEntities.length == 0) {
			throw new NoSuchDynamicFilterException();
		}
		// The assert message lists the matched rows, so an unexpected duplicate shows which
		// entities collided.
		assert dfEntities.length == 1 : Arrays.asList(dfEntities);
		return convertDynamicFilterEntity(dfEntities[0]);
	}

	@Override
	public StoredDynamicFilter createDynamicFilter(Long richFilterId,
			DynamicFilterHandler handler, ApplicationUser creator)
			throws NoSuchRichFilterException, UnauthorizedException,
			DynamicFilterValidationException {
		try (var lock = acquireLock()) {
			var rfEntity = checkEditPermission(richFilterId, creator);
			final String handlerKey = handler.getKey().keyString();
			// Verify for duplicate entry before creating.
			{
				// Only one dynamic filter per handler key is allowed in each rich filter. FIELD_ID
				// holds that key.
				int count = ao.count(DynamicFilterEntity.class,
						allEq("RICH_FILTER_ID", "FIELD_ID"), rfEntity.getID(), handlerKey);
				assert count == 0 || count == 1;
				if (count > 0) {
					throw DynamicFilterValidationException.duplicate(handler);
				}
			}
			// New dynamic filters start with NATSORT false and no options JSON.
			DynamicFilterEntity entity = ao.create(DynamicFilterEntity.class,
					new DBParam("FIELD_ID", handlerKey),
					new DBParam("RICH_FILTER_ID", richFilterId),
					new DBParam("NATSORT", false));
			updateRichFilterLastUsage(rfEntity);
			return convertDynamicFilterEntity(entity);
		}
	}

	@Override
	public StoredDynamicFilter updateDynamicFilter(Long richFilterId, Integer dynamicFilterId,
			boolean sortUpdate, boolean reversedDirection,
			@Nullable Map<String, @Nullable Object> optionUpdates, ApplicationUser updater )
			throws NoSuchRichFilterException, NoSuchDynamicFilterException, UnauthorizedException {
		try (var lock = acquireLock()) {
			var rfEntity = checkEditPermission(richFilterId, updater);

			var entities = ao.find(DynamicFilterEntity.class,
					Query.select().where(allEq("ID", "RICH_FILTER_ID"), dynamicFilterId, richFilterId) );
			if (entities.length == 0) {
				throw new NoSuchDynamicFilterException();
			}
			assert entities.length == 1;
			var entity = entities[0];

			// The stored options JSON and optionUpdates are combined through mergeOptionsUpdate.
			// Sort and direction, in contrast, are overwritten on every call.
			final String mergedJson =
					mergeOptionsUpdate(entity.getOptionsJson(), optionUpdates, 25);
			entity.setOptionsJson(mergedJson);
			entity.setNaturallySorted(sortUpdate);
			entity.setReversedOrder(reversedDirection);
			entity.save();
			updateRichFilterLastUsage(rfEntity);
			return convertDynamicFilterEntity(entity);
		}
	}

	@Override
	public void deleteDynamicFilter(Long richFilterId, Integer dynamicFilterId,
			ApplicationUser user)
			throws NoSuchRichFilterException, UnauthorizedException {
		try (var lock = acquireLock()) {
			var rfEntity = checkEditPermission(richFilterId, user);
			assert null != rfEntity;
			// Like the static-filter delete, an id outside this rich filter is silently ignored.
			ao.deleteWithSQL(DynamicFilterEntity.class, allEq("ID", "RICH_FILTER_ID"),
					dynamicFilterId, richFilterId);
			ao.flushAll();
			updateRichFilterLastUsage(rfEntity);
		}
	}

	@Override
	public void moveDynamicFilter(Long richFilterId, Integer dynamicFilterId,
			@Nullable Integer afterId, ApplicationUser user)
			throws NoSuchRichFilterException, NoSuchDynamicFilterException, UnauthorizedException {
		// Missing entities found while moving are reported as NoSuchDynamicFilterException, after
		// the lock is released.
		try {
			try (var lock = acquireLock()) {
				moveSequencedEntity(DynamicFilterEntity.class, richFilterId, dynamicFilterId,
						afterId, user);
			}
		} catch (NoSuchSequencedEntityException e) {
			throw new NoSuchDynamicFilterException();
		}
	}


}
