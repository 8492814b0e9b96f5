package com.ixderix.rf.config.store.ao;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.issue.fields.NavigableField;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.spring.scanner.annotation.Profile;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.ixderix.rf.config.filters.impl.StoredRichView;
import com.ixderix.rf.config.filters.impl.StoredRichViewColumn;
import com.ixderix.rf.config.store.RichFiltersStorageComponent;
import com.ixderix.rf.config.store.ao.entities.CustomValueEntity;
import com.ixderix.rf.config.store.ao.entities.RichFilterEntity;
import com.ixderix.rf.config.store.ao.entities.RichQueueViewEntity;
import com.ixderix.rf.config.store.ao.entities.RichViewColumnEntity;
import com.ixderix.rf.config.store.ao.entities.RichViewEntity;
import com.ixderix.rf.config.store.ao.entities.SmartFilterEntity;
import com.ixderix.rf.exceptions.UnauthorizedException;
import com.ixderix.rf.exceptions.missing.NoSuchCustomValueException;
import com.ixderix.rf.exceptions.missing.NoSuchRichFilterException;
import com.ixderix.rf.exceptions.missing.NoSuchRichViewException;
import com.ixderix.rf.exceptions.missing.NoSuchSmartFilterException;
import com.ixderix.rf.exceptions.validation.NameValidationException;
import com.ixderix.rf.exceptions.validation.RichViewValidationException;
import com.ixderix.rf.util.AcquiredClusterLock;
import com.ixderix.rf.util.Utils;
import com.ixderix.rf.util.data.ValidName;
import com.ixderix.rf.util.i18n.Msg;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.java.ao.DBParam;
import net.java.ao.Query;
import org.eclipse.jdt.annotation.DefaultLocation;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

/**
 * Active Objects store for rich views and their columns. Every method that writes takes the
 * cluster lock first, so a uniqueness check and the insert that follows it run as one step across
 * nodes. Reads do not lock.
 */
@JiraComponent
@Profile("jira")
@NonNullByDefault({DefaultLocation.ARRAY_CONTENTS, DefaultLocation.FIELD, DefaultLocation.PARAMETER, DefaultLocation.RETURN_TYPE, DefaultLocation.TYPE_ARGUMENT, DefaultLocation.TYPE_BOUND})
public final class RichFiltersStorageComponentAOImpl implements RichFiltersStorageComponent, InitializingBean, DisposableBean {
	private final ActiveObjects ao;
	
	@Override
	public List<StoredRichView> listRichViews(final Long richFilterId, final @Nullable ApplicationUser user) throws NoSuchRichFilterException
		{
		// The permission check runs before any query. It throws if the filter is missing, so later
		// queries assume the filter exists.
		final RichFilterEntity rfEntity = checkViewPermission(richFilterId, user); assert null!=rfEntity;
		
		@NonNull
		final RichViewEntity[] entities = ao.find(RichViewEntity.class, Query.select().where(allEq("RICH_FILTER_ID"), richFilterId).order("SEQ, ID"));
		return convertRichViewEntities(Utils.nn(entities), true);
		}
	
	@Override
	public StoredRichView getRichView(final Long richFilterId, final Integer richViewId, final @Nullable ApplicationUser user) throws NoSuchRichFilterException, NoSuchRichViewException
		{
		final RichFilterEntity rfEntity = checkViewPermission(richFilterId, user); assert null!=rfEntity;
		
		@NonNull
		final RichViewEntity[] entities = ao.find(RichViewEntity.class, Query.select().where(allEq("ID","RICH_FILTER_ID"), richViewId, richFilterId));
		// A view that exists under a different rich filter is reported as missing here.
		if( 0==entities.length ) throw new NoSuchRichViewException();
		assert 1==entities.length;
		
		return convertRichViewEntity(entities[0]);
		}
	
	@Override
	public StoredRichView createRichView(
			final Long richFilterId, final ValidName inputName, final boolean showTotalsRow,
			final List<NavigableField> fields,
			final ApplicationUser creator
			) throws NoSuchRichFilterException, UnauthorizedException, NameValidationException
		{
		// Duplicate field IDs are rejected before the lock is taken and before any row is written.
		// A partial view is never created. An empty list skips the check and creates a view with
		// no columns.
		if( !fields.isEmpty() )
			{
			final Set<String> fieldIds = new HashSet<>();
			for( final NavigableField field : fields )
				{ if( !fieldIds.add(field.getId()) ) throw new IllegalArgumentException(String.format("Duplicate field: %s (%s)", field.getId(), field.getName())); }
			}
		
		// The lock covers the duplicate-name count through the inserts. Two requests with the same
		// name therefore cannot both see a count of zero.
		try( final AcquiredClusterLock lock = acquireLock() )
			{
			final String viewName = inputName.string;
			final RichFilterEntity rfEntity = checkEditPermission(richFilterId, creator);
			
			// View names are unique within one rich filter, so at most one match is expected.
			final int count = ao.count(RichViewEntity.class, allEq("RICH_FILTER_ID", "NAME"), rfEntity.getID(), viewName);
			assert 0==count || 1==count;
			if( count>0 ) throw NameValidationException.duplicateName();
			
			final String optionsJson = convertToOptionsJson( showTotalsRow ? Collections.singletonMap("totals", true) : null );
			
			final RichViewEntity entity = ao.create(RichViewEntity.class, new DBParam("RICH_FILTER_ID",richFilterId), new DBParam("NAME",viewName), new DBParam("OPTIONS",optionsJson));
			updateRichFilterLastUsage(rfEntity);
			
			// With no columns, the new entity is returned as is. Otherwise the view is read back
			// so the result includes the columns just created.
			if( fields.isEmpty() ) return convertRichViewEntity(entity);
			
			for( final NavigableField col : fields )
				{ ao.create(RichViewColumnEntity.class, new DBParam("RICH_FILTER_ID",richFilterId), new DBParam("RICH_VIEW_ID",entity.getID()), new DBParam("FIELD_ID",col.getId())); }
			
			// The view was created under this same lock, so a missing view here means the store is
			// inconsistent and not that the input was bad.
			try { return getRichView(richFilterId, entity.getID(), creator); }
			catch( final NoSuchRichViewException e ) { throw new AssertionError(e); }
			}
		}
	
	@Override
	public StoredRichView updateRichView(
			final Long richFilterId, final Integer richViewId, final @Nullable ValidName nameUpdate, final @Nullable Boolean showTotalsUpdate, final ApplicationUser updater
			) throws NoSuchRichFilterException, UnauthorizedException, NoSuchRichViewException, NameValidationException
		{
		try( final AcquiredClusterLock lock = acquireLock() )
			{
			final RichFilterEntity rfEntity = checkEditPermission(richFilterId, updater);
			
			@NonNull
			final RichViewEntity[] entities = ao.find(RichViewEntity.class, Query.select().where(allEq("ID","RICH_FILTER_ID"), richViewId, richFilterId));
			if( 0==entities.length ) throw new NoSuchRichViewException();
			assert 1==entities.length;
			final RichViewEntity entity = entities[0];
			
			if( null!=nameUpdate )
				{
				final String newName = nameUpdate.string;
				
				//another view of the same rich filter already using the new name
				final int count = ao.count(RichViewEntity.class, allEq("RICH_FILTER_ID", "NAME")+" AND "+"ID"+" != ?", rfEntity.getID(), newName, richViewId);
				assert 0==count || 1==count;
				if( count>0 ) throw NameValidationException.duplicateName();
				
				entity.setName(newName);
				}
			
			if( null!=showTotalsUpdate )
				{
				// Turning totals off passes null for the key rather than false, which matches how
				// createRichView leaves the option out.
				final Map<String, @Nullable Object> optionUpdates = Collections.singletonMap("totals", showTotalsUpdate ? true : null);
				final String mergedJson = mergeOptionsUpdate(entity.getOptionsJson(), optionUpdates);
				entity.setOptionsJson(mergedJson);
				}
			
			// The entity is saved once after both optional updates. Even with nothing to update,
			// it is still saved and the filter's last usage is still touched.
			entity.save();
			updateRichFilterLastUsage(rfEntity);
			
			return convertRichViewEntity(entity);
			}
		}
	
	@Override
	public void deleteRichView(final Long richFilterId, final Integer richViewId, final ApplicationUser user) throws NoSuchRichFilterException, UnauthorizedException
		{
		try( final AcquiredClusterLock lock = acquireLock() )
			{
			final RichFilterEntity rfEntity = checkEditPermission(richFilterId, user); assert null!=rfEntity;
			
			// Columns and queue views are deleted before the view row they point to. Every delete
			// is also limited by RICH_FILTER_ID, so a view ID from another filter deletes nothing.
			// An unknown view ID is not an error.
			ao.deleteWithSQL(RichViewColumnEntity.class, allEq("RICH_VIEW_ID","RICH_FILTER_ID"), richViewId, richFilterId);
			ao.deleteWithSQL(RichQueueViewEntity.class, allEq("RICH_VIEW_ID","RICH_FILTER_ID"), richViewId, richFilterId);
			ao.deleteWithSQL(RichViewEntity.class, allEq("ID","RICH_FILTER_ID"), richViewId, richFilterId);
			// deleteWithSQL works on rows directly, so cached entity state is flushed after the
			// three deletes.
			ao.flushAll();
			
			updateRichFilterLastUsage(rfEntity);
			}
		}
	
	@Override
	public void moveRichView(final Long richFilterId, final Integer richViewId, final @Nullable Integer afterId, final ApplicationUser user)
			throws NoSuchRichFilterException, NoSuchRichViewException, UnauthorizedException
		{
		try {
			// The sequenced-entity error from the shared move helper is converted into this
			// interface's missing-view exception.
			try( final AcquiredClusterLock lock = acquireLock() )
				{ moveSequencedEntity(RichViewEntity.class, richFilterId, richViewId, afterId, user); }
		} catch( final NoSuchSequencedEntityException e ) {
			throw new NoSuchRichViewException();
		}
		}
	
	@Override
	public StoredRichView copyRichView(
			final Long richFilterId, final Integer copiedRichViewId, final ValidName inputName, final @Nullable Boolean showTotalsRowOverride, final ApplicationUser creator
			) throws NoSuchRichFilterException, NoSuchRichViewException, NameValidationException, UnauthorizedException
		{
		try( final AcquiredClusterLock lock = acquireLock() )
			{
			final String name = inputName.string;
			
			final RichFilterEntity rfEntity = checkEditPermission(richFilterId, creator);
			
			
			// The name is checked before the source view is looked up. A duplicate name is
			// reported even when the source does not exist.
			final int count = ao.count(RichViewEntity.class, allEq("RICH_FILTER_ID", "NAME"), rfEntity.getID(), name);
			assert 0==count || 1==count;
			if( count>0 ) throw NameValidationException.duplicateName();
			
			final @NonNull RichViewEntity[] entities = ao.find(RichViewEntity.class, Query.select().where(allEq("ID","RICH_FILTER_ID"), copiedRichViewId, richFilterId));
			if( 0==entities.length ) throw new NoSuchRichViewException();
			assert 1==entities.length;
			final RichViewEntity source = entities[0];
			
			// Source columns are copied in their sequence order, so the copy's columns are created
			// in the order the source shows them.
			final RichViewColumnEntity[] sourceColumns = sequenceSort(source.getRichViewColumns());
			
			final String optionsJson;
			// With no override, the source options JSON is copied unchanged. Otherwise only the
			// totals key is merged into it.
			if( null==showTotalsRowOverride )
				{ optionsJson = source.getOptionsJson(); }
			else
				{
				final Map<String, @Nullable Object> optionUpdates = Collections.singletonMap("totals", showTotalsRowOverride ? true : null);
				optionsJson = mergeOptionsUpdate(source.getOptionsJson(), optionUpdates);
				}
			
			final RichViewEntity copy = ao.create(RichViewEntity.class, new DBParam("RICH_FILTER_ID",richFilterId), new DBParam("NAME",name), new DBParam("OPTIONS",optionsJson));
			
			final int copyId = copy.getID();
			for( final RichViewColumnEntity column : sourceColumns )
				{
				final SmartFilterEntity smartFilter = column.getSmartFilter();
				final CustomValueEntity customValue = column.getCustomValue();
				
				ao.create(
						RichViewColumnEntity.class,
						new DBParam("RICH_FILTER_ID",richFilterId), new DBParam("RICH_VIEW_ID",copyId),
						new DBParam("FIELD_ID",column.getNavigableFieldId()),
						new DBParam("SMART_FILTER_ID", null==smartFilter ? null : smartFilter.getID()),
						new DBParam("CUSTOM_VAL_ID", null==customValue ? null : customValue.getID()),
						new DBParam("SPECIAL_TYPE_ID", column.getSpecialColumnTypeId()),
						new DBParam("OPTIONS", column.getOptionsJson())
						);
				}
			
			// This is called while the lock is already held, and moveRichView acquires it again.
			// The lock must allow the same thread to re-enter, or the copy blocks here. It places
			// the copy directly after the view it was copied from.
			moveRichView(richFilterId, copyId, copiedRichViewId, creator);
			
			return convertRichViewEntity(copy);
			}
		}
	
	@Override
	public List<StoredRichViewColumn> listRichViewColumns(final Long richFilterId, final Integer richViewId, final @Nullable ApplicationUser user) throws NoSuchRichFilterException
		{
		final RichFilterEntity rfEntity = checkViewPermission(richFilterId, user); assert null!=rfEntity;
		
		final RichViewColumnEntity[] dfEntities = ao.find(RichViewColumnEntity.class, Query.select().where(allEq("RICH_FILTER_ID","RICH_VIEW_ID"), richFilterId, richViewId).order("SEQ, ID"));
		return convertRichViewColumnEntities(Utils.nn(dfEntities), true);
		}
	
	@Override
	public StoredRichViewColumn createRichViewFieldColumn(final Long richFilterId, final Integer richViewId, final NavigableField field, final ApplicationUser creator)
			throws NoSuchRichFilterException, NoSuchRichViewException, RichViewValidationException, UnauthorizedException
		{
		try( final AcquiredClusterLock lock = acquireLock() )
			{
			final String fieldId = Utils.nn(field.getId());
			final RichFilterEntity rfEntity = checkEditPermission(richFilterId, creator);
			
			// The view must belong to this rich filter before a column is added. That check comes
			// before the duplicate-column check.
			final int richViewCount = ao.count(RichViewEntity.class, allEq("RICH_FILTER_ID", "ID"), rfEntity.getID(), richViewId);
			assert 0==richViewCount || 1==richViewCount;
			if( 0==richViewCount )
				throw new NoSuchRichViewException();
			
			final int fieldCount = ao.count(RichViewColumnEntity.class, allEq("RICH_FILTER_ID", "RICH_VIEW_ID", "FIELD_ID"), richFilterId, richViewId, fieldId);
			assert 0==fieldCount || 1==fieldCount;
			if( fieldCount>0 )
				throw RichViewValidationException.duplicate(field);
			
			final RichViewColumnEntity entity = ao.create(
					RichViewColumnEntity.class,
					new DBParam("RICH_FILTER_ID", richFilterId), new DBParam("RICH_VIEW_ID", richViewId),
					new DBParam("SMART_FILTER_ID", null),
					new DBParam("FIELD_ID", fieldId)
					);
			updateRichFilterLastUsage(rfEntity);
			
			// The result is built from the new entity without a read-back. A field column has no
			// options.
			return new StoredRichViewColumn.StoredFieldColumn(entity.getID(), fieldId, null, entity.getSequence());
			}
		}
	
	@Override
	public StoredRichViewColumn createRichViewSmartColumn(final Long richFilterId, final Integer richViewId, final Integer smartFilterId, final ApplicationUser creator)
			throws NoSuchRichFilterException, UnauthorizedException, NoSuchRichViewException, NoSuchSmartFilterException, RichViewValidationException
		{
		try( final AcquiredClusterLock lock = acquireLock() )
			{
			final RichFilterEntity rfEntity = checkEditPermission(richFilterId, creator);
			
			final int richViewCount = ao.count(RichViewEntity.class, Query.select().where(allEq("RICH_FILTER_ID", "ID"), rfEntity.getID(), richViewId));
			assert 0==richViewCount || 1==richViewCount;
			if( 0==richViewCount )
				throw new NoSuchRichViewException();
			
			// The smart filter must belong to the same rich filter. Its name is used in the
			// duplicate message.
			final SmartFilterEntity[] smartFilters = ao.find(SmartFilterEntity.class, allEq("RICH_FILTER_ID", "ID"), rfEntity.getID(), smartFilterId);
			final int smartFilterCount = smartFilters.length;
			assert 0==smartFilterCount || 1==smartFilterCount;
			if( 0==smartFilterCount )
				throw new NoSuchSmartFilterException();
			
			final int columnCount = ao.count(RichViewColumnEntity.class, allEq("RICH_FILTER_ID", "RICH_VIEW_ID", "SMART_FILTER_ID"), richFilterId, richViewId, smartFilterId);
			assert 0==columnCount || 1==columnCount;
			if( columnCount>0 )
				throw RichViewValidationException.duplicate(Msg.exact(smartFilters[0].getName()));
			
			updateRichFilterLastUsage(rfEntity);
			
			return convertRichViewColumnEntity(
					ao.create(
							RichViewColumnEntity.class,
							new DBParam("RICH_FILTER_ID",richFilterId), new DBParam("RICH_VIEW_ID",richViewId),
							new DBParam("SMART_FILTER_ID",smartFilterId),
							new DBParam("FIELD_ID",null)
							)
					);
			}
		}
	
	@Override
	public StoredRichViewColumn createRichViewCustomColumn(final Long richFilterId, final Integer richViewId, final Integer customValueId, final ApplicationUser creator)
			throws NoSuchRichFilterException, NoSuchRichViewException, NoSuchCustomValueException, UnauthorizedException, RichViewValidationException
		{
		try( final AcquiredClusterLock lock = acquireLock() )
			{
			final RichFilterEntity rfEntity = checkEditPermission(richFilterId, creator);
			
			final int richViewCount = ao.count(RichViewEntity.class, Query.select().where(allEq("RICH_FILTER_ID", "ID"), rfEntity.getID(), richViewId));
			assert 0==richViewCount || 1==richViewCount;
			if( 0==richViewCount )
				throw new NoSuchRichViewException();
			
			// The custom value must belong to the same rich filter. Its label is used in the
			// duplicate message.
			final CustomValueEntity[] customValues = ao.find(CustomValueEntity.class, allEq("RICH_FILTER_ID", "ID"), rfEntity.getID(), customValueId);
			final int customValueCount = customValues.length;
			assert 0==customValueCount || 1==customValueCount;
			if( 0==customValueCount )
				throw new NoSuchCustomValueException();
			
			final int columnCount = ao.count(RichViewColumnEntity.class, allEq("RICH_FILTER_ID", "RICH_VIEW_ID", "CUSTOM_VAL_ID"), richFilterId, richViewId, customValueId);
			assert 0==columnCount || 1==columnCount;
			if( columnCount>0 )
				throw RichViewValidationException.duplicate(Msg.exact(customValues[0].getLabel()));
			
			updateRichFilterLastUsage(rfEntity);
			
			return convertRichViewColumnEntity(
					ao.create(
							RichViewColumnEntity.class,
							new DBParam("RICH_FILTER_ID",richFilterId), new DBParam("RICH_VIEW_ID",richViewId),
							new DBParam("CUSTOM_VAL_ID",customValueId),
							new DBParam("FIELD_ID",null)
							)
					);
			}
		}
	}
