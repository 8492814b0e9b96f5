/*
 * Builds the converter for option-based custom fields by handing the
 * SequencedOptionsBeansConverter superclass four pieces: a function from an index term to an
 * Option, a label function, a key collector and a comparator. The term lookup keeps an option only
 * when its field config belongs to the given custom field id. Labels are option values with HTML
 * tags stripped and are memoized in HashMaps owned by the returned functions, so each converter
 * instance has its own caches. The two public factories differ only in whether an empty-value
 * label is passed on.
 */
package com.ixderix.rf.filters.options.beans;

import static com.ixderix.rf.util.Utils.defaultIfNull;
import static com.ixderix.rf.util.Utils.getLogger;
import static com.ixderix.rf.util.Utils.ifParseLongId;
import static com.ixderix.rf.util.Utils.nn;
import static java.util.stream.Collectors.toSet;
import static org.apache.commons.lang3.StringUtils.trimToNull;

import com.atlassian.core.util.HTMLUtils;
import com.atlassian.jira.issue.customfields.manager.OptionsManager;
import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.config.FieldConfig;
import com.ixderix.rf.util.cmp.OptionComparators;
import com.ixderix.rf.util.i18n.Msg;

import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Pattern;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;
import org.slf4j.Logger;

public class OptionsFieldBeansConverter extends SequencedOptionsBeansConverter<Option> {
  private static final Logger log = getLogger(OptionsFieldBeansConverter.class);
  /**
   * Matches '<' followed by a letter, which is enough to look like an opening tag; "a < b" does
   * not match, so such text skips HTMLUtils.stripTags.
   */
  private static final Pattern HTML_TAG_RGX = Pattern.compile("<[a-zA-Z][^>]*>");

  protected OptionsFieldBeansConverter(final String customFieldId,
      @Nullable final Msg emptyValueLabel,
      final Function<@NonNull Option, @NonNull String> valueLabelFunc,
      final Function<Collection<Option>, Collection<String>> valuesKeysFunc,
      final Comparator<Option> naturalComparator,
      final OptionsManager optionsManager) {
    super(emptyValueLabel,
        null,
        keyValueFunc(customFieldId, optionsManager),
        valueLabelFunc,
        valuesKeysFunc,
        naturalComparator);
  }

  private OptionsFieldBeansConverter(final String customFieldId,
      @Nullable final Msg emptyValueLabel,
      final OptionsManager optionsManager) {
    // optionTextFunc is called once per construction, so its label cache is shared by every lookup
    // this converter makes and by no other converter.
    this(customFieldId,
        emptyValueLabel,
        optionTextFunc(),
        OptionsFieldBeansConverter::collectOptionKeys,
        OptionComparators.NON_NULL_LOGICAL_SIMPLE,
        optionsManager);
  }

  private static Function<String, @Nullable Option> keyValueFunc(final String customFieldId,
      final OptionsManager optionsManager) {
    return ifParseLongId(id -> {
      final Option option = optionsManager.findByOptionId(id);
      // If findByOptionId returns null, this check falls through and the null option is returned
      // as is.
      if (null != option) {
        final FieldConfig config = option.getRelatedCustomField();
        // An option with no related field config is rejected, so it yields no entry for this
        // field.
        if (null == config) {
          if (log.isTraceEnabled()) {
            log.trace("Warning: found option #{} ({}) in index of field {}, but it has no field config. Treating it as invalid!",
                option.getOptionId(),
                option.getValue(),
                customFieldId);
          }
          return null;
        }
        final String optionFieldId = config.getFieldId();
        // Rejects options whose config belongs to a different custom field, so the function
        // returns an option only for the field it was built for.
        if (false == customFieldId.equals(optionFieldId)) {
          if (log.isTraceEnabled()) {
            log.trace("Warning: found option #{} ({}) in index of field {}, but its FieldConfig #{} belongs to custom field {}. Treating it as invalid!",
                option.getOptionId(),
                option.getValue(),
                customFieldId,
                config.getId(),
                optionFieldId);
          }
          return null;
        }
      }
      return option;
    });
  }

  private static Function<Option, String> optionTextFunc() {
    final Function<String, String> stripFunc = stripHtmlFunc();
    final Map<Long, String> optionIdToLabelCache = new HashMap<>();
    // Labels are cached by option id, so later calls with the same id return the first computed
    // label.
    return option -> optionIdToLabelCache.computeIfAbsent(nn(option.getOptionId()), id -> {
      final Option parent = option.getParentOption();
      // Only top-level options are expected here; the check runs only when assertions are enabled.
      assert null == parent : option;
      return stripFunc.apply(nn(option.getValue()));
    });
  }

  protected static final Function<String, String> stripHtmlFunc() {
    final Map<String, String> htmlToTextCache = new HashMap<>();
    // Cached by the raw string, so repeated values are stripped once.
    return html -> htmlToTextCache.computeIfAbsent(html, uncached -> {
      final String stripped = HTML_TAG_RGX.matcher(uncached).find() //
          ? HTMLUtils.stripTags(uncached)
          : uncached;
      // The result is trimmed, so " Red " becomes "Red"; if it trims to empty, the untouched input
      // is returned instead.
      return defaultIfNull(trimToNull(stripped), uncached);
    });
  }

  /**
   * Keys are option ids as decimal strings, and the Set merges duplicates; options 10100 and 10101
   * give {"10100", "10101"}.
   */
  protected static Set<String> collectOptionKeys(Collection<Option> values) {
    return values.stream()
        .map(Option::getOptionId)
        .map(id -> nn(id).toString())
        .collect(toSet());
  }

  /**
   * Passes a null empty-value label.
   */
  public static OptionsFieldBeansConverter withoutEmptyValues(final CustomField field,
      final OptionsManager optionsManager) {
    return new OptionsFieldBeansConverter(nn(field.getId()), null, optionsManager);
  }

  public static OptionsFieldBeansConverter withNullValueTerm(
      final CustomField field,
      final Msg emptyValueLabel,
      final OptionsManager optionsManager) {
    return new OptionsFieldBeansConverter(nn(field.getId()), emptyValueLabel, optionsManager);
  }
}
