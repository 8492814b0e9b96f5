// Stand-in for the host's API (not the real library): written from the plug-in's calls, called members only.
package com.atlassian.jira.issue.customfields.searchers;

import com.atlassian.jira.issue.customfields.CustomFieldSearcher;
import com.atlassian.jira.issue.customfields.SortableCustomFieldSearcher;
import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.issue.customfields.statistics.CascadingOption;
import com.atlassian.jira.issue.customfields.statistics.CascadingOptionComparator;
import com.atlassian.jira.issue.customfields.statistics.CustomFieldStattable;
import com.atlassian.jira.issue.customfields.statistics.OptionComparator;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.index.indexers.FieldIndexer;
import com.atlassian.jira.issue.index.indexers.impl.CustomFieldIndexer;
import com.atlassian.jira.issue.index.indexers.impl.NumberCustomFieldIndexer;
import com.atlassian.jira.issue.search.searchers.information.SearcherInformation;
import com.atlassian.jira.issue.statistics.NumericFieldStatisticsMapper;
import com.atlassian.jira.issue.statistics.StatisticsMapper;
import com.atlassian.jira.issue.statistics.SystemStatisticsMapper;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.component.ComponentAccessor;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

/**
 * The searcher of a custom field (select, multi-select, cascading, number, date, user), known by its module key,
 * with the statistics mapper and sorter over the field's index terms. Text fields have no statistics mapper.
 */
public class StattableCustomFieldSearcher extends CustomFieldSearcher implements CustomFieldStattable, SortableCustomFieldSearcher {
    private final String completeKey;

    public StattableCustomFieldSearcher(String completeKey, String customFieldId) {
        super(completeKey, new SearcherInformation(List.<FieldIndexer>of(completeKey.endsWith(":exactnumber")
                || completeKey.endsWith(":numberrange") ? new NumberCustomFieldIndexer(customFieldId)
                : new CustomFieldIndexer(customFieldId))));
        this.completeKey = completeKey;
    }

    @Override
    public StatisticsMapper<?> getSorter(CustomField field) {
        return getStatisticsMapper(field);
    }

    @Override
    public StatisticsMapper<?> getStatisticsMapper(CustomField cf) {
        String id = cf.getId(), clause = "cf[" + cf.getIdAsLong() + "]";
        String searcher = completeKey.substring(completeKey.indexOf(':') + 1);
        switch (searcher) {
            case "multiselectsearcher":
                return new SystemStatisticsMapper<Option>(clause, id, null, v -> option(cf, v), o -> o.getOptionId().toString(),
                        new OptionComparator());
            case "cascadingselectsearcher":
                return new SystemStatisticsMapper<CascadingOption>(clause, "sort_" + id, null, v -> {
                    Option o = option(cf, v);
                    return o == null ? null : o.getParentOption() == null ? new CascadingOption(o, null)
                            : new CascadingOption(o.getParentOption(), o);
                }, c -> c.getParent().getOptionId().toString(), new CascadingOptionComparator());
            case "exactnumber":
            case "numberrange":
                return new NumericFieldStatisticsMapper(clause, id);
            case "daterange":
                return new SystemStatisticsMapper<Date>(clause, id, null, v -> Date.from(LocalDate.ofEpochDay(Long.parseLong(v))
                        .atStartOfDay(ZoneId.systemDefault()).toInstant()), d -> LocalDate.ofInstant(d.toInstant(),
                        ZoneId.systemDefault()).toString(), Comparator.nullsLast(Comparator.naturalOrder()));
            case "datetimerange":
                return new SystemStatisticsMapper<Date>(clause, id, null, v -> Date.from(Instant.ofEpochMilli(Long.parseLong(v))),
                        d -> String.valueOf(d.getTime()), Comparator.nullsLast(Comparator.naturalOrder()));
            case "userpickergroupsearcher":
                return new SystemStatisticsMapper<ApplicationUser>(clause, id, null,
                        k -> ComponentAccessor.getComponent(UserManager.class).getUserByKey(k), ApplicationUser::getUsername,
                        Comparator.nullsLast(Comparator.comparing(ApplicationUser::getDisplayName, String.CASE_INSENSITIVE_ORDER)));
            default:
                return null;
        }
    }

    private static Option option(CustomField cf, String id) {
        return cf.options.stream().flatMap(o -> Stream.concat(Stream.of(o), o.getChildOptions().stream()))
                .filter(o -> Objects.equals(o.getOptionId().toString(), id)).findFirst().orElse(null);
    }
}
