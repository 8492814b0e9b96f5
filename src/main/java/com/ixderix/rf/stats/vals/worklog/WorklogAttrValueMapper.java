/*
 * Immutable holder describing how one worklog attribute's values are read and shown: the
 * issue-index Lucene field, the value type, a parser from index terms to numbers, a formatter and
 * the WQL clause name used in split clauses. Equality and hash code depend only on the attribute
 * key, so two mappers for the same key compare equal even if their other fields differ.
 */
package com.ixderix.rf.stats.vals.worklog;

import com.ixderix.rf.plugin.rfttd.attr.WorklogAttrKey;
import com.ixderix.rf.stats.base.ValueType;
import com.ixderix.rf.stats.vals.ValueFormatter;
import com.ixderix.rf.util.ReflectionToString;

import java.util.Objects;
import java.util.function.Function;

import org.eclipse.jdt.annotation.Nullable;

public final class WorklogAttrValueMapper extends ReflectionToString {

    private final WorklogAttrKey attrKey;
    private final String issueIndexLuceneField;
    private final ValueType valueType;
    /**
     * Its result may be null, which parseTermValue passes on unchanged.
     */
    private final Function<String, @Nullable Number> valueParser;
    private final ValueFormatter valueFormatter;
    /**
     * StatValSum.worklogAttr builds its "less than 0" and "is not empty" conditions on this name.
     */
    private final String wqlClauseName;

    public WorklogAttrValueMapper(
            WorklogAttrKey attrKey,
            String issueIndexLuceneField, ValueType valueType,
            Function<String, @Nullable Number> termValueParser,
            ValueFormatter valueFormatter,
            String wqlClauseName) {

        this.attrKey = attrKey;
        this.issueIndexLuceneField = issueIndexLuceneField;
        this.valueType = valueType;
        this.valueParser = termValueParser;
        this.valueFormatter = valueFormatter;
        this.wqlClauseName = wqlClauseName;
    }

    public WorklogAttrKey getAttrKey() {
        return this.attrKey;
    }

    public String getIssueIndexLuceneField() {
        return this.issueIndexLuceneField;
    }

    public ValueType getValueType() {
        return this.valueType;
    }

    public @Nullable Number parseTermValue(String term) {
        return this.valueParser.apply(term);
    }

    public ValueFormatter getValueFormatter() {
        return this.valueFormatter;
    }

    public String getWqlClauseName() {
        return this.wqlClauseName;
    }

    @Override
    public final boolean equals(@Nullable Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj instanceof WorklogAttrValueMapper) {
            WorklogAttrValueMapper other = (WorklogAttrValueMapper) obj;
            return Objects.equals(getAttrKey(), other.getAttrKey());
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // Hashing the class with the key stays consistent with equals, which compares the key
        // alone.
        return Objects.hash(WorklogAttrValueMapper.class, getAttrKey());
    }

}
