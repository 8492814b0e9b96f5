/*
 * Gathers the user keys and JQL strings held by stored rich filters into an accumulator, then
 * rebuilds a filter with admins switched to account ids and JQL replaced by mapped values. The
 * collection pass and the rewrite pass cover the same JQL-bearing parts: rich queues, static
 * filters, smart filter clauses, custom values, custom ratios and time series. Rewriting goes
 * through transformList, which hands back the very same list when no element changed, so untouched
 * sections are reused and a smart filter is rebuilt only when one of its clauses changed. Reads
 * from storage ignore the current user's permissions.
 */
package com.ixderix.rf.migrate.cloud;

import com.atlassian.plugin.spring.scanner.annotation.Profile;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.google.common.collect.ImmutableSet;
import com.ixderix.rf.config.filters.AdminUserDef;
import com.ixderix.rf.config.filters.RichFilterDef;
import com.ixderix.rf.config.filters.impl.StoredAdminUser;
import com.ixderix.rf.config.filters.impl.StoredCustomRatio;
import com.ixderix.rf.config.filters.impl.StoredCustomValue;
import com.ixderix.rf.config.filters.impl.StoredRichFilter;
import com.ixderix.rf.config.filters.impl.StoredRichQueue;
import com.ixderix.rf.config.filters.impl.StoredSmartFilter;
import com.ixderix.rf.config.filters.impl.StoredSmartFilterClause;
import com.ixderix.rf.config.filters.impl.StoredStaticFilter;
import com.ixderix.rf.config.filters.impl.StoredTimeSeries;
import com.ixderix.rf.config.filters.queue.RichQueueDef;
import com.ixderix.rf.config.filters.quick.SmartFilterClauseDef;
import com.ixderix.rf.config.filters.quick.SmartFilterDef;
import com.ixderix.rf.config.filters.quick.StaticFilterDef;
import com.ixderix.rf.config.filters.ratio.CustomRatioDef;
import com.ixderix.rf.config.filters.series.TimeSeriesDef;
import com.ixderix.rf.config.filters.value.CustomValueDef;
import com.ixderix.rf.config.store.RichFiltersStorageComponent;
import com.ixderix.rf.exceptions.missing.NoSuchRichFilterException;
import com.ixderix.rf.util.Immutable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.UnaryOperator;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

@JiraComponent
@Profile("jira")
public class RichFilterMigrationHelper
{
    /**
     * Storage is read only through its permission-ignoring methods.
     */
    private final RichFiltersStorageComponent richFiltersStorage;

    @Autowired
    public RichFilterMigrationHelper(RichFiltersStorageComponent richFiltersStorage)
    {
        this.richFiltersStorage = richFiltersStorage;
    }

    /**
     * Loads one filter by id whatever the current user may see, and throws
     * NoSuchRichFilterException when the id is unknown.
     */
    public StoredRichFilter getRichFilter(Long richFilterId) throws NoSuchRichFilterException
    {
        return richFiltersStorage.getRichFilterIgnorePermissions(richFilterId);
    }

    public final List<StoredRichFilter> findRichFilters()
    {
        // A synchronized list guards the add callback in case the storage calls it from several
        // threads; callers get an immutable copy.
        final List<StoredRichFilter> richFilters = Collections.synchronizedList(new ArrayList<>());
        richFiltersStorage.forEachRichFilterIgnorePermissions(richFilters::add);
        return Immutable.immutableListCopy(richFilters);
    }

    /**
     * Each JQL value is passed on as it stands, with no blank check, while applyMappedData skips
     * blank ones; both methods must stay in step when a new JQL-bearing part is added.
     */
    public void accumulateMappingData(RichFilterDef rf, MappingDataAccumulator acc)
    {
        // The admins
        for (final AdminUserDef admin : rf.getAdmins())
        {
            acc.addUserKey(admin.getUserKey());
        }
        // Then all JQL-using entities
        for (final RichQueueDef rq : rf.getRichQueues())
        {
            acc.addJql(rq.getJql());
        }
        for (final StaticFilterDef sf : rf.getStaticFilters())
        {
            acc.addJql(sf.getJql());
        }
        for (final SmartFilterDef sf : rf.getSmartFilters())
        {
            for (final SmartFilterClauseDef sc : sf.getSmartFilterClauses())
            {
                acc.addJql(sc.getJql());
            }
        }
        for (final CustomValueDef cv : rf.getCustomValues())
        {
            acc.addJql(cv.getFilterJql());
        }
        for (final CustomRatioDef customRatio : rf.getCustomRatios())
        {
            // A ratio holds two queries, and both are collected.
            acc.addJql(customRatio.getNumeratorJql());
            acc.addJql(customRatio.getDenominatorJql());
        }
        for (final TimeSeriesDef ts : rf.getTimeSeries())
        {
            acc.addJql(ts.getFilterJql());
        }
    }

    public MigratedRichFilter applyMappedData(StoredRichFilter input, final MappedDataSupplier mappings)
    {
        // With no admins the shared empty set is enough because nothing is ever added; otherwise a
        // LinkedHashSet keeps the input admin order.
        final Set<StoredAdminUser> outputAdmins = input.getAdmins().isEmpty() ? ImmutableSet.of() : new LinkedHashSet<>();
        // Only the size of this set is reported, so a user key that occurs twice counts once.
        final Set<String> missingAdminKeys = new HashSet<>();

        input.getAdmins().forEach(storedAdmin ->
        {
            String userKey = storedAdmin.getUserKey();

            // An empty Optional becomes null here so one null check decides between keeping the
            // admin and recording a missing key.
            String accountId = mappings.getAccountIdForUserKey(userKey).orElse(null);
            if (null != accountId)
            {
                outputAdmins.add(new MigratedAdminUser(accountId));
            }
            else
            {
                missingAdminKeys.add(userKey);
            }
        });

        List<StoredCustomValue> outputValues = transformList(input.getCustomValues(), cv ->
        {
            String jql = cv.getFilterJql();
            // Blank JQL is never looked up, and the entry is kept as the same instance.
            if (StringUtils.isBlank(jql))
            {
                return cv;
            }
            String mapped = mappings.getJql(jql);
            // Returning the original instance, rather than an equal copy, is what lets
            // transformList see that nothing changed.
            if (Objects.equals(mapped, jql) || mapped == null)
            {
                return cv;
            }
            else
            {
                return new StoredCustomValue(cv.getId(), cv.getSequence(), cv.getLabel(), cv.getCustomColorDef(),
                        cv.getBaseValueKey(), cv.getTotalTypeKey(), cv.getValueDisplayKey(), mapped);
            }
        });
        List<StoredCustomRatio> outputRatios = transformList(input.getCustomRatios(), cr ->
        {
            String numJql = cr.getNumeratorJql();
            String denomJql = cr.getDenominatorJql();
            // The ratio is skipped only when both sides are blank; if just one side is blank, that
            // blank value is still passed to getJql.
            if (StringUtils.isBlank(numJql) && StringUtils.isBlank(denomJql))
            {
                return cr;
            }
            String mappedNum = mappings.getJql(numJql);
            String mappedDenom = mappings.getJql(denomJql);
            // A new ratio is built only if at least one side maps to a different, non-null value.
            if ((Objects.equals(mappedNum, numJql) || mappedNum == null)
                    && (Objects.equals(mappedDenom, denomJql) || mappedDenom == null))
            {
                return cr;
            }
            else
            {
                // A side whose mapping is null keeps its old JQL; for example, a mapped numerator
                // with a null denominator mapping gives a ratio with the new numerator and the
                // original denominator.
                return new StoredCustomRatio(cr.getId(), cr.getSequence(), cr.getLabel(), cr.getCustomColorDef(),
                        cr.getNumeratorBaseValueKey(), mappedNum == null ? numJql : mappedNum, cr.getDenominatorBaseValueKey(),
                        mappedDenom == null ? denomJql : mappedDenom,
                        cr.getDisplayFormatKey(), cr.getDecimalFormatKey());
            }
        });

        List<StoredRichQueue> outputQueues = transformList(input.getRichQueues(), queue ->
        {
            String jql = queue.getJql();
            if (StringUtils.isBlank(jql))
            {
                return queue;
            }
            String mapped = mappings.getJql(jql);
            if (Objects.equals(mapped, jql) || mapped == null)
            {
                return queue;
            }
            else
            {
                return new StoredRichQueue(queue.getId(), queue.getSequence(), queue.getName(), queue.getColor(),
                        mapped, queue.getRichQueueViews());
            }
        });

        List<StoredSmartFilter> outputSmart = transformList(input.getSmartFilters(), filter ->
        {
            // Clauses go through the same copy-on-change pass as the outer lists.
            List<StoredSmartFilterClause> clauses = transformList(filter.getSmartFilterClauses(), clause ->
            {
                String jql = clause.getJql();
                if (StringUtils.isBlank(jql))
                {
                    return clause;
                }
                String mapped = mappings.getJql(jql);
                if (Objects.equals(mapped, jql) || mapped == null)
                {
                    return clause;
                }
                else
                {
                    return new StoredSmartFilterClause(clause.getId(), clause.getCssColor(), clause.getLabel(),
                            mapped, clause.getSequence());
                }
            });
            // Reference comparison works because transformList returns the input list itself when
            // no clause changed.
            if (clauses == filter.getSmartFilterClauses())
            {
                return filter;
            }
            else
            {
                // Clauses changed, so build a new smart filter around them
                return new StoredSmartFilter(filter.getId().intValue(), filter.getName(),
                        filter.getTagTypes(), clauses, filter.getSequence());
            }
        });

        List<StoredStaticFilter> outputStatic = transformList(input.getStaticFilters(), filter ->
        {
            String jql = filter.getJql();
            if (StringUtils.isBlank(jql))
            {
                return filter;
            }
            String mapped = mappings.getJql(jql);
            if (Objects.equals(mapped, jql) || mapped == null)
            {
                return filter;
            }
            else
            {
                return new StoredStaticFilter(filter.getId(), filter.getLabel(), filter.getColor(),
                        mapped, filter.getSequence());
            }
        });

        List<StoredTimeSeries> outputSeries = transformList(input.getTimeSeries(), series ->
        {
            String jql = series.getFilterJql();
            if (StringUtils.isBlank(jql))
            {
                return series;
            }
            String mapped = mappings.getJql(jql);
            if (Objects.equals(mapped, jql) || mapped == null)
            {
                return series;
            }
            else
            {
                return new StoredTimeSeries(series.getId(), series.getSequence(), series.getLabel(),
                        series.getCssColor(), series.getSeriesKey(), series.getValueKey(), mapped);
            }
        });

        // Dynamic filters, rich views and advanced options are carried over as they are; a new
        // StoredRichFilter is built every time, even if nothing was mapped.
        return new MigratedRichFilter(new StoredRichFilter(input.getId(), input.getName(), input.getDescription(), input.getJiraFilterId(),
                                                           outputAdmins, input.getLastUsedDate(), outputStatic, input.getDynamicFilters(),
                                                           outputSmart, input.getRichViews(), outputQueues, outputValues, outputRatios,
                                                           outputSeries, input.getAdvancedOptions()),
                                                           missingAdminKeys.size());
    }

    /**
     * Copy-on-change map: it walks the list until the first element whose transform returns a
     * different instance and returns the input itself if there is none. Otherwise it copies the
     * unchanged prefix, adds the changed element and transforms the rest. For [a, b, c] with only
     * b changing, the result is a new list [a, b', c], and each element is transformed exactly
     * once.
     */
    private <T> List<T> transformList(List<T> input, UnaryOperator<T> transform)
    {
        int i = 0;
        final int n = input.size();
        while (i < n)
        {
            T original = input.get(i);
            T transformed = transform.apply(original);
            // Reference identity, not equals, marks an element as unchanged.
            if (original == transformed)
            {
                i++;
                continue;
            }
            List<T> output = new ArrayList<>(n);
            // The initial unchanged items
            output.addAll(input.subList(0, i));
            output.add(transformed);
            for (int j = i + 1; j < n; j++)
            {
                // Later elements go in without an identity check, since an unchanged transform
                // already returns the same instance.
                output.add(transform.apply(input.get(j)));
            }
            return output;
        }
        return input;
    }
}
