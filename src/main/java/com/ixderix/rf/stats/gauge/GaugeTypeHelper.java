/*
 * Turns a stored gauge key string into a concrete gauge type and lists the types a user can pick.
 * Parsing runs parseGaugeType, then getGaugeType, which tests the key's kind in a fixed order and
 * hands off to a builder for predefined, static-filter, SLA-success or custom-ratio types; builder
 * failures come back as GaugeTypeValidationException. Listing offers only predefined and
 * SLA-success types, the SLA ones only when the service desk plugin state, its SLA field predicate
 * and its done/met Lucene function are all available.
 */
package com.ixderix.rf.stats.gauge;

import com.atlassian.jira.config.StatusManager;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.spring.scanner.annotation.Profile;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;
import com.ixderix.rf.collect.common.TermReadersHelper;
import com.ixderix.rf.config.filters.RichFilterDef;
import com.ixderix.rf.exceptions.InternalException;
import com.ixderix.rf.exceptions.detail.StaticFilterException;
import com.ixderix.rf.exceptions.plugin.RichPluginException;
import com.ixderix.rf.exceptions.validation.DetailException;
import com.ixderix.rf.exceptions.validation.GaugeTypeValidationException;
import com.ixderix.rf.filters.QuickFiltersHelper;
import com.ixderix.rf.helpers.FieldsHelper;
import com.ixderix.rf.plugin.RichPluginsService;
import com.ixderix.rf.stats.sla.SlaSuccessState;
import com.ixderix.rf.util.Utils;

import java.util.Arrays;
import java.util.function.Function;
import java.util.stream.Stream;

import lombok.val;

import org.eclipse.jdt.annotation.Nullable;
import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

@JiraComponent
@Profile("jira")
public final class GaugeTypeHelper
{
  private static final Logger log = Utils.getLogger(GaugeTypeHelper.class);

  private final FieldsHelper fieldsHelper;
  private final QuickFiltersHelper filtersHelper;
  private final RichPluginsService pluginsService;
  private final StatusManager statusManager;
  private final TermReadersHelper readersHelper;

  @Autowired
  public GaugeTypeHelper(
      @JiraImport StatusManager statusManager,
      FieldsHelper fieldsHelper,
      QuickFiltersHelper filtersHelper,
      RichPluginsService pluginsService,
      TermReadersHelper readersHelper
  )
  {
    this.fieldsHelper = fieldsHelper;
    this.filtersHelper = filtersHelper;
    this.pluginsService = pluginsService;
    this.readersHelper = readersHelper;
    this.statusManager = statusManager;
  }

  /**
   * Blank or unparsable input fails before any lookup; InternalException is logged at debug and
   * rewrapped with the key, DetailException keeps its details, and RichPluginException passes
   * through unchanged.
   */
  public GaugeType parseGaugeType(String input, RichFilterDef richFilter, @Nullable ApplicationUser user)
      throws GaugeTypeValidationException, RichPluginException
  {
    GaugeTypeKey key = GaugeTypeKey.parse(input).orElseThrow(() -> GaugeTypeValidationException.key(input));
    try {
      return getGaugeType(key, richFilter, user);
    } catch (InternalException e) {
      log.debug("Exception parsing split type", e);
      throw GaugeTypeValidationException.invalid(e, key);
    } catch (DetailException e) {
      throw GaugeTypeValidationException.details(e);
    }
  }

  /**
   * Static-filter and custom-ratio types are not in this stream; the mapping is lazy, so each
   * consumption builds new predefined instances.
   */
  public Stream<GaugeType> streamGaugeTypes(@Nullable ApplicationUser user)
  {
    val predefined = streamPredefinedGaugeTypes();
    val sla = streamSlaSuccessGaugeTypes(user);
    return Stream.concat(predefined, sla);
  }

  private GaugeType getGaugeType(GaugeTypeKey key, RichFilterDef richFilter, @Nullable ApplicationUser user)
      throws DetailException, RichPluginException, InternalException
  {
    // The first kind that matches wins; a key matching none of the four ends in the
    // InternalException below.
    if (key.isPredefined())
      return getPredefinedGauge(key);

    if (key.isStaticFilter())
      return getStaticFilterGauge(key, richFilter);

    if (key.isSlaSuccess())
      return getSlaSuccessGauge(key, user);

    // Every custom-ratio key, whatever its id, maps to the one shared RATIO_TYPE instance.
    if (key.isCustomRatio())
      return RatioGaugeType.RATIO_TYPE;

    throw new InternalException("Unrecognized split type");
  }

  /**
   * Builds a new instance per call; a key outside these three branches raises AssertionError, so
   * adding a key to PREDEFINED needs a matching branch here.
   */
  private PredefinedGaugeType getPredefinedGauge(GaugeTypeKey key)
  {
    if (key.equals(GaugeTypeKey.RESOLVED))
      return new PredefinedGaugeType.ResolvedGaugeType(readersHelper);
    else if (key.equals(GaugeTypeKey.UNRESOLVED))
      return new PredefinedGaugeType.UnresolvedGaugeType(readersHelper);
    else if (key.equals(GaugeTypeKey.STATUS_CATEGORY_DONE))
      return new PredefinedGaugeType.StatusCategoryDoneGaugeType(statusManager, readersHelper);
    else
      throw new AssertionError(key);
  }

  private StaticFilterGaugeType getStaticFilterGauge(GaugeTypeKey key, RichFilterDef richFilter)
      throws StaticFilterException
  {
    // The caller has already seen isStaticFilter return true, so an absent id here is treated as a
    // programming error.
    val filterId = key.getStaticFilterId().orElseThrow(() -> new AssertionError(key));
    val staticFilter = filtersHelper.getValidStaticFilter(filterId, richFilter);
    // A static filter without a split clause cannot define a gauge, so it is rejected with a
    // no-JQL error.
    if (staticFilter.getSplitClause().isEmpty())
      throw StaticFilterException.noJql(staticFilter);
    return new StaticFilterGaugeType(staticFilter);
  }

  private SlaSuccessGaugeType getSlaSuccessGauge(GaugeTypeKey key, @Nullable ApplicationUser user)
      throws RichPluginException, InternalException
  {
    // Unlike the listing path, validate() is used here, so an unusable service desk plugin state
    // reaches the caller as an exception instead of yielding nothing.
    val sdd = pluginsService.getServiceDeskDashboardsState()
        .validate();
    val state = key.getSlaSuccessState()
        .orElseThrow(() -> new InternalException("Can't determine SLA success state: " + key));
    val slaFieldPred = sdd.getSlaFieldPredicate()
        .orElseThrow(() -> new InternalException("No SlaFieldPredicate"));
    val doneMetFunc = sdd.getSlaLuceneFields()
        .flatMap(lucene -> lucene.doneMet)
        .orElseThrow(() -> new InternalException("No done/met lucene field function"));
    // Resolves each SLA field's clause name for the captured user, possibly null, only when the
    // gauge type calls it.
    val jqlNameFunc = (Function<CustomField, String>) slaField -> fieldsHelper.getUniqueClauseName(slaField, user);
    return new SlaSuccessGaugeType(state, slaFieldPred, doneMetFunc, jqlNameFunc);
  }

  private Stream<PredefinedGaugeType> streamPredefinedGaugeTypes()
  {
    return GaugeTypeKey.PREDEFINED.stream().map(this::getPredefinedGauge);
  }

  /**
   * Each missing prerequisite yields an empty stream, not an error, so listing still works without
   * the service desk plugin; otherwise one type is made per SlaSuccessState value, all sharing the
   * same predicate and functions.
   */
  private Stream<SlaSuccessGaugeType> streamSlaSuccessGaugeTypes(@Nullable ApplicationUser user)
  {
    val sdd = pluginsService.getServiceDeskDashboardsState()
        .valid()
        .orElse(null);
    if (null == sdd)
      return Stream.empty();

    val slaFieldPred = sdd.getSlaFieldPredicate().orElse(null);
    if (null == slaFieldPred)
      return Stream.empty();

    val doneMetFunc = sdd.getSlaLuceneFields()
        .flatMap(lucene -> lucene.doneMet)
        .orElse(null);
    if (null == doneMetFunc)
      return Stream.empty();

    val jqlNameFunc = (Function<CustomField, String>) slaField -> fieldsHelper.getUniqueClauseName(slaField, user);

    return Arrays.stream(SlaSuccessState.values())
        .map(s -> new SlaSuccessGaugeType(s, slaFieldPred, doneMetFunc, jqlNameFunc));
  }
}
