/*
 * Adds number-filter behaviour to the dynamic filter contract: the type is fixed to NUMBER, the
 * JSON info names the number search type, and implementers turn raw query strings into a split
 * clause. The shared static helper parses the strings with NumberQuery and passes the ones that
 * parse, with a locale-aware display format, to NumberQuery.makeClause.
 */
package com.ixderix.rf.filters.number;

import com.atlassian.jira.util.I18nHelper;
import com.atlassian.query.clause.Clause;
import com.ixderix.rf.filters.DynamicFilterType;
import com.ixderix.rf.filters.handler.DynamicFilterHandler;
import com.ixderix.rf.query.split.SplitClause;
import com.ixderix.rf.util.Utils;
import com.ixderix.rf.util.func.Func;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Supplier;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

public interface DynamicFilterNumberHandler extends DynamicFilterHandler {
    @Override
    default DynamicFilterType getType() {
        return DynamicFilterType.NUMBER;
    }

    NumberSearchType getNumberSearchType();

    @Override
    default Map<String, @NonNull ?> getJsonInfo() {
        // When written with Jackson, the enum becomes its key string, so NUMBER_RANGE appears as
        // number: numberrange.
        return Collections.singletonMap("number", getNumberSearchType());
    }

    @Nullable SplitClause getSplitClause(List<String> queries, I18nHelper i18n);

    /**
     * Returns null when the list is empty or no entry parses; nulls and repeated strings are
     * dropped before parsing, so ["3", "3", "x"] yields one query for 3 and "x" is discarded.
     */
    static @Nullable Clause makeClause(
        String clauseName, List<String> numberQueries, NumberSearchType numberSearchType, I18nHelper i18n
    ) {
        if (numberQueries.isEmpty()) {
            return null;
        }
        NumberQuery[] parsedQueries = numberQueries.stream()
            .filter(Objects::nonNull)
            .distinct()
            .map(query -> NumberQuery.parse(query, numberSearchType))
            .filter(Objects::nonNull)
            .toArray(NumberQuery[]::new);
        if (parsedQueries.length == 0) {
            return null;
        }

        // Grouping off, no forced fraction digits and none rounded away, with the user's locale
        // symbols; in a German locale 1234.5 renders as "1234,5".
        Supplier<DecimalFormat> localeFormat = Func.memoize(() -> {
            DecimalFormat displayFormat = new DecimalFormat();
            displayFormat.setGroupingUsed(false);
            displayFormat.setMinimumFractionDigits(0);
            displayFormat.setMaximumFractionDigits(Integer.MAX_VALUE);
            displayFormat.setDecimalFormatSymbols(new DecimalFormatSymbols(Utils.nn(i18n.getLocale())));
            return displayFormat;
        });

        return NumberQuery.makeClause(clauseName, parsedQueries, localeFormat);
    }
}
