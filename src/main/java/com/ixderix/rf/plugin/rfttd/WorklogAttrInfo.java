package com.ixderix.rf.plugin.rfttd;

import com.ixderix.rf.filters.options.NonEmptyOption;
import com.ixderix.rf.plugin.rfttd.attr.WorklogAttrKey;
import com.ixderix.rf.plugin.rfttd.attr.WorklogAttrType;
import com.ixderix.rf.util.ReflectionToString;
import com.ixderix.rf.util.i18n.Msg;

import java.util.Optional;
import java.util.function.Function;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * An abstract representation of a worklog attribute, used by the various worklog query construction functions.
 *
 */
@SuppressWarnings("null")
public final class WorklogAttrInfo extends ReflectionToString {

  /**
   * Worklog query service registered key
   */
  public final WorklogAttrKey key;

  /**
   * Registered worklog attribute name needed for i18n.
   */
  public final @Nullable String nameKey;

  /**
   * Fixed worklog attribute name provided when nameKey is not available.
   */
  public final @Nullable String fixedName;

  /**
   * Value type according to the field value types of the Jira Query Language extension.
   */
  public final @Nullable String valueType;

  /**
   * Value type as a WorklogAttrType value.
   */
  public final @Nullable WorklogAttrType attrType;

  /**
   * RFWQL query name.
   */
  public final @Nullable String wqlClauseName;

  /**
   * Name of the Lucene issue attribute field. null if the attribute is not present in the index.
   */
  public final @Nullable String issueIndexEntryField;

  /**
   * Name of the Lucene worklog attribute field. null if the attribute is not represented as a first class field in
   * the worklog index.
   */
  public final @Nullable String worklogIndexValueField;

  /**
   * Function to parse an issue attribute term value back into its logical value.
   */
  public final @Nullable Function<@NonNull String, @Nullable ?> issueTermValueParser;

  /**
   * Option providing non empty values used as NotEmpty right hand operands when the attribute is used with a NOT EMPTY
   * operator.
   */
  public final Optional<@NonNull NonEmptyOption> nonEmptyOption;

  public WorklogAttrInfo(WorklogAttrKey key, @Nullable String nameKey, @Nullable String fixedName,
      @Nullable String valueType, @Nullable String wqlClauseName,
      @Nullable String issueIndexEntryField, @Nullable String worklogValueLuceneField,
      @Nullable Function<@NonNull String, @Nullable ?> termValueParser,
      @Nullable NonEmptyOption nonEmptyOption) {
    // At least one of nameKey and fixedName is required, checked only when assertions are enabled.
    // getName relies on this.
    assert null != nameKey || null != fixedName : key;
    this.key = key;
    this.nameKey = nameKey;
    this.fixedName = fixedName;
    this.valueType = valueType;
    // attrType is derived from valueType and is nullable, so it may be absent even when valueType
    // is set.
    this.attrType = WorklogAttrType.tryFromKey(valueType);
    this.wqlClauseName = wqlClauseName;
    this.issueIndexEntryField = issueIndexEntryField;
    // The constructor parameters worklogValueLuceneField and termValueParser are stored as
    // worklogIndexValueField and issueTermValueParser.
    this.worklogIndexValueField = worklogValueLuceneField;
    this.issueTermValueParser = termValueParser;
    // A null option becomes an empty Optional, so the field itself is never null.
    this.nonEmptyOption = Optional.ofNullable(nonEmptyOption);
  }

  /**
   * Prefers the i18n key. The fixed name is used as exact text only when no key is set.
   */
  public final Msg getName() {
    if (null != this.nameKey) {
      return Msg.of(this.nameKey);
    }
    assert null != this.fixedName : this;
    return Msg.exact(this.fixedName);
  }

}
