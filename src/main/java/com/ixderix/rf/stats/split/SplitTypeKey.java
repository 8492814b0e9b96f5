/*
 * Identifies a split type as a preference key and turns stored preference strings back into keys.
 * Three fixed keys are shared instances, and factories build composite keys from a prefix plus a
 * filter or field id. The is/get methods read the part after a known prefix back out of the key
 * string. So a key made by a factory answers true to the matching check, and a parsed string
 * answers the same way when it has that shape.
 */
package com.ixderix.rf.stats.split;

import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.Field;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.ixderix.rf.config.filters.quick.SmartFilter;
import com.ixderix.rf.config.filters.quick.StaticFilter;
import com.ixderix.rf.helpers.FieldsHelper;
import com.ixderix.rf.util.Immutable;
import com.ixderix.rf.util.Utils;
import com.ixderix.rf.util.data.PrefKey;

import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jdt.annotation.DefaultLocation;
import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;

public final class SplitTypeKey extends PrefKey {

    /**
     * These three constants must stay declared above PREDEFINED, because static initializers run
     * in order and the set would otherwise be built from nulls.
     */
    public static final SplitTypeKey NONE = new SplitTypeKey("none");
    public static final SplitTypeKey RESOLVED = new SplitTypeKey("resolved");
    public static final SplitTypeKey STATUS_CATEGORY = new SplitTypeKey("status_category");

    /**
     * The key is built from the "static" component plus the filter id as text, so
     * getStaticFilterId can later read that id back.
     */
    public static SplitTypeKey staticFilter(final StaticFilter smartFilter) {
        return new SplitTypeKey("static", smartFilter.getId().toString());
    }

    public static SplitTypeKey smartFilter(final SmartFilter smartFilter) {
        return new SplitTypeKey("smart", smartFilter.getId().toString());
    }

    /**
     * The SLA field id is stored raw, but getSlaFieldId only returns it when FieldsHelper accepts
     * it as a custom field id.
     */
    public static SplitTypeKey slaSuccess(final CustomField slaField) {
        return new SplitTypeKey("sla:success", slaField.getId());
    }

    public static SplitTypeKey dateField(final Field field) {
        return new SplitTypeKey("date", field.getId());
    }

    /**
     * Null or blank input maps to NONE, not to empty. A predefined key string returns the shared
     * constant, for example "resolved" returns RESOLVED itself. Any other string is kept whole
     * only if PrefKey accepts it, otherwise the result is empty.
     */
    public static Optional<SplitTypeKey> parse(@Nullable final String keyString) {
        if (null == keyString || StringUtils.isBlank(keyString)) return Optional.of(NONE);
        if (PREDEFINED_IDX.containsKey(keyString)) return Optional.of(PREDEFINED_IDX.get(keyString));
        return Optional.ofNullable(keyString).filter(PrefKey::isValidPrefKey).map(SplitTypeKey::new);
    }

    private static final ImmutableSet<SplitTypeKey> PREDEFINED = Immutable.immutableSet(NONE, RESOLVED, STATUS_CATEGORY);

    /**
     * Index from each predefined key's string to its instance, used by parse and by
     * isPredefinedSplit.
     */
    private static final ImmutableMap<String, SplitTypeKey> PREDEFINED_IDX = Utils.uniqueIndex(PREDEFINED, PrefKey::keyString);


    private static final String STATIC_PREFIX = "static";
    private static final String SMART_PREFIX = "smart";
    private static final String SLA_PREFIX = "sla:success";
    private static final String DATE_PREFIX = "date";

    private SplitTypeKey(final String key) {
        super(key);
    }

    /**
     * Takes the prefix and id as separate components and leaves it to PrefKey to join them into
     * one key string.
     */
    private SplitTypeKey(final String... components) {
        super(components);
    }

    public boolean isPredefinedSplit() {
        return PREDEFINED_IDX.containsKey(keyString);
    }

    /**
     * True for keys that carry an issue field id, which covers SLA and date keys but not static or
     * smart filters.
     */
    public boolean isIssueField() {
        return getSlaFieldId().isPresent() || getDateFieldId().isPresent();
    }

    public boolean isStaticSplit() {
        return getStaticFilterId().isPresent();
    }

    public boolean isSmartSplit() {
        return getSmartFilterId().isPresent();
    }

    public boolean isSlaSplit() {
        return getSlaFieldId().isPresent();
    }

    public boolean isDateType() {
        return getDateFieldId().isPresent();
    }

    public @NonNullByDefault(DefaultLocation.RETURN_TYPE) Optional<Integer> getStaticFilterId() {
        // Whatever follows the prefix is parsed as an integer. If tryParseInt yields null,
        // Optional.map turns the result empty, so isStaticSplit is then false.
        return stringAfterPrefix(STATIC_PREFIX).map(Utils::tryParseInt);
    }

    public @NonNullByDefault(DefaultLocation.RETURN_TYPE) Optional<Integer> getSmartFilterId() {
        return stringAfterPrefix(SMART_PREFIX).map(Utils::tryParseInt);
    }

    public @NonNullByDefault(DefaultLocation.RETURN_TYPE) Optional<String> getSlaFieldId() {
        return stringAfterPrefix(SLA_PREFIX).filter(FieldsHelper::isCustomFieldId);
    }

    public @NonNullByDefault(DefaultLocation.RETURN_TYPE) Optional<String> getDateFieldId() {
        // Any remainder after the date prefix counts as a field id, with no further check, unlike
        // the SLA case.
        return stringAfterPrefix(DATE_PREFIX);
    }

}
