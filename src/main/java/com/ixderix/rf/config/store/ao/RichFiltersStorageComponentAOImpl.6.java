package com.ixderix.rf.config.store.ao;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.spring.scanner.annotation.Profile;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.ixderix.rf.config.filters.impl.StoredRichQueue;
import com.ixderix.rf.config.filters.impl.StoredRichQueueView;
import com.ixderix.rf.config.filters.impl.StoredRichViewColumn;
import com.ixderix.rf.config.filters.view.SpecialColumnType;
import com.ixderix.rf.config.store.RichFiltersStorageComponent;
import com.ixderix.rf.config.store.ao.entities.RichFilterEntity;
import com.ixderix.rf.config.store.ao.entities.RichQueueEntity;
import com.ixderix.rf.config.store.ao.entities.RichQueueViewEntity;
import com.ixderix.rf.config.store.ao.entities.RichViewColumnEntity;
import com.ixderix.rf.config.store.ao.entities.RichViewEntity;
import com.ixderix.rf.exceptions.UnauthorizedException;
import com.ixderix.rf.exceptions.missing.NoSuchRichFilterException;
import com.ixderix.rf.exceptions.missing.NoSuchRichQueueException;
import com.ixderix.rf.exceptions.missing.NoSuchRichViewColumnException;
import com.ixderix.rf.exceptions.missing.NoSuchRichViewException;
import com.ixderix.rf.exceptions.validation.NameValidationException;
import com.ixderix.rf.exceptions.validation.RichQueueValidationException;
import com.ixderix.rf.exceptions.validation.RichViewValidationException;
import com.ixderix.rf.query.JqlQuery;
import com.ixderix.rf.util.AcquiredClusterLock;
import com.ixderix.rf.util.Utils;
import com.ixderix.rf.util.data.ValidColor;
import com.ixderix.rf.util.data.ValidName;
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
 * Active Objects storage for rich view columns and rich queues. Every mutating method takes the
 * cluster lock and checks edit permission before touching rows.
 */
@JiraComponent
@Profile("jira")
@NonNullByDefault({DefaultLocation.ARRAY_CONTENTS, DefaultLocation.FIELD, DefaultLocation.PARAMETER,
        DefaultLocation.RETURN_TYPE, DefaultLocation.TYPE_ARGUMENT, DefaultLocation.TYPE_BOUND})
public final class RichFiltersStorageComponentAOImpl implements RichFiltersStorageComponent, InitializingBean,
        DisposableBean {
    // region General
    private final ActiveObjects ao;

    // endregion
    // region Rich View Columns

    @Override
    public StoredRichViewColumn createRichViewSpecialColumn(Long richFilterId, Integer richViewId,
                                                            SpecialColumnType specialColumnType,
                                                            ApplicationUser creator)
            throws NoSuchRichFilterException, UnauthorizedException, NoSuchRichViewException, RichViewValidationException {
        // The lock covers both the duplicate count and the create. Without it, two requests could
        // both count zero and insert the same special column twice.
        try (final AcquiredClusterLock lock = acquireLock()) {
            final RichFilterEntity rfEntity = checkEditPermission(richFilterId, creator);
            // The view must belong to this filter; a view id from another filter is treated as
            // missing.
            final int richViewCount = ao.count(
                    RichViewEntity.class,
                    Query.select().where(allEq("RICH_FILTER_ID", "ID"), rfEntity.getID(), richViewId)
            );
            if (0 == richViewCount) {
                throw new NoSuchRichViewException();
            }
            final int columnCount = ao.count(RichViewColumnEntity.class,
                    allEq("RICH_FILTER_ID", "RICH_VIEW_ID", "SPECIAL_TYPE_ID"),
                    richFilterId, richViewId, specialColumnType.getKey());
            // Asserts only run with -ea. The real guard against a second column of the same
            // special type is the check below.
            assert columnCount == 0 || columnCount == 1;
            if (columnCount > 0) {
                throw RichViewValidationException.duplicate(specialColumnType.getLabel());
            }
            updateRichFilterLastUsage(rfEntity);
            // A special column is tied to no field, so FIELD_ID is stored as null.
            return convertRichViewColumnEntity(ao.create(
                    RichViewColumnEntity.class,
                    new DBParam("RICH_FILTER_ID", richFilterId),
                    new DBParam("RICH_VIEW_ID", richViewId),
                    new DBParam("SPECIAL_TYPE_ID", specialColumnType.getKey()),
                    new DBParam("FIELD_ID", null)));
        }
    }

    @Override
    public void deleteRichViewColumn(Long richFilterId, Integer richViewId, Integer richViewColumnId,
                                     ApplicationUser user) throws NoSuchRichFilterException, UnauthorizedException {
        try (final AcquiredClusterLock lock = acquireLock()) {
            final RichFilterEntity rfEntity = checkEditPermission(richFilterId, user);
            assert null != rfEntity;
            // deleteWithSQL deletes by SQL rather than through the entity cache, hence the
            // flushAll below. An id that matches nothing deletes nothing and throws nothing, and
            // the filter's last usage is still updated.
            ao.deleteWithSQL(RichViewColumnEntity.class,
                    allEq("ID", "RICH_VIEW_ID", "RICH_FILTER_ID"),
                    richViewColumnId, richViewId, richFilterId);
            ao.flushAll();
            updateRichFilterLastUsage(rfEntity);
        }
    }

    @Override
    public void moveRichViewColumn(Long richFilterId, Integer richViewId, Integer richViewColumnId, @Nullable Integer afterId,
                                   ApplicationUser user) throws NoSuchRichFilterException, NoSuchRichViewColumnException, UnauthorizedException {
        try (final AcquiredClusterLock lock = acquireLock()) {
            // The extra condition limits sequencing to the columns of this one view, not all
            // columns of the filter.
            moveSequencedEntity(RichViewColumnEntity.class, richFilterId,
                    richViewColumnId, afterId, user, allEq("RICH_FILTER_ID", "RICH_VIEW_ID"),
                    richFilterId, richViewId);
        } catch (NoSuchSequencedEntityException e) {
            // The generic missing-entity error is turned into the column-specific one this
            // interface declares.
            throw new NoSuchRichViewColumnException();
        }
    }

    @Override
    public StoredRichViewColumn updateRichViewColumn(Long richFilterId, Integer richViewId, Integer richViewColumnId,
                                                     Map<String, @Nullable Object> optionUpdates, ApplicationUser updater)
            throws UnauthorizedException, NoSuchRichFilterException, NoSuchRichViewColumnException {
        try (final AcquiredClusterLock lock = acquireLock()) {
            final RichFilterEntity rfEntity = checkEditPermission(richFilterId, updater);
            final RichViewColumnEntity[] entities = ao.find(
                    RichViewColumnEntity.class,
                    allEq("ID", "RICH_VIEW_ID", "RICH_FILTER_ID"),
                    richViewColumnId, richViewId, richFilterId);
            if (entities.length == 0) {
                throw new NoSuchRichViewColumnException();
            }
            assert entities.length == 1;
            final RichViewColumnEntity entity = entities[0];
            // The stored options JSON is replaced by the result of merging in optionUpdates, then
            // saved.
            final String mergedJson = mergeOptionsUpdate(entity.getOptionsJson(), optionUpdates);
            entity.setOptionsJson(mergedJson);
            entity.save();
            updateRichFilterLastUsage(rfEntity);
            return convertRichViewColumnEntity(entity);
        }
    }

    // endregion
    // region Rich Queues

    @Override
    public List<StoredRichQueue> listRichQueues(Long richFilterId, @Nullable ApplicationUser user)
            throws NoSuchRichFilterException {
        // Reads take no cluster lock and only need view permission. A null user is passed straight
        // to the permission check.
        final RichFilterEntity rfEntity = checkViewPermission(richFilterId, user);
        assert null != rfEntity;
        @NonNull final RichQueueEntity[] entities = ao.find(RichQueueEntity.class, Query.select()
                .where(allEq("RICH_FILTER_ID"), richFilterId)
                .order("SEQ, ID"));
        return convertRichQueueEntities(Utils.nn(entities), true);
    }

    @Override
    public StoredRichQueue getRichQueue(Long richFilterId, Integer richQueueId, @Nullable ApplicationUser user)
            throws NoSuchRichFilterException, NoSuchRichQueueException {
        final RichFilterEntity rfEntity = checkViewPermission(richFilterId, user);
        assert null != rfEntity;
        @NonNull final RichQueueEntity[] entities = ao.find(RichQueueEntity.class, Query.select()
                .where(allEq("ID", "RICH_FILTER_ID"), richQueueId, richFilterId)
                .order("SEQ, ID"));
        if (entities.length == 0) {
            throw new NoSuchRichQueueException();
        }
        // At most one row can match the id, so the ordering here has no effect.
        return convertRichQueueEntity(Utils.nn(entities[0]));
    }

    @Override
    public StoredRichQueue createRichQueue(Long richFilterId, ValidName name, @Nullable ValidColor color,
                                           @Nullable JqlQuery jql, @Nullable List<Integer> viewIds,
                                           ApplicationUser creator)
            throws NoSuchRichFilterException, UnauthorizedException, NameValidationException, RichQueueValidationException, NoSuchRichQueueException, NoSuchRichViewException {
        try (final AcquiredClusterLock lock = acquireLock()) {
            final String queueName = name.string;
            final RichFilterEntity rfEntity = checkEditPermission(richFilterId, creator);
            // Queue names must be unique within a filter, not globally.
            final int count = ao.count(
                    RichQueueEntity.class,
                    allEq("RICH_FILTER_ID", "NAME"),
                    rfEntity.getID(), queueName);
            assert count == 0 || count == 1;
            if (count > 0) {
                throw NameValidationException.duplicateName();
            }
            // A missing colour or JQL is stored as a null column.
            final String queueColor = Optional.ofNullable(color).map(ValidColor::toString).orElse(null);
            final String queueFilter = Optional.ofNullable(jql).map(JqlQuery::getQueryString).orElse(null);
            final RichQueueEntity entity = ao.create(
                    RichQueueEntity.class,
                    new DBParam("RICH_FILTER_ID", richFilterId),
                    new DBParam("NAME", queueName),
                    new DBParam("COLOR", queueColor),
                    new DBParam("JQL", queueFilter));
            // Views are linked only after the queue row exists, because the links need its
            // generated id.
            if (viewIds != null) {
                updateRichQueueViews(richFilterId, entity.getID(), viewIds, creator);
            }
            updateRichFilterLastUsage(rfEntity);
            return convertRichQueueEntity(entity);
        }
    }

    @Override
    public StoredRichQueue updateRichQueue(Long richFilterId, Integer richQueueId, @Nullable ValidName nameUpdate,
                                           @Nullable ValidColor colorUpdate, @Nullable JqlQuery jqlUpdate,
                                           @Nullable List<Integer> viewIds, ApplicationUser updater)
            throws NoSuchRichFilterException, UnauthorizedException, NoSuchRichQueueException, NameValidationException,
            RichQueueValidationException, NoSuchRichViewException {
        try (final AcquiredClusterLock lock = acquireLock()) {
            final RichFilterEntity rfEntity = checkEditPermission(richFilterId, updater);
            final RichQueueEntity[] entities = ao.find(RichQueueEntity.class, Query.select()
                    .where(allEq("ID", "RICH_FILTER_ID"), richQueueId, richFilterId));
            if (entities.length == 0) {
                throw new NoSuchRichQueueException();
            }
            assert entities.length == 1;
            final RichQueueEntity entity = entities[0];
            if (null != nameUpdate) {
                final String newName = nameUpdate.string;
                final int count = ao.count(
                        RichQueueEntity.class,
                        allEq("RICH_FILTER_ID", "NAME") + " AND " + "ID" + " != ?",
                        rfEntity.getID(), newName, richQueueId);
                assert count == 0 || count == 1;
                if (count > 0) {
                    throw NameValidationException.duplicateName();
                }
                entity.setName(newName);
            }
            // A null argument means "leave unchanged", so colour and JQL can be set here but never
            // cleared.
            Optional.ofNullable(colorUpdate).ifPresent(update -> entity.setColor(update.colorString));
            Optional.ofNullable(jqlUpdate).ifPresent(jql -> entity.setJql(jql.getQueryString()));
            // A null list leaves the queue's views untouched. An empty list is passed on to
            // updateRichQueueViews as given.
            if (viewIds != null) {
                updateRichQueueViews(richFilterId, entity.getID(), viewIds, updater);
            }
            entity.save();
            updateRichFilterLastUsage(rfEntity);
            return convertRichQueueEntity(entity);
        }
    }

    @Override
    public StoredRichQueue copyRichQueue(Long richFilterId, Integer richQueueId, ValidName nameInput,
                                         @Nullable ValidColor color, @Nullable JqlQuery jql, ApplicationUser user)
            throws NoSuchRichFilterException, NoSuchRichQueueException, NameValidationException, UnauthorizedException {
        try (final AcquiredClusterLock lock = acquireLock()) {
            final String name = nameInput.string;
            final RichFilterEntity rfEntity = checkEditPermission(richFilterId, user);
            final int count = ao.count(
                    RichQueueEntity.class,
                    allEq("RICH_FILTER_ID", "NAME"),
                    rfEntity.getID(), name);
            assert count == 0 || count == 1;
            if (count > 0) {
                throw NameValidationException.duplicateName();
            }
            // The name is checked before the source is looked up, so a duplicate name is reported
            // even when the source queue is missing.
            final RichQueueEntity[] entities = ao.find(RichQueueEntity.class, Query.select()
                    .where(allEq("ID", "RICH_FILTER_ID"), richQueueId, richFilterId));
            if (entities.length == 0) {
                throw new NoSuchRichQueueException();
            }
            assert entities.length == 1;
            final RichQueueEntity source = entities[0];
            // Views are copied in their sequence order, so the links are created in the same order
            // as on the source.
            final RichQueueViewEntity[] sourceViews = sequenceSort(source.getRichQueueViews());
            // A null colour or JQL makes the copy inherit the source queue's value.
            final String copyColor = Optional.ofNullable(color).map(ValidColor::toString).orElse(source.getColor());
            final String copyJql = Optional.ofNullable(jql).map(JqlQuery::getQueryString).orElse(source.getJql());
            final RichQueueEntity copy = ao.create(
                    RichQueueEntity.class,
                    new DBParam("RICH_FILTER_ID", richFilterId),
                    new DBParam("NAME", name),
                    new DBParam("COLOR", copyColor),
                    new DBParam("JQL", copyJql));
            final int copyId = copy.getID();
            for (RichQueueViewEntity view : sourceViews) {
                ao.create(RichQueueViewEntity.class,
                        new DBParam("RICH_FILTER_ID", richFilterId),
                        new DBParam("RICH_QUEUE_ID", copyId),
                        new DBParam("RICH_VIEW_ID", view.getRichView().getID()));
            }
            // This runs while the lock from this method is still held, so acquireLock must be
            // reentrant for the same thread. It places the copy directly after its source queue.
            moveRichQueue(richFilterId, copyId, richQueueId, user);
            return convertRichQueueEntity(copy);
        }
    }

    @Override
    public void deleteRichQueue(Long richFilterId, Integer richQueueId, ApplicationUser user)
            throws NoSuchRichFilterException, UnauthorizedException {
        try (final AcquiredClusterLock lock = acquireLock()) {
            final RichFilterEntity rfEntity = checkEditPermission(richFilterId, user);
            assert null != rfEntity;
            // Links to views are removed before the queue they reference, so no link row is left
            // pointing at a missing queue. Both deletes also match the filter id, so an id from
            // another filter removes nothing.
            ao.deleteWithSQL(RichQueueViewEntity.class,
                    allEq("RICH_QUEUE_ID", "RICH_FILTER_ID"),
                    richQueueId, richFilterId);
            ao.deleteWithSQL(RichQueueEntity.class,
                    allEq("ID", "RICH_FILTER_ID"),
                    richQueueId, richFilterId);
            ao.flushAll();
            updateRichFilterLastUsage(rfEntity);
        }
    }

    @Override
    public void moveRichQueue(Long richFilterId, Integer richQueueId, @Nullable Integer afterId, ApplicationUser user)
            throws NoSuchRichFilterException, UnauthorizedException, NoSuchRichQueueException {
        try (final AcquiredClusterLock lock = acquireLock()) {
            // Queues are sequenced across the whole filter, with no narrower scope than the filter
            // id.
            moveSequencedEntity(RichQueueEntity.class, richFilterId, richQueueId, afterId, user);
        } catch (NoSuchSequencedEntityException e) {
            throw new NoSuchRichQueueException();
        }
    }

    @Override
    public StoredRichQueueView createRichQueueView(Long richFilterId, Integer richQueueId, Integer viewId,
                                                   ApplicationUser creator)
            throws NoSuchRichFilterException, UnauthorizedException, NoSuchRichQueueException, NoSuchRichViewException, RichQueueValidationException {
        try (final AcquiredClusterLock lock = acquireLock()) {
            final RichFilterEntity rfEntity = checkEditPermission(richFilterId, creator);
            // The queue and the view must both belong to this filter before they are linked. This
            // stops a view of another filter from being attached.
            final int richQueueCount = ao.count(
                    RichQueueEntity.class,
                    Query.select().where(allEq("RICH_FILTER_ID", "ID"), rfEntity.getID(), richQueueId)
            );
            assert richQueueCount == 0 || richQueueCount == 1;
            if (0 == richQueueCount) {
                throw new NoSuchRichQueueException();
            }
            final int richViewCount = ao.count(
                    RichViewEntity.class,
                    allEq("RICH_FILTER_ID", "ID"),
                    rfEntity.getID(), viewId
            );
            assert richViewCount == 0 || richViewCount == 1;
            if (0 == richViewCount) {
                throw new NoSuchRichViewException();
            }
            // A queue may link a given view at most once. The count and the create below run under
            // the same lock.
            final int richQueueViewCount = ao.count(RichQueueViewEntity.class,
                    allEq("RICH_FILTER_ID", "RICH_QUEUE_ID", "RICH_VIEW_ID"),
                    rfEntity.getID(), richQueueId, viewId);
            assert richQueueViewCount == 0 || richQueueViewCount == 1;
            if (richQueueViewCount > 0) {
                throw RichQueueValidationException.duplicate(viewId);
            }
            updateRichFilterLastUsage(rfEntity);
            return convertRichQueueViewEntity(ao.create(
                    RichQueueViewEntity.class,
                    new DBParam("RICH_FILTER_ID", richFilterId),
                    new DBParam("RICH_QUEUE_ID", richQueueId),
                    new DBParam("RICH_VIEW_ID", viewId)));
        }
    }
}
