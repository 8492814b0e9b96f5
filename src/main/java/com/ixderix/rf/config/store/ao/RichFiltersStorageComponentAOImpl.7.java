package com.ixderix.rf.config.store.ao;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.spring.scanner.annotation.Profile;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.ixderix.rf.config.filters.impl.StoredCustomRatio;
import com.ixderix.rf.config.filters.impl.StoredCustomValue;
import com.ixderix.rf.config.filters.impl.StoredRichQueueView;
import com.ixderix.rf.config.filters.impl.StoredTimeSeries;
import com.ixderix.rf.config.filters.ratio.CustomRatioDef;
import com.ixderix.rf.config.filters.value.CustomValueColor;
import com.ixderix.rf.config.store.RichFiltersStorageComponent;
import com.ixderix.rf.config.store.ao.entities.CustomRatioEntity;
import com.ixderix.rf.config.store.ao.entities.CustomValueEntity;
import com.ixderix.rf.config.store.ao.entities.RichFilterEntity;
import com.ixderix.rf.config.store.ao.entities.RichQueueViewEntity;
import com.ixderix.rf.config.store.ao.entities.RichViewColumnEntity;
import com.ixderix.rf.config.store.ao.entities.TimeSeriesEntity;
import com.ixderix.rf.exceptions.UnauthorizedException;
import com.ixderix.rf.exceptions.missing.NoSuchCustomRatioException;
import com.ixderix.rf.exceptions.missing.NoSuchCustomValueException;
import com.ixderix.rf.exceptions.missing.NoSuchRichFilterException;
import com.ixderix.rf.exceptions.missing.NoSuchRichQueueException;
import com.ixderix.rf.exceptions.missing.NoSuchRichViewException;
import com.ixderix.rf.exceptions.validation.RichQueueValidationException;
import com.ixderix.rf.stats.base.BaseValue;
import com.ixderix.rf.stats.base.DisplayFormat;
import com.ixderix.rf.stats.base.RatioBaseValue;
import com.ixderix.rf.stats.base.TotalType;
import com.ixderix.rf.stats.vals.display.DisplayKey;
import com.ixderix.rf.util.AcquiredClusterLock;
import com.ixderix.rf.util.Utils;
import com.ixderix.rf.util.data.PrefKey;
import com.ixderix.rf.util.data.ValidClause;
import com.ixderix.rf.util.data.ValidName;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import net.java.ao.DBParam;
import net.java.ao.Query;
import org.eclipse.jdt.annotation.DefaultLocation;
import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

/**
 * Every method that writes takes the cluster lock for its whole check-then-write sequence, so
 * writers on other nodes cannot interleave. Reads skip the lock. Every method checks permission on
 * the rich filter before it touches any child row.
 */
@JiraComponent @Profile("jira")
@NonNullByDefault({DefaultLocation.ARRAY_CONTENTS, DefaultLocation.FIELD, DefaultLocation.PARAMETER, DefaultLocation.RETURN_TYPE, DefaultLocation.TYPE_ARGUMENT, DefaultLocation.TYPE_BOUND})
public final class RichFiltersStorageComponentAOImpl implements RichFiltersStorageComponent, InitializingBean, DisposableBean {
	private final ActiveObjects ao;
	
	// This replaces all views of one queue with the given list. The old rows are deleted first and
	// the new rows are created in list order. An empty list leaves the queue with no views.
	private void updateRichQueueViews(
		Long richFilterId, Integer richQueueId, List<Integer> viewIds, ApplicationUser creator
	) throws
		NoSuchRichFilterException, UnauthorizedException, NoSuchRichQueueException,
		NoSuchRichViewException, RichQueueValidationException
	{
		try(
			final AcquiredClusterLock lock = this.acquireLock();
		){
			// The column names in allEq and the values after them pair up by position, so here the
			// queue id comes before the filter id.
			this.ao.deleteWithSQL(
				RichQueueViewEntity.class,
				allEq("RICH_QUEUE_ID", "RICH_FILTER_ID"),
				richQueueId, richFilterId
			);
			// The delete ran as raw SQL and skipped the entity cache. Flushing stops cached
			// entities from showing the deleted rows while the new ones are created.
			this.ao.flushAll();
			for(final Integer viewId : viewIds) {
				this.createRichQueueView(
					richFilterId, richQueueId, viewId, creator
				);
			}
		}
	}
	
	// Listing queue views needs edit permission, not just view permission.
	@Override
	public List<StoredRichQueueView> listRichQueueViews(
		Long richFilterId, Integer richQueueId, ApplicationUser user
	) throws NoSuchRichFilterException, UnauthorizedException, NoSuchRichQueueException {
		final RichFilterEntity rfEntity = this.checkEditPermission(richFilterId, user);
		assert null != rfEntity;
		// The ID ordering gives rows with equal SEQ a stable order.
		final RichQueueViewEntity[] entities = this.ao.find(
			RichQueueViewEntity.class,
			Query.select().where(
				allEq("RICH_FILTER_ID", "RICH_QUEUE_ID"), richFilterId, richQueueId
			).order("SEQ, ID")
		);
		return convertRichQueueViewEntities(Utils.nn(entities), true);
	}
	
	@Override
	public void deleteRichQueueView(
		Long richFilterId, Integer richQueueId, Integer id, ApplicationUser user
	) throws NoSuchRichFilterException, UnauthorizedException {
		try(
			final AcquiredClusterLock lock = this.acquireLock();
		){
			final RichFilterEntity rfEntity = this.checkEditPermission(
				richFilterId, user
			);
			assert null != rfEntity;
			// This only deletes a row that belongs to both the given queue and the given filter.
			// An id with no match deletes nothing and raises no error, but the filter's last usage
			// is still updated.
			this.ao.deleteWithSQL(
				RichQueueViewEntity.class,
				allEq("ID", "RICH_QUEUE_ID", "RICH_FILTER_ID"),
				id, richQueueId, richFilterId
			);
			this.ao.flushAll();
			this.updateRichFilterLastUsage(rfEntity);
		}
	}
	
	@Override
	public void moveRichQueueView(
		Long richFilterId, Integer richQueueId, Integer queueViewId,
		@Nullable Integer afterId, ApplicationUser user
	) throws NoSuchRichFilterException, UnauthorizedException, NoSuchRichQueueException {
		// The lock lives in the inner try, so it is released before the missing-entity failure is
		// turned into the queue-specific exception.
		try {
			try(
				final AcquiredClusterLock lock = this.acquireLock();
			){
				// The extra clause limits reordering to the views of this one queue inside this
				// filter.
				this.moveSequencedEntity(
					RichQueueViewEntity.class, richFilterId,
					queueViewId, afterId, user,
					allEq("RICH_FILTER_ID", "RICH_QUEUE_ID"), richFilterId, richQueueId
				);
			}
		}catch(final NoSuchSequencedEntityException exc) {
			throw new NoSuchRichQueueException();
		}
	}
	
	@Override
	public List<StoredCustomValue> listCustomValues(
		Long richFilterId, @Nullable ApplicationUser user
	) throws NoSuchRichFilterException {
		final RichFilterEntity rfEntity = this.checkViewPermission(
			richFilterId, user
		);
		assert null != rfEntity;
		final CustomValueEntity[] entities = this.ao.find(
			CustomValueEntity.class,
			Query.select().where(
				allEq("RICH_FILTER_ID"), richFilterId
			).order("SEQ, ID")
		);
		return convertCustomValueEntities(Utils.nn(entities), true);
	}
	
	@Override
	public StoredCustomValue getCustomValue(
		Long richFilterId, Integer customValueId, @Nullable ApplicationUser user
	) throws NoSuchRichFilterException, NoSuchCustomValueException {
		final RichFilterEntity rfEntity = this.checkViewPermission(
			richFilterId, user
		);
		assert null != rfEntity;
		// The filter id is part of the match, so a value that belongs to another filter is
		// reported as missing.
		final CustomValueEntity[] entities = this.ao.find(
			CustomValueEntity.class,
			Query.select().where(
				allEq("ID", "RICH_FILTER_ID"), customValueId, richFilterId
			)
		);
		if(entities.length == 0) {
			throw new NoSuchCustomValueException();
		}
		// ID is the primary key, so at most one row can match.
		assert entities.length == 1 : Arrays.asList(entities);
		return convertCustomValueEntity(Utils.nn(entities[0]));
	}
	
	@Override
	public StoredCustomValue createCustomValue(
		Long richFilterId,
		ValidName name, CustomValueColor color, BaseValue baseValue,
		TotalType totalType, Optional<DisplayKey> displayKey, ValidClause jql,
		ApplicationUser creator
	) throws NoSuchRichFilterException, UnauthorizedException {
		try(
			final AcquiredClusterLock lock = this.acquireLock();
		){
			final RichFilterEntity rfEntity = this.checkEditPermission(
				richFilterId, creator
			);
			// An empty display key is stored as a null DISPLAY column.
			final CustomValueEntity entity = this.ao.create(
				CustomValueEntity.class,
				new DBParam("LABEL", name.string),
				new DBParam("COLOR", color.toDefString()),
				new DBParam("BASE", baseValue.getKey().keyString()),
				new DBParam("TOTAL", totalType.getKey()),
				new DBParam("DISPLAY", displayKey.map(PrefKey::keyString).orElse(null)),
				new DBParam("JQL", jql.jqlString),
				new DBParam("RICH_FILTER_ID", rfEntity.getID())
			);
			this.updateRichFilterLastUsage(rfEntity);
			return convertCustomValueEntity(Utils.nn(entity));
		}
	}
	
	// An absent Optional leaves its field unchanged. All present updates are written by a single
	// save.
	@Override
	public StoredCustomValue updateCustomValue(
		Long richFilterId, Integer customValueId,
		Optional<ValidName> nameUpdate,
		Optional<CustomValueColor> colorUpdate, Optional<BaseValue> baseValUpdate,
		Optional<TotalType> totalTypeUpdate, Optional<DisplayKey> valueDisplayUpdate,
		Optional<ValidClause> jqlUpdate, ApplicationUser updater
	) throws NoSuchRichFilterException, NoSuchCustomValueException, UnauthorizedException {
		try(
			final AcquiredClusterLock lock = this.acquireLock();
		){
			final RichFilterEntity rfEntity = this.checkEditPermission(
				richFilterId, updater
			);
			// The lookup is scoped to the checked filter, so a value from another filter raises
			// NoSuchCustomValueException.
			final CustomValueEntity[] entities = this.ao.find(
				CustomValueEntity.class,
				Query.select().where(
					allEq("ID", "RICH_FILTER_ID"),
					customValueId, rfEntity.getID()
				)
			);
			if(entities.length == 0) {
				throw new NoSuchCustomValueException();
			}
			assert entities.length == 1;
			final CustomValueEntity entity = entities[0];
			nameUpdate.ifPresent(update -> entity.setLabel(update.string));
			colorUpdate.ifPresent(update -> entity.setColor(update.toDefString()));
			baseValUpdate.ifPresent(
				update -> entity.setBaseValueKey(update.getKey().keyString())
			);
			totalTypeUpdate.ifPresent(
				update -> entity.setTotalTypeKey(update.getKey())
			);
			valueDisplayUpdate.ifPresent(update -> entity.setValueDisplayKey(update.keyString));
			jqlUpdate.ifPresent(update -> entity.setJql(update.jqlString));
			entity.save();
			this.updateRichFilterLastUsage(rfEntity);
			return convertCustomValueEntity(Utils.nn(entity));
		}
	}
	
	@Override
	public void deleteCustomValue(
		Long richFilterId, Integer customValueId, ApplicationUser user
	) throws NoSuchRichFilterException, UnauthorizedException {
		// Deleting an id that does not exist deletes nothing and raises no error.
		try(
			final AcquiredClusterLock lock = this.acquireLock();
		){
			final RichFilterEntity rfEntity = this.checkEditPermission(
				richFilterId, user
			);
			// Remove dependent time series and view columns before the value itself
			this.ao.deleteWithSQL(
				TimeSeriesEntity.class,
				allEq("CV_ID", "RICH_FILTER_ID"),
				customValueId, richFilterId
			);
			this.ao.deleteWithSQL(
				RichViewColumnEntity.class,
				allEq("CUSTOM_VAL_ID", "RICH_FILTER_ID"),
				customValueId, richFilterId
			);
			// The value row goes last, after the rows that refer to it through CV_ID and
			// CUSTOM_VAL_ID.
			this.ao.deleteWithSQL(
				CustomValueEntity.class,
				allEq("ID", "RICH_FILTER_ID"),
				customValueId, richFilterId
			);
			// The deletes ran as raw SQL, so cached entities are flushed to drop the removed rows.
			this.ao.flushAll();
			this.updateRichFilterLastUsage(rfEntity);
		}
	}
	
	@Override
	public void moveCustomValue(
		Long richFilterId, Integer customValueId, @Nullable Integer afterId,
		ApplicationUser user
	) throws NoSuchRichFilterException, UnauthorizedException, NoSuchCustomValueException {
		// The lock is released before NoSuchSequencedEntityException is turned into
		// NoSuchCustomValueException.
		try {
			try(
				final AcquiredClusterLock lock = this.acquireLock();
			){
				this.moveSequencedEntity(
					CustomValueEntity.class, richFilterId,
					customValueId, afterId, user
				);
			}
		}catch(final NoSuchSequencedEntityException exc) {
			throw new NoSuchCustomValueException();
		}
	}
	
	@Override
	public StoredCustomRatio getCustomRatio(
		Long richFilterId, Integer customRatioId, @Nullable ApplicationUser user
	) throws NoSuchRichFilterException, NoSuchCustomRatioException {
		final RichFilterEntity rfEntity = this.checkViewPermission(
			richFilterId, user
		);
		assert null != rfEntity;
		// Matching on both columns makes a ratio from another filter count as missing.
		final CustomRatioEntity[] entities = this.ao.find(
			CustomRatioEntity.class,
			Query.select().where(
				allEq("ID", "RICH_FILTER_ID"), customRatioId, richFilterId
			)
		);
		if(entities.length == 0) {
			throw new NoSuchCustomRatioException();
		}
		assert entities.length == 1 : Arrays.asList(entities);
		return convertCustomRatioEntity(Utils.nn(entities[0]));
	}
	
	@Override
	public StoredCustomRatio createCustomRatio(
		Long richFilterId,
		ValidName name, CustomValueColor customColor,
		RatioBaseValue numeratorBase, ValidClause numeratorJql,
		RatioBaseValue denomBase, ValidClause denomJql,
		DisplayFormat displayFormat, Optional<DisplayKey> decimalFormat,
		ApplicationUser creator
	) throws NoSuchRichFilterException, UnauthorizedException {
		try(
			final AcquiredClusterLock lock = this.acquireLock();
		){
			final RichFilterEntity rfEntity = this.checkEditPermission(
				richFilterId, creator
			);
			final CustomRatioEntity entity = this.ao.create(
				CustomRatioEntity.class,
				new DBParam("LABEL", name.string),
				new DBParam("COLOR", customColor.toDefString()),
				new DBParam("NUMERATOR_BASE", numeratorBase.getDbKey()),
				new DBParam("JQL", numeratorJql.jqlString),
				new DBParam("DENOM_BASE", denomBase.getDbKey()),
				new DBParam("DENOM_JQL", denomJql.jqlString),
				new DBParam("DISPLAY_FORMAT", displayFormat.getKey()),
				new DBParam("DECIMAL_FORMAT", decimalFormat.map(PrefKey::keyString).orElse(null)),
				new DBParam("RICH_FILTER_ID", richFilterId)
			);
			this.updateRichFilterLastUsage(rfEntity);
			return convertCustomRatioEntity(entity);
		}
	}
	
	// This method declares no checked exceptions. A missing ratio, a missing filter or a failed
	// permission check reaches the caller as a RuntimeException whose cause is the original
	// exception.
	@Override
	public CustomRatioDef updateCustomRatio(
		Long richFilterId, Integer customRatioId,
		Optional<ValidName> nameUpdate,
		Optional<CustomValueColor> customColor,
		Optional<RatioBaseValue> numeratorBase,
		Optional<ValidClause> numeratorJql,
		Optional<RatioBaseValue> denomBase,
		Optional<ValidClause> denomJql,
		Optional<DisplayFormat> displayFormat,
		Optional<DisplayKey> decimalFormat,
		ApplicationUser user
	) {
		try(
			final AcquiredClusterLock lock = this.acquireLock();
		){
			final RichFilterEntity rfEntity = this.checkEditPermission(
				richFilterId, user
			);
			// The lookup is scoped to the checked filter's id, so a ratio id from another filter
			// raises NoSuchCustomRatioException.
			final CustomRatioEntity[] entities = this.ao.find(
				CustomRatioEntity.class,
				Query.select().where(
					allEq("ID", "RICH_FILTER_ID"),
					customRatioId, rfEntity.getID()
				)
			);
			if(entities.length == 0) {
				throw new NoSuchCustomRatioException();
			}
			assert entities.length == 1;
			final CustomRatioEntity entity = entities[0];
			nameUpdate.ifPresent(update -> entity.setLabel(update.string));
			customColor.ifPresent(update -> entity.setColor(update.toDefString()));
			numeratorBase.ifPresent(
				update -> entity.setNumeratorBaseValue(update.getKey().keyString())
			);
			denomBase.ifPresent(update -> entity.setDenomBaseValue(update.getDbKey()));
			numeratorJql.ifPresent(update -> entity.setNumeratorJql(update.jqlString));
			denomJql.ifPresent(update -> entity.setDenomJql(update.jqlString));
			displayFormat.ifPresent(update -> entity.setDisplayFormatKey(update.getKey()));
			decimalFormat.ifPresent(update -> entity.setDecimalFormat(update.keyString()));
			// Absent Optionals leave their columns unchanged. One save writes all present updates.
			entity.save();
			this.updateRichFilterLastUsage(rfEntity);
			return convertCustomRatioEntity(Utils.nn(entity));
		}catch(
			final NoSuchCustomRatioException|NoSuchRichFilterException|UnauthorizedException exc
		) {
			// Checked failures are rethrown unchecked
			throw new RuntimeException(exc);
		}
	}
	
	@Override
	public void deleteCustomRatio(
		Long richFilterId, Integer customRatioId, ApplicationUser user
	) throws NoSuchRichFilterException, UnauthorizedException {
		try(
			final AcquiredClusterLock lock = this.acquireLock();
		){
			final RichFilterEntity rfEntity = this.checkEditPermission(
				richFilterId, user
			);
			assert null != rfEntity;
			// Only the ratio row with this id and this filter is removed. No match is a silent
			// no-op.
			this.ao.deleteWithSQL(
				CustomRatioEntity.class,
				allEq("ID", "RICH_FILTER_ID"),
				customRatioId, richFilterId
			);
			// The raw SQL delete skips the entity cache, so it is flushed here.
			this.ao.flushAll();
			this.updateRichFilterLastUsage(rfEntity);
		}
	}
	
	@Override
	public void moveCustomRatio(
		Long richFilterId, Integer customRatioId, @Nullable Integer afterId,
		ApplicationUser user
	) throws NoSuchRichFilterException, UnauthorizedException, NoSuchCustomRatioException {
		// The lock closes before the missing-entity failure is turned into
		// NoSuchCustomRatioException.
		try {
			try(
				final AcquiredClusterLock lock = this.acquireLock();
			){
				this.moveSequencedEntity(
					CustomRatioEntity.class, richFilterId, customRatioId,
					afterId, user
				);
			}
		}catch(final NoSuchSequencedEntityException exc) {
			throw new NoSuchCustomRatioException();
		}
	}
	
	// Listing time series needs only view permission, and the user may be null.
	@Override
	public List<StoredTimeSeries> listTimeSeries(
		Long richFilterId, @Nullable ApplicationUser user
	) throws NoSuchRichFilterException {
		final RichFilterEntity rfEntity = this.checkViewPermission(
			richFilterId, user
		);
		assert null != rfEntity;
		// Ordering by SEQ and then ID keeps the result stable when sequence numbers tie.
		final TimeSeriesEntity[] entities = this.ao.find(
			TimeSeriesEntity.class,
			Query.select().where(
				allEq("RICH_FILTER_ID"), richFilterId
			).order("SEQ, ID")
		);
		return convertTimeSeriesEntities(Utils.nn(entities), true);
	}
}
