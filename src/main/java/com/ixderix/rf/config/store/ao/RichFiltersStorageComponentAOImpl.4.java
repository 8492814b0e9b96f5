package com.ixderix.rf.config.store.ao;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.spring.scanner.annotation.Profile;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.ixderix.rf.config.app.PluginConfigHelper;
import com.ixderix.rf.config.filters.impl.StoredSmartFilter;
import com.ixderix.rf.config.filters.impl.StoredSmartFilterClause;
import com.ixderix.rf.config.filters.quick.SmartFilterDef;
import com.ixderix.rf.config.store.RichFiltersStorageComponent;
import com.ixderix.rf.config.store.ao.entities.RichFilterEntity;
import com.ixderix.rf.config.store.ao.entities.RichViewColumnEntity;
import com.ixderix.rf.config.store.ao.entities.SmartFilterClauseEntity;
import com.ixderix.rf.config.store.ao.entities.SmartFilterEntity;
import com.ixderix.rf.exceptions.UnauthorizedException;
import com.ixderix.rf.exceptions.missing.NoSuchRichFilterException;
import com.ixderix.rf.exceptions.missing.NoSuchSmartFilterClauseException;
import com.ixderix.rf.exceptions.missing.NoSuchSmartFilterException;
import com.ixderix.rf.exceptions.validation.ColorValidationException;
import com.ixderix.rf.exceptions.validation.NameValidationException;
import com.ixderix.rf.exceptions.validation.SmartFilterValidationException;
import com.ixderix.rf.helpers.JqlHelper;
import com.ixderix.rf.query.QuickFilterClause;
import com.ixderix.rf.util.AcquiredClusterLock;
import com.ixderix.rf.util.Utils;
import com.ixderix.rf.util.data.ValidColor;
import com.ixderix.rf.util.data.ValidName;
import java.util.List;
import java.util.Optional;

import net.java.ao.DBParam;
import net.java.ao.Query;
import org.eclipse.jdt.annotation.DefaultLocation;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

@JiraComponent
@Profile("jira")
@NonNullByDefault({ DefaultLocation.ARRAY_CONTENTS, DefaultLocation.FIELD, DefaultLocation.PARAMETER,
    DefaultLocation.RETURN_TYPE, DefaultLocation.TYPE_ARGUMENT, DefaultLocation.TYPE_BOUND })
public final class RichFiltersStorageComponentAOImpl implements RichFiltersStorageComponent, InitializingBean, DisposableBean {


    private final ActiveObjects ao;

    private final JqlHelper jqlHelper;

    private final PluginConfigHelper configHelper;
    @Override
    public List<StoredSmartFilter> listSmartFilters(Long richFilterId, @Nullable ApplicationUser user)
        throws NoSuchRichFilterException
    {
        RichFilterEntity rfEntity = checkViewPermission(richFilterId, user);
        assert null != rfEntity;
        // Ties in SEQ are broken by ID, which keeps the listing order stable.
        SmartFilterEntity[] dfEntities = ao.find(SmartFilterEntity.class,
            Query.select()
                .where(allEq("RICH_FILTER_ID"), richFilterId)
                .order("SEQ, ID")
        );


        return convertSmartFilterEntities(Utils.nn(dfEntities), true);

    }
    @Override
    public StoredSmartFilter getSmartFilter(Long richFilterId, Integer smartFilterId, @Nullable ApplicationUser user)
        throws NoSuchRichFilterException, NoSuchSmartFilterException
    {
        RichFilterEntity rfEntity = checkViewPermission(richFilterId, user);
        assert null != rfEntity;

        // Matching RICH_FILTER_ID as well means an id from another rich filter is reported as
        // missing rather than returned.
        @NonNull SmartFilterEntity[] dfEntities = ao.find(SmartFilterEntity.class,
            Query.select()
                .where(allEq("ID", "RICH_FILTER_ID"), smartFilterId, richFilterId)
        );

        if (dfEntities.length == 0) {
            throw new NoSuchSmartFilterException();
        }

        // ID is the key, so at most one row can match.
        assert 1 == dfEntities.length;
        return convertSmartFilterEntity(dfEntities[0]);
    }
    @Override
    public StoredSmartFilter createSmartFilter(Long richFilterId, ValidName inputName, SmartFilterDef.TagTypes tagTypes,
        ApplicationUser creator)
        throws NoSuchRichFilterException, UnauthorizedException, NameValidationException
    {
        // The lock covers everything from the permission check to the insert.
        try (var ignored = this.acquireLock()) {
            String name = inputName.string;
            RichFilterEntity rfEntity = checkEditPermission(richFilterId, creator);
            {
                // Smart filter names are unique within a rich filter. The count and the create run
                // under the same lock, so two concurrent creates cannot both pass this check.
                int count = ao.count(SmartFilterEntity.class,
                    allEq("RICH_FILTER_ID", "NAME"), rfEntity.getID(), name
                );
                assert 0 == count || 1 == count;
                if (count > 0) {
                    throw NameValidationException.duplicateName();
                }
            }
            SmartFilterEntity sfEntity = ao.create(SmartFilterEntity.class,
                new DBParam("NAME", name),
                new DBParam("TAG_TYPES", tagTypes.getAsBits()),
                new DBParam("RICH_FILTER_ID", richFilterId)
            );
    
            // Any successful change stamps the rich filter as recently used.
            updateRichFilterLastUsage(rfEntity);
            return convertSmartFilterEntity(sfEntity);
        }
    }
    @Override
    public StoredSmartFilter updateSmartFilter(Long richFilterId, Integer smartFilterId, @Nullable ValidName nameUpdate, SmartFilterDef.@Nullable TagTypes tagTypesUpdate, ApplicationUser updater)
            throws NoSuchRichFilterException, NoSuchSmartFilterException, NameValidationException, UnauthorizedException {
        try (var ignored = this.acquireLock()) {
            RichFilterEntity rfEntity = checkEditPermission(richFilterId, updater);
            @NonNull SmartFilterEntity[] sfEntities = ao.find(SmartFilterEntity.class,
                    Query.select()
                            .where(allEq("ID", "RICH_FILTER_ID"), smartFilterId, richFilterId)
            );
            if (sfEntities.length == 0) {
                throw new NoSuchSmartFilterException();
            }
            assert 1 == sfEntities.length;
            SmartFilterEntity cfgEntity = sfEntities[0];

            if (null != nameUpdate) {
                String name =  nameUpdate.string;
                {
                    // The filter's own ID is excluded, so saving a filter under its current name
                    // is not a duplicate.
                    int count = ao.count(SmartFilterEntity.class,
                            allEq("RICH_FILTER_ID", "NAME") + " AND "
                                    + "ID" + " != ?",
                            rfEntity.getID(), name, smartFilterId
                    );
                    assert 0 == count || 1 == count;
                    if (count > 0) {
                        throw NameValidationException.duplicateName();
                    }
                }
                cfgEntity.setName(name);
            }
            if (null != tagTypesUpdate) {
                cfgEntity.setTagTypesBits(tagTypesUpdate.getAsBits());
            }
            // Saved and stamped as used even when both updates are null.
            cfgEntity.save();
            updateRichFilterLastUsage(rfEntity);
            return convertSmartFilterEntity(cfgEntity);
        }
    }
    @Override
    public void deleteSmartFilter(Long richFilterId, Integer smartFilterId, ApplicationUser user)
        throws NoSuchRichFilterException, UnauthorizedException
    {
        try (var ignored = this.acquireLock()) {
            RichFilterEntity rfEntity = checkEditPermission(richFilterId, user);
            assert null != rfEntity;

            // Clauses and view columns that point at the smart filter are removed before the
            // filter row itself. Each delete also matches RICH_FILTER_ID, so an id belonging to
            // another rich filter deletes nothing. A missing smart filter is not an error here.
            ao.deleteWithSQL(SmartFilterClauseEntity.class,
                allEq("SMART_FILTER_ID", "RICH_FILTER_ID"), smartFilterId, richFilterId
            );
            ao.deleteWithSQL(RichViewColumnEntity.class,
                allEq("SMART_FILTER_ID", "RICH_FILTER_ID"), smartFilterId, richFilterId
            );
            ao.deleteWithSQL(SmartFilterEntity.class,
                allEq("ID", "RICH_FILTER_ID"), smartFilterId, richFilterId
            );
            // deleteWithSQL goes straight to the database, so the entity caches are flushed to
            // keep them from serving values of deleted rows.
            ao.flushAll();

            updateRichFilterLastUsage(rfEntity);
        }
    }
    @Override
    public void moveSmartFilter(Long richFilterId, Integer smartFilterId, @Nullable Integer afterId, ApplicationUser user)
        throws NoSuchRichFilterException, NoSuchSmartFilterException, UnauthorizedException
    {
        // The lock is released before the catch runs. The not-found case is reported as a missing
        // smart filter.
        try {
            try (var ignored = this.acquireLock()) {
                this.moveSequencedEntity(SmartFilterEntity.class,
                    richFilterId, smartFilterId, afterId, user
                );
            }
        }
        catch (NoSuchSequencedEntityException ignored) {
            // FIXME: logging, reporting?
            throw new NoSuchSmartFilterException();
        }
    }

    @Override
    public StoredSmartFilter copySmartFilter(Long richFilterId, Integer copiedFilterId, ValidName inputName, SmartFilterDef.@Nullable TagTypes tagTypesOverride, ApplicationUser creator)
            throws NoSuchRichFilterException, NoSuchSmartFilterException, NameValidationException, UnauthorizedException {
        try (var ignored = this.acquireLock()) {
            String name = inputName.string;
            RichFilterEntity rfEntity = checkEditPermission(richFilterId, creator);
            {
                int count = ao.count(SmartFilterEntity.class,
                        allEq("RICH_FILTER_ID", "NAME"), rfEntity.getID(), name
                );
                assert 0 == count || 1 == count;
                if (count > 0) {
                    throw NameValidationException.duplicateName();
                }
            }
            // The source is looked up only after the name check, so a duplicate name is reported
            // before a missing source filter.
            SmartFilterEntity[] dfEntities = ao.find(SmartFilterEntity.class,
                    Query.select()
                            .where(allEq("ID", "RICH_FILTER_ID"), copiedFilterId, richFilterId)
            );

            if (dfEntities.length == 0) {
                throw new NoSuchSmartFilterException();
            }
            assert 1 == dfEntities.length;
            SmartFilterEntity copied = dfEntities[0];
            // A null override keeps the source filter's tag bits.
            int tagTypesBits = (null == tagTypesOverride)
                    ? copied.getTagTypesBits()
                    : tagTypesOverride.getAsBits();

            SmartFilterEntity copy = ao.create(SmartFilterEntity.class,
                    new DBParam("NAME", name),
                    new DBParam("TAG_TYPES", tagTypesBits),
                    new DBParam("RICH_FILTER_ID", richFilterId)
            );
            int copyId = copy.getID();
            // copy smart filter clauses
            @NonNull SmartFilterClauseEntity[] clauses = copied.getSmartFilterClauses();
            // Clauses are copied in the source's sequence order. The copies get no SEQ value, so
            // under the "SEQ, ID" ordering their creation order, and hence their IDs, decides how
            // they are listed.
            sequenceSort(clauses);
            for (SmartFilterClauseEntity clause: clauses) {
                ao.create(SmartFilterClauseEntity.class,
                        new DBParam("RICH_FILTER_ID", richFilterId),
                        new DBParam("SMART_FILTER_ID", copyId),
                        new DBParam("LABEL", clause.getLabel()),
                        new DBParam("COLOR", clause.getColor()),
                        new DBParam("JQL", clause.getJql())
                );
            }
            // Moves the copy to sit directly after the source filter. moveSmartFilter takes the
            // lock again while this method already holds it, and it re-checks edit permission for
            // the creator.
            moveSmartFilter(richFilterId, copyId, copiedFilterId, creator);
            return convertSmartFilterEntity(copy);
        }
    }

    @Override
    public List<StoredSmartFilterClause> listSmartFilterClauses(Long richFilterId, Integer smartFilterId,
        @Nullable ApplicationUser user) throws NoSuchRichFilterException
    {
        RichFilterEntity rfEntity = checkViewPermission(richFilterId, user);
        assert null != rfEntity;

        SmartFilterClauseEntity[] dfEntities = ao.find(SmartFilterClauseEntity.class,
            Query.select()
                .where(allEq("RICH_FILTER_ID", "SMART_FILTER_ID"), richFilterId, smartFilterId)
                .order("SEQ, ID")
        );

        return convertSmartFilterClauseEntities(Utils.nn(dfEntities), true);
    }
    @Override
    @NonNullByDefault({ DefaultLocation.PARAMETER, DefaultLocation.RETURN_TYPE })
    public StoredSmartFilterClause createSmartFilterClause(Long richFilterId, Integer smartFilterId, ValidColor color, ValidName name, QuickFilterClause clause, ApplicationUser creator)
        throws NoSuchRichFilterException, NoSuchSmartFilterException, ColorValidationException, NameValidationException, SmartFilterValidationException, UnauthorizedException
    {
        try (var ignored = this.acquireLock()) {
            RichFilterEntity rfEntity = checkEditPermission(richFilterId, creator);
            SmartFilterEntity[] filters = ao.find(SmartFilterEntity.class,
                allEq("RICH_FILTER_ID", "ID"), richFilterId, smartFilterId
            );
            { // check existence of smart filter
                // Checks run in this order: edit permission, filter existence, null inputs,
                // duplicate label, clause limit. An earlier failure hides any later one.
                int count = filters.length;
                assert 0 == count || 1 == count;
                if (0 == count) {
                    throw new NoSuchSmartFilterException();
                }
            }
            { // validate input
                // These checks exist even though the parameters are declared non-null. Because
                // they come after the existence check, a missing smart filter is reported before a
                // missing color or name.
                if (color == null) {
                    throw ColorValidationException.missingColor();
                }
                if (name == null) {
                    throw NameValidationException.missingName();
                }
            }
            { // check for name duplication
                // Labels are unique per smart filter. The same label may appear in different smart
                // filters.
                int count = ao.count(SmartFilterClauseEntity.class,
                    allEq("RICH_FILTER_ID", "SMART_FILTER_ID", "LABEL"),
                    richFilterId, smartFilterId, name.string
                );
                assert 0 == count || 1 == count;
                if (count > 0) {
                    throw NameValidationException.duplicateName();
                }
            }
            { // clause count limit imposed by configurations
                int count = ao.count(SmartFilterClauseEntity.class,
                    allEq("RICH_FILTER_ID", "SMART_FILTER_ID"),
                    richFilterId, smartFilterId
                );
                // The limit counts existing clauses before inserting. With a maximum of 20 and 20
                // clauses present, the 21st is rejected.
                if (count >= configHelper.getMaximumSmartFilterClauses()) {
                    throw SmartFilterValidationException.tooManyClauses(filters[0].getName());
                }
            }
            // create smart filter clause    
            String jql = Optional.ofNullable(clause.getInput())
                .map(jqlHelper::getExactClauseJql)
                .orElse("");
            // A clause with no input is stored with empty JQL rather than null.
            SmartFilterClauseEntity sfEntity = ao.create(SmartFilterClauseEntity.class,
                new DBParam("RICH_FILTER_ID", richFilterId),
                new DBParam("SMART_FILTER_ID", smartFilterId),
                new DBParam("LABEL", name.string),
                new DBParam("COLOR", color.colorString),
                new DBParam("JQL", jql)
            );

            updateRichFilterLastUsage(rfEntity);
            return convertSmartFilterClauseEntity(sfEntity);
        }
    }

    @Override
    @NonNullByDefault({ DefaultLocation.PARAMETER, DefaultLocation.RETURN_TYPE })
    public StoredSmartFilterClause updateSmartFilterClause(
        Long richFilterId, Integer smartFilterId, Integer smartFilterClauseId,
        @Nullable ValidColor colorUpdate, @Nullable ValidName nameUpdate, @Nullable QuickFilterClause jqlUpdate,
        ApplicationUser updater
    )
        throws NoSuchRichFilterException, NoSuchSmartFilterClauseException, NameValidationException, UnauthorizedException, ColorValidationException
    {
        try (var ignored = this.acquireLock()) {
            RichFilterEntity rfEntity = checkEditPermission(richFilterId, updater);
            SmartFilterClauseEntity[] entities = ao.find(SmartFilterClauseEntity.class,
                Query.select()
                    .where(allEq("ID", "SMART_FILTER_ID", "RICH_FILTER_ID"), smartFilterClauseId, smartFilterId, richFilterId)
            );

            if (entities.length == 0) {
                throw new NoSuchSmartFilterClauseException();
            }

            assert 1 == entities.length;
            SmartFilterClauseEntity entity = entities[0];

            if (null != colorUpdate) {
                entity.setColor(colorUpdate.colorString);
            }

            if (null != nameUpdate) {
                String newLabel = nameUpdate.string;
                {
                    // The clause's own ID is excluded so that keeping the current label passes.
                    int count = ao.count(SmartFilterClauseEntity.class,
                        allEq("RICH_FILTER_ID", "SMART_FILTER_ID", "LABEL")
                            + " AND "
                            + "ID" + " != ?",
                        richFilterId, smartFilterId, newLabel, smartFilterClauseId
                    );

                    assert 0 == count || 1 == count;
                    if (count > 0) {
                        throw NameValidationException.duplicateName();
                    }
                }
                entity.setLabel(newLabel);
            }

            if (null != jqlUpdate) {
                // As on create, clearing the input stores empty JQL. A null jqlUpdate leaves the
                // JQL unchanged.
                String jql = Optional.ofNullable(jqlUpdate.getInput())
                    .map(jqlHelper::getExactClauseJql)
                    .orElse("");
                entity.setJql(jql);
            }

            entity.save();
            updateRichFilterLastUsage(rfEntity);
            return convertSmartFilterClauseEntity(entity);
        }
    }
    @Override
    public void deleteSmartFilterClause(Long richFilterId, Integer smartFilterId, Integer smartFilterClauseId, ApplicationUser user)
        throws NoSuchRichFilterException, UnauthorizedException
    {
        try (var ignored = this.acquireLock()) {
            RichFilterEntity rfEntity = checkEditPermission(richFilterId, user);
            assert null != rfEntity;
            // Matching all three ids means a clause id from another smart filter or rich filter
            // deletes nothing, silently.
            ao.deleteWithSQL(SmartFilterClauseEntity.class,
                allEq("ID", "SMART_FILTER_ID", "RICH_FILTER_ID"), smartFilterClauseId, smartFilterId, richFilterId
            );
            // Flushes caches after the raw SQL delete, as in deleteSmartFilter.
            ao.flushAll();
            updateRichFilterLastUsage(rfEntity);
        }
    }
    @Override
    public void moveSmartFilterClause(Long richFilterId, Integer smartFilterId, Integer smartFilterClauseId, @Nullable Integer afterId, ApplicationUser user)
        throws NoSuchRichFilterException, NoSuchSmartFilterClauseException, UnauthorizedException
    {
        try {
            try (var ignored = this.acquireLock()) {
                // Sequencing is scoped to clauses of one smart filter within one rich filter, so
                // moving a clause never reorders clauses elsewhere.
                this.moveSequencedEntity(SmartFilterClauseEntity.class,
                    richFilterId, smartFilterClauseId, afterId, user,
                    allEq("RICH_FILTER_ID", "SMART_FILTER_ID"), richFilterId, smartFilterId
                );
            }
        }
        catch (NoSuchSequencedEntityException e) {
            // The lock is already released here.
            throw new NoSuchSmartFilterClauseException();
        }
    }
}
