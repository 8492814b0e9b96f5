package com.ixderix.rf.config.store.ao;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.beehive.ClusterLock;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.spring.scanner.annotation.Profile;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.ixderix.rf.config.filters.impl.StoredAdminUser;
import com.ixderix.rf.config.filters.impl.StoredDynamicFilter;
import com.ixderix.rf.config.filters.impl.StoredRichView;
import com.ixderix.rf.config.filters.impl.StoredRichViewColumn;
import com.ixderix.rf.config.filters.impl.StoredSmartFilter;
import com.ixderix.rf.config.filters.impl.StoredSmartFilterClause;
import com.ixderix.rf.config.filters.impl.StoredStaticFilter;
import com.ixderix.rf.config.filters.impl.StoredTimeSeries;
import com.ixderix.rf.config.filters.quick.SmartFilterDef;
import com.ixderix.rf.config.filters.value.CustomValue;
import com.ixderix.rf.config.store.RichFiltersStorageComponent;
import com.ixderix.rf.config.store.ao.entities.CustomValueEntity;
import com.ixderix.rf.config.store.ao.entities.DynamicFilterEntity;
import com.ixderix.rf.config.store.ao.entities.RichFilterAdminEntity;
import com.ixderix.rf.config.store.ao.entities.RichFilterEntity;
import com.ixderix.rf.config.store.ao.entities.RichViewColumnEntity;
import com.ixderix.rf.config.store.ao.entities.RichViewEntity;
import com.ixderix.rf.config.store.ao.entities.SequencedEntity;
import com.ixderix.rf.config.store.ao.entities.SmartFilterClauseEntity;
import com.ixderix.rf.config.store.ao.entities.SmartFilterEntity;
import com.ixderix.rf.config.store.ao.entities.StaticFilterEntity;
import com.ixderix.rf.config.store.ao.entities.TimeSeriesEntity;
import com.ixderix.rf.exceptions.UnauthorizedException;
import com.ixderix.rf.exceptions.missing.NoSuchCustomValueException;
import com.ixderix.rf.exceptions.missing.NoSuchRichFilterException;
import com.ixderix.rf.exceptions.missing.NoSuchTimeSeriesException;
import com.ixderix.rf.stats.date.DateMapper;
import com.ixderix.rf.stats.series.SeriesValue;
import com.ixderix.rf.stats.series.StatValSeriesValue;
import com.ixderix.rf.stats.vals.CustomStatVal;
import com.ixderix.rf.stats.vals.StatValKey;
import com.ixderix.rf.util.AcquiredClusterLock;
import com.ixderix.rf.util.Utils;
import com.ixderix.rf.util.data.ValidClause;
import com.ixderix.rf.util.data.ValidColor;
import com.ixderix.rf.util.data.ValidName;
import com.ixderix.rf.util.func.Func;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;

import net.java.ao.DBParam;
import net.java.ao.Entity;
import net.java.ao.Query;
import org.apache.commons.lang3.StringUtils;
import org.eclipse.jdt.annotation.DefaultLocation;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;
import org.slf4j.Logger;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

/**
 * Every method here that changes data holds the cluster lock for its whole body, and
 * try-with-resources releases the lock even when an exception is thrown.
 */
@NonNullByDefault({
    DefaultLocation.ARRAY_CONTENTS ,
    DefaultLocation.FIELD ,
    DefaultLocation.PARAMETER ,
    DefaultLocation.RETURN_TYPE ,
    DefaultLocation.TYPE_ARGUMENT ,
    DefaultLocation.TYPE_BOUND
})
@JiraComponent
@Profile("jira")
public final class RichFiltersStorageComponentAOImpl implements RichFiltersStorageComponent,
        InitializingBean, DisposableBean {

    protected static final Logger
    log = Utils.getLogger(RichFiltersStorageComponentAOImpl.class);

    /**
     * Provides access to the JIRA database and data types.
     */
    private final ActiveObjects
    ao;

    /**
     * Synchronizes access to the database for components of this plugin that may be running
     * on several nodes in a JIRA cluster.
     */
    private final ClusterLock
    clusterLock;

    /**
     * Comparator used to order AO entities based on their sequencing and fallback on ID
     * for entities with the same sequence value.
     */
    private static final Comparator<SequencedEntity>
    SEQUENCE_ORDER =
                Comparator.comparing(
                        SequencedEntity::getSequence)
                .thenComparing(
                        (Function<SequencedEntity, Integer>) Entity::getID);

    /** {@inheritDoc} */
    @Override
    public StoredTimeSeries getTimeSeries(final Long richFilterId,
                                          final Integer timeSeriesId,
                                          @Nullable final ApplicationUser user)
    throws NoSuchRichFilterException, NoSuchTimeSeriesException {
        // This is a read-only path and takes no cluster lock. The user may be null and is passed
        // to the view permission check as is.
        final RichFilterEntity
        rfEntity =
                this.checkViewPermission(richFilterId, user);
        assert null != rfEntity;

        // Fetch the existing time series.
        final TimeSeriesEntity[]
        tsEntities =
                this.ao.find(
                        TimeSeriesEntity.class,
                        Query.select()
                        .where(
                                allEq("ID", "RICH_FILTER_ID"),
                                timeSeriesId, richFilterId));
        // Filtering on both ID and RICH_FILTER_ID means a series that belongs to another rich
        // filter is reported as missing.
        if (0 == tsEntities.length) throw new NoSuchTimeSeriesException();
        assert tsEntities.length == 1 : Arrays.asList(tsEntities);

        // Return the converted time series entity.
        return convertTimeSeriesEntity(tsEntities[0]);
    }

    /** {@inheritDoc} */
    @Override
    public StoredTimeSeries createTimeSeries(final Long richFilterId,
            final ValidName name,
            final ValidColor color,
            final DateMapper series,
            final SeriesValue value,
            final ValidClause jql,
            final ApplicationUser creator)
    throws NoSuchRichFilterException, NoSuchCustomValueException, UnauthorizedException {
        // Acquire the cluster lock on the database.
        try (final AcquiredClusterLock
            aql = this.acquireLock();) {

            // Validate and fetch the parent RichFilter.
            final RichFilterEntity
            rfEntity =
                    this.checkEditPermission(richFilterId, creator);

            // Check if the series value references a custom value.
            final CustomValue
            customValue;
            {
                // Get the custom value (if any) from the series value.
                @Nullable
                final CustomStatVal
                csv =
                      Optional.of(value)
                    .filter(StatValSeriesValue.class::isInstance)
                    .map(StatValSeriesValue.class::cast)
                    .map(StatValSeriesValue::getStatVal)
                    .map(sv ->
                        sv.map(
                            b ->
                            b.customStatVal(
                                    cv -> cv)
                            .orElse(null)))
                    .orElse(null);

                // customValue stays null when the value is not a StatValSeriesValue or when its
                // stat value is not a custom one.
                customValue =
                        null != csv ?
                            csv.getCustomValue() :
                            null;
            }

            // If the series requires a custom value, we need to make sure it belongs
            //  to this RF configuration (i.e. it is marked as belonging to this RF ID).
            final TimeSeriesEntity
            tsEntity;
            // This branch stores CV_ID and a key built from StatValKey.custom. The else branch
            // never sets CV_ID, so the new series has no custom value link.
            if (null != customValue) {
                // Get the custom value's id and check if it belongs to the RF.
                final int
                cvExists =
                        this.ao.count(
                            CustomValueEntity.class,
                            allEq(
                                "RICH_FILTER_ID", "ID"),
                            rfEntity.getID(),
                            customValue.getId());

                // Matching on both the rich filter ID and the custom value ID allows at most one
                // row. A custom value that belongs to another rich filter counts as missing.
                assert 0 == cvExists
                    || 1 == cvExists;

                // Validate the custom value's existence.
                if (0 == cvExists) throw new NoSuchCustomValueException();

                // Create the time series entity linked to the given custom value.
                tsEntity =
                        this.ao.create(
                            TimeSeriesEntity.class,
                            new DBParam(
                                "LABEL",
                                name.string),
                            new DBParam(
                                "COLOR",
                                color.colorString),
                            new DBParam(
                                "SERIES",
                                series.getDateMapperKey().keyString),
                            new DBParam(
                                "CV_ID",
                                customValue.getId()),
                            new DBParam(
                                "VALUE",
                                StatValKey
                                    .custom(customValue)
                                    .keyString),
                            new DBParam(
                                "JQL",
                                jql.jqlString),
                            new DBParam(
                                "RICH_FILTER_ID",
                                rfEntity.getID()));
            } else {
                // Create the time series entity.
                tsEntity =
                        this.ao.create(
                            TimeSeriesEntity.class,
                            new DBParam(
                                "LABEL",
                                name.string),
                            new DBParam(
                                "COLOR",
                                color.colorString),
                            new DBParam(
                                "SERIES",
                                series.getDateMapperKey().keyString),
                            new DBParam(
                                "VALUE",
                                value.getKey().keyString),
                            new DBParam(
                                "JQL",
                                jql.jqlString),
                            new DBParam(
                                "RICH_FILTER_ID",
                                rfEntity.getID()));
            }

            // Bump the rich filter's last usage time.
            this
            .updateRichFilterLastUsage(
                rfEntity);

            // Return the converted and stored time series.
            return convertTimeSeriesEntity(tsEntity);
        }
    }

    /** {@inheritDoc} */
    @Override
    public StoredTimeSeries updateTimeSeries(final Long richFilterId,
            final Integer timeSeriesId,
            final Optional<ValidName> label,
            final Optional<ValidColor> color,
            final Optional<SeriesValue> series,
            final Optional<ValidClause> jql,
            final ApplicationUser updater)
    throws NoSuchRichFilterException, NoSuchTimeSeriesException, NoSuchCustomValueException,
            UnauthorizedException {
        // Acquire the cluster lock on the database.
        try (final AcquiredClusterLock
            aql = this.acquireLock();) {

            // Validate and fetch the parent RichFilter.
            final RichFilterEntity
            rfEntity =
                    this.checkEditPermission(richFilterId, updater);

            // Fetch the existing time series.
            final TimeSeriesEntity[]
            sfEntities =
                    this.ao.find(
                            TimeSeriesEntity.class,
                            Query.select()
                            .where(allEq(
                                    "ID", "RICH_FILTER_ID"),
                                    timeSeriesId,
                                    rfEntity.getID()));
            // The series is looked up only after the edit permission check, so an unauthorised
            // user gets no signal about whether the series exists.
            if (0 == sfEntities.length) throw new NoSuchTimeSeriesException();
            assert sfEntities.length == 1;

            // Set all the provided fields for the time series entity.
            final TimeSeriesEntity
            tsEntity =
                    sfEntities[0];

            // An absent Optional leaves that field unchanged, and the same holds for color, series
            // and jql below.
            label.ifPresent(
                    l -> tsEntity.setLabel(l.string));

            color.ifPresent(
                    c -> tsEntity.setColor(c.colorString));

            // wrap.consumer is used because a plain Consumer cannot throw the checked
            // NoSuchCustomValueException raised inside this lambda.
            Func.run(
            wrap -> series.ifPresent(
            wrap.consumer(
                sv -> {
                    // Check if the series value references a custom value.
                    // Get the custom value (if any) from the series value.
                    @Nullable
                    final CustomStatVal
                    csv =
                          Optional.of(sv)
                        .filter(StatValSeriesValue.class::isInstance)
                        .map(StatValSeriesValue.class::cast)
                        .map(StatValSeriesValue::getStatVal)
                        .map(
                            ssv ->
                                ssv.map(
                                    b ->
                                    b.customStatVal(
                                            cv -> cv)
                                    .orElse(null)))
                        .orElse(null);

                    final CustomValue
                    customValue =
                            null != csv
                            ? csv.getCustomValue()
                            : null;

                    // If the series requires a custom value, we need to make sure it
                    //  belongs to this RF configuration
                    //  (i.e. it is marked as belonging to this RF ID).
                    if (null != customValue) {
                        // Get the custom value's id and check if it belongs to the RF.
                        final CustomValueEntity[]
                        cvExists =
                                this.ao.find(
                                    CustomValueEntity.class,
                                    allEq(
                                        "RICH_FILTER_ID", "ID"),
                                        rfEntity.getID(),
                                        customValue.getId());

                        // A match on both the rich filter ID and the custom value ID yields at
                        // most one entity.
                        assert 0 == cvExists.length
                            || 1 == cvExists.length;

                        // Validate the custom value's existence.
                        if (0 == cvExists.length)
                            throw new NoSuchCustomValueException();

                        // Now link the custom value ID (and storage key) to the
                        //  time series entity.
                        tsEntity.setCustomValue(
                                cvExists[0]);
                        // The custom value link and the value key are updated together, so the key
                        // always matches the linked custom value.
                        tsEntity.setValueKey(
                                StatValKey
                                .custom(
                                        customValue)
                                .keyString);
                    } else {
                        // Otherwise unset such a potential link in the entity.
                        tsEntity.setCustomValue(
                                null);
                        // When switching to a non-custom value, the custom value link is cleared
                        // first. Otherwise a stale CV_ID would stay attached to a non-custom key.
                        tsEntity.setValueKey(
                                sv.getKey()
                                .keyString);
                    }
                })));

            // Setters only change the entity in memory. Nothing is persisted until save() below.
            jql.ifPresent(
                    j -> tsEntity.setJql(
                            j.jqlString));

            // Save all the provided fields for the time series entity that is being
            //  updated.
            tsEntity.save();

            // Last usage is bumped only after the save has succeeded. An exception thrown earlier
            // skips both the save and the bump.
            this
            .updateRichFilterLastUsage(
                    rfEntity);

            // Return the converted time series.
            return convertTimeSeriesEntity(tsEntity);
        }
    }

    /** {@inheritDoc} */
    @Override
    public void deleteTimeSeries(final Long richFilterId, final Integer timeSeriesId,
            final ApplicationUser user)
    throws NoSuchRichFilterException, UnauthorizedException {
        // Acquire the cluster lock on the database.
        try (final AcquiredClusterLock
            aql = this.acquireLock();) {

            // Validate and fetch the parent RichFilter.
            final RichFilterEntity
            rfEntity =
                    this.checkEditPermission(richFilterId, user);

            // Delete the time series entity with the given IDs and belonging to the
            //  specified parent RichFilter.
            this.ao.deleteWithSQL(
                        TimeSeriesEntity.class,
                        allEq("ID", "RICH_FILTER_ID"),
                        timeSeriesId,
                        rfEntity.getID());
            // deleteWithSQL works on the table directly, and flushAll drops the cached entity
            // state for the removed row. A non-existent or foreign timeSeriesId deletes nothing
            // and raises no error.
            this.ao.flushAll();

            // Bump the rich filter's last usage time.
            this
            .updateRichFilterLastUsage(
                    rfEntity);
        }
    }

    /** {@inheritDoc} */
    @Override
    public void moveTimeSeries(final Long richFilterId,
            final Integer timeSeriesId,
            @Nullable final Integer afterTimeSeriesId,
            final ApplicationUser user)
    throws NoSuchRichFilterException, UnauthorizedException, NoSuchTimeSeriesException {
        // The outer try wraps the try-with-resources block, so the lock is already released when
        // NoSuchTimeSeriesException is thrown.
        try {
            // Acquire the cluster lock on the database.
            try (final AcquiredClusterLock
                aql = this.acquireLock();) {

                this
                .moveSequencedEntity(
                    TimeSeriesEntity.class,
                    richFilterId,
                    timeSeriesId,
                    afterTimeSeriesId,
                    user);
            }
        } catch (final NoSuchSequencedEntityException nsse) {
            // Both a missing moved entity and a missing target are reported as
            // NoSuchTimeSeriesException. The ID carried by the inner exception is dropped.
            throw new NoSuchTimeSeriesException();
        }
    }

    // Moves one entity so that it sits right after another, or at the front when afterEntityId is
    // null, and then renumbers sequences to match the new array order. The caller must already
    // hold the cluster lock. whereClause and whereParms pick the set of entities whose sequences
    // form one ordering.
    private <T extends SequencedEntity>
    void moveSequencedEntity(final Class<T> sequencedType,
            final Long     richFilterId,
            final Integer entityId,
            @Nullable
            final Integer afterEntityId,
            final ApplicationUser user,
            final String          whereClause,
            final Object ... whereParms)
    throws NoSuchRichFilterException, NoSuchSequencedEntityException, UnauthorizedException {
        // The cluster lock needs to be held while this method executes.
        assert this.clusterLock.isHeldByCurrentThread();

        // Moving an entity after itself is ignored.
        if (Objects.equals(entityId, afterEntityId)) {
            // This case returns before the permission check, so no exception is raised for a
            // missing filter or for a user without rights.
            log.warn(
                "Ignoring attempt to move {} entity after itself.",
                sequencedType);
            return;
        }

        // Try to fetch the existence of the specified rich filter along with the
        //  permission of the given user to modify the configuration of that filter.
        // If user does not have permission, an exception is thrown.
        final RichFilterEntity
        rfEntity =
                this.checkEditPermission(richFilterId, user);

        assert null != rfEntity;

        // Fetch all entities matching the given query.
        @NonNull
        T[]
        seqEntities =
                Utils.nn(
                    this.ao.find(sequencedType,
                        Query.select()
                        .where(whereClause, whereParms)));

        // The entities come back from find in no defined order. After sorting, array positions are
        // treated as the current ordering and become the new sequence values. Ties on sequence are
        // broken by ID.
        sequenceSort(seqEntities);

        int
        movedIdx = -1;
        // Without an "after" entity the moved entity goes to the front.
        int
        afterIdx =
            null == afterEntityId
                ? 0
                : -1;

        for (int i = 0, length = seqEntities.length; i < length; ++i) {
            // Extract the current entity.
            final T
            entity =
                    seqEntities[i];

            if (entityId.equals(entity.getID())) {
                movedIdx = i;
                // The early exit is only valid when there is no target entity, because afterIdx is
                // already 0. Otherwise the scan must go on to find the target.
                if (null == afterEntityId) break;
            } else if (null != afterEntityId && afterEntityId.equals(entity.getID())) {
                // afterIdx is the slot just past the target entity, not the target's own index.
                afterIdx = 1 + i;
            }
        }

        // afterIdx can only still be -1 when an afterEntityId was given and is not in the fetched
        // set, for example when it belongs to another rich filter.
        if (movedIdx < 0) {
            // Cannot find the filter that needs to be moved.
            throw new NoSuchSequencedEntityException(entityId);
        } else if (afterIdx < 0) {
            // Cannot find the target location of the moved filter.
            throw new NoSuchSequencedEntityException(Utils.nn(afterEntityId));
        } else if (movedIdx == afterIdx) {
            // The source entity is already at the target location.
            return;
        }

        // Extract the moved filter.
        final T
        moved =
                seqEntities[movedIdx];

        // Shift the rest of the filters to make place for the moved filter.
        if (movedIdx < afterIdx) {
            // Shift all the filter after the moved one towards the beginning of the list
            //  in order to cover for the place left empty by the moved filter.
            // Removing the moved filter shifts the target location back by one.
            --afterIdx;

            // Closes the gap left by the moved entity by pulling each later entry one slot towards
            // the front. With [A,B,C,D], moving A after C gives movedIdx 0 and afterIdx 3, which
            // becomes 2. B and C move to slots 0 and 1, A goes to slot 2, and the result is
            // [B,C,A,D].
            for (int m = movedIdx, m_1 = 1 + movedIdx;
                    m  < afterIdx;
                    ++m, m_1 = 1 + m)
                seqEntities[m] = seqEntities[m_1];
        } else {
            assert afterIdx < movedIdx;

            // Opens a slot at afterIdx by pushing entries from afterIdx up to movedIdx - 1 one
            // slot back. With [A,B,C,D], moving D after A gives movedIdx 3 and afterIdx 1. B and C
            // move to slots 2 and 3, D goes to slot 1, and the result is [A,D,B,C].
            for (int m = movedIdx, m_1 = -1 + movedIdx;
                    m > afterIdx;
                    --m, m_1 = -1 + m)
                seqEntities[m] = seqEntities[m_1];
        }

        // Set the moved filter's sequence where it belongs.
        seqEntities[afterIdx] = moved;

        // Enforce the new order in the database by updating the sequence value of all
        //  filters that are affected by this move.
        for (int i = 0, length = seqEntities.length; i < length; ++i) {
            final T
            entity =
                    seqEntities[i];

            // Each entity's array index becomes its sequence, so sequences end up as 0..n-1. Only
            // entities whose stored value differs are saved. Gaps or duplicate sequence values
            // left in the database get normalised here too.
            if (i != entity.getSequence().intValue()) {
                // Save the new sequence.
                entity.setSequence(i);
                entity.save();
            }
        }

        // Bump the rich filter's last usage time.
        this
        .updateRichFilterLastUsage(
                rfEntity);
    }

    // Sorts the array in place and returns the same array, so it can be used inline in a stream.
    private static final <T extends SequencedEntity>
    T[] sequenceSort(final T[] seqEntities) {
        // Sort the entities based on their sequence (that reflects the ordering
        //  that has been assigned to them).
        Arrays.sort(seqEntities, SEQUENCE_ORDER);

        return seqEntities;
    }

    // Scopes the move to every entity of the given rich filter, using that filter's ID as the
    // RICH_FILTER_ID parameter.
    private <T extends SequencedEntity> void moveSequencedEntity(final Class<T> sequencedType,
            final Long richFilterId,
            final Integer entityId,
            @Nullable final Integer afterEntityId,
            final ApplicationUser user)
    throws NoSuchRichFilterException, NoSuchSequencedEntityException, UnauthorizedException {
        this.moveSequencedEntity(
                sequencedType,
                richFilterId,
                entityId,
                afterEntityId,
                user,
                "RICH_FILTER_ID = ?",
                richFilterId);
    }

    // Admin entities become a set of stored admin users keyed by user key.
    private ImmutableSet<StoredAdminUser>
    convertAdminEntities(final RichFilterAdminEntity[] adminEntities) {
        final ImmutableSet.Builder<StoredAdminUser>
        admins =
                ImmutableSet.builder();

        for (final RichFilterAdminEntity
            adminEntity : adminEntities) {
            admins.add(
                new StoredAdminUser(
                            adminEntity.getUserKey()));
        }

        return Utils.nn(admins.build());
    }

    private static List<StoredStaticFilter>
    convertStaticFilterEntities(@NonNull
                                final StaticFilterEntity[] sfEntities,
                                final boolean alreadySorted) {
        // Sorting reorders the caller's array in place, and the same applies to the other convert
        // methods.
        if (!alreadySorted) sequenceSort(sfEntities);

        final ImmutableList.Builder<StoredStaticFilter>
        staticFilters =
                ImmutableList.builder();

        for (final StaticFilterEntity
            sfEntity : sfEntities) {
            staticFilters.add(
                        convertStaticFilterEntity(
                            sfEntity));
        }

        return Utils.nn(staticFilters.build());
    }

    private static StoredStaticFilter
    convertStaticFilterEntity(final StaticFilterEntity sfEntity) {
        // An empty or null color falls back to the global default color. A null JQL becomes an
        // empty string.
        return
        new StoredStaticFilter(
                sfEntity.getID(),
                sfEntity.getLabel(),
                // An empty color falls back to the default global color.
                StringUtils.defaultIfEmpty(
                        sfEntity.getColor(),
                        ValidColor.DEFAULT_GLOBAL_COLOR.colorString),
                Utils.defaultIfNull(
                        sfEntity.getJql(),
                        ""),
                sfEntity.getSequence());
    }

    private static List<StoredDynamicFilter>
    convertDynamicFilterEntities(@NonNull
                                 final DynamicFilterEntity[] dfEntities,
                                 final boolean alreadySorted) {
        if (!alreadySorted) sequenceSort(dfEntities);

        final ImmutableList.Builder<StoredDynamicFilter>
        converted =
                ImmutableList.builder();

        for (final DynamicFilterEntity
            dfEntity : dfEntities) {
            converted.add(
                convertDynamicFilterEntity(
                        dfEntity));
        }

        return Utils.nn(converted.build());
    }

    private static StoredDynamicFilter
    convertDynamicFilterEntity(final DynamicFilterEntity dfEntity) {
        return
        new StoredDynamicFilter(
                dfEntity.getID(),
                dfEntity.getHandlerKey(),
                dfEntity.getSequence(),
                dfEntity.getNaturallySorted(),
                dfEntity.getReversedOrder(),
                convertFromOptionsJson(
                    dfEntity.getOptionsJson()));
    }

    protected static List<StoredSmartFilter>
    convertSmartFilterEntities(@NonNull
                               final SmartFilterEntity[] qfEntities,
                               final boolean alreadySorted) {
        if (!alreadySorted) sequenceSort(qfEntities);

        final ImmutableList.Builder<StoredSmartFilter>
        filterGroups =
                ImmutableList.builder();

        for (final SmartFilterEntity
            qfEntity : qfEntities) {
            filterGroups.add(
                convertSmartFilterEntity(
                        qfEntity));
        }

        return Utils.nn(filterGroups.build());
    }

    /**
     * Converts a smart filter entity into a stored smart filter.
     */
    private static StoredSmartFilter
    convertSmartFilterEntity(final SmartFilterEntity qfEntity) {
        // Every stored smart filter is built with COLORS_AND_LABELS, whatever the entity holds.
        final SmartFilterDef.TagTypes
        tagTypes =
                SmartFilterDef.TagTypes.COLORS_AND_LABELS;

        return
        new StoredSmartFilter(
                qfEntity.getID(),
                qfEntity.getName(),
                tagTypes,
                convertSmartFilterClauseEntities(
                        qfEntity.getSmartFilterClauses(),
                        false),
                qfEntity.getSequence());
    }

    private static List<StoredSmartFilterClause>
    convertSmartFilterClauseEntities(@NonNull
                                     final SmartFilterClauseEntity[] qfcsEntities,
                                     final boolean alreadySorted) {
        if (!alreadySorted) sequenceSort(qfcsEntities);

        final ImmutableList.Builder<StoredSmartFilterClause>
        smartFilterClauses =
                ImmutableList.builder();

        for (final SmartFilterClauseEntity
            qfcEntity : qfcsEntities) {
            smartFilterClauses.add(
                convertSmartFilterClauseEntity(
                        qfcEntity));
        }

        return Utils.nn(smartFilterClauses.build());
    }

    /**
     * Converts a smart filter clause entity into a stored smart filter clause.
     */
    private static StoredSmartFilterClause
    convertSmartFilterClauseEntity(final SmartFilterClauseEntity qfcEntity) {
        // Only a null color is replaced with the default blue, so an empty string is kept, unlike
        // for static filters. A null label falls back to the clause ID, so ID 42 gives the label
        // "42".
        return
        new StoredSmartFilterClause(
                qfcEntity.getID(),
                Utils.defaultIfNull(
                        qfcEntity.getColor(),
                        "#0052CC"), // default blue color
                Utils.defaultIfNull(
                        qfcEntity.getLabel(),
                        String.valueOf(
                                qfcEntity.getID())),
                Utils.defaultIfNull(
                        qfcEntity.getJql(),
                        ""),
                qfcEntity.getSequence());
    }

    /**
     * Converts rich view entities into stored rich views.
     */
    private static List<StoredRichView>
    convertRichViewEntities(@NonNull
                                     final RichViewEntity[] viewEntities,
                                     final boolean alreadySorted) {
        if (!alreadySorted) sequenceSort(viewEntities);

        final ImmutableList.Builder<StoredRichView>
        filterGroups =
                ImmutableList.builder();

        for (final RichViewEntity
            viewEntity : viewEntities) {
            filterGroups.add(
                convertRichViewEntity(
                        viewEntity));
        }

        return Utils.nn(filterGroups.build());
    }

    /**
     * Converts a rich view entity into a stored rich view.
     */
    private static StoredRichView
    convertRichViewEntity(final RichViewEntity viewEntity) {
        return
        new StoredRichView(
                viewEntity.getID(),
                viewEntity.getName(),
                convertRichViewColumnEntities(
                        viewEntity.getRichViewColumns(),
                        false),
                convertFromOptionsJson(
                        viewEntity.getOptionsJson()),
                viewEntity.getSequence());
    }

    /**
     * Converts all rich view column entities into stored view columns.
     */
    private static List<StoredRichViewColumn>
    convertRichViewColumnEntities(@NonNull
                                  final RichViewColumnEntity[] colEntities,
                                  final boolean alreadySorted) {
        // Sorts the column entities by sequence unless the caller says they are already sorted,
        // then collects the converted columns into an immutable list.
        return
        Arrays.stream(
                alreadySorted
                ? colEntities
                : sequenceSort(colEntities))
        .map(
            RichFiltersStorageComponentAOImpl
            ::convertRichViewColumnEntity)
        .collect(
                Utils.toImmutableList());
    }

}
