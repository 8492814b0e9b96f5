/*
 * A preference key naming a Jira field id, accepted when it is either a custom field id or a
 * purely alphabetic system field id. parse applies the general preference-key rule and then this
 * field rule, returning empty on null or on failure, while forCustomField builds straight from a
 * custom field. Whether a key is custom or system is recomputed from its id on each query.
 */
package com.ixderix.rf.stats.base;

import com.atlassian.jira.issue.fields.CustomField;
import com.ixderix.rf.helpers.FieldsHelper;
import com.ixderix.rf.util.Utils;
import com.ixderix.rf.util.data.PrefKey;

import java.util.Optional;
import java.util.regex.Pattern;

import org.eclipse.jdt.annotation.Nullable;

public final class JiraFieldKey extends PrefKey {
    /**
     * Letters only, in any case: "summary" matches and "due-date" does not.
     */
    private static final Pattern SYSTEM_FIELD_REGEX = Pattern.compile("[a-z]+", Pattern.CASE_INSENSITIVE);

    public static JiraFieldKey forCustomField(CustomField field) {
        // Skips the checks in parse and takes the custom field's id directly.
        return new JiraFieldKey(Utils.nn(field.getId()));
    }

    private static boolean isValidFieldKey(String keyString)
    {
        return FieldsHelper.isCustomFieldId(keyString) || SYSTEM_FIELD_REGEX.matcher(keyString).matches();
    }
    
    public static Optional<JiraFieldKey> parse(@Nullable String keyString) {
        return Optional.ofNullable(keyString)
            .filter(PrefKey::isValidPrefKey)
            .filter(JiraFieldKey::isValidFieldKey)
            .map(JiraFieldKey::new);
    }
    
    private JiraFieldKey(String key) {
        super(key);
    }
    
    public String getFieldId() {
        return keyString();
    }
    
    public boolean isCustomFieldId() {
        return FieldsHelper.isCustomFieldId(keyString);
    }
    
    @SuppressWarnings("null")
    public Optional<String> getCustomFieldId() {
        return isCustomFieldId() ? Optional.of(keyString) : Optional.empty();
    }
    
    /**
     * The complement of isCustomFieldId, so any id not recognized as custom counts as a system
     * field.
     */
    public boolean isSystemFieldId() {
        return false == isCustomFieldId();
    }
    
    @SuppressWarnings("null")
    public Optional<String> getSystemFieldId() {
        return isSystemFieldId() ? Optional.of(keyString) : Optional.empty();
    }
}
