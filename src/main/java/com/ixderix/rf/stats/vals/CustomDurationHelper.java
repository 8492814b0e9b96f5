/*
 * Resolves one end of a duration from a key, either the literal NOW or a field name with an
 * optional suffix after a dot. The result is a DurationDateBoundary that names the Lucene field to
 * read and turns its stored terms into epoch milliseconds. validate looks up the field for the
 * user and asks its date mapper whether it holds dates or date-times. It then builds a
 * FieldDateBoundary with a matching parser, while NOW always maps to the shared NowDateBoundary.
 * When a date-time end is paired with a date-only end, getDateParser on the date-time side cuts
 * its value to the start of its UTC day, so both ends have day precision.
 */
package com.ixderix.rf.stats.vals;

import com.atlassian.jira.issue.fields.NavigableField;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.spring.scanner.annotation.Profile;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.ixderix.rf.collect.lucene.LuceneTermsHelper;
import com.ixderix.rf.exceptions.plugin.RichPluginException;
import com.ixderix.rf.exceptions.validation.BaseValueValidationException;
import com.ixderix.rf.exceptions.validation.DateMapperValidationException;
import com.ixderix.rf.filters.date.DateSearchType;
import com.ixderix.rf.helpers.FieldsHelper;
import com.ixderix.rf.stats.date.DateMapper;
import com.ixderix.rf.stats.date.DateMappersHelper;
import com.ixderix.rf.util.Utils;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.Optional;
import java.util.function.Function;

import org.eclipse.jdt.annotation.Nullable;
import org.springframework.beans.factory.annotation.Autowired;

@JiraComponent
@Profile("jira")
public class CustomDurationHelper
{
    private final DateMappersHelper dateMappersHelper;
    private final LuceneTermsHelper luceneTermsHelper;
    private final FieldsHelper fieldsHelper;

    @Autowired
    public CustomDurationHelper(DateMappersHelper dateMappersHelper, LuceneTermsHelper luceneTermsHelper, FieldsHelper fieldsHelper)
    {
        this.dateMappersHelper = dateMappersHelper;
        this.luceneTermsHelper = luceneTermsHelper;
        this.fieldsHelper = fieldsHelper;
    }

    /**
     * First segment of a key that selects NOW_BOUNDARY; NOW_BOUNDARY also reports it as its Lucene
     * field name.
     */
    public static final String NOW_FIELD_NAME = "NOW";
    /**
     * validate puts a backslash before it because String.split takes a regular expression, and a
     * bare dot would match every character.
     */
    public static final String SEPARATOR = ".";

    /**
     * One end of a duration: where its value is indexed, whether the current time stands in for a
     * missing value, and how stored terms become epoch milliseconds, with null for a term that
     * can't be parsed.
     */
    public interface DurationDateBoundary
    {
        String getLuceneField();

        boolean useCurrentTimeIfEmpty();

        /**
         * The parser can depend on the opposite end, so callers must pass the other boundary of
         * the same duration.
         */
        Function<String,? extends @Nullable Number> getDateParser(DurationDateBoundary other);

        Optional<NavigableField> getField();

        boolean isDateTime();

        boolean isNow();
    }

    public static class FieldDateBoundary implements DurationDateBoundary
    {
        private final DateSearchType type;
        private final String luceneField;
        private final Optional<NavigableField> field;
        /**
         * True when the key given to validate had a non-empty part after the separator.
         */
        private final boolean currentTimeIfEmpty;
        private final Function<String,? extends @Nullable Number> dateParser;

        public FieldDateBoundary(DateSearchType type, String luceneField, Optional<NavigableField> field, boolean currentTimeIfEmpty,
                          Function<String,? extends @Nullable Number> dateParser)
        {
            this.type = type;
            this.luceneField = luceneField;
            this.field = field;
            this.currentTimeIfEmpty = currentTimeIfEmpty;
            this.dateParser = dateParser;
        }

        @Override
        public String getLuceneField()
        {
            return luceneField;
        }

        @Override
        public boolean useCurrentTimeIfEmpty()
        {
            return currentTimeIfEmpty;
        }

        @Override
        public Function<String,? extends @Nullable Number> getDateParser(DurationDateBoundary other)
        {
            // Only a date-time end against an end that is not date-time is cut to days. NOW
            // reports date-time, so a date-time field paired with NOW gets the raw parser.
            // Example: 1700000000000 becomes 1699920000000, the start of that UTC day.
            if (isDateTime() && !other.isDateTime())
            {
                return dateTime -> {
                    @Nullable Number epochMillis = dateParser.apply(dateTime);
                    // A term that can't be parsed stays null instead of being converted.
                    if (epochMillis == null) return null;
                    LocalDate localDate = LocalDateTime.ofInstant(
                            Instant.ofEpochMilli(epochMillis.longValue()), ZoneId.of(ZoneOffset.UTC.getId())).toLocalDate();
                    return localDate.atStartOfDay().toInstant(ZoneOffset.UTC).toEpochMilli();
                };
            }
            return dateParser;
        }

        @Override
        public Optional<NavigableField> getField()
        {
            return field;
        }

        @Override
        public boolean isDateTime()
        {
            return type == DateSearchType.DATE_TIME;
        }

        @Override
        public boolean isNow()
        {
            return false;
        }
    }

    /**
     * Stands for the current moment. Its parser yields null for every term and it always asks for
     * the current time, so it carries no stored value of its own.
     */
    public static class NowDateBoundary implements DurationDateBoundary
    {
        @Override
        public String getLuceneField()
        {
            return NOW_FIELD_NAME;
        }

        @Override
        public boolean useCurrentTimeIfEmpty()
        {
            return true;
        }

        @Override
        public Function<String,? extends @Nullable Number> getDateParser(DurationDateBoundary other)
        {
            return s -> null;
        }

        @Override
        public Optional<NavigableField> getField()
        {
            return Optional.empty();
        }

        @Override
        public boolean isDateTime()
        {
            // Reporting date-time means a date-time field paired with NOW keeps full millisecond
            // precision.
            return true;
        }

        @Override
        public boolean isNow()
        {
            return true;
        }
    }

    // Can reuse the instances
    public static final DurationDateBoundary NOW_BOUNDARY = new NowDateBoundary();

    /**
     * Accepts "NOW", "<field>" or "<field>.<suffix>"; a key with more parts is malformed. Only the
     * first part is checked for NOW, so "NOW.x" also gives NOW_BOUNDARY. split drops trailing
     * empty strings, so "created." has one part and does not fall back to the current time, but
     * "created.x" does.
     */
    public DurationDateBoundary validate(String dateBoundaryKey, @Nullable ApplicationUser user)
            throws BaseValueValidationException
    {
        String[] split = dateBoundaryKey.split("\\" + SEPARATOR);
        if (split.length != 1 && split.length != 2)
            throw BaseValueValidationException.malformedCustomDurationValue(dateBoundaryKey);
        boolean isNow = split[0].equals(NOW_FIELD_NAME);
        if (isNow)
            return NOW_BOUNDARY;
        // An unresolved field comes back as null; wrapping it lets the next step throw
        // noStartOrEndField for it.
        Optional<NavigableField> field = Optional.ofNullable(fieldsHelper.tryNavigableField(split[0], user));
        // The sorter's document constant is the name under which the field's values are indexed.
        String reportedLuceneField = field.map(f -> f.getSorter().getDocumentConstant())
                .orElseThrow(() -> BaseValueValidationException.noStartOrEndField(dateBoundaryKey));
        boolean currentTimeIfEmpty = split.length == 2;

        try
        {
            DateMapper dateMapper = dateMappersHelper.parseDateMapper(reportedLuceneField, user);
            DateSearchType dateSearchType = dateMapper.getDateSearchType();
            if (dateSearchType == DateSearchType.DATE)
            {
                // Custom date fields are read from their "sort_"-prefixed index field, whose terms
                // the parser below treats as days since the epoch.
                String luceneField = FieldsHelper.isCustomFieldId(reportedLuceneField) ? "sort_" + reportedLuceneField : reportedLuceneField;
                return new FieldDateBoundary(dateSearchType, luceneField, field, currentTimeIfEmpty,
                        daySinceEpoch -> {
                            // Example: the term "19675" gives 19675 * 86400000 = 1699920000000 ms;
                            // a term that is not a number gives null.
                            return Optional.ofNullable(Utils.tryParseLong(daySinceEpoch))
                                    .map(l -> (l * 24 * 60 * 60 * 1000)) // days to millisecond
                                    .orElse(null);
                        });
            }
            else
            {
                // Date-time fields keep the reported field name, and their terms are parsed as
                // Jira date-times.
                return new FieldDateBoundary(dateSearchType, reportedLuceneField, field, currentTimeIfEmpty, luceneTermsHelper::tryParseJiraDateTime);
            }
        }
        catch (RichPluginException | DateMapperValidationException e)
        {
            // Both kinds of mapper failure come back as a validation exception that carries the
            // original key.
            throw BaseValueValidationException.dateMapperValidationException(e, dateBoundaryKey);
        }
    }
}
