/*
 * Turns the filter selection posted as JSON into normalized immutable collections. The creator
 * constructor is annotated for both Jackson 1 and Jackson 2, and it maps the JSON keys "static",
 * "smart", "dynamic", "match", "text", "number", "date" and "jql-area" to parameters. It passes
 * each part through its own clean method, which drops null or blank keys, unusable values and
 * entries left empty, and turns a null or empty input into an empty map or set. Every field is
 * ignored by both Jackson versions, so the bean is only read from JSON and is not written back
 * through these fields.
 */
package com.ixderix.rf.web.rest.beans;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.ixderix.rf.util.Immutable;
import com.ixderix.rf.util.ReflectionToString;
import com.ixderix.rf.util.Utils;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;
import org.eclipse.jdt.annotation.Nullable;

@JsonIgnoreProperties(ignoreUnknown = true)
@com.fasterxml.jackson.annotation.JsonIgnoreProperties(ignoreUnknown = true)
public class ActiveFiltersBean extends ReflectionToString {

    /**
     * With every argument null, each clean method returns an empty collection and the JQL text is
     * null.
     */
    public static final ActiveFiltersBean EMPTY = new ActiveFiltersBean(null, null, null, null, null, null, null, null);

    /**
     * Numeric ids parsed from the "static" strings.
     */
    @JsonIgnore
    @com.fasterxml.jackson.annotation.JsonIgnore
    public final ImmutableSet<Integer> staticFilterIds;
    @JsonIgnore
    @com.fasterxml.jackson.annotation.JsonIgnore
    public final ImmutableMap<Integer, ImmutableSet<Integer>> smartFilterIds;
    @JsonIgnore
    @com.fasterxml.jackson.annotation.JsonIgnore
    public final ImmutableMap<String, String> textFilterIds;
    @JsonIgnore
    @com.fasterxml.jackson.annotation.JsonIgnore
    public final ImmutableMap<String, ImmutableList<String>> numberFilterIds;
    @JsonIgnore
    @com.fasterxml.jackson.annotation.JsonIgnore
    public final ImmutableMap<String, DateBoundsBean> dateFilterIds;
    /**
     * Values are views over the deserialized sets, not copies, and they may contain null option
     * keys.
     */
    @JsonIgnore
    @com.fasterxml.jackson.annotation.JsonIgnore
    public final ImmutableMap<String, Set<@Nullable String>> optionFilterIds;
    @JsonIgnore
    @com.fasterxml.jackson.annotation.JsonIgnore
    public final ImmutableMap<String, String> filterMatchModeKeys;
    @JsonIgnore
    @com.fasterxml.jackson.annotation.JsonIgnore
    public final @Nullable String customJqlAreaText;

    @JsonCreator
    @com.fasterxml.jackson.annotation.JsonCreator
    public ActiveFiltersBean(
            @JsonProperty("static") @com.fasterxml.jackson.annotation.JsonProperty("static") @Nullable Set<@Nullable String> staticFilterIds,
            @JsonProperty("smart") @com.fasterxml.jackson.annotation.JsonProperty("smart") @Nullable Map<@Nullable String, @Nullable Set<@Nullable String>> smartFilterIds,
            @JsonProperty("dynamic") @com.fasterxml.jackson.annotation.JsonProperty("dynamic") @Nullable Map<@Nullable String, @Nullable Set<@Nullable String>> activeOptionIds,
            @JsonProperty("match") @com.fasterxml.jackson.annotation.JsonProperty("match") @Nullable Map<@Nullable String, @Nullable String> filterMatchModeKeys,
            @JsonProperty("text") @com.fasterxml.jackson.annotation.JsonProperty("text") @Nullable Map<@Nullable String, @Nullable String> textFilterIds,
            @JsonProperty("number") @com.fasterxml.jackson.annotation.JsonProperty("number") @Nullable Map<@Nullable String, @Nullable List<@Nullable String>> numberFilterIds,
            @JsonProperty("date") @com.fasterxml.jackson.annotation.JsonProperty("date") @Nullable Map<@Nullable String, @Nullable DateBoundsBean> dateFilterIds,
            @JsonProperty("jql-area") @com.fasterxml.jackson.annotation.JsonProperty("jql-area") @Nullable String customJqlAreaFilter) {
        // The clean methods only read their own argument, so the order of these assignments does
        // not matter.
        this.staticFilterIds = cleanStaticFilters(staticFilterIds);
        this.smartFilterIds = cleanSmartFilters(smartFilterIds);
        this.textFilterIds = cleanTextFilters(textFilterIds);
        this.numberFilterIds = cleanNumberFilters(numberFilterIds);
        this.dateFilterIds = cleanDateFilters(dateFilterIds);
        this.optionFilterIds = cleanOptionIds(activeOptionIds);
        this.filterMatchModeKeys = cleanMatchModeKeys(filterMatchModeKeys);
        // Whitespace-only text becomes null, and other text loses its surrounding whitespace.
        this.customJqlAreaText = StringUtils.trimToNull(customJqlAreaFilter);
    }

    /**
     * Keeps the ids for which Utils.optParseInt gives a value and drops the rest. The
     * LinkedHashSet collapses duplicate numbers and keeps the order in which they first appear.
     */
    private static ImmutableSet<Integer> cleanStaticFilters(
            @Nullable Set<@Nullable String> staticFilterIds) {
        if (null == staticFilterIds || staticFilterIds.isEmpty()) {
            return Immutable.immutableSet();
        }
        Set<Integer> nonnull = new LinkedHashSet<>();
        for (String strId : staticFilterIds) {
            Utils.optParseInt(strId).ifPresent(nonnull::add);
        }
        return Immutable.immutableSetCopy(nonnull);
    }

    private static ImmutableMap<Integer, ImmutableSet<Integer>> cleanSmartFilters(
            @Nullable Map<@Nullable String, @Nullable Set<@Nullable String>> smartFilterIds) {
        if (null == smartFilterIds || smartFilterIds.isEmpty()) {
            return Immutable.immutableMap();
        }
        Map<Integer, ImmutableSet<Integer>> result = new LinkedHashMap<>();
        // A filter whose clause set is null is skipped before its key is parsed.
        smartFilterIds.forEach((idStr, clauses) -> {
            if (null == clauses) {
                return;
            }
            // An entry is stored only when both the key and at least one clause parse. For
            // example, {"4": ["1", "2"], "9": []} keeps only 4 → {1, 2}. If two keys parse to the
            // same number, the later entry replaces the earlier one.
            Utils.optParseInt(idStr).ifPresent(id -> {
                Set<Integer> nonnull = new LinkedHashSet<>();
                for (String clauseStr : clauses) {
                    Utils.optParseInt(clauseStr).ifPresent(nonnull::add);
                }
                if (CollectionUtils.isNotEmpty(nonnull)) {
                    result.put(id, Immutable.immutableSetCopy(nonnull));
                }
            });
        });

        return Immutable.immutableMapCopy(result);
    }

    /**
     * Skips entries with a null or blank id or a null clause list. Ids and clauses are kept
     * untrimmed.
     */
    private static ImmutableMap<String, ImmutableList<String>> cleanNumberFilters(
            @Nullable Map<@Nullable String, @Nullable List<@Nullable String>> numberFilterIds) {
        if (null == numberFilterIds || numberFilterIds.isEmpty()) {
            return Immutable.immutableMap();
        }
        Map<String, ImmutableList<String>> result = new LinkedHashMap<>();
        numberFilterIds.forEach((id, clauses) -> {
            if (null == id || null == clauses || StringUtils.isBlank(id)) {
                return;
            }
            // The set removes blank and repeated clauses while keeping their order. For example,
            // ["1", " ", "1", "5"] becomes the list ["1", "5"], and an entry with nothing left is
            // dropped.
            Set<String> nonblank = new LinkedHashSet<>();
            for (String clauseStr : clauses) {
                if (null != clauseStr && StringUtils.isNotBlank(clauseStr)) {
                    nonblank.add(clauseStr);
                }
            }

            if (CollectionUtils.isNotEmpty(nonblank)) {
                result.put(id, Immutable.immutableListCopy(nonblank));
            }
        });

        return Immutable.immutableMapCopy(result);
    }

    /**
     * Keeps only entries whose key and value are both non-blank. Neither is trimmed.
     */
    private static ImmutableMap<String, String> cleanTextFilters(
            @Nullable Map<@Nullable String, @Nullable String> textFilterIds) {
        if (null == textFilterIds || textFilterIds.isEmpty()) {
            return Immutable.immutableMap();
        }
        Map<String, String> nonblank = new LinkedHashMap<>();
        textFilterIds.forEach((key, value) -> {
            if (null == key || null == value
                    || StringUtils.isBlank(key) || StringUtils.isBlank(value)) {
                return;
            }
            nonblank.put(key, value);
        });
        return Immutable.immutableMapCopy(nonblank);
    }

    /**
     * Only the key is checked. A non-null DateBoundsBean is stored without looking at its
     * contents.
     */
    private static ImmutableMap<String, DateBoundsBean> cleanDateFilters(
            @Nullable Map<@Nullable String, @Nullable DateBoundsBean> dateFilterIds) {
        if (null == dateFilterIds || dateFilterIds.isEmpty()) {
            return Immutable.immutableMap();
        }
        Map<String, DateBoundsBean> result = new LinkedHashMap<>();
        dateFilterIds.forEach((key, value) -> {
            if (null == key || null == value || StringUtils.isBlank(key)) {
                return;
            }
            result.put(key, value);
        });
        return Immutable.immutableMapCopy(result);
    }

    /**
     * Drops entries with a null or blank filter id and entries whose option set is null or empty.
     */
    private static ImmutableMap<String, Set<@Nullable String>> cleanOptionIds(
            @Nullable Map<@Nullable String, @Nullable Set<@Nullable String>> activeOptionIds) {
        if (null == activeOptionIds || activeOptionIds.isEmpty()) {
            return Immutable.immutableMap();
        }
        Map<String, Set<@Nullable String>> result = new LinkedHashMap<>();
        activeOptionIds.forEach((filterId, optionKeys) -> {
            if (null == filterId || null == optionKeys || StringUtils.isBlank(filterId)) {
                return;
            }
            if (optionKeys.isEmpty()) {
                return;
            }
            // Collections.unmodifiableSet wraps the incoming set instead of copying it. Null
            // option keys inside it are kept, and any later change to that set shows through this
            // view.
            result.put(filterId, Collections.unmodifiableSet(optionKeys));
        });
        return Immutable.immutableMapCopy(result);
    }

    /**
     * Same rule as the text filters: both the filter key and the match mode key must be non-blank.
     */
    private static ImmutableMap<String, String> cleanMatchModeKeys(
            @Nullable Map<@Nullable String, @Nullable String> matchModeKeys) {
        if (null == matchModeKeys || matchModeKeys.isEmpty()) {
            return Immutable.immutableMap();
        }
        Map<String, String> result = new LinkedHashMap<>();
        matchModeKeys.forEach((filterKey, matchModeKey) -> {
            if (null == filterKey || null == matchModeKey
                    || StringUtils.isBlank(filterKey) || StringUtils.isBlank(matchModeKey)) {
                return;
            }
            result.put(filterKey, matchModeKey);
        });

        return Immutable.immutableMapCopy(result);
    }

}
