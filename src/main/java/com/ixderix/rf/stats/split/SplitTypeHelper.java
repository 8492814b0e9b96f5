/*
 * Turns a split-type key string into a SplitType for charts, checking it against the rich filter
 * and the dashboards plugin state. parseSplitType parses the key, routes it by kind to a builder
 * for predefined, static-filter, smart-filter or SLA splits, and converts internal and detail
 * failures into SplitTypeValidationException. streamSplitTypes lists only split types built from
 * the injected helpers alone. The helpers set at construction are shared by all calls, and the
 * class keeps no other state.
 */
package com.ixderix.rf.stats.split;

import com.atlassian.jira.config.StatusManager;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.spring.scanner.annotation.Profile;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;
import com.ixderix.rf.collect.common.TermReadersHelper;
import com.ixderix.rf.config.filters.RichFilterDef;
import com.ixderix.rf.config.filters.quick.SmartFilter;
import com.ixderix.rf.config.filters.quick.SmartFilterDef;
import com.ixderix.rf.config.filters.quick.StaticFilter;
import com.ixderix.rf.exceptions.InternalException;
import com.ixderix.rf.exceptions.detail.SmartFilterException;
import com.ixderix.rf.exceptions.detail.StaticFilterException;
import com.ixderix.rf.exceptions.plugin.RichPluginException;
import com.ixderix.rf.exceptions.validation.DetailException;
import com.ixderix.rf.exceptions.validation.SplitTypeValidationException;
import com.ixderix.rf.filters.QuickFiltersHelper;
import com.ixderix.rf.helpers.FieldsHelper;
import com.ixderix.rf.plugin.RichPluginsService;
import com.ixderix.rf.plugin.rfsdd.ServiceDeskDashboards;
import com.ixderix.rf.util.Utils;

import java.util.function.Predicate;
import java.util.stream.Stream;

import org.eclipse.jdt.annotation.Nullable;
import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Registered as a Jira component only under the jira Spring profile, with its dependencies
 * autowired through the constructor.
 */
@JiraComponent
@Profile("jira")
public final class SplitTypeHelper {
    private static final Logger log = Utils.getLogger(SplitTypeHelper.class);

    private final FieldsHelper fieldsHelper;
    private final QuickFiltersHelper filtersHelper;
    private final RichPluginsService pluginsService;
    private final StatusManager statusManager;
    private final TermReadersHelper readersHelper;

    @Autowired
    public SplitTypeHelper(
            @JiraImport StatusManager statusManager,
            FieldsHelper fieldsHelper,
            QuickFiltersHelper filtersHelper,
            RichPluginsService pluginsService,
            TermReadersHelper readersHelper) {
        this.fieldsHelper = fieldsHelper;
        this.filtersHelper = filtersHelper;
        this.pluginsService = pluginsService;
        this.statusManager = statusManager;
        this.readersHelper = readersHelper;
    }

    public SplitType parseSplitType(@Nullable String input, RichFilterDef richFilter,
            @Nullable ApplicationUser user) throws SplitTypeValidationException, RichPluginException {
        // An unparseable input, including null, is rejected with its raw text; string
        // concatenation turns null into the text null.
        SplitTypeKey key = SplitTypeKey.parse(input)
                .orElseThrow(() -> SplitTypeValidationException.key(
                        "" + input));

        // InternalException is logged at debug and reported as an invalid split type for the
        // parsed key. DetailException is rewrapped with its details, and RichPluginException
        // propagates unchanged.
        try {
            return getSplitType(key, richFilter, user);
        } catch (InternalException e) {
            log.debug("Exception parsing split type", e);
            throw SplitTypeValidationException.invalid(e, key);
        } catch (DetailException e) {
            throw SplitTypeValidationException.details(e);
        }
    }

    /**
     * Lists NONE first, then RESOLVED and STATUS_CATEGORY in that order; the latter two are fresh
     * instances on every call. Static, smart and SLA splits are left out, since building them
     * needs a rich filter, a user or the plugin state.
     */
    public Stream<SplitType> streamSplitTypes() {
        Stream<SplitType> none = Stream.<SplitType>of(SplitTypeNone.SINGLETON);
        Stream<SplitType> predefined = Stream
                .of(SplitTypeKey.RESOLVED, SplitTypeKey.STATUS_CATEGORY)
                .map(this::getPredefinedSplitType);
        return Stream.concat(none, predefined);
    }

    private SplitType getSplitType(SplitTypeKey key, RichFilterDef richFilter,
            @Nullable ApplicationUser user)
            throws InternalException, DetailException, RichPluginException {
        // Kinds are tested in this fixed order and the first match wins. A key of no known kind
        // raises InternalException, which parseSplitType reports as an invalid split type.
        if (key.isPredefinedSplit()) {
            return getPredefinedSplitType(key);
        }
        if (key.isStaticSplit()) {
            return getStaticSplitType(key, richFilter);
        }
        if (key.isSmartSplit()) {
            return getSmartSplitType(key, richFilter);
        }
        if (key.isSlaSplit()) {
            return getSlaSplitType(key, user);
        }
        throw new InternalException("Unrecognized split type");
    }

    private SplitType getPredefinedSplitType(SplitTypeKey key) {
        // NONE reuses the shared singleton, while RESOLVED and STATUS_CATEGORY get new objects.
        // Any other predefined key fails with AssertionError rather than a validation exception.
        if (key.equals(SplitTypeKey.NONE))
            return SplitTypeNone.SINGLETON;
        if (key.equals(SplitTypeKey.RESOLVED))
            return new SplitTypeResolved(readersHelper);
        if (key.equals(SplitTypeKey.STATUS_CATEGORY))
            return new SplitTypeStatusCategory(statusManager, readersHelper);
        throw new AssertionError(key);
    }

    private SplitType getStaticSplitType(SplitTypeKey key, RichFilterDef richFilter)
            throws StaticFilterException {
        // A static key without a filter ID is treated as impossible and raises AssertionError; the
        // filter itself must also be valid for this rich filter.
        Integer filterId = key.getStaticFilterId().orElseThrow(() -> new AssertionError(key));
        StaticFilter staticFilter = filtersHelper.getValidStaticFilter(filterId, richFilter);
        // A static filter with an empty split clause is rejected with a noJql
        // StaticFilterException before any split type is built.
        if (staticFilter.getSplitClause().isEmpty()) {
            throw StaticFilterException.noJql(staticFilter);
        }
        return new SplitTypeStaticFilter(staticFilter);
    }

    private SplitType getSmartSplitType(SplitTypeKey key, RichFilterDef richFilter)
            throws SmartFilterException {
        Integer filterId = key.getSmartFilterId().orElseThrow(() -> new AssertionError(key));
        SmartFilter smartFilter = filtersHelper.getValidSmartFilter(filterId, richFilter);

        // The smart filter's tags are checked for both colours and labels, and the validated
        // result is what gets wrapped.
        return new SplitTypeSmartFilter(filtersHelper.validateSmartFilterTags(smartFilter,
                SmartFilterDef.TagTypes.COLORS_AND_LABELS));
    }

    private SplitType getSlaSplitType(SplitTypeKey key, @Nullable ApplicationUser user)
            throws RichPluginException, InternalException {

        // The plugin state is validated before any field lookup.
        ServiceDeskDashboards sdd = pluginsService.getServiceDeskDashboardsState().validate();
        // Each later step throws InternalException when its piece is absent: the SLA field
        // predicate, the custom field for the ID, the field passing that predicate, the SLA Lucene
        // fields and their doneMet function. parseSplitType turns all of these into an
        // invalid-split-type error, while a missing field ID on an SLA key is an AssertionError.
        Predicate<Field> slaFieldPred =
                sdd.getSlaFieldPredicate().orElseThrow(() -> new InternalException(
                        "No SLA field predicate available."));
        String slaFieldId = key.getSlaFieldId().orElseThrow(() -> new AssertionError(key));
        CustomField slaField = fieldsHelper.optCustomField(slaFieldId).orElseThrow(
                () -> new InternalException("Invalid SLA field ID: '" + slaFieldId + "'"));
        if (!slaFieldPred.test(slaField)) {
            throw new InternalException("Not an SLA field: " + slaField + " (" + slaFieldId + ")");
        }
        // The JQL clause name is resolved for the given user, and the doneMet function maps the
        // SLA field to its Lucene field name. Both go into SplitTypeSlaSuccess together with the
        // shared readers helper.
        String jqlClauseName = fieldsHelper.getUniqueClauseName(slaField, user);
        String slaDoneMetLuceneField =
                sdd.getSlaLuceneFields().orElseThrow(() -> new InternalException("No SLA Lucene fields."))
                        .doneMet.orElseThrow(() -> new InternalException("No SLA:done:met Lucene field."))
                        .apply(slaField);
        return new SplitTypeSlaSuccess(slaField, jqlClauseName, slaDoneMetLuceneField, readersHelper);
    }

    private SplitType getDateSplitType(SplitTypeKey key, @Nullable ApplicationUser user)
            throws RichPluginException, InternalException {

        ServiceDeskDashboards sdd = pluginsService.getServiceDeskDashboardsState().validate();
        Predicate<Field> slaFieldPred =
                sdd.getSlaFieldPredicate().orElseThrow(() -> new InternalException(
                        "No SLA field predicate available."));
        String slaFieldId = key.getSlaFieldId().orElseThrow(() -> new AssertionError(key));
        CustomField slaField = fieldsHelper.optCustomField(slaFieldId).orElseThrow(
                () -> new InternalException("Invalid SLA field ID: '" + slaFieldId + "'"));
        if (!slaFieldPred.test(slaField)) {
            throw new InternalException("Not an SLA field: " + slaField + " (" + slaFieldId + ")");
        }
        String jqlClauseName = fieldsHelper.getUniqueClauseName(slaField, user);
        String slaDoneMetLuceneField =
                sdd.getSlaLuceneFields().orElseThrow(() -> new InternalException("No SLA Lucene fields."))
                        .doneMet.orElseThrow(() -> new InternalException("No SLA:done:met Lucene field."))
                        .apply(slaField);
        return new SplitTypeSlaSuccess(slaField, jqlClauseName, slaDoneMetLuceneField, readersHelper);
    }
}
