/*
 * Rewrites stat-value key strings taken from a source instance so that they point at the target
 * instance's custom values, custom ratios and fields. mapStatValueKey parses the key and branches
 * on its kind. App-specific ids are resolved through the mapping context and Jira fields through
 * the reference lookup, and the key is then rebuilt with the StatValKey factories. Any missing
 * mapping or field, or any key that cannot be parsed, raises one of the ImportException suppliers.
 * optStatValFieldId reads the field id a key depends on without mapping anything.
 */
package com.ixderix.rf.migrate.botron;

import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.issue.fields.NavigableField;
import com.botronsoft.cmj.spi.configuration.AppMappingContext;
import com.botronsoft.cmj.spi.configuration.ConfigurationReferenceLookup;
import com.ixderix.rf.stats.base.JiraFieldKey;
import com.ixderix.rf.stats.vals.FormulaKey;
import com.ixderix.rf.stats.vals.StatValKey;
import com.ixderix.rf.util.data.PrefKey;

import java.util.Optional;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jdt.annotation.Nullable;

public class FieldExtractHelper {

    /**
     * The leading ".*" combined with matches() captures only a customfield id at the very end of
     * the string. The digits may be empty, so "abc.customfield_10200" yields "customfield_10200"
     * and a bare "customfield_" also matches.
     */
    private static final Pattern customFieldPattern = Pattern.compile(".*(customfield_[0-9]*)");

    public static @Nullable String mapStatValueKey(ConfigurationReferenceLookup referenceLookup,
            AppMappingContext mappingContext, String valueKey) {
        // Blank input, including null, is returned as is without being parsed.
        if (StringUtils.isBlank(valueKey)) {
            return valueKey;
        }

        // A key that StatValKey cannot parse throws a parsing error naming the whole input string.
        return StatValKey.parse(valueKey)
                .map(key -> {
                    // The source id is mapped in the "cv" namespace, and a missing mapping throws.
                    // The mapped string must be an integer for Integer.valueOf. For example,
                    // source id 7 mapped to "12" becomes the key string of StatValKey.custom(12).
                    if (key.isCustomVal()) {
                        return key.getCustomValId()
                                .map(cv -> mappingContext.lookupMapping("cv", String.valueOf(cv))
                                        .orElseThrow(ImportException.forMissingCustomValue(cv)))
                                .map((Function<String, Integer>) Integer::valueOf)
                                .map(StatValKey::custom)
                                .map(PrefKey::keyString)
                                .orElseThrow(ImportException.forParsingError(key.keyString));
                    }

                    // Same flow as custom values, but in the "cr" namespace and rebuilt with
                    // customRatio.
                    if (key.isCustomRatio()) {
                        return key.getCustomRatioId()
                                .map(cr -> mappingContext.lookupMapping("cr", String.valueOf(cr))
                                        .orElseThrow(ImportException.forMissingCustomRatio(cr)))
                                .map((Function<String, Integer>) Integer::valueOf)
                                .map(StatValKey::customRatio)
                                .map(PrefKey::keyString)
                                .orElseThrow(ImportException.forParsingError(key.keyString));
                    }

                    // COUNT references nothing on either instance, so it is kept unchanged.
                    if (key.equals(StatValKey.COUNT)) {
                        return key.keyString;
                    }

                    // Only the trailing customfield id is swapped for the target field's id;
                    // String.replace changes every occurrence of it in valueKey. Keys with no
                    // customfield suffix come back unchanged.
                    if (key.isQotiPluginVal() || key.isSlaFieldVal()) {
                        return optCustomField(key.keyString)
                                .map(cv -> valueKey.replace(cv, lookupField(cv, referenceLookup)))
                                .orElse(key.keyString);
                    }

                    // A sigma value must carry a SUM formula field. Only custom-field-backed sums
                    // are remapped; for other fields the original key string is kept.
                    if (key.isSigmaVal()) {
                        return key.getSigmaVal()
                                .map(val -> val.getFormulaValFieldKey(FormulaKey.SUM)
                                        .orElseThrow(ImportException.forParsingError(val.keyString)))
                                .map(field -> field.getCustomFieldId()
                                        .map(cfId -> {
                                            // The cast requires the target field to be a
                                            // NavigableField.
                                            var lookup = (NavigableField) referenceLookup.lookupField(cfId)
                                                    .orElseThrow(ImportException.forMissingField(cfId));
                                            return StatValKey.sigmaSum(lookup).keyString;
                                        })
                                        .orElse(key.keyString))
                                .orElseThrow(ImportException.forParsingError(key.keyString));
                    }

                    // Every other key must be a formula value. The first FormulaKey in INDEX order
                    // that matches is used, and its field, system or custom, is looked up on the
                    // target. If no formula kind matches, a parsing error is thrown.
                    return FormulaKey.INDEX.values().stream()
                            .filter(key::isFormulaVal)
                            .findFirst()
                            .map(fv -> key.getFormulaValFieldKey(fv)
                                    .map(field -> referenceLookup.lookupField(field.getFieldId())
                                            .orElseThrow(ImportException.forMissingField(field.getFieldId())))
                                    .map(field -> StatValKey.formula(fv, (NavigableField) field).keyString)
                                    .orElseThrow(ImportException.forParsingError(key.keyString))
                            )
                            .orElseThrow(ImportException.forParsingError(key.keyString));
                })
                .orElseThrow(ImportException.forParsingError(valueKey));
    }

    /**
     * Returns the trailing customfield id of the whole string, or empty when the string does not
     * end in one.
     */
    public static Optional<String> optCustomField(String value) {
        Matcher matcher = customFieldPattern.matcher(value);
        if (matcher.matches()) {
            return Optional.of(matcher.group(1));
        }

        return Optional.empty();
    }

    /**
     * Blank names pass through. Otherwise it returns the id of the field the lookup resolves and
     * throws a missing-field error if none is found.
     */
    public static String lookupField(String field, ConfigurationReferenceLookup referenceLookup) {
        if (StringUtils.isBlank(field)) {
            return field;
        }

        return referenceLookup.lookupField(field)
                .map(Field::getId)
                .orElseThrow(ImportException.forMissingField(field));
    }

    /**
     * Gives the field id a key depends on, with no mapping. COUNT has none. Custom values, SLA and
     * plugin values use the customfield suffix of their key string. Sigma values use their inner
     * formula's field, and anything else is treated as a formula itself.
     */
    public static Optional<String> optStatValFieldId(StatValKey statVal) {
        if (statVal.equals(StatValKey.COUNT)) {
            return Optional.empty();
        }

        if (statVal.isCustomVal() || statVal.isSlaFieldVal() || statVal.isQotiPluginVal()) {
            return optCustomField(statVal.keyString);
        }

        return statVal.getSigmaVal()
                .map(FieldExtractHelper::getFormulaField)
                .orElseGet(() -> getFormulaField(statVal));
    }

    /**
     * Empty when no FormulaKey matches or when the matching one has no field key.
     */
    private static Optional<String> getFormulaField(StatValKey statVal) {
        return FormulaKey.INDEX.values().stream()
                .filter(statVal::isFormulaVal)
                .findFirst()
                .flatMap(statVal::getFormulaValFieldKey)
                .map(JiraFieldKey::getFieldId);
    }
}
